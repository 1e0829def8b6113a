import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A battle won: the loot (money, items) and each standing mate's experience, a level-up, and a
 * mate at the level cap offered gold purchase 7; then the scene and the party return.
 */
public class BattleWinTest {
    /** The party's count of each id of a list: 0 equipment (the bag), 1 items. */
    private static int[] counts(final int list, final int ids) {
        final int[] counts = new int[ids];
        for (int id = 0; id < ids; id++) {
            counts[id] = GameState.party.getItemCount(list, id);
        }
        return counts;
    }

    /** Every mate in turn attacks the first target offered (fire at each choice) until the offer. */
    private static void attackUntilTheOffer() {
        final long end = System.currentTimeMillis() + 120000;
        while (!GameDriver.in("GameMenu.confirmPurchase")) {
            assertTrue("the cap's offer in time", System.currentTimeMillis() < end);
            if (GameDriver.in("BattleController.selectTarget")) {
                GameDriver.press(GameDriver.FIRE);
            } else {
                GameDriver.sleep(50);
            }
        }
    }

    @Test
    public void aWinPaysTheLootAndTheExperience() {
        final BattleController battle = GameDriver.startBanditBattle();
        final PlayerCharacter hero = (PlayerCharacter) GameState.party.mates[0];
        final PlayerCharacter fox = (PlayerCharacter) GameState.party.mates[1];
        // the hero one point short of level 2, the fox at the level cap and as short of level 51
        hero.rank = GameState.expTable[hero.level] - 1;
        fox.recalcStats(GameState.levelCap - fox.level);
        fox.rank = GameState.expTable[fox.level] - 1;
        GameState.party.money = 4000;
        final int[] items = counts(1, GameDataTables.mode1Strings.length);
        final int[] equipment = counts(0, GameDataTables.mode0Strings.length);

        attackUntilTheOffer();
        assertEquals(0, battle.battleResult);
        final Player party = GameState.party;
        assertTrue(party.experience > 0);
        assertEquals(4000 + party.experience, party.money);
        for (int i = 0; i < party.rewardIds.length; i++) {
            items[party.rewardIds[i]]++;
        }
        for (int i = 0; i < party.rewardCounts.length; i++) {
            equipment[party.rewardCounts[i]]++;
        }
        assertArrayEquals(items, counts(1, items.length));
        assertArrayEquals(equipment, counts(0, equipment.length));
        assertEquals(2, hero.level);
        assertEquals(50, fox.level);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> fox.level == 51, "the fox past the cap");
        assertEquals(party.experience, party.money);
        assertEquals(100, GameState.levelCap);

        // back on the field: the script saw a win; the party's own list (four slots) is back
        GameDriver.waitIn("GameMenu.showDialog");
        assertEquals(null, BattleController.instance);
        assertEquals(1, GameState.storyFlags[26]);
        assertEquals(1, GameState.level);
        assertEquals(2, GameState.party.partySize);
        assertEquals(4, GameState.party.mates.length);
    }
}
