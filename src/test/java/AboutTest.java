import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The title's 游戏关于: the about page shows the suite's name, version and vendor from the JAD until
 * back, which returns to the title menu, still answering its keys.
 */
public class AboutTest {
    @Test
    public void aboutShowsTheSuiteAndBackReturnsToTheTitle() {
        GameDriver.startToTitle();
        GameDriver.recordText();
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMIDlet.onAbout");
        final String screen = GameDriver.drawnNow();
        assertTrue(screen, screen.startsWith("Game\n1.0.0\nGame\n") && screen.contains("返回"));

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> !GameDriver.in("GameMIDlet.onAbout"), "the about page closed");
        assertTrue(GameDriver.in("GameMenu.showTitleMenu"));
        assertFalse(GameDriver.drawnNow().contains("1.0.0"));

        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameState.showSettings");
    }
}
