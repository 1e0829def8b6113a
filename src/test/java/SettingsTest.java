/*
 * Opens the title's settings, switches all three options off and checks the result both on screen
 * and in the "p50_set" record store. A label drawn more than once shows the shadow effect, so the
 * on-screen counts show whether effects are still drawn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The title's 游戏设置: music, effects and animations switch off, the settings screen shows it and
 * loses its effects (the shadow drawn under each text), and back keeps them in RMS.
 */
public class SettingsTest {
    @Test
    public void settingsSwitchOffAndAreKept() throws Exception {
        GameDriver.startToTitle();
        GameDriver.recordText();
        // From the title's first entry, four steps right reach 游戏设置.
        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameState.showSettings");
        String screen = GameDriver.drawnNow();
        // With effects on, each label is drawn more than once (the shadow under the text), so each
        // one counts above 1.
        assertTrue(screen, count(screen, "音乐：开") > 1 && count(screen, "特效：开") > 1);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameState.musicEnabled || GameState.effectsEnabled || GameState.animationsEnabled);
        screen = GameDriver.drawnNow();
        // With effects off, each label is drawn exactly once.
        assertTrue(screen, count(screen, "音乐：关") == 1 && count(screen, "特效：关") == 1 && count(screen, "动画：关") == 1);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> !GameDriver.in("GameState.showSettings"), "the title again");
        assertTrue(GameDriver.in("GameMenu.showTitleMenu"));
        final RecordStore store = RecordStore.openRecordStore("p50_set", false);
        // The three switched-off settings are kept as three zero bytes in record 1.
        assertArrayEquals(new byte[] { 0, 0, 0 }, store.getRecord(1));
        store.closeRecordStore();
    }

    private static int count(final String text, final String line) {
        int n = 0;
        // The search restarts one character past each match, so overlapping matches are counted
        // too.
        for (int at = text.indexOf(line); at >= 0; at = text.indexOf(line, at + 1)) {
            n++;
        }
        return n;
    }
}
