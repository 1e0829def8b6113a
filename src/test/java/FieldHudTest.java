import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The field's HUD: the scene's name and the key hints over the map; the road (scene 2) asks for
 * night (the ground dimmed, its lit windows) and rain.
 */
public class FieldHudTest {
    private static final int GROUND = 0x507830, WINDOW = 0xFFE080, RAIN = 0xFFFFFF;

    /** The colour of screen pixel x, y. */
    private static int pixel(final int x, final int y) {
        final int[] rgb = new int[1];
        GameScreen.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Whether the screen's middle (100..299 square) holds a pixel of the colour. */
    private static boolean middleHas(final int colour) {
        final Image screen = GameScreen.backBuffer;
        final int[] rgb = new int[200 * 200];
        screen.getRGB(rgb, 0, 200, 100, 100, 200, 200);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == colour) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theHudNamesTheSceneAndTheRoadHasNightAndRain() {
        GameDriver.startNewGame();
        GameDriver.recordText();
        final String village = GameDriver.drawnNow();
        assertTrue(village, village.contains("村口") && village.contains("技能") && village.contains("提示"));
        GameDriver.waitFor(() -> pixel(300, 200) == GROUND, "the plain ground");
        assertTrue(!middleHas(RAIN));

        GameState.changeScene(2, -1, -1, -1);
        GameDriver.readDialogs(() -> GameState.level == 2 && GameState.storyFlags[28] == 1, "scene 2's opening words");
        assertTrue(GameDriver.drawnNow().contains("山道"));
        final GameScene road = GameState.scene;
        assertEquals(12, road.cameraY);
        GameDriver.waitFor(() -> pixel(300, 200) != GROUND, "the ground dimmed");
        GameDriver.waitFor(() -> pixel(48, 68 - road.cameraY) == WINDOW, "a lit window at (40, 60)");
        GameDriver.waitFor(() -> middleHas(RAIN), "rain");
    }
}
