import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.belranex.t11.BeiweiM3Message;

/**
 * A paid feature as a new player meets it: nothing is unlocked after the start, the billing
 * stand-in answers unpaid so the feature is refused, and only when the test itself makes it
 * answer paid is the feature applied.
 */
public class PaidFeatureTest {
    /** The system menu's 飞行技能 (its fourth entry), its banner read. */
    private static void chooseFlight() {
        GameDriver.systemMenu(3);
        GameDriver.readDialogs(() -> !GameDriver.in("GameMenu.showSystemMenu"), "the menu closed");
    }

    @Test
    public void flightIsRefusedUnpaidAndLearnedWhenPaid() {
        GameDriver.startNewGame();
        assertFalse(GameState.paymentEnabled || GameState.unlockFlag3 || GameState.unlockAll);
        assertEquals(1, GameState.expScale);
        assertEquals(50, GameState.levelCap);

        chooseFlight();
        assertFalse(GameState.unlockFlag3);
        assertEquals(0, Actor.state);

        BeiweiM3Message.answerPaid(true);
        try {
            chooseFlight();
        } finally {
            BeiweiM3Message.answerPaid(false);
        }
        assertTrue(GameState.unlockFlag3);
        assertEquals(2, Actor.state);
        assertFalse(GameState.paymentEnabled);
    }
}
