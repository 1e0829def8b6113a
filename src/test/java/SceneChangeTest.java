import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Scene changes: scene 1's east exit loads scene 2 with the hero where the exit's script puts
 * him; there the stone at the pass asks (confirmDialog) whether the journey ends: no keeps the
 * player on the road, yes rolls the end (action 50) and returns to the title.
 */
public class SceneChangeTest {
    @Test
    public void theExitLeadsOnAndTheEndLeadsBackToTheTitle() {
        GameDriver.startNewGame();
        GameDriver.recordText();
        // east along row 9, above the bandit, then down into the exit (cells 29, 10..13)
        GameDriver.walkTo(5, 9);
        GameDriver.walkTo(20, 9);
        GameDriver.walkTo(27, 9);
        GameDriver.tapCell(29, 12);
        GameDriver.waitFor(() -> GameState.level == 2 && GameDriver.in("GameMenu.showDialog"), "scene 2's opening words");
        final Actor hero = GameState.scene.heroActor;
        assertEquals(40, hero.posX);
        assertEquals(192, hero.posY);
        assertEquals(3, hero.actionId);
        assertTrue(GameDriver.drawnNow().contains("山道"));
        GameDriver.readDialogs(() -> GameState.storyFlags[28] == 1, "scene 2's opening words");

        GameDriver.walkTo(6, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.confirmDialog");
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitIn("GameMenu.showDialog");
        assertEquals(0, GameState.storyFlags[29]);
        assertTrue(GameDriver.drawnNow().contains("（还是再四处看看吧。）"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showDialog"), "the dialog closed");

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.confirmDialog");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showScrollingLines");
        assertEquals(1, GameState.storyFlags[29]);
        GameDriver.waitIn("GameMenu.showTitleMenu");
        assertEquals(0, GameState.level);
    }
}
