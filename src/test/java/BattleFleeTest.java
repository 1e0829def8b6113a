import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The battle shop sells for money without using the turn; an item with the escape effect (the
 * shop's 烟雾弹) ends the battle as fled, with no loot.
 */
public class BattleFleeTest {
    private static final int SMOKE = 8;

    @Test
    public void aSmokeBombBoughtInBattleEndsItAsFled() {
        final BattleController battle = GameDriver.startBanditBattle();
        final Player party = GameState.party;
        party.money = 100;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.selectBattleCommand");
        final Combatant hero = party.mates[0];

        // 战斗商店 (up from 普通攻击): its fourth entry, one of it
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showDialogText");
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showDialogText"), "the shop again");
        assertEquals(1, party.getItemCount(1, SMOKE));
        assertEquals(100 - GameDataTables.loadRecord(1, SMOKE).price, party.money);
        GameDriver.press(GameDriver.RIGHT_SOFT);

        // the turn is still the hero's: 使用药品 (down twice), the bomb after the two medicines
        GameDriver.waitIn("GameMenu.selectBattleCommand");
        assertSame(hero, battle.activeActor);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.selectTargets");
        GameDriver.press(GameDriver.FIRE);

        GameDriver.waitIn("BattleController.showBattleResult");
        assertEquals(2, battle.battleResult);
        assertEquals(0, party.getItemCount(1, SMOKE));
        final int money = party.money;
        GameDriver.waitIn("GameMenu.showDialog");
        assertEquals(money, party.money);
    }
}
