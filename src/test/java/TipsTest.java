import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tips (key 3, or the 提示 tap, on the field): the tip of the hero's level is new on the field
 * and read once shown; a tip the script unlocks (action 106) is next, the tap opening on it.
 */
public class TipsTest {
    @Test
    public void tipsUnlockByLevelAndScriptAndAreRead() {
        GameDriver.startNewGame();
        GameDriver.recordText();
        final int extra = GameState.tipLevels.length;
        assertEquals(1, GameMenu.unlockStates[0]);
        assertEquals(0, GameMenu.unlockStates[1]);

        GameDriver.press('3');
        GameDriver.waitIn("GameMenu.showUnlockPages");
        assertTrue(GameDriver.drawnNow().contains("左软键打开系统菜单，"));
        assertEquals(2, GameMenu.unlockStates[0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showUnlockPages"), "the field");
        assertEquals(0, GameMenu.unlockCount);

        // as scene 2's script does (action 106, operand 0)
        GameMenu.unlockStates[extra] = 1;
        GameDriver.waitFor(() -> {
            GameDriver.tap(330, 50);
            return GameDriver.in("GameMenu.showUnlockPages");
        }, "the tips");
        final String page = GameDriver.drawnNow();
        assertTrue(page, page.contains("铁匠铺可以用玄石和矿石") && page.contains("2/2"));
        assertEquals(2, GameMenu.unlockStates[extra]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showUnlockPages"), "the field");
        assertEquals(0, GameMenu.unlockCount);
    }
}
