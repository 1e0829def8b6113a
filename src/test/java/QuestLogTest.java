import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The quest log (key 7, or a tap on the top-right corner, on the field): the hint, then the
 * thirteen quests one by one, drawn with the bitmap font; confirm or back closes it.
 */
public class QuestLogTest {
    @Test
    public void theQuestLogGoesThroughTheQuests() {
        GameDriver.startNewGame();
        GameDriver.press('7');
        GameDriver.waitIn("GameMenu.showQuestLog");
        assertFalse(GameMenu.menuActive);
        GameDriver.press(GameDriver.RIGHT);
        for (int i = 1; i < GameState.questFlagIds.length; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertTrue(GameDriver.in("GameMenu.showQuestLog"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showQuestLog"), "the field");
        assertTrue(GameMenu.menuActive);

        GameDriver.waitFor(() -> {
            GameDriver.tap(350, 10);
            return GameDriver.in("GameMenu.showQuestLog");
        }, "the quest log");
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showQuestLog"), "the field");
    }
}
