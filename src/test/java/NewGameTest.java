import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The title's 新游戏: a new party and story (GameState.startNewGame), then the first field scene;
 * again after a game was played and left for the title through the system menu.
 */
public class NewGameTest {
    private static final int SYSTEM_EXIT = 8;

    @Test
    public void newGameStartsAfreshInTheFirstFieldScene() {
        GameDriver.startNewGame();
        assertEquals(1, GameState.level);
        final Player first = GameState.party;
        final Actor hero = GameState.scene.heroActor;
        final String fresh = describe();

        // played: walked, earned, levelled, opened a chest, moved the story on
        GameDriver.hold(GameDriver.DOWN, 500);
        first.money += 500;
        first.mates[0].level += 3;
        GameState.chestOpened[1] |= 1;
        GameState.storyFlags[23] = 9;

        GameDriver.systemMenu(SYSTEM_EXIT);
        GameDriver.waitForTitleMenu();
        assertEquals(0, GameState.level);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.readDialogs(() -> GameState.level == 1 && GameState.storyFlags[22] == 1, "the new game's opening");
        assertNotSame(first, GameState.party);
        assertNotSame(hero, GameState.scene.heroActor);
        assertEquals(fresh, describe());
        assertTrue(GameDriver.in("GameScene.run"));
    }

    /** The party, the story and the hero's place, as text. */
    private static String describe() {
        final Player party = GameState.party;
        final Actor hero = GameState.scene.heroActor;
        final StringBuffer text = new StringBuffer();
        text.append(hero.posX).append(',').append(hero.posY).append(" money ").append(party.money)
                .append(" vars ").append(java.util.Arrays.toString(GameState.storyFlags))
                .append(" chests ").append(java.util.Arrays.toString(GameState.chestOpened));
        for (int i = 0; i < party.partySize; i++) {
            text.append(' ').append(party.mates[i].name).append(" level ").append(party.mates[i].level);
        }
        return text.toString();
    }
}
