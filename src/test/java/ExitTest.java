import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;


import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The title's 退出游戏 with X6GAME TRUE (stubs/game.jad, Channel-ID 130), from the title shown a
 * second time (its entries added once): the portal prompt, 是 hands its URL to the device, the game
 * ends and the MIDlet is destroyed once, the main loop's own shutdown after it changing nothing.
 */
public class ExitTest {
    private static final int SYSTEM_EXIT = 8;

    @Test
    public void exitAsksForThePortalThenEndsTheMidletOnce() {
        final Vector failures = new Vector();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        GameDriver.startNewGame();
        GameDriver.systemMenu(SYSTEM_EXIT);
        GameDriver.waitForTitleMenu();
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 7, 5 }, GameMenu.MENU_ORDER);

        final StringBuffer output = GameDriver.captureOutput();
        for (int i = 0; i < 6; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMIDlet.promptExitToPortal");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> !GameDriver.in("GameState$1.run"), "the end of the game thread");
        assertTrue(output.toString(), output.indexOf("the following URL: http://155.cn/com.php?id=17") >= 0);
        assertNull(GameMIDlet.getInstance());
        assertNull(MIDletBridge.getMIDletContext(GameDriver.midlet));
        assertEquals(output.toString(), output.indexOf("Common.notifyDestroyed("), output.lastIndexOf("Common.notifyDestroyed("));
        assertTrue(failures.toString(), failures.isEmpty());
    }
}
