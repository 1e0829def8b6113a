/*
 * Checks saving and loading through the title and the system menu, reading the save straight from
 * the "p50_save" record store. It starts with 继续游戏 when no save exists, then a new game played
 * through its opening dialogs. The test saves and keeps the record bytes, changes every field that
 * describe prints, and loads. Finally it writes the record back 40 bytes short and loads again,
 * expecting the running game to stay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The system menu's 保存记录 and 读取记录 and the title's 继续游戏: a save gives back the party and
 * the place it was made at, and without a readable save the running game goes on as it was.
 */
public class SaveLoadTest {
    /**
     * Entry indexes in the system menu, each counted by DOWN presses from the first entry.
     */
    private static final int SAVE = 5, LOAD = 6;

    @Test
    public void saveThenLoadGivesBackThePartyAndThePlace() throws Exception {
        GameDriver.startToTitle();
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // Pressed with no save yet, 继续游戏 must leave the game on the title at level 0.
        assertTrue("继续游戏 without a save leaves the title", GameDriver.in("GameMenu.showTitleMenu"));
        assertEquals(0, GameState.level);

        // Moves back to 新游戏.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        // Presses FIRE through the opening dialogs until the first field scene is running with two
        // mates and no dialog open.
        GameDriver.waitFor(() -> {
            if (GameState.level == 1 && GameState.party.partySize == 2 && GameDriver.in("GameScene.run")
                    && !GameDriver.in("GameMenu.showDialogText")) {
                return true;
            }
            GameDriver.press(GameDriver.FIRE);
            return false;
        }, "the first field scene with 白狐 in the party");
        // Walks first so the saved place differs from the scene's starting place.
        GameDriver.hold(GameDriver.DOWN, 500);

        systemMenu(SAVE);
        GameDriver.waitFor(() -> saved() != null, "the saved game");
        final Player party = GameState.party;
        final String before = describe();
        // Keeps the saved bytes so they can be written back cut short later.
        final byte[] record = saved();
        closeMenu();

        // played on after saving: walked, earned, levelled, equipped, and the story moved on
        GameDriver.hold(GameDriver.RIGHT, 500);
        // Each change from here on alters a part of describe, so a load that left any of them
        // would fail the equality below.
        party.money += 777;
        party.addItemStock(0, 5);
        ((PlayerCharacter) party.mates[0]).recalcStats(2);
        ((PlayerCharacter) party.mates[1]).equipIds[1] = 3;
        GameState.storyFlags[23] = 9;
        GameState.chestOpened[1] |= 4;
        GameMenu.unlockStates[1] = 2;
        GameState.checkpointId = 4;
        GameState.startExpBoost();
        GameState.levelCap = 100;
        assertTrue(!before.equals(describe()));

        // The current scene is kept so the wait can tell when loading has built a new one.
        final GameScene field = GameState.scene;
        systemMenu(LOAD);
        GameDriver.waitFor(() -> GameState.scene != field && GameState.scene != null
                && GameDriver.in("GameScene.run") && !GameDriver.in("GameMenu.showSystemMenu"), "the loaded scene");
        assertEquals(before, describe());
        // The loaded party must point at the shared allMates objects chosen by its mateIds.
        for (int i = 0; i < GameState.party.partySize; i++) {
            assertSame(GameState.allMates[GameState.party.mateIds[i]], GameState.party.mates[i]);
        }

        // a record that does not read through is refused: the game goes on where it is
        final RecordStore store = RecordStore.openRecordStore("p50_save", false);
        // Writes the save back without its last 40 bytes, so it cannot be read through.
        store.setRecord(1, record, 0, record.length - 40);
        store.closeRecordStore();
        final Player loaded = GameState.party;
        final GameScene scene = GameState.scene;
        // Changes money so the running state differs from anything the save could restore.
        loaded.money += 5;
        final String now = describe();
        systemMenu(LOAD);
        closeMenu();
        // The refused load must keep the party and scene objects themselves as well as their
        // described state.
        assertSame(loaded, GameState.party);
        assertSame(scene, GameState.scene);
        assertEquals(now, describe());
    }

    /** Opens the system menu and confirms its entry at index. */
    private static void systemMenu(final int index) {
        // The left soft key opens the system menu.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitIn("GameMenu.showSystemMenu");
        for (int i = 0; i < index; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    /** Waits out the menu's message and closes the menu, if it is still open. */
    private static void closeMenu() {
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showDialogText"), "the message gone");
        // The back key is pressed only if the menu stayed open, because an entry may already have
        // closed it.
        if (GameDriver.in("GameMenu.showSystemMenu")) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showSystemMenu"), "the closed menu");
    }

    /**
     * Returns record 1 of "p50_save", or null when the store or the record cannot be read.
     */
    private static byte[] saved() {
        try {
            final RecordStore store = RecordStore.openRecordStore("p50_save", false);
            final byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (final Exception e) {
            return null;
        }
    }

    /** What a save has to give back, as text. */
    private static String describe() {
        final Player party = GameState.party;
        final Actor hero = GameState.scene.heroActor;
        final StringBuffer text = new StringBuffer();
        // Covers the scene, place, action, money, both item lists, party, story, chests, tips,
        // checkpoint, boost and cap, then one line per mate.
        text.append(GameState.level).append(" at ").append(hero.posX).append(',').append(hero.posY)
                .append(" action ").append(hero.actionId).append(" money ").append(party.money)
                .append(" items ").append(java.util.Arrays.toString(party.itemIds))
                .append(java.util.Arrays.toString(party.itemCounts))
                .append(" bag ").append(java.util.Arrays.toString(party.bagIds))
                .append(java.util.Arrays.toString(party.bagCounts))
                .append(java.util.Arrays.toString(party.bagTypes))
                .append(" party ").append(java.util.Arrays.toString(party.mateIds)).append('/').append(party.mateCount)
                .append(" vars ").append(java.util.Arrays.toString(GameState.storyFlags))
                .append(" chests ").append(java.util.Arrays.toString(GameState.chestOpened))
                .append(" tips ").append(java.util.Arrays.toString(GameMenu.unlockStates))
                .append(" checkpoint ").append(GameState.checkpointId)
                .append(" boost ").append(GameState.expScale).append(" cap ").append(GameState.levelCap);
        for (int i = 0; i < party.partySize; i++) {
            final PlayerCharacter mate = (PlayerCharacter) party.mates[i];
            text.append('\n').append(mate.name).append(" level ").append(mate.level).append(" exp ").append(mate.rank)
                    .append(" hp ").append(mate.hp).append('/').append(mate.maxHp)
                    .append(" equip ").append(java.util.Arrays.toString(mate.equipIds))
                    .append(" skills ").append(java.util.Arrays.toString(mate.extraData));
        }
        return text.toString();
    }
}
