/*
 * Drives battles through the Game helper from a new game. atSoldiers walks to map 1 and steps onto
 * the soldiers' trigger. fight then presses select whenever the top battle window's phase byte
 * reads 1 or 3, and waits at any other phase, until no battle window is on top. Each test first
 * sets player or enemy fields by reflection, such as level, hp or an enemy's hp. It then checks
 * the messages shown, the rewards, bit 8 of the event window's byte 5, and where the player
 * stands.
 */
package dallara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Battles, from a new game in the emulator. */
public class BattleTest {

    /** Attacks the first enemy left until the battle on top is over. */
    static void fight(Game game) {
        // A window whose byte 2 is 3 is a battle. A win leaves message 7 on top and a loss closes
        // every window, so either one ends the loop.
        while (game.top() != null && game.top()[2] == 3) {
            // Byte 22 is the battle phase. Pressing select in phase 1 and again in phase 3 makes
            // one attack.
            int phase = game.top()[22];
            if (phase == 1 || phase == 3) {
                game.key(-5);
            } else {
                // Any other phase polls without a key until the battle ends or a phase that takes
                // a key returns. waitFor fails the test after 20 seconds if neither happens.
                Game.waitFor(() -> game.top() == null || game.top()[2] != 3 || game.top()[22] == 1
                        || game.top()[22] == 3, "battle turn");
            }
        }
    }

    /** On map 1 at the soldiers' trigger: their messages shown, battle 11 open. */
    static Game atSoldiers() {
        Game game = MapTest.onMap1();
        // Map 1 is entered at 352,880, as MapTest's route table shows, so from 352,944 one step
        // down reaches the trigger.
        game.place(352, 944);
        game.key(-2);
        // Messages 28 to 31 come first. Paging them away leaves the battle window on top, with the
        // event id in byte 0.
        assertEquals(Arrays.asList(28, 29, 30, 31), game.readMessages());
        assertEquals(11, game.top()[0]);
        return game;
    }

    /**
     * Looks for a mapObjects entry of type -4 with the given icon at pixel x = col * 16 and y =
     * row * 16 - 22, skipping null slots. For row 64, column 22 that is 352, 1002.
     */
    static boolean hasObject(Game game, int icon, int row, int col) {
        for (short[] object : (short[][]) game.get(game.canvas(), "mapObjects")) {
            if (object != null && object[0] == -4 && object[1] == icon && object[2] == col * 16
                    && object[3] == row * 16 - 22) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void attackTargetAndWin() {
        Game game = atSoldiers();
        assertTrue(hasObject(game, 0, 64, 22));
        // Level 10 is set for a win. The lost-battle test keeps the level and sets hp to 1
        // instead.
        game.setNum("level", 10);
        fight(game);
        assertEquals(Arrays.asList(7), game.readMessages());
        // The check accepts any gold from 10 to 12, not one value.
        assertTrue(game.num("gold") >= 10 && game.num("gold") <= 12);
        assertEquals(1, game.items()[2]);
        assertTrue(game.num("exp") > 0);
        assertFalse(hasObject(game, 0, 64, 22));
        // The win sets bit 8 of event 11's byte 5, and the next step down then opens no battle,
        // unlike after the escape below.
        assertTrue((game.event(11)[5] & 8) != 0);
        game.key(-2);
        assertNull(game.top());
        assertEquals(952, game.num("playerY"));
    }

    @Test
    public void skillAndItemListsAndEscape() {
        Game game = atSoldiers();
        game.setNum("level", 2);
        game.setNum("skillCount", 1);
        // the single skill costs half of max mp: listed with 22 mp, not with 5
        game.keys(-2, -5);
        assertEquals(8, game.top()[2]);
        assertEquals(1, game.top()[7]);
        assertEquals(23, game.top()[8]);
        // Back closes the list and returns the battle to phase 1, the command ring.
        game.key(-9);
        assertEquals(1, game.top()[22]);
        game.setNum("mp", 5);
        game.key(-5);
        assertEquals(0, game.top()[7]);
        game.key(-9);
        // 物 lists the consumables held; the first is used at once
        game.setNum("hp", 10);
        // Two downs reach 物, whose list counts two rows.
        game.keys(-2, -2, -5);
        assertEquals(2, game.top()[7]);
        game.key(-5);
        // The first consumable lifts hp from 10 to 40, a gain of 30, and leaves one of item 0.
        assertEquals(40, game.num("hp"));
        assertEquals(1, game.items()[0]);
        // Using the item takes the turn, so the next key waits for phase 1.
        Game.waitFor(() -> game.top()[22] == 1, "command ring");
        // 逃 ends the battle, which comes back on the next step
        game.keys(-1, -5);
        // Escaping shows message 7, the same id a win shows. The next line checks its text in
        // AdventureCanvas's static texts.
        assertEquals(Arrays.asList(7), game.readMessages());
        assertEquals("\u54fc\uff0c\u4e0d\u4e0e\u4f60\u4eec\u4e00\u822c\u89c1\u8bc6\u3002",
                ((String[]) game.get(game.gameClass("AdventureCanvas"), "texts"))[7]);
        // No win flag was set, so one more step down reopens battle 11.
        game.key(-2);
        assertEquals(11, game.top()[0]);
    }

    @Test
    public void lostBattlePutsThePlayerBackAtTheEntryPoint() {
        Game game = atSoldiers();
        // the first soldier falls to one blow, then the player to the second's hit
        ((short[]) game.get(game.canvas(), "enemyHp"))[0] = 1;
        game.setNum("hp", 1);
        fight(game);
        // A loss closes every window instead of leaving a message.
        assertNull(game.top());
        assertEquals(1, game.num("mapId"));
        // 352,880 is map 1's entry point from map 0.
        assertArrayEquals(new int[] {352, 880}, new int[] {game.num("playerX"), game.num("playerY")});
        // the battle waits as it was, two soldiers for 10 silver, and the player is back on full hp
        assertArrayEquals(new byte[] {2, 0, 0, 0, 10}, Arrays.copyOfRange(game.event(11), 11, 16));
        assertEquals(game.num("maxHp"), game.num("hp"));
    }

    @Test
    public void tenthWinOnMap3EndsTheBarrier() {
        Game game = MapTest.onMap2();
        game.place(1232, 296);
        // Stepping right at 1232,296 on map 2 shows messages 36 to 44, and then the game moves to
        // map 3 by itself.
        game.key(-4);
        assertEquals(Arrays.asList(36, 37, 38, 39, 40, 41, 42, 43, 44), game.readMessages());
        Game.waitFor(() -> game.num("mapId") == 3 && game.top() == null, "map 3");
        for (int i = 0; i < 9; i++) {
            game.key(-1);
        }
        assertEquals(Arrays.asList(45, 46), game.readMessages());
        game.setNum("level", 5);
        // Each pair is a general's row and column in 16-pixel tiles.
        int[][] generals = {{8, 10}, {6, 18}, {6, 38}, {8, 46}, {20, 8}, {20, 48}, {32, 10}, {34, 20}, {34, 36}, {32, 46}};
        for (int[] at : generals) {
            // From x = col * 16 - 10 and y = (row + 2) * 16 - 34 one up step meets the general.
            // For {8, 10} that is 150, 126.
            game.place(at[1] * 16 - 10, (at[0] + 2) * 16 - 34);
            game.key(-1);
            assertEquals(3, game.top()[2]);
            // the generals are a level above the player; each is weakened so one blow wins
            ((short[]) game.get(game.canvas(), "enemyHp"))[0] = 1;
            fight(game);
            java.util.List<Integer> shown = game.readMessages();
            // Only the tenth win, at 32,46, adds messages 47, 66 and 48 after 7. The identity test
            // works because at iterates this same array.
            assertEquals(at == generals[9] ? Arrays.asList(7, 47, 66, 48) : Arrays.asList(7), shown);
        }
        Game.waitFor(() -> game.num("mapId") == 2 && game.top() == null, "back on map 2");
        assertArrayEquals(new int[] {1056, 560}, new int[] {game.num("playerX"), game.num("playerY")});
        // Ten wins from level 5 reach level 7 with a second skill, one of item 8, the barrier icon
        // at row 20, column 80 gone, and event 94 flagged.
        assertEquals(7, game.num("level"));
        assertEquals(2, game.num("skillCount"));
        assertEquals(1, game.items()[8]);
        assertFalse(hasObject(game, 1, 20, 80));
        assertTrue((game.event(94)[5] & 8) != 0);
    }

    @Test
    public void losingTheLastBattleShowsTheEndingAndANewMenu() {
        Game game = MapTest.onMap2();
        game.place(1184, 856);
        // From 1184,856 on map 2, walking down enters map 4 at 1216,960.
        game.walkToMap(-2, 4);
        game.place(1216, 1152);
        game.key(-2);
        assertEquals(Arrays.asList(54, 55), game.readMessages());
        assertEquals(56, game.top()[0]);
        // The test expects this fight to be lost. A TextCanvas follows and back leads to the main
        // menu.
        fight(game);
        game.waitForScreen("TextCanvas");
        game.key(-9);
        game.waitForScreen("MainMenuCanvas");
        // Row 0 is 开始游戏 again, as at a fresh start, not the in-game 继续游戏.
        assertEquals("开始游戏", ((String[]) game.get(game.screen(), "menuItems"))[0]);
        game.key(-5);
        game.waitForScreen("TextCanvas");
        game.key(-9);
        game.waitForScreen("AdventureCanvas");
        // The new game starts on map 0 at 256,16 with opening message 53.
        assertEquals(0, game.num("mapId"));
        assertArrayEquals(new int[] {256, 16}, new int[] {game.num("playerX"), game.num("playerY")});
        assertEquals(Arrays.asList(53), game.readMessages());
    }
}
