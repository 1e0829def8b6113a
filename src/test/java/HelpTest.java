/*
 * Opens the title's help and checks it only through the text GameDriver records as drawn. Held
 * keys scroll down until the last line shows and then back up until the first shows. After an idle
 * gap the twelve-key sequence should replace the help text with the P50 line. Back then returns to
 * the title menu.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The title's 游戏帮助: the help text scrolls with up and down (held), its key sequence shows the
 * build info, and back closes it on the title.
 */
public class HelpTest {
    private static final String FIRST_LINE = "【描述】", LAST_LINE = "点击屏幕右上方的“提示”：查看游戏提示";

    @Test
    public void helpScrollsShowsTheBuildInfoAndCloses() {
        GameDriver.startToTitle();
        GameDriver.recordText();
        // From the title's first entry, two steps right reach 游戏帮助.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        String screen = GameDriver.drawnNow();
        assertTrue(screen, screen.contains("游戏帮助") && screen.contains(FIRST_LINE) && !screen.contains(LAST_LINE));

        scrollUntil(GameDriver.DOWN, LAST_LINE);
        assertFalse(GameDriver.drawnNow().contains(FIRST_LINE));
        scrollUntil(GameDriver.UP, FIRST_LINE);
        assertFalse(GameDriver.drawnNow().contains(LAST_LINE));

        final int idle = GameState.frameTime();
        // The key sequence is entered only after more than 11 frame-time units without input, so
        // that it is counted from its start.
        GameDriver.waitFor(() -> GameState.frameTime() > idle + 11, "the key sequence to restart");
        final int[] sequence = { GameDriver.UP, GameDriver.UP, GameDriver.DOWN, GameDriver.DOWN, GameDriver.LEFT,
                GameDriver.RIGHT, GameDriver.LEFT, GameDriver.RIGHT, '1', '3', '1', '3' };
        for (int i = 0; i < sequence.length; i++) {
            GameDriver.press(sequence[i]);
        }
        screen = GameDriver.drawnNow();
        assertTrue(screen, screen.contains("项目号：P50") && !screen.contains(FIRST_LINE));

        GameDriver.press(GameDriver.RIGHT_SOFT);
        screen = GameDriver.drawnNow();
        assertFalse(screen, screen.contains("游戏帮助"));
        assertTrue(GameDriver.in("GameMenu.showTitleMenu"));
    }

    /**
     * Holds the key for 500 at a time and checks the screen after each hold, until the line is
     * drawn.
     */
    private static void scrollUntil(final int key, final String line) {
        GameDriver.waitFor(() -> {
            GameDriver.hold(key, 500);
            return GameDriver.drawnNow().contains(line);
        }, line + " on the screen");
    }
}
