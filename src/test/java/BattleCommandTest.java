import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The commands of one round: a medicine heals and uses its user's turn; the paid 凌风破空 stays
 * locked unpaid; 必杀技 raises the mate's defence (curAtk, the tip's 防御) by half for the turn.
 */
public class BattleCommandTest {
    @Test
    public void aRoundOfCommands() {
        final BattleController battle = GameDriver.startBanditBattle();
        final PlayerCharacter hero = (PlayerCharacter) GameState.party.mates[0];
        final PlayerCharacter fox = (PlayerCharacter) GameState.party.mates[1];
        hero.hp = hero.maxHp - 60;

        // the hero: 使用药品 (down), 金疮药 (the first), on himself
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.selectBattleCommand");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.selectTargets");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameState.party.getItemCount(1, 0) == 2, "the medicine used");
        assertEquals(hero.maxHp, hero.hp);
        // his turn is used: the next choice is the fox's
        GameDriver.waitIn("BattleController.selectTarget");
        assertFalse(hero.turnDone);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.selectBattleCommand");

        // the fox: the sixth command (down twice) is refused unpaid, and she stays in the menu
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showDialogText");
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showDialogText"), "the notice gone");
        assertTrue(GameDriver.in("GameMenu.selectBattleCommand"));
        assertEquals(-1, battle.battleResult);

        // 必杀技 (right of the sixth)
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> battle.actionMode == 3, "必杀技");
        GameDriver.waitFor(() -> fox.curAtk == fox.baseAtk * 150 / 100, "the raised defence");
    }
}
