package com.dorrevik.j2me.smspack.example;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import com.dorrevik.j2me.smspack.util.RmsUtil;
import com.dorrevik.j2me.smspack.util.SMSPackInfoReader;
import com.dorrevik.j2me.smspack.util.SMSPackInfoVO;
import com.dorrevik.j2me.smspack.views.PayedCallback;
import com.dorrevik.j2me.smspack.views.SMSPayCanvas;

/**
 * Example host of the smspack pay screen (JAD: stubs/payexample.jad). It opens the pay screen for
 * one product, 6 yuan in three 2-yuan messages; leaving it returns to a form that tells what the
 * store says was paid. 购买 opens the pay screen again, 退出 ends the MIDlet.
 */
public class PayExample extends MIDlet implements PayedCallback, CommandListener {

    private static final String PRODUCT = "P003";
    private static final String OPERATOR = "";
    private static final int PRICE = 6;
    private static final int UNIT_PRICE = 2;
    private static final int PAY_COUNT = 3;

    private final Form form = new Form("smspack 示例");
    private final Command buy = new Command("购买", Command.SCREEN, 1);
    private final Command exit = new Command("退出", Command.EXIT, 1);

    protected void startApp() {
        form.addCommand(buy);
        form.addCommand(exit);
        form.setCommandListener(this);
        openPayScreen();
    }

    private void openPayScreen() {
        final SMSPackInfoVO pack = SMSPackInfoReader.read(this, UNIT_PRICE, PAY_COUNT, false);
        Display.getDisplay(this).setCurrent(new SMSPayCanvas(this, form, this, pack, PRODUCT,
                getAppProperty("DJSMSChan3"), OPERATOR, "完整版", "开通完整版", PRICE, "4000000000"));
    }

    /**
     * Called by the pay screen when it is left, paid or not: the store tells what was paid.
     */
    public void onPayed() {
        final int paid = RmsUtil.loadSmsPackInfo(new SMSPackInfoVO(), PRODUCT,
                getAppProperty("DJSMSChan3"), OPERATOR, String.valueOf(PAY_COUNT), PRICE).getPaidAmount();
        final String text = "已付" + paid + "/" + PRICE + "元，" + (paid == PRICE ? "已开通" : "未开通");
        System.out.println("PayExample.onPayed: " + text);
        form.append(text + "\n");
    }

    public void commandAction(final Command c, final Displayable d) {
        if (c == buy) {
            openPayScreen();
        } else {
            notifyDestroyed();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }
}
