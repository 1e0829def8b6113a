import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The title's 更多游戏 (Channel-ID 130 with X6GAME TRUE in stubs/game.jad): its URL is handed to the
 * device, which logs it, and the title stays.
 */
public class PromoUrlTest {
    @Test
    public void moreGamesHandsItsUrlToTheDeviceAndTheTitleStays() {
        GameDriver.startToTitle();
        final StringBuffer output = GameDriver.captureOutput();
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> output.indexOf("MIDlet requests that the device handle the following URL: "
                + "http://155.cn/com.php?id=17") >= 0, "the URL at the device");
        GameDriver.waitFor(() -> !GameDriver.in("GameMIDlet.openUrl"), "the title again");
        assertTrue(GameDriver.in("GameMenu.showTitleMenu"));
        assertEquals(0, GameState.level);
        assertNotNull(GameMIDlet.getInstance());
    }
}
