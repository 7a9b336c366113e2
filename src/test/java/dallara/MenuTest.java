/*
 * Checks the splash, the main menu and its text screens on a MIDlet started through Game. A tap
 * leaves the splash, keys move and wrap the menu selection, and text screens scroll and return by
 * back or tap. The exit row ends the MIDlet. State is read from the menu and text canvases' fields
 * by reflection.
 */
package dallara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the main menu and its text screens, from the MIDlet's start in the emulator. */
public class MenuTest {

    @Test
    public void splashLeavesForMainMenuWithSaveDisabled() {
        Game game = Game.start();
        assertEquals("SplashCanvas", game.screen().getClass().getSimpleName());
        game.tap(120, 160);
        game.waitForScreen("MainMenuCanvas");
        Object menu = game.screen();
        // A fresh start disables row 2. PlayTest sees -1 here once a game runs.
        assertEquals(2, game.get(menu, "disabledIndex"));
        assertEquals("开始游戏", ((String[]) game.get(menu, "menuItems"))[0]);
        assertEquals(6, ((String[]) game.get(menu, "menuItems")).length);
    }

    @Test
    public void upAndDownWrapAndSkipTheDisabledRow() {
        Game game = Game.toMenu();
        Object menu = game.screen();
        // Each pair is a key and the row it leads to. Down from 1 skips row 2 to reach 3, up from
        // 0 wraps to 5, and down from 5 wraps to 0.
        int[][] steps = {{-2, 1}, {-2, 3}, {-1, 1}, {-1, 0}, {-1, 5}, {-2, 0}};
        for (int[] step : steps) {
            game.key(step[0]);
            assertEquals(step[1], game.get(menu, "selectedIndex"));
        }
        // a tap on row 4 selects it and opens its text
        game.tap(120, 18 + 4 * 34 + 10);
        // The tap's y is 18 + 4 * 34 + 10 = 164.
        assertEquals(4, game.get(menu, "selectedIndex"));
        game.waitForScreen("TextCanvas");
    }

    @Test
    public void textScreensScrollAndReturn() {
        Game game = Game.toMenu();
        Object menu = game.screen();
        for (int row : new int[] {3, 4}) {
            game.set(menu, "selectedIndex", row);
            game.key(-5);
            game.waitForScreen("TextCanvas");
            Object text = game.screen();
            game.call(text, "serviceRepaints");
            // the text fits the screen, so scrolling stops at its end and at its top
            Game.waitFor(() -> (Boolean) game.get(text, "atEnd"), "text painted");
            game.keys(-2, -1, -1);
            // Down, then up twice, ends at offset 0: a text that fits cannot scroll down, and the
            // top clamps.
            assertEquals(0, game.get(text, "scrollOffset"));
            // Row 3 returns by back, row 4 by a tap at 10,230.
            if (row == 3) {
                game.key(-9);
            } else {
                game.tap(10, 230);
            }
            Game.waitFor(() -> game.screen() == menu, "back to the menu");
        }
    }

    @Test
    public void exitEndsTheMidlet() {
        Game game = Game.toMenu();
        // Row 5 exits, after which MIDletBridge reports another current MIDlet.
        game.set(game.screen(), "selectedIndex", 5);
        game.key(-5);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game.midlet, "MIDlet end");
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
