package com.belranex.t11;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing SDK's base class (the SMS purchase library). The game subclasses it with
 * its hooks (GameMessage). Here no purchase is ever charged: the purchase counts in gm start at 0
 * and requestCharge answers unpaid, unless a test itself has called answerPaid(true).
 */
public abstract class BeiweiM3Message {
    private static boolean paid;

    /** Purchase counts by charge point; the SDK hands them to the game through bh(). */
    protected int[] gm = new int[7];

    public abstract String[] aR();

    public abstract String aT();

    public abstract String aV();

    public abstract String aW();

    public abstract String aX();

    public abstract String aY();

    public abstract String aZ();

    public abstract int ba();

    public abstract int bb();

    public abstract int bc();

    public abstract int bd();

    public abstract int be();

    public abstract int bf();

    public abstract MIDlet bg();

    public abstract void bh();

    public abstract void bi();

    public abstract int getVersion();

    /** For tests only: the answer that every later charge gets. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    /**
     * Charges one purchase of the given charge point. Unpaid here: false, and nothing changes. Paid
     * (tests only): the count goes up and the game is told through bh().
     */
    public boolean requestCharge(int chargePoint) {
        if (!paid) {
            return false;
        }
        ++gm[chargePoint];
        bh();
        return true;
    }
}
