/*
 * Checks 继续游戏 both ways. With no save, continuing leaves the title's own scene in place. A new
 * game is then started, the hero walked and his money raised, and the game saved through the
 * system menu. The test waits until the record store holds a record and the game thread has left
 * accessRecord. The hero then walks on and gains money that is never saved, and the game is exited
 * to the title. Continuing must bring back the saved place and money in a newly built hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The title's 继续游戏: without a save the title stays; with one (made by the system menu's 保存记录)
 * the saved game comes back in its scene, at its place.
 */
public class ContinueGameTest {
    /**
     * Counts of DOWN presses that GameDriver.systemMenu makes before FIRE.
     */
    private static final int SYSTEM_SAVE = 5, SYSTEM_EXIT = 8;

    @Test
    public void continueLoadsTheSaveOrStaysOnTheTitle() throws Exception {
        GameDriver.startToTitle();
        final GameScene title = GameState.scene;
        // The entry right of 新游戏; with no save, continueGame returns and the title menu runs
        // again.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> !GameDriver.in("GameState.continueGame"), "the title again");
        assertTrue(GameDriver.in("GameMenu.showTitleMenu"));
        assertEquals(title, GameState.scene);

        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.readDialogs(() -> GameState.level == 1 && GameState.storyFlags[22] == 1, "the new game's opening");
        GameDriver.hold(GameDriver.DOWN, 500);
        GameState.party.money += 321;
        final Actor hero = GameState.scene.heroActor;
        // Place and money in one string, so one assertEquals reports both.
        final String saved = hero.posX + "," + hero.posY + " money " + GameState.party.money;
        GameDriver.systemMenu(SYSTEM_SAVE);
        GameDriver.waitFor(() -> saveExists("p50_save"), "the save");
        // A record can exist before the save finishes; keys sent sooner could reach the menu
        // mid-save.
        GameDriver.waitFor(() -> !GameDriver.in("GameState.accessRecord"), "the save done");
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showSystemMenu"), "the closed menu");
        // Changes made after the save tell the loaded game apart from the running one.
        GameDriver.hold(GameDriver.RIGHT, 500);
        GameState.party.money += 1000;

        GameDriver.systemMenu(SYSTEM_EXIT);
        GameDriver.waitForTitleMenu();
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameState.level == 1 && GameDriver.in("GameScene.run")
                && !GameDriver.in("GameMenu.showTitleMenu"), "the saved game's scene");
        assertNotSame(hero, GameState.scene.heroActor);
        final Actor loaded = GameState.scene.heroActor;
        assertEquals(saved, loaded.posX + "," + loaded.posY + " money " + GameState.party.money);
    }

    private static boolean saveExists(final String name) {
        try {
            // The false argument means a missing store throws, which counts as no save, as does an
            // empty store.
            final RecordStore store = RecordStore.openRecordStore(name, false);
            final boolean has = store.getNumRecords() > 0;
            store.closeRecordStore();
            return has;
        } catch (final Exception e) {
            return false;
        }
    }
}
