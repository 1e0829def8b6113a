/*
 * Drives the SMS pay canvas inside MicroEmulator and checks its screens, its key handling and the
 * progress it keeps in RMS. Each test starts the emulator afresh, reads a pack from the JAD's
 * properties (or builds one), then shows SMSPayCanvas with a back form and a callback that counts
 * calls. Keys go through Emulator.press, which waits for the event thread, and the screen is
 * checked as the strings it draws, one a line. Sends run on their own thread and fail here, so
 * tests poll for the failure text.
 */
package com.dorrevik.j2me.smspack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

import com.dorrevik.j2me.smspack.util.RmsUtil;
import com.dorrevik.j2me.smspack.util.SMSPackInfoReader;
import com.dorrevik.j2me.smspack.util.SMSPackInfoVO;
import com.dorrevik.j2me.smspack.views.SMSPayCanvas;

import testsupport.Emulator;

/**
 * The pay screen in MicroEmulator with the example's JAD: the pack read from the DJSMS*3 keys,
 * the send failing (MicroEmulator has no SMS connection), 返回/退出, and the progress in RMS.
 */
public class PayScreenTest {

    private MIDlet midlet;
    private SMSPackInfoVO pack;
    private Form back;
    /**
     * Raised by the canvas's callback; it stays 0 while the payment is unfinished and the screen
     * is still open.
     */
    private int callbacks;

    @Before
    public void start() {
        // A fresh start per test gives an empty record store, so progress saved in one test never
        // reaches another.
        midlet = Emulator.start(Emulator.Blank.class.getName(), "stubs/payexample.jad");
        pack = SMSPackInfoReader.read(midlet, 2, 3, false);
        back = new Form("back");
    }

    /**
     * Waits for setCurrent and the first paint to be handled before reading the drawn text.
     */
    private String open() {
        Display.getDisplay(midlet).setCurrent(new SMSPayCanvas(midlet, back, () -> callbacks++, pack,
                "P003", "130", "", "完整版", "开通完整版", 6, "4000000000"));
        Emulator.settle(midlet);
        return Emulator.screenText(midlet);
    }

    /** Presses 点播 and waits for the send thread's failure notice. */
    private String sendAndWaitForFailure() throws InterruptedException {
        Emulator.press(midlet, -6);
        // Polls up to 50 times at 100 ms, about five seconds, and returns the screen either way,
        // so the caller's assertion reports a timeout.
        for (int i = 0; i < 50 && !Emulator.screenText(midlet).contains("失败"); i++) {
            Thread.sleep(100);
        }
        return Emulator.screenText(midlet);
    }

    @Test
    public void sendFailsAndOnlyExitLeavesUnpaid() throws InterruptedException {
        assertEquals("1060000000003", pack.getDestNumber());
        assertEquals("P3130", pack.getDestContent());
        assertEquals("1060000000000", pack.getFreeCode());
        assertEquals("FREE3", pack.getFreeContent());
        assertEquals("开通后可玩全部关卡。", pack.getHint());
        String screen = open();
        // One free message plus three charged at 2元 each: 3 × 2 = 6元, the same total passed to the
        // canvas.
        assertTrue(screen, screen.replace("\n", "").contains("您需发送1条免费短信和3条收费短信(2元/条)，合计6元"));
        assertTrue(screen, screen.endsWith("点播\n返回\n"));

        screen = sendAndWaitForFailure();
        assertTrue(screen, screen.replace("\n", "").contains("发送第1条短信失败"));
        assertTrue(screen, screen.endsWith("确定\n返回\n"));

        // -7 is the right soft key, -6 the left one.
        Emulator.press(midlet, -7); // 返回: unpaid, so it stays
        screen = Emulator.screenText(midlet);
        assertTrue(screen, screen.contains("您还未完成付费") && screen.endsWith("确定\n退出\n"));
        assertEquals(0, callbacks);

        Emulator.press(midlet, -7); // 退出
        Emulator.settle(midlet);
        // Leaving unpaid still calls back once and puts the back form on the display.
        assertEquals(1, callbacks);
        assertSame(back, Display.getDisplay(midlet).getCurrent());
        final SMSPackInfoVO stored = RmsUtil.loadSmsPackInfo(new SMSPackInfoVO(), "P003", "130", "", "3", 6);
        assertEquals(0, stored.getPaidAmount());
        assertEquals(0, stored.getSentCount());
    }

    @Test
    public void savedProgressIsReadBackAndResumed() throws InterruptedException {
        pack.setSentCount(1);
        pack.setLastSendTime(1234L);
        // Saved and loaded under the same five key values, so the load finds this record.
        RmsUtil.saveSmsPackInfo(pack, "P003", "130", "", "3", 6);
        final SMSPackInfoVO saved = RmsUtil.loadSmsPackInfo(new SMSPackInfoVO(), "P003", "130", "", "3", 6);
        assertEquals(pack.toString(), saved.toString());
        assertEquals(1, saved.getSentCount());
        assertEquals(1234L, saved.getLastSendTime());
        assertEquals(0, saved.getPaidAmount());

        // A fresh pack from the JAD has no progress; the canvas's "1 sent, 3 left" notice must
        // come from RMS.
        pack = SMSPackInfoReader.read(midlet, 2, 3, false);
        assertTrue(open().replace("\n", "").contains("您已经发送了1条短信，还需发送3条短信"));
        // The free message went, so the next send is the first charged one.
        assertTrue(sendAndWaitForFailure().replace("\n", "").contains("发送第2条短信失败"));
    }

    @Test
    public void aFreeNumberWithoutFreeTextGoesOnToTheChargedSend() throws InterruptedException {
        // The free number has null free text, so only the three charged messages are counted and
        // the first send is 第1条.
        pack = new SMSPackInfoVO(2, "1060000000003", "P3130", "", 3, "1060000000000", null, false);
        assertTrue(open().replace("\n", "").contains("您需发送3条收费短信"));
        assertTrue(sendAndWaitForFailure().replace("\n", "").contains("发送第1条短信失败"));
    }

    @Test
    public void theLastLineOfALongNoticeWaitsForTheScroll() {
        final StringBuffer hint = new StringBuffer();
        // Nineteen numbered lines plus 末行 make twenty, more than the screen shows; down is pressed
        // up to 30 times.
        for (int line = 1; line < 20; line++) {
            hint.append("第").append(line).append("行\n");
        }
        pack = new SMSPackInfoVO(2, "1060000000003", "P3130", hint.append("末行").toString(), 3,
                "1060000000000", "FREE3", false);
        String screen = open();
        assertTrue(screen, screen.contains("第1行") && !screen.contains("末行"));
        for (int i = 0; i < 30 && !screen.contains("末行"); i++) {
            Emulator.press(midlet, -2); // down
            screen = Emulator.screenText(midlet);
        }
        assertTrue(screen, screen.contains("末行") && !screen.contains("第1行"));
    }
}
