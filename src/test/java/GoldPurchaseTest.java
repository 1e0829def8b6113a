import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A gold purchase (the steal skill, 2000, offered by a locked chest): refused short of money and
 * on back; with the money, confirming takes the price, and the skill opens the chest.
 */
public class GoldPurchaseTest {
    /** Fire at the locked chest, then key in the purchase dialog; returns when all is said. */
    private static void tryChest(final int key) {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.readDialogs(() -> GameDriver.in("GameMenu.confirmPurchase"), "the offer");
        GameDriver.press(key);
        GameDriver.readDialogs(() -> !GameDriver.in("GameScene.tryUnlockSkill"), "the answer");
    }

    @Test
    public void theStealSkillNeedsItsPrice() {
        GameDriver.startNewGame();
        // the road's locked chest (scene 2, at 320,96), entered as its exit enters the scene
        GameState.changeScene(2, 320, 110, -1);
        GameDriver.waitFor(() -> GameState.level == 2, "scene 2");
        GameDriver.readDialogs(() -> GameState.storyFlags[28] == 1, "scene 2's opening words");

        GameState.party.money = 1999;
        tryChest(GameDriver.FIRE);
        assertFalse(GameState.unlockAll);
        assertEquals(1999, GameState.party.money);

        GameState.party.money = 2000;
        tryChest(GameDriver.RIGHT_SOFT);
        assertFalse(GameState.unlockAll);
        assertEquals(2000, GameState.party.money);

        tryChest(GameDriver.FIRE);
        assertTrue(GameState.unlockAll);
        assertEquals(0, GameState.party.money);
        // the chest now opens: 回魂香 and 300 money
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameState.party.money == 300, "the chest opened");
    }
}
