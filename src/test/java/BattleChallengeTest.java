import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The paid challenge (action 71), which the elder offers once the bandit is gone: accepted, it
 * takes its fee and gives its experience first, then starts a story battle against team 2.
 */
public class BattleChallengeTest {
    @Test
    public void theChallengeTakesItsFeeFirst() {
        GameDriver.startNewGame();
        // the elder talked to and the bandit beaten (script variables 21 and 25)
        GameState.storyFlags[21] = 1;
        GameState.storyFlags[25] = 1;
        GameState.party.money = 150;
        final PlayerCharacter hero = (PlayerCharacter) GameState.party.mates[0];
        final int rank = hero.rank;
        // just below the elder (160,112)
        final GameScene village = GameState.scene;
        GameState.changeScene(1, 160, 126, -1);
        GameDriver.waitFor(() -> GameState.scene != village && GameDriver.in("GameScene.run"), "scene 1 again");
        // fire until the elder speaks (the first frames of the scene read no keys), then his two lines
        final long end = System.currentTimeMillis() + 20000;
        while (!GameDriver.in("GameMenu.showDialog")) {
            assertTrue("the elder's words in time", System.currentTimeMillis() < end);
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showDialog");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.confirmDialog");
        GameDriver.press(GameDriver.FIRE);

        GameDriver.waitIn("BattleController.selectTarget");
        assertEquals(50, GameState.party.money);
        assertEquals(rank + 60, hero.rank);
        final BattleController battle = BattleController.instance;
        assertTrue(battle.storyBattle);
        assertTrue(BattleController.canEscape);
    }
}
