import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Talking to the elder in scene 1 (facing him, fire): his dialog boxes, his question answered
 * with selectOption, the script's branch on that answer, and the answer read again next time.
 */
public class FieldTalkTest {
    @Test
    public void theEldersQuestionIsAnsweredAndReadAgain() {
        GameDriver.startNewGame();
        GameDriver.recordText();
        final int money = GameState.party.money;
        GameDriver.walkTo(10, 7);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showDialog");
        assertTrue(GameDriver.drawnNow().contains("出门在外，身上可带了盘缠？"));
        GameDriver.press(GameDriver.FIRE);

        // 不用了: the answer goes to story variable 20, and the script takes the refusing branch
        GameDriver.waitIn("GameMenu.selectOption");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showDialog");
        assertEquals(1, GameState.storyFlags[20]);
        assertTrue(GameDriver.drawnNow().contains("好志气！那就去把山贼赶走吧。"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showDialog"), "the talk's end");
        assertEquals(money, GameState.party.money);
        assertEquals(1, GameState.storyFlags[21]);

        // the next talk reads the answer given
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showDialog");
        assertTrue(GameDriver.drawnNow().contains("你没收银两，还是这么有骨气。"));
        assertTrue(!GameDriver.in("GameMenu.selectOption"));
    }
}
