import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Walking scene 1: the arrows move the hero until a wall stops him, the fox who joined follows,
 * the camera scrolls after him, and a tap walks him round the walls to the tapped tile.
 */
public class FieldWalkTest {
    @Test
    public void theHeroWalksIsStoppedByWallsFollowedAndWalksToATappedTile() {
        GameDriver.startNewGame();
        final GameScene scene = GameState.scene;
        final Actor hero = scene.heroActor;
        final Actor fox = scene.heroSlots[1];
        assertEquals(192, hero.posY);
        assertEquals(12, scene.cameraY);

        // up from (80, 192) into the wall block of cells (4..7, 3..4): his box stops on its lower
        // edge (y 80) and stays there; the camera has scrolled to the map's top, the fox came along
        GameDriver.hold(GameDriver.UP, 2500);
        assertEquals(80, hero.posY + hero.hitBox[1]);
        GameDriver.hold(GameDriver.UP, 500);
        assertEquals(80, hero.posY + hero.hitBox[1]);
        assertEquals(80, hero.posX);
        assertEquals(0, scene.cameraY);
        assertTrue(fox.posY < 120);

        // a tap on cell (5, 1), straight above him beyond the block: he walks round it
        GameDriver.walkTo(5, 1);
    }
}
