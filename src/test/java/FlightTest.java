import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Flight by key 9 and the top-left tap: scene 1 does not allow it and it is not bought, so 9 only
 * says so; the road (scene 2) allows it: 9 takes off, the hero flies over walls, a tap on the
 * top-left corner lands him. It stays unbought throughout.
 */
public class FlightTest {
    private static final int KEY_9 = '9';

    @Test
    public void nineAndTheTopLeftTapToggleFlightWhereTheSceneAllowsIt() {
        GameDriver.startNewGame();
        GameDriver.recordText();
        GameDriver.press(KEY_9);
        GameDriver.waitIn("GameMenu.showBanner");
        assertTrue(GameDriver.drawnNow().contains("由于剧情需要，该功能暂时关闭"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showBanner"), "the banner closed");
        assertEquals(0, Actor.state);

        // scene 2 entered at cell (7, 15), above the wall block of cells (6..9, 17..18)
        GameState.changeScene(2, 120, 248, -1);
        GameDriver.readDialogs(() -> GameState.level == 2 && GameState.storyFlags[28] == 1, "scene 2's opening words");
        final Actor hero = GameState.scene.heroActor;
        GameDriver.press(KEY_9);
        GameDriver.waitFor(() -> Actor.state == 2, "the hero flying");
        GameDriver.hold(GameDriver.DOWN, 600);
        assertTrue(hero.posY + hero.hitBox[1] >= 304);

        // (again if the tap came while a frame was worked: see GameDriver.tapCell)
        GameDriver.waitFor(() -> {
            GameDriver.tap(10, 10);
            return Actor.state == 0;
        }, "the hero landed");
        assertFalse(GameState.unlockFlag3);
    }
}
