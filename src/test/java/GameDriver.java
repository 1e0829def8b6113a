import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import testsupport.Emulator;

/**
 * The game as MicroEmulator starts it (GameMIDlet, the 360x360 device, stubs/game.jad), played
 * with the device's keys. The game's state is static, so each test class runs in a JVM of its own.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    static MIDlet midlet;

    private GameDriver() {
    }

    /** Starts the MIDlet and waits for the title menu. */
    static void startToTitle() {
        midlet = Emulator.start("GameMIDlet", "stubs/game.jad");
        waitIn("GameMenu.showTitleMenu");
        sleep(1500);
    }

    /** Holds a key down for about two frames, then lets it go. */
    static void press(final int keyCode) {
        hold(keyCode, 200);
    }

    static void hold(final int keyCode, final long millis) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(millis);
        display.keyReleased(keyCode);
        sleep(250);
    }

    /** Taps the screen at x, y. */
    static void tap(final int x, final int y) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.pointerPressed(x, y);
        sleep(200);
        display.pointerReleased(x, y);
        sleep(250);
    }

    /** Whether the game thread is now inside the method named as "Class.method". */
    static boolean in(final String method) {
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            final StackTraceElement[] stack = thread.getStackTrace();
            boolean game = false;
            boolean found = false;
            for (final StackTraceElement frame : stack) {
                final String name = frame.getClassName() + "." + frame.getMethodName();
                game |= name.startsWith("GameState$");
                found |= name.equals(method);
            }
            if (game) {
                return found;
            }
        }
        return false;
    }

    static void waitIn(final String method) {
        waitFor(() -> in(method), "the game in " + method);
    }

    static void waitFor(final Condition condition, final String what) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
