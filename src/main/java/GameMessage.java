/*
 * Answers each hook of the library's message base class with a fixed value or setting from
 * GameConfig, the MIDlet from GameMIDlet, or a call that updates GameConfig or GameState; it keeps
 * no state of its own.
 */
import com.belranex.t11.BeiweiM3Message;

import javax.microedition.midlet.MIDlet;

/*
 * 付费模块的钩子，全部转交 GameConfig。
 */
public final class GameMessage extends BeiweiM3Message {
    @Override
    public final String[] aR() {
        return GameConfig.buttonLabels();
    }

    @Override
    public final String aT() {
        return GameConfig.recordStoreName();
    }

    @Override
    public final String aV() {
        return GameConfig.emptyPrefix();
    }

    @Override
    public final String aW() {
        return GameConfig.emptySuffix();
    }

    @Override
    public final String aX() {
        return GameConfig.payPrefix();
    }

    @Override
    public final String aY() {
        return GameConfig.getChannelId();
    }

    @Override
    public final String aZ() {
        return GameConfig.getPaymentCode();
    }

    @Override
    public final int ba() {
        return GameConfig.getLevelCount();
    }

    @Override
    public final int bb() {
        return GameConfig.getGameId();
    }

    @Override
    public final int bc() {
        return GameConfig.getDefaultValue();
    }

    @Override
    public final int bd() {
        return GameConfig.getColorA();
    }

    @Override
    public final int be() {
        return GameConfig.getColorB();
    }

    @Override
    public final int bf() {
        return GameConfig.getColorC();
    }

    /**
     * The one hook not served by GameConfig; it returns the instance GameMIDlet.getInstance gives.
     */
    @Override
    public final MIDlet bg() {
        return GameMIDlet.getInstance();
    }

    /**
     * Passes the inherited gm array to applyFlags, which sets GameState.unlockFlag3 and
     * paymentEnabled from its entries 3 and 6.
     */
    @Override
    public final void bh() {
        GameConfig.applyFlags(this.gm);
    }

    @Override
    public final void bi() {
        GameConfig.resetDefaults();
    }

    @Override
    public final int getVersion() {
        return GameConfig.getVersion();
    }

}
