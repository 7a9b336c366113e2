/*
 * Walks new games over the maps through the Game helper. onMap1 and onMap2 chain a new game, the
 * closed opening message, a placement north of a south exit and walkToMap, and later tests start
 * from them. Tests place the player by pixel and press keys: -1 up, -2 down, -3 left and -4 right
 * as used here, while 49 and 51 lower and raise the step size. They check positions, open
 * messages, tile layers, rewards and event flags.
 */
package dallara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** A new game on the maps of the data files: walking, messages, rewards and map changes. */
public class MapTest {

    /** A new game, the opening message closed, then through map 0's south exit to map 1. */
    static Game onMap1() {
        Game game = Game.newGame();
        game.readMessages();
        game.place(352, 776);
        // walkToMap keeps pressing down until map 1 shows, so the player only needs to stand in
        // line with the exit.
        game.walkToMap(-2, 1);
        return game;
    }

    /** Then through map 1's south exit to map 2. */
    static Game onMap2() {
        Game game = onMap1();
        // Map 2 is entered at 1024,16.
        game.place(496, 1672);
        game.walkToMap(-2, 2);
        return game;
    }

    @Test
    public void newGameShowsIntroThenOpeningMessageOnce() {
        // newGame waits for the intro text, leaves it with back, then waits for the map
        Game game = Game.newGame();
        // -56 is the opening message's event id, held as a signed byte.
        assertEquals(-56, game.top()[0]);
        assertEquals(Arrays.asList(53), game.readMessages());
        assertNull(game.top());
        // Reading it sets bit 8 of its byte 5, so a second read finds nothing.
        assertTrue((game.event(-56)[5] & 8) != 0);
        assertEquals(Arrays.asList(), game.readMessages());
    }

    @Test
    public void walkingMovesByStepScrollsAndStopsAtObstacles() {
        Game game = Game.newGame();
        game.readMessages();
        int y = game.num("playerY");
        game.key(-2);
        // A new game steps 8 pixels.
        assertEquals(y + 8, game.num("playerY"));
        game.keys(51, 51, -4);
        // Two presses of 51 raise the step from 8 to 10, so right moves x from 256 to 266.
        assertEquals(256 + 10, game.num("playerX"));
        for (int i = 0; i < 20; i++) {
            game.keys(49);
        }
        // Twenty presses of 49 stop at 1, and twenty of 51 stop at 16.
        assertEquals(1, game.num("moveStep"));
        for (int i = 0; i < 20; i++) {
            game.keys(51);
        }
        assertEquals(16, game.num("moveStep"));
        // walking left scrolls the view
        int viewX = ((short[]) game.get(game.canvas(), "layerX"))[0];
        game.keys(-3, -3, -3);
        // Three left steps of 16 give 266 - 48 = 218.
        assertEquals(266 - 48, game.num("playerX"));
        assertTrue(((short[]) game.get(game.canvas(), "layerX"))[0] < viewX);
        // a rock of the ground layer, then a bush of layer 1, stop the player going up
        game.place(66, 478);
        game.key(-1);
        assertEquals(478, game.num("playerY"));
        game.place(186, 622);
        game.key(-1);
        assertEquals(622, game.num("playerY"));
        // Down is open: 622 + 16 = 638 at the step of 16.
        game.key(-2);
        assertEquals(638, game.num("playerY"));
    }

    @Test
    public void messageTriggersShowInOrderAndOnceMessagesDoNotReturn() {
        Game game = Game.newGame();
        game.readMessages();
        game.place(256, 112);
        game.key(-2);
        assertEquals(Arrays.asList(27), game.readMessages());
        game.key(-2);
        assertEquals(Arrays.asList(), game.readMessages());
        // 120 is 112 plus one 8-pixel step after both presses, and the once-only message 27 did
        // not return.
        assertEquals(120, game.num("playerY"));

        Game map1 = onMap1();
        map1.place(352, 1072);
        map1.key(-2);
        // On map 1 a step down from 352,1072 shows messages 32 to 35, and the next step opens no
        // window.
        assertEquals(Arrays.asList(32, 33, 34, 35), map1.readMessages());
        map1.key(-2);
        assertNull(map1.top());
    }

    @Test
    public void rewardAndHeal() {
        Game game = Game.newGame();
        game.readMessages();
        // Tile index is row * 28 + column in a layer, so row 15, column 8 gives 428.
        int chest = 15 * 28 + 8;
        assertEquals(22, ((byte[][]) game.get(game.canvas(), "tileLayers"))[1][chest]);
        game.place(122, 222);
        game.key(-1);
        assertEquals(Arrays.asList(8), game.readMessages());
        assertEquals(20, game.num("gold"));
        assertEquals(4, game.items()[0]);
        // Taking the chest clears the tile to -1, and pixel 132,244 inside that square becomes
        // walkable.
        assertEquals(-1, ((byte[][]) game.get(game.canvas(), "tileLayers"))[1][chest]);
        assertTrue((Boolean) game.call(game.canvas(), "isWalkable", 8 * 16 + 4, 15 * 16 + 4));

        // Low hp and mp make the full refill at 310,318, with message 52, visible.
        game.setNum("hp", 3);
        game.setNum("mp", 2);
        game.place(310, 318);
        game.key(-1);
        assertEquals(Arrays.asList(52), game.readMessages());
        assertEquals(game.num("maxHp"), game.num("hp"));
        assertEquals(game.num("maxMp"), game.num("mp"));
    }

    @Test
    public void eachExitLandsOnItsMapAtTheEntryPoint() {
        Game game = onMap1();
        int[][] route = {
            // where to stand, the key, the map reached and its entry point
            {352, 880, -1, 0, 352, 792}, {352, 792, -2, 1, 352, 880}, {496, 1672, -2, 2, 1024, 16},
            {1024, 16, -1, 1, 496, 1680}, {496, 1680, -2, 2, 1024, 16}, {1184, 856, -2, 4, 1216, 960},
            {1216, 960, -1, 2, 1184, 864},
        };
        // onMap1 leaves the player at map 1's entry from map 0.
        assertArrayEquals(new int[] {352, 880}, new int[] {game.num("playerX"), game.num("playerY")});
        for (int[] step : route) {
            game.place(step[0], step[1]);
            game.walkToMap(step[2], step[3]);
            // The step's text labels the assertion so a failing row can be told apart.
            assertArrayEquals(Arrays.toString(step), new int[] {step[4], step[5]},
                    new int[] {game.num("playerX"), game.num("playerY")});
        }
    }
}
