import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Runs the game on MicroEmulator in the test's JVM and works its keys as a player would. */
class Phone {

    static void start(String... options) {
        // The 5 fixed arguments, then the caller's options, then the MIDlet class last, which
        // makes options.length + 6.
        String[] args = new String[options.length + 6];
        // A 128x128 device, which pixel() and the tests' coordinates assume, with records kept in
        // memory.
        String[] fixed = { "--usesystemclassloader", "--rms", "memory", "--device",
                "device/128x128.xml" };
        System.arraycopy(fixed, 0, args, 0, 5);
        System.arraycopy(options, 0, args, 5, options.length);
        args[args.length - 1] = "Game";
        Headless.main(args);
        // the frame loop runs once the assets are loaded
        await(() -> Game.lastFrameTime != 0 && !Game.menuDirty);
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Fails after 5 seconds instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static int code(int gameAction) {
        return Game.gameCanvas.getKeyCode(gameAction);
    }

    /** Presses and lets go of a key, and waits until the game has taken it. */
    static void key(int keyCode) {
        Game.gameCanvas.keyPressed(keyCode);
        Game.gameCanvas.keyReleased(keyCode);
        // keyAction -1 means the game has taken the press.
        await(() -> Game.keyAction == -1);
    }

    static void press(int gameAction) {
        key(code(gameAction));
    }

    /** Presses the 0 key, which has no meaning in menus or play, until the wait is over. */
    static void anyKeyUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Game.gameCanvas.keyPressed(Canvas.KEY_NUM0);
            Game.gameCanvas.keyReleased(Canvas.KEY_NUM0);
            // Repeated every 100 ms, since a press may come before the game waits for one.
            sleep(100);
        }
    }

    /** The colour shown at x, y of the 128x128 screen. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Game.gameCanvas.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha so plain RGB values compare.
        return rgb[0] & 0xFFFFFF;
    }
}
