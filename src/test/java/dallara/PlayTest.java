/*
 * Covers the in-game menu, the status screen and its items, saving and loading, and touch, each
 * from a MIDlet started through Game. leaveMenuFor checks that the main menu is in its in-game
 * form, with 继续游戏 first and no disabled row, and then selects a row. Below, row 0 continues, row 1
 * loads and row 2 saves. The save test runs with file record stores and first deletes
 * target/home/.microemulator, so no earlier save is found.
 */
package dallara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The in-game menu, the status screen and its items, saving and loading, and touch. */
public class PlayTest {

    void leaveMenuFor(Game game, int row) {
        game.waitForScreen("MainMenuCanvas");
        Object menu = game.screen();
        assertEquals("继续游戏", ((String[]) game.get(menu, "menuItems"))[0]);
        // -1 means no row is disabled, unlike the fresh menu's 2.
        assertEquals(-1, game.get(menu, "disabledIndex"));
        game.set(menu, "selectedIndex", row);
        game.key(-5);
    }

    @Test
    public void inGameMenuOpensAndContinues() {
        Game game = Game.newGame();
        game.readMessages();
        game.key(-2);
        int y = game.num("playerY");
        // -22 opens the menu from the map. Select and a tap at 220,230 do the same when no window
        // is open.
        game.key(-22);
        leaveMenuFor(game, 0);
        game.waitForScreen("AdventureCanvas");
        game.key(-5);
        leaveMenuFor(game, 0);
        game.waitForScreen("AdventureCanvas");
        game.tap(220, 230);
        leaveMenuFor(game, 0);
        game.waitForScreen("AdventureCanvas");
        // Three continues leave the player in place with no window open.
        assertEquals(y, game.num("playerY"));
        assertNull(game.top());
    }

    @Test
    public void statusScreenRowsWrapAndClose() {
        Game game = Game.newGame();
        game.readMessages();
        // Back on the open map opens the status screen, byte 2 = 11.
        game.key(-9);
        assertEquals(11, game.top()[2]);
        // Up from row 0 wraps to 4 and down from 4 back to 0, so there are five rows.
        game.key(-1);
        assertEquals(4, game.top()[22]);
        game.key(-2);
        assertEquals(0, game.top()[22]);
        game.keys(-2, -2);
        assertEquals(2, game.top()[22]);
        game.key(-9);
        assertNull(game.top());
        // A tap at 10,230 opens and closes the status screen in turn.
        game.tap(10, 230);
        assertEquals(11, game.top()[2]);
        game.tap(10, 230);
        assertNull(game.top());
    }

    @Test
    public void itemsAreUsedAndEquippedFromTheStatusScreen() {
        Game game = MapTest.onMap2();
        game.place(790, 478);
        // The pickup at 790,478 on map 2 gives one of item 14.
        game.key(-1);
        game.readMessages();
        assertEquals(1, game.items()[14]);
        // consumables: cancel changes nothing, a choice heals up to the maximum
        game.setNum("hp", 30);
        // Back, then up to row 4, then select opens a list of four rows.
        game.keys(-9, -1, -5);
        assertEquals(8, game.top()[2]);
        assertEquals(4, game.top()[7]);
        // Back cancels, leaving hp at 30 and two of item 0.
        game.key(-9);
        assertEquals(30, game.num("hp"));
        assertEquals(2, game.items()[0]);
        game.keys(-5, -5);
        // 30 + 30 would pass the maximum, so hp stops at 45.
        assertEquals(45, game.num("hp"));
        assertEquals(1, game.items()[0]);
        // armour: the new one is equipped and out of the bag, the old one back in it
        game.keys(-2, -2, -5);
        assertEquals(1, game.top()[7]);
        game.key(-5);
        // Item 14 fills slot 1 of equipped and leaves the bag, and item 12 returns to it.
        assertEquals(15, game.num("defenseBonus"));
        assertEquals(14, ((short[]) game.get(game.canvas(), "equipped"))[1]);
        assertEquals(0, game.items()[14]);
        assertEquals(1, game.items()[12]);
        assertEquals(11, game.top()[2]);
    }

    @Test
    public void saveAndLoadInGameAndAtTheNextStart() throws Exception {
        deleteTree(new File("target/home/.microemulator"));
        Game game = Game.toMenu("--rms", "file");
        Object menu = game.screen();
        game.set(menu, "selectedIndex", 1);
        game.key(-5);
        // Loading with no record shows a message, and down dismisses it.
        assertEquals("没有可用的记录！", game.get(menu, "message"));
        game.key(-2);
        assertEquals(false, game.get(menu, "showingMessage"));

        game.set(menu, "selectedIndex", 0);
        game.key(-5);
        game.waitForScreen("TextCanvas");
        game.key(-9);
        game.waitForScreen("AdventureCanvas");
        game.readMessages();
        // The map 0 chest is taken here so the later load can show it still taken.
        game.place(122, 222);
        game.key(-1);
        game.readMessages();
        game.place(352, 776);
        game.walkToMap(-2, 1);
        // Two 8-pixel steps from map 1's entry give 880 + 16 = 896.
        game.keys(-2, -2);
        for (int i = 0; i < 2; i++) {
            game.key(-22);
            leaveMenuFor(game, 2);
            assertEquals("保存成功！", game.get(game.screen(), "message"));
            game.key(-5);
            game.set(game.screen(), "selectedIndex", 0);
            game.key(-5);
            game.waitForScreen("AdventureCanvas");
        }
        RecordStore store = RecordStore.openRecordStore("DallaRa", false);
        // Two saves leave one record in the store.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // in game: map, place and gold come back
        game.place(496, 1672);
        game.walkToMap(-2, 2);
        // Gold changed after the save must return to 20 on loading.
        game.setNum("gold", 5);
        game.key(-22);
        leaveMenuFor(game, 1);
        game.waitForScreen("AdventureCanvas");
        game.paint();
        assertArrayEquals(new int[] {1, 352, 896, 20}, new int[] {game.num("mapId"), game.num("playerX"),
                game.num("playerY"), game.num("gold")});

        // at the next start: the same, with the chest still taken
        Game next = Game.toMenu("--rms", "file");
        next.set(next.screen(), "selectedIndex", 1);
        next.key(-5);
        next.waitForScreen("AdventureCanvas");
        next.paint();
        assertArrayEquals(new int[] {1, 352, 896, 20, 4}, new int[] {next.num("mapId"), next.num("playerX"),
                next.num("playerY"), next.num("gold"), next.items()[0]});
        // Event 2 keeps bit 8 of byte 5, with four of item 0 as gained at the chest.
        assertTrue((next.event(2)[5] & 8) != 0);
        next.key(-2);
        // Walking still works after the load: 896 + 8 = 904.
        assertEquals(904, next.num("playerY"));
    }

    static void deleteTree(File file) {
        // Deletes children before their directory, since File.delete leaves a non-empty directory
        // in place. A missing path lists null and its delete does nothing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    public void touchWalksPagesMessagesAndActsInListsAndBattle() {
        Game game = Game.newGame();
        byte[] message = game.top();
        game.tap(100, 210);
        // The first tap leaves the message open with byte 10 at 2, and the second closes it.
        assertEquals(2, message[10]);
        game.tap(100, 210);
        assertNull(game.top());
        // the pad's down arrow, then a tap right of the player
        game.tap(120, 314);
        // The pad's down arrow moves y from 16 to 24, one 8-pixel step, and the tap at 230,60
        // moves x from 256 to 264.
        assertEquals(24, game.num("playerY"));
        game.tap(230, 60);
        assertEquals(264, game.num("playerX"));
        // on the status screen a tap opens a row; in its list a tap picks a row and the pad moves
        game.key(-9);
        // A tap at 200,175 on the status screen opens a list window.
        game.tap(200, 175);
        assertEquals(8, game.top()[2]);
        // A tap at y 21 + 19 + 5 = 45 selects row 1, and the pad's down arrow then gives row 0.
        game.tap(60, 21 + 19 + 5);
        assertEquals(1, game.num("selectedItem"));
        game.tap(120, 314);
        assertEquals(0, game.num("selectedItem"));
        game.keys(-9, -9);

        Game map1 = BattleTest.atSoldiers();
        map1.setNum("level", 10);
        // A tap at 141,65 puts the battle in phase 3, and a tap at 60,95 then attacks. Byte 12
        // reads -1 after.
        map1.tap(141, 65);
        assertEquals(3, map1.top()[22]);
        map1.tap(60, 95);
        Game.waitFor(() -> map1.top()[2] != 3 || map1.top()[22] == 1, "attack");
        assertEquals(-1, map1.top()[12]);
    }
}
