import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Scene 1's chest (回神丹, 玉佩 and 150 money): fire on it gives them once and marks it opened in
 * GameState.chestOpened; fire again only says it was opened; entering the scene again finds it open.
 */
public class ChestTest {
    /** Fire until the banner is gone (the chest's first banner ignores keys for 5 frames). */
    private static void closeBanner() {
        GameDriver.waitFor(() -> {
            if (GameDriver.in("GameMenu.showBanner")) {
                GameDriver.press(GameDriver.FIRE);
            }
            return !GameDriver.in("GameMenu.showBanner");
        }, "the banner closed");
    }

    @Test
    public void aChestGivesOnceAndIsRemembered() {
        GameDriver.startNewGame();
        GameDriver.recordText();
        final Player party = GameState.party;
        final int money = party.money;
        final int items = party.getItemCount(1, 1);
        final int jade = party.getItemCount(0, 8);
        final Actor chest = GameState.scene.actors[4];
        assertEquals(0, chest.actionId);

        GameDriver.walkTo(16, 6);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showTimedBanner");
        assertEquals(money + 150, party.money);
        assertEquals(items + 1, party.getItemCount(1, 1));
        assertEquals(jade + 1, party.getItemCount(0, 8));
        assertEquals(1, GameState.chestOpened[1] & 1);
        assertEquals(1, chest.actionId);
        closeBanner();

        // opened: 宝箱被打开过, and nothing more
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showBanner");
        assertTrue(GameDriver.drawnNow().contains("宝箱被打开过"));
        closeBanner();
        assertEquals(money + 150, party.money);
        assertEquals(items + 1, party.getItemCount(1, 1));

        // the scene entered again (as an exit enters it): the chest stands open
        final GameScene before = GameState.scene;
        GameState.changeScene(1, 256, 110, -1);
        GameDriver.waitFor(() -> GameState.scene != before && GameState.scene != null
                && GameDriver.in("GameScene.run"), "scene 1 again");
        assertEquals(1, GameState.scene.actors[4].actionId);
    }
}
