import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The character menu (right soft key on the field) on the hero and 白狐: 状态 lists each one's
 * skills; 装备 puts on what the bag holds, the stats and the set bonus following; 战斗 keeps the
 * hero in and lets the fox out and back; 任务 opens the quest log over the menu.
 */
public class HeroMenuTest {
    private static final int IRON_SWORD = 0, SET_OF_THREE = 4;

    /** On 装备's slot list: moves the cursor (down if positive, up if negative), then wears the slot's choice-th piece. */
    private static void wear(final int move, final int choice) {
        for (int i = 0; i < Math.abs(move); i++) {
            GameDriver.press(move > 0 ? GameDriver.DOWN : GameDriver.UP);
        }
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < choice; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.showDialogText");
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showDialogText"), "the piece worn");
        GameDriver.press(GameDriver.RIGHT_SOFT);
    }

    @Test
    public void theTabsWorkOnTheParty() {
        GameDriver.startNewGame();
        final Player party = GameState.party;
        final PlayerCharacter hero = (PlayerCharacter) party.mates[0], fox = (PlayerCharacter) party.mates[1];

        // 状态: fire opens the hero's skills, right the fox's
        GameDriver.heroMenuTab(0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameMenu.heroIndex);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);

        // 装备: 武器 (the third slot) gets the bag's 铁剑 (after 木剑); then 头盔, 铠甲 and 饰品 make three of the set
        GameDriver.heroMenuTab(1);
        final int attack = hero.curAtkMax;
        wear(3, 2);
        assertEquals(IRON_SWORD, hero.equipIds[0]);
        assertEquals(0, party.getItemCount(0, IRON_SWORD));
        assertEquals(attack + GameDataTables.loadRecord(0, IRON_SWORD).maxAtkAdd, hero.curAtkMax);
        final int hp = hero.maxHp;
        wear(-2, 1);
        wear(1, 2);
        assertEquals(-1, hero.equipIds[5]);
        wear(2, 1);
        assertEquals(SET_OF_THREE, hero.equipIds[5]);
        assertTrue(hero.maxHp > hp);
        GameDriver.press(GameDriver.RIGHT_SOFT);

        // 战斗: the hero must fight; the fox leaves and comes back
        GameDriver.heroMenuTab(2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.readText();
        assertTrue(hero.firstRun);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(fox.firstRun);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(fox.firstRun);
        GameDriver.press(GameDriver.RIGHT_SOFT);

        // 任务: the quest log, then the menu again with the bitmap font kept
        GameDriver.heroMenuTab(1);
        GameDriver.waitIn("GameMenu.showQuestLog");
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.in("GameMenu.showHeroMenu") && !GameDriver.in("GameMenu.showQuestLog"));
        assertFalse(GameMenu.menuActive);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showHeroMenu"), "the field");
        assertTrue(GameMenu.menuActive);
    }
}
