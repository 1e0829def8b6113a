import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet, started as the host starts it, shows the loading bar, then the title menu. */
public class StartTest {
    @Test
    public void startReachesTheTitleMenu() {
        GameDriver.startToTitle();
        assertTrue(GameDriver.in("GameScene.run"));
        assertEquals(0, GameState.level);
        assertTrue(GameScreen.getInstance().isShown());
    }
}
