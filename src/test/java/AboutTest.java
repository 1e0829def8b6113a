import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The title's 游戏关于: this device lacks the vendor API, so the exception is printed and the title
 * stays, still answering its keys.
 */
public class AboutTest {
    @Test
    public void aboutPrintsTheMissingApiAndTheTitleStays() {
        GameDriver.startToTitle();
        final StringBuffer output = GameDriver.captureOutput();
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> output.indexOf("me.gall.verdandi.APINotAvailableException") >= 0, "the printed exception");
        assertTrue(GameDriver.in("GameMenu.showTitleMenu"));
        assertEquals(0, GameState.level);

        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameState.showSettings");
    }
}
