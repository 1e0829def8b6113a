import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The system menu (left soft key on the field): 三倍经验 and 连升三级 wait for the story (the
 * elder's talk) and are then refused unpaid, the menu staying open; 剧情提示 shows the hint and
 * closes the menu; 游戏设置 opens the settings over it; 继续游戏 closes it.
 */
public class SystemMenuTest {
    private static final int TRIPLE_EXP = 0, RESUME = 4, SETTINGS = 7;

    /** Answers each line of the message now open, which waits for a key. */
    private static void readMessage(final String text) {
        GameDriver.waitIn("GameMenu.showDialogText");
        assertTrue(GameDriver.drawnNow().contains(text));
        GameDriver.readText();
    }

    @Test
    public void paidEntriesAreRefusedAndTheOthersReachTheirJobs() {
        GameDriver.startNewGame();
        GameDriver.recordText();
        final PlayerCharacter hero = (PlayerCharacter) GameState.party.mates[0];

        GameDriver.systemMenu(TRIPLE_EXP);
        readMessage("暂时不能开启");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        readMessage("由于剧情需要");

        // as the elder's talk does (FieldTalkTest): the story opens both; unpaid, nothing comes
        GameState.storyFlags[83] = 1;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.in("GameMenu.showSystemMenu") && !GameDriver.in("GameMenu.showDialogText"));
        assertEquals(1, GameState.expScale);
        assertEquals(1, hero.level);

        // 剧情提示 (down twice): the hint in a dialog, then the field
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showDialog");
        assertTrue(GameDriver.drawnNow().contains("按7键查看任务。"));
        GameDriver.readDialogs(() -> !GameDriver.in("GameMenu.showSystemMenu"), "the menu closed");

        GameDriver.systemMenu(SETTINGS);
        GameDriver.waitIn("GameState.showSettings");
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> !GameDriver.in("GameState.showSettings"), "the settings closed");
        assertTrue(GameDriver.in("GameMenu.showSystemMenu"));
        GameDriver.press(GameDriver.RIGHT_SOFT);

        GameDriver.systemMenu(RESUME);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showSystemMenu"), "the menu closed");
        assertEquals(1, GameState.level);
    }
}
