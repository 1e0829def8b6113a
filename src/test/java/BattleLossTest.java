import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A battle lost where escape is allowed: the revive offer (gold purchase 9) comes first; taken,
 * it stands the party up again for its price; declined, the battle is lost and the script goes
 * on from the loss.
 */
public class BattleLossTest {
    /** Leaves every mate one hit from falling; each only braces (必杀技) until the revive offer. */
    private static void fallToTheOffer() {
        for (int i = 0; i < GameState.party.mateCount; i++) {
            GameState.party.mates[i].hp = 1;
        }
        final long end = System.currentTimeMillis() + 60000;
        while (!GameDriver.in("GameMenu.confirmPurchase")) {
            assertTrue("the revive offer in time", System.currentTimeMillis() < end);
            if (GameDriver.in("GameMenu.selectBattleCommand")) {
                GameDriver.press(GameDriver.RIGHT);
                GameDriver.press(GameDriver.FIRE);
            } else if (GameDriver.in("BattleController.selectTarget")) {
                GameDriver.press(GameDriver.FIRE);
            } else {
                GameDriver.sleep(50);
            }
        }
    }

    @Test
    public void theReviveOfferComesBeforeTheLoss() {
        final BattleController battle = GameDriver.startBanditBattle();
        final PlayerCharacter hero = (PlayerCharacter) GameState.party.mates[0];
        GameState.party.money = 2000;

        fallToTheOffer();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> hero.needsRefresh && hero.hp == hero.maxHp, "the party stood up");
        assertEquals(0, GameState.party.money);
        GameDriver.waitIn("BattleController.selectTarget");
        assertEquals(-1, battle.battleResult);

        fallToTheOffer();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitIn("BattleController.showBattleResult");
        assertEquals(1, battle.battleResult);

        // the script's loss branch puts the hero back before the bandit, who stays
        GameDriver.waitIn("GameMenu.showDialog");
        assertEquals(null, BattleController.instance);
        assertEquals(0, GameState.storyFlags[26]);
        assertEquals(320, GameState.scene.heroActor.posX);
        assertEquals(hero.maxHp, hero.hp);
    }
}
