import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The wolf patrol catching the hero starts a battle that is no story battle: the hero's combo
 * skill (旋风斩) hits once, with no prompt and no second round.
 */
public class BattlePatrolTest {
    @Test
    public void aPatrolBattleHasNoCombo() {
        GameDriver.startNewGame();
        // the road, on its wolf patrol's beat (288,272): its opening words, then the wolf's catch
        GameState.changeScene(2, 288, 272, -1);
        GameDriver.waitIn("GameMenu.showDialog");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("BattleController.selectTarget");
        final BattleController battle = BattleController.instance;
        assertFalse(battle.storyBattle);
        assertTrue(BattleController.autoSkip);

        GameDriver.useSecondSkillOnAll();
        GameDriver.waitFor(() -> battle.actionMode == 1, "the skill");
        GameDriver.waitFor(() -> GameDriver.in("BattleController.selectTarget"), "the next choice");
        assertFalse(battle.roundSignal || battle.multiRound || battle.roundIndex > 0);
    }
}
