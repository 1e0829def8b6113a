import java.awt.Graphics2D;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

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

    /** Starts the MIDlet and waits for the title menu, ready for keys. */
    static void startToTitle() {
        midlet = Emulator.start("GameMIDlet", "stubs/game.jad");
        waitForTitleMenu();
    }

    /**
     * 新游戏 from the title (confirmed once its opening has played: the new game brings a new party);
     * returns once scene 1's opening words are read (story var 22) and the hero can walk.
     */
    static void startNewGame() {
        startToTitle();
        final Object titleParty = GameState.party;
        waitFor(() -> {
            press(FIRE);
            return GameState.party != titleParty;
        }, "a new game");
        readDialogs(() -> GameState.storyFlags[22] == 1, "scene 1's opening words");
    }

    /** Answers each dialog and banner that waits for a key with fire until done holds and none is open. */
    static void readDialogs(final Condition done, final String what) {
        waitFor(() -> {
            final boolean open = in("GameMenu.showDialog") || in("GameMenu.showBanner");
            if (open) {
                press(FIRE);
            }
            return !open && done.holds();
        }, what);
    }

    /**
     * Opens the character menu (right soft key on the field) unless it is open, moves right over
     * the given number of tabs and opens the tab there once the tabs have come in.
     */
    static void heroMenuTab(final int right) {
        if (!in("GameMenu.showHeroMenu")) {
            press(RIGHT_SOFT);
            waitIn("GameMenu.showHeroMenu");
        }
        for (int i = 0; i < right; i++) {
            press(RIGHT);
        }
        waitFor(() -> {
            press(FIRE);
            return GameScreen.hasOffset();
        }, "the tab open");
    }

    /** Answers with fire each line of the message (showDialogText) now open that waits for a key. */
    static void readText() {
        while (in("GameMenu.showDialogText")) {
            press(FIRE);
        }
    }

    /**
     * From a new game, walks east to scene 1's bandit, whose script (action 57) starts his battle
     * against team 0 with escape allowed; returns there at the first choice of a mate.
     */
    /** At a mate's choice: 使用技能 (left of 普通攻击), the second skill, on every enemy. */
    static void useSecondSkillOnAll() {
        press(FIRE);
        waitIn("GameMenu.selectBattleCommand");
        press(LEFT);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitIn("GameMenu.selectTargets");
        press(FIRE);
    }

    static BattleController startBanditBattle() {
        startNewGame();
        hold(RIGHT, 3000);
        waitIn("GameMenu.showDialog");
        press(FIRE);
        waitIn("BattleController.selectTarget");
        return BattleController.instance;
    }

    /**
     * Waits until the title's menu loop reads the keys: its opening (fade-in, figures, words) takes
     * some seconds the first time, and keys pressed before are lost.
     */
    static void waitForTitleMenu() {
        try {
            final int menuLine = Arrays.asList(new String(Files.readAllBytes(Paths.get("src/main/java/GameMenu.java")),
                    StandardCharsets.UTF_8).split("\n")).indexOf("\t\tboolean inMenu = true;") + 1;
            waitFor(() -> lineIn("GameMenu.showTitleMenu") > menuLine, "the title menu");
        } catch (final java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The line the game thread is at in the method named as "Class.method", or -1. */
    static int lineIn(final String method) {
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            for (final StackTraceElement frame : thread.getStackTrace()) {
                if (method.equals(frame.getClassName() + "." + frame.getMethodName())) {
                    return frame.getLineNumber();
                }
            }
        }
        return -1;
    }

    /** Opens the system menu over the field and confirms its entry at index. */
    static void systemMenu(final int index) {
        press(LEFT_SOFT);
        waitIn("GameMenu.showSystemMenu");
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The strings drawn since recordText or the last drawnNow, each as its frame number, a tab and the string. */
    private static final StringBuffer drawn = new StringBuffer();

    /** From now on the strings the game draws on its screen are kept for drawnNow. */
    static void recordText() {
        final J2SEMutableImage buffer = (J2SEMutableImage) GameScreen.backBuffer;
        final Graphics2D g = (Graphics2D) buffer.getImage().getGraphics();
        g.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        final J2SEDisplayGraphics recorder = new J2SEDisplayGraphics(g, buffer) {
            public void drawString(final String s, final int x, final int y, final int anchor) {
                synchronized (drawn) {
                    drawn.append(GameState.frameTime()).append('\t').append(s).append('\n');
                }
                super.drawString(s, x, y, anchor);
            }
        };
        recorder.setFont(GameScreen.graphics.getFont());
        GameScreen.graphics = recorder;
    }

    /** The strings (one a line) that the game draws in its next whole frame; recordText keeps them. */
    static String drawnNow() {
        synchronized (drawn) {
            drawn.setLength(0);
        }
        final int frame = GameState.frameTime() + 1;
        waitFor(() -> GameState.frameTime() > frame, "a whole frame");
        final StringBuffer text = new StringBuffer();
        synchronized (drawn) {
            for (final String line : drawn.toString().split("\n")) {
                if (line.startsWith(frame + "\t")) {
                    text.append(line.substring(line.indexOf('\t') + 1)).append('\n');
                }
            }
        }
        return text.toString();
    }

    /** From now on what the game and the device print (System.out and System.err) is also kept in the result. */
    static StringBuffer captureOutput() {
        final StringBuffer text = new StringBuffer();
        System.setOut(new PrintStream(tee(System.out, text), true));
        System.setErr(new PrintStream(tee(System.err, text), true));
        return text;
    }

    private static OutputStream tee(final PrintStream out, final StringBuffer text) {
        return new OutputStream() {
            public void write(final int b) {
                out.write(b);
                text.append((char) b);
            }
        };
    }

    /** Holds a key down for about two frames, then lets it go. */
    static void press(final int keyCode) {
        hold(keyCode, 200);
    }

    static void hold(final int keyCode, final long millis) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        final int frame = GameState.frameTime();
        display.keyPressed(keyCode);
        sleep(millis);
        // On a busy machine a frame can outlast the hold, and a key let go before any frame read
        // it is lost: it stays down (up to 2 s more) until a whole frame has begun with it down.
        final long end = System.currentTimeMillis() + 2000;
        while (GameState.frameTime() < frame + 2 && System.currentTimeMillis() < end) {
            sleep(20);
        }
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

    /**
     * Taps the middle of the field's cell (col, row) once the camera stands still, until the hero
     * sets off: a tap that comes while a frame is being worked is cleared unread at the frame's end
     * (GameState.frameEnd: GameScreen.flushKeys), as on the device.
     */
    static void tapCell(final int col, final int row) {
        final GameScene scene = GameState.scene;
        final Actor hero = scene.heroActor;
        final int x = hero.posX, y = hero.posY;
        waitFor(() -> {
            final int cameraX = scene.cameraX, cameraY = scene.cameraY;
            sleep(200);
            if (cameraX == scene.cameraX && cameraY == scene.cameraY) {
                tap(col * 16 + 8 - cameraX, row * 16 + 8 - cameraY);
            }
            return hero.posX != x || hero.posY != y;
        }, "the hero walking to " + col + "," + row);
    }

    /** tapCell, then waits until the walk has brought the hero onto the cell. */
    static void walkTo(final int col, final int row) {
        tapCell(col, row);
        final Actor hero = GameState.scene.heroActor;
        waitFor(() -> hero.posX / 16 == col && hero.posY / 16 == row, "the hero on " + col + "," + row);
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
