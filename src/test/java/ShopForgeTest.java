/*
 * Walks to two characters in scene 1 and checks that talking to each opens their screen. The
 * peddler leads to the shop through a choice and the smith to the forge after a dialog.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Scene 1's peddler opens the shop his customer picks (action 67), the smith the forge (action 105). */
public class ShopForgeTest {
    @Test
    public void thePeddlerOpensTheShopAndTheSmithTheForge() {
        GameDriver.startNewGame();
        GameDriver.walkTo(10, 17);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.selectOption");
        // Takes the first option.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showShop");
        // Story flag 24 stays 0 with the first choice.
        assertEquals(0, GameState.storyFlags[24]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showShop"), "the shop closed");

        // The smith's cell, six cells east of the peddler.
        GameDriver.walkTo(16, 17);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showDialog");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.craftMenu");
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.craftMenu"), "the forge closed");
    }
}
