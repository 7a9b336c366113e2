package dallara;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in the emulator's headless mode, as a user would, and drives it by
 * reflection: the game's classes belong to the emulator's class loader, not the test's.
 */
class Game {
    final MIDlet midlet;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts a fresh MIDlet and waits until the splash waits for a key. */
    static Game start(String... options) {
        // Kept so a MIDlet still registered from an earlier test is not taken for the new one.
        final MIDlet old = MIDletBridge.getCurrentMIDlet();
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(options));
        args.addAll(java.util.Arrays.asList("--device", "device/dallara.xml",
                "--appclasspath", "target/classes", "dallara.DallaRa"));
        // The emulator runs on its own thread. The test then polls for the new MIDlet instead of
        // waiting on main.
        new Thread(() -> Headless.main(args.toArray(new String[0]))).start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != old
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("dallara.DallaRa"), "MIDlet start");
        Game game = new Game(MIDletBridge.getCurrentMIDlet());
        waitFor(() -> game.get(game.midlet, "splashCanvas") != null
                && (Boolean) game.get(game.get(game.midlet, "splashCanvas"), "waiting"), "splash");
        return game;
    }

    /** Starts the MIDlet and leaves the splash for the main menu. */
    static Game toMenu(String... options) {
        Game game = start(options);
        game.key(-5);
        game.waitForScreen("MainMenuCanvas");
        return game;
    }

    /** From the main menu, 开始游戏, then back from the intro text to the map. */
    static Game newGame() {
        Game game = toMenu();
        game.key(-5);
        game.waitForScreen("TextCanvas");
        game.key(-9);
        game.waitForScreen("AdventureCanvas");
        return game;
    }

    int num(String field) {
        // Any numeric field type can be read this way.
        return ((Number) get(canvas(), field)).intValue();
    }

    void setNum(String field, int value) {
        set(canvas(), field, (short) value);
    }

    short[] items() {
        return (short[]) get(canvas(), "itemCounts");
    }

    byte[] top() {
        return (byte[]) call(canvas(), "topWindow");
    }

    byte[] event(int id) {
        // The id is passed as a byte. Method.invoke unwraps and widens boxed arguments but never
        // narrows them.
        return (byte[]) call(canvas(), "findWindow", (byte) id);
    }

    /** Puts the player at a map pixel position and brings the view to it. */
    void place(int x, int y) {
        setNum("playerX", x);
        setNum("playerY", y);
        // The camera is aimed at an offset of the player's position, (x+4, y+10).
        call(canvas(), "scrollCamera", x + 4, y + 10, 28, 38);
        set(canvas(), "needsRedraw", true);
    }

    /** Pages through the open messages and returns their text ids, top first. */
    java.util.List<Integer> readMessages() {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        // Only windows with [2] == 2 count as messages. Anything else ends the reading.
        while (top() != null && top()[2] == 2) {
            byte[] message = top();
            ids.add((int) message[14]);
            // Compares by identity: keys are pressed until a different array, or none, is on top.
            while (top() == message) {
                key(-5);
            }
            // Repaints so the next top() reflects the window under the closed one.
            paint();
        }
        return ids;
    }

    /** Walks into a map change and waits until the new map is shown with no window open. */
    void walkToMap(int key, int map) {
        // At most 40 steps. If the map never changes, the final wait fails after its timeout.
        for (int i = 0; i < 40 && num("mapId") != map; i++) {
            key(key);
            waitFor(() -> !(Boolean) get(canvas(), "animRunning") || num("mapId") == map, "map change");
        }
        waitFor(() -> num("mapId") == map && top() == null, "map " + map);
    }

    Object screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    Object canvas() {
        return get(midlet, "game");
    }

    void waitForScreen(String simpleName) {
        waitFor(() -> screen() != null && screen().getClass().getSimpleName().equals(simpleName), simpleName);
    }

    /** A key press and release on the current screen; the game canvas first gets a full paint. */
    void key(int code) {
        Object s = screen();
        // Other screens take the key directly, without a paint.
        if (s.getClass().getSimpleName().equals("AdventureCanvas")) {
            paint();
        }
        call(s, "keyPressed", code);
        call(s, "keyReleased", code);
    }

    /** Waits for a full paint of the game canvas. */
    void paint() {
        // keyBusy serves as the done signal: it is cleared here and the wait ends once a paint
        // sets it.
        Object s = canvas();
        set(s, "keyBusy", false);
        call(s, "repaint");
        waitFor(() -> (Boolean) get(s, "keyBusy"), "paint");
    }

    void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** A tap; the game canvas gets a full paint before the press and before the release. */
    void tap(int x, int y) {
        Object s = screen();
        boolean game = s.getClass().getSimpleName().equals("AdventureCanvas");
        if (game) {
            paint();
        }
        call(s, "pointerPressed", x, y);
        if (game) {
            // The second paint means the press is handled before the release arrives.
            paint();
        }
        call(s, "pointerReleased", x, y);
    }

    static void waitFor(java.util.function.BooleanSupplier cond, String what) {
        // Polls every 10 ms. After 20 s the assertion fails, naming what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    Object get(Object o, String name) {
        try {
            // Passing a Class reads a static field, so there is no instance.
            return field(o, name).get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o instanceof Class ? null : o, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    Object call(Object o, String name, Object... args) {
        // The first method matching name and argument count wins, searching subclass first. Among
        // same-count overloads, the choice follows reflection order, which is unspecified.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(o, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A class of the running MIDlet, for its static fields. */
    Class<?> gameClass(String simpleName) {
        try {
            // Loaded through the MIDlet's own class loader without initializing, so it is the same
            // class the game runs.
            return Class.forName("dallara." + simpleName, false, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        // Searches superclasses too. A Class argument starts the search at that class.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
