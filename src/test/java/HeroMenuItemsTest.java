import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The character menu's 物品 tab: a medicine used on the hero heals him and is spent, one is sold
 * for its price, and the forge opened from the 宝石 list spends the list's materials, which the
 * list then no longer shows.
 */
public class HeroMenuItemsTest {
    private static final int MEDICINE = 0, WOODEN_SWORD = 11, IRON_SWORD = 0;

    @Test
    public void useSellAndForgeFromTheBag() {
        GameDriver.startNewGame();
        final Player party = GameState.party;
        final PlayerCharacter hero = (PlayerCharacter) party.mates[0];
        hero.hp = hero.maxHp - 60;

        // 药品: 金疮药 (the first), 使用药品, on the hero (the first)
        GameDriver.heroMenuTab(2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.selectHero");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> party.getItemCount(1, MEDICINE) == 2, "the medicine spent");
        assertEquals(hero.maxHp, hero.hp);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showDialogText"), "the message gone");

        // 出售药品 (down), one of them
        final int money = party.money;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> party.getItemCount(1, MEDICINE) == 1, "the medicine sold");
        assertEquals(money + GameDataTables.loadRecord(1, MEDICINE).sellPrice, party.money);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.showDialogText"), "the message gone");

        // 宝石 (right twice): 锻造武器 with 木剑, 玄石 and 铁矿, each the first of its list
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, GameMenu.itemList.length);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitIn("GameMenu.craftMenu");
        for (int row = 0; row < 3; row++) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitIn("GameMenu.selectCraftMaterial");
            GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> party.getItemCount(0, IRON_SWORD) == 2, "the forged sword");
        assertEquals(0, party.getItemCount(0, WOODEN_SWORD));
        GameDriver.waitIn("GameMenu.showDialogText");
        GameDriver.readText();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> !GameDriver.in("GameMenu.craftMenu"), "the bag again");
        assertEquals(0, GameMenu.itemList.length);
    }

    /** The forge spends a bag entry by consume: the entries after it keep their own bag types. */
    @Test
    public void aSpentBagEntryTakesItsTypeAlong() {
        final Player party = new Player();
        party.bagIds = new short[] {WOODEN_SWORD, 8, 9};
        party.bagCounts = new short[] {1, 1, 1};
        party.bagTypes = new short[] {0, 1, 2};
        party.consume(0, WOODEN_SWORD, 1);
        assertArrayEquals(new short[] {8, 9}, party.bagIds);
        assertArrayEquals(new short[] {1, 2}, party.bagTypes);
    }
}
