import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In a story battle the hero's combo skill (旋风斩) chains rounds while the prompted direction key
 * is pressed in time, and costs its spirit once.
 */
public class BattleComboTest {
    private static final int[] KEYS = { GameDriver.UP, GameDriver.LEFT, GameDriver.RIGHT, GameDriver.DOWN };

    @Test
    public void theComboChainsOnThePromptedKey() {
        final BattleController battle = GameDriver.startBanditBattle();
        assertTrue(battle.storyBattle);
        final PlayerCharacter hero = (PlayerCharacter) GameState.party.mates[0];
        final int spirit = hero.currentHp;

        GameDriver.useSecondSkillOnAll();

        for (int round = 1; round < battle.roundLimit; round++) {
            final int next = round + 1;
            GameDriver.waitFor(() -> battle.roundSignal && battle.roundIndex == next - 1, "prompt " + round);
            // the button sprite's action is the prompt: 0 up, 1 left, 2 right, 3 down (keyMasks)
            GameDriver.press(KEYS[battle.buttonSprite.actionId]);
            GameDriver.waitFor(() -> battle.roundIndex == next, "round " + next);
        }
        GameDriver.waitFor(() -> !battle.multiRound, "the combo's end");
        assertEquals(spirit + GameDataTables.loadRecord(2, 2).spiritCost, hero.currentHp);
    }
}
