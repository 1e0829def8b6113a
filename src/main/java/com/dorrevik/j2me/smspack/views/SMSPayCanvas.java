/*
 * Runs the SMS payment screen for one product on a fixed 240x320 canvas. The constructor replaces
 * the given pack with any saved progress and calls onLeftAction to show the price notice. The left
 * and right button labels, changed by onLeftAction, onRightAction and run, act as the screen's
 * state and decide what the next key or touch does. Pressing 点播 starts run on a new thread, which
 * sends the free message once and then one charged message per press, saving progress through
 * RmsUtil after each success. Leaving calls the PayedCallback and shows returnDisplay.
 */
package com.dorrevik.j2me.smspack.views;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import com.dorrevik.j2me.smspack.util.RmsUtil;
import com.dorrevik.j2me.smspack.util.SMSPackInfoVO;
import com.dorrevik.j2me.smspack.util.TextAjust;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.midlet.MIDlet;

public class SMSPayCanvas extends Canvas implements Runnable {

    /**
     * Raw key codes checked in keyPressed after the game-action test; several codes lead to each
     * of the two button actions.
     */
    private static final int KEY_SOFT_LEFT = -22;
    private static final int KEY_SOFT_LEFT_ALT = -21;
    private static final int KEY_SOFT_LEFT_MOTO = -7;
    private static final int KEY_SOFT_RIGHT_ALT = 21;
    private static final int KEY_SOFT_RIGHT = 22;
    private static final int KEY_BACK = -6;
    private static final int KEY_FIRE = -203;
    private static final int KEY_FIRE_ALT = -202;

    /**
     * paint and the button rectangles use these fixed sizes rather than the canvas's reported
     * size.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /**
     * Holds one {left, top, right, bottom} rectangle per button: index 0 is the left half of the
     * bottom bar and index 1 the right half.
     */
    private int[][] buttonRects;

    private static final String[] knownDevices = {
            "Nokia", "Motorokr", "Motorola", "SonyEricsson", "Samsung", "j2me",
            "SunMicrosystems_wtk", "MX6", "MotoA668" };
    private String phoneModel;
    // ui
    private String header;
    /**
     * The number of message lines that fell below the content area on the last paint; scrollDown
     * moves only while this is above 0.
     */
    private int lineCount;
    /**
     * Index of the first wrapped line drawn; TextAjust skips the lines before it.
     */
    private int scrollOffset;
    /**
     * The labels double as state: the actions compare them with literal strings, and an empty
     * label matches nothing, which disables that button.
     */
    private String leftButtonText;
    private String rightButtonText;
    private String message;
    /** 交易的运营商编码 */
    private String operatorCode;
    /** 渠道Id */
    private String channelCode;
    /** 交易的商品编码 */
    private String productCode;
    /** 交易总价格 */
    private int totalPrice;

    private static final int STATE_IDLE = 0;
    private static final int STATE_SENDING = STATE_IDLE + 1;
    private static final int STATE_DONE = STATE_SENDING + 1;

    private MIDlet midlet;
    private Displayable returnDisplay;

    /** 交易的商品名称 */
    private String productName;
    private String title;

    /**
     * Holds payCount as a string, handed to RmsUtil as its payCount argument; the store name
     * itself comes from product, channel, operator and totalPrice.
     */
    private String storeKey;

    private String serviceNumber;

    private PayedCallback callback;

    /**
     * run writes this on the sending thread, while paint and the actions read it on the UI thread.
     */
    private SMSPackInfoVO packInfo;

    /**
     * The pay screen for one product; it opens on the price notice with 点播/返回. packInfo is the
     * pack (SMSPackInfoReader.read); progress saved for the same product, channel, operator and
     * price takes its place. The title heads the screen and the notice. Leaving calls
     * callback.onPayed(), paid or not, and shows returnDisplay.
     */
    public SMSPayCanvas(final MIDlet midlet, final Displayable returnDisplay,
            final PayedCallback callback, final SMSPackInfoVO packInfo, final String productCode,
            final String channelCode, final String operatorCode, final String productName,
            final String title, final int totalPrice, final String serviceNumber) {
        this.midlet = midlet;
        this.returnDisplay = returnDisplay;
        this.callback = callback;
        this.productCode = productCode;
        this.channelCode = channelCode;
        this.operatorCode = operatorCode;
        this.productName = productName;
        this.header = title;
        this.title = title;
        this.totalPrice = totalPrice;
        this.serviceNumber = serviceNumber;
        this.storeKey = String.valueOf(packInfo.getPayCount());
        this.packInfo = RmsUtil.loadSmsPackInfo(packInfo, productCode, channelCode, operatorCode,
                storeKey, totalPrice);
        // The bottom bar as paint lays it out, its left and right half.
        final int barTop = screenHeight
                - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() - 8;
        // With a 16-pixel font, barTop is 320 - 16 - 8 = 296, the same top that paint gives the
        // bar (320 - 24).
        buttonRects = new int[][] { { 0, barTop, screenWidth / 2, screenHeight },
                { screenWidth / 2, barTop, screenWidth, screenHeight } };
        // Setting the label to 确定 makes the call below take its notice branch, which relabels the
        // buttons 点播 and 返回.
        leftButtonText = "确定";
        onLeftAction();
    }

    private void showMessage(final String message) {
        // Every new message starts unscrolled.
        scrollOffset = 0;
        this.message = message;
        repaint();
    }

    private void notifyPaid() {
        if (callback != null) {
            callback.onPayed();
        }
    }

    private void scrollUp() {
        scrollOffset--;
        if (scrollOffset <= 0) {
            scrollOffset = 0;
        }
        repaint();
    }

    private void scrollDown() {
        // Each step hides one more top line, and the next paint recomputes lineCount from the new
        // offset.
        if (lineCount > 0) {
            scrollOffset++;
        }
        repaint();
    }

    private void onLeftAction() {
        // A payCount of 0 makes 点播 do nothing.
        if ("点播".equals(leftButtonText) &&
                packInfo.getPayCount() > 0) {
            // Clearing both labels while the thread runs keeps further presses from starting a
            // second send; each send branch of run sets the labels again.
            leftButtonText = "";
            rightButtonText = "";
            new Thread(this).start();
        } else if ("确定".equals(leftButtonText)) {
            leftButtonText = "点播";
            rightButtonText = "返回";
            // Before any message is sent the full notice is shown; after that, the progress prompt
            // is shown instead.
            if(packInfo.getSentCount() == 0){
                
                if(packInfo != null){
                    final StringBuffer sb = new StringBuffer("");
                    sb.append(title);
                    if (packInfo.isFlatRate()) {
                        sb.append("费用为").append(totalPrice).append("元");
                    } else {
                        // For example, payCount 2, unitPrice 2, totalPrice 4 and a free text give
                        // "1条免费短信和2条收费短信(2元/条)，合计4元".
                        sb.append("\n您需发送");
                        if (packInfo.getFreeContent() != null && packInfo.getFreeContent().length() != 0) {
                            sb.append("1条免费短信和");
                        }
                        sb.append(packInfo.getPayCount()).append("条收费短信(");
                        sb.append(packInfo.getUnitPrice()).append("元/条)，合计").append(totalPrice).append("元");
                    }
                    sb.append("，不含通信费。");
                    sb.append("客服电话：").append(serviceNumber).append("\n  ");
                    sb.append(packInfo.getHint());
                    showMessage(sb.toString());
                }
            }else{
                showPayPrompt(false);
            }
        }
    }

    private void onRightAction() {
        if ("返回".equals(rightButtonText)) {
            // Leaving unpaid first shows a warning and offers 确定 to resume or 退出 to leave anyway.
            if (packInfo.getPaidAmount() < totalPrice) {
                leftButtonText = "确定";
                rightButtonText = "退出";
                showMessage("您还未完成付费，建议您继续付费。");
            } else {
                notifyPaid();
                Display.getDisplay(midlet).setCurrent(returnDisplay);
            }
        } else if ("退出".equals(rightButtonText)) {
            // 退出 leaves without checking payment and still calls the callback.
            notifyPaid();
            Display.getDisplay(midlet).setCurrent(returnDisplay);
        }
    }

    private boolean isInsideButton(final int x, final int y, final int button) {
        // The comparisons are strict, so a touch exactly on an edge hits neither button.
        return x > buttonRects[button][0] && x < buttonRects[button][2] &&
                y > buttonRects[button][1] && y < buttonRects[button][3];
    }

    private void showPayPrompt(boolean withDelay) {
        if (packInfo.isFlatRate()) {
            // Only run passes true, so the sleep happens on the sending thread and keeps its
            // progress text visible for three seconds.
            if (withDelay) {
                try {
                    Thread.sleep(3000);
                } catch (final InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            String mobile = packInfo.getDestNumber();
            // Only the displayed number is cut to this prefix; sending still uses the full
            // destNumber.
            if (mobile.startsWith("10658008")) {
                mobile = "10658008";
            }
            showMessage(new StringBuffer("尊敬的用户，再次点播即同意向").append(mobile)
                    .append("发送短信以确认购买").append(productName).append(",费用为：")
                    .append(totalPrice).append("元，不含通信费，")
                    .append("请在页面完成购买，返回则不扣费。客服电话:").append(serviceNumber)
                    .toString());
        } else {
            // The free message counts toward the total, so payCount 2 with a free text and
            // sentCount 1 tells the user that 1 was sent and 2 remain.
            int requiredCount = packInfo.getPayCount();
            if (packInfo.getFreeContent() != null && packInfo.getFreeContent().length() != 0) {
                requiredCount += 1;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(new StringBuffer("尊敬的用户，您已经发送了").append(packInfo.getSentCount()).append(
                    "条短信，还需发送").append(requiredCount - packInfo.getSentCount()).append(
                    "条短信").toString());
            if (packInfo.getFreeContent() != null && packInfo.getFreeContent().length() != 0) {
                sb.append(",第一条免费短信是用于接收免费游戏信息的");
            }
            sb.append("。\n").append(packInfo.getHint());
            showMessage(sb.toString());
        }
    }

    /**
     * 发送短信
     */
    private boolean sendSms(final String mobile, final String content) {
        String address = new StringBuffer("sms://").append(mobile).toString();
        final String smsc = System.getProperty("wireless.messaging.sms.smsc");
        int type = 2;
        if (smsc != null) {
            if (smsc.startsWith("138") ||
                    smsc.startsWith("+138") ||
                    smsc.startsWith("+86138")) {
                type = 0;
            } else if (smsc.startsWith("+86130") || smsc.startsWith("0086130") ||
                    smsc.startsWith("130") || smsc.startsWith("+130")) {
                type = 1;
            }
        }
        switch (type) {
            case 0:
                break;
            case 1:
                address = new StringBuffer("sms://+").append(mobile).toString();
                break;
            case 2:
                address = new StringBuffer("sms://+").append(mobile).toString();
                break;
        }
        MessageConnection conn = null;
        TextMessage msg = null;
        // Any failure, including a refused permission, returns false so run can offer a retry;
        // finally closes the connection whenever it was opened.
        try {
            System.out.println(mobile + "----" + content);
            conn = (MessageConnection) Connector.open(address);
            msg = (TextMessage) conn.newMessage("text");
            msg.setPayloadText(content);
            conn.send(msg);
            conn.close();
            return true;
        } catch (final SecurityException e) {
            return false;
        } catch (final InterruptedIOException e) {
            return false;
        } catch (final IOException e) {
            return false;
        } catch (final IllegalArgumentException e) {
            return false;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * On "Motorola" the codes are remapped before dispatch. KEY_BACK becomes KEY_NUM8 there and so
     * scrolls down.
     */
    @Override
    protected void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        if ("Motorola".equals(phoneModel)) {
            switch (keyCode) {
                case KEY_SOFT_LEFT:
                case KEY_SOFT_RIGHT:
                    keyCode = KEY_SOFT_LEFT_MOTO;
                    break;
                case KEY_SOFT_LEFT_ALT:
                case KEY_SOFT_RIGHT_ALT:
                    keyCode = KEY_BACK;
                    break;
                case KEY_BACK:
                    keyCode = KEY_NUM8;
                    break;
                default:
                    break;
            }
        }
        // Game actions are tested first, so a key that maps to UP or DOWN only scrolls, even if
        // its raw code appears below.
        switch (getGameAction(keyCode)) {
            case UP:
                scrollUp();
                return;
            case DOWN:
                scrollDown();
                return;
            default:
                // KEY_FIRE, KEY_SOFT_LEFT, KEY_SOFT_LEFT_MOTO and KEY_SOFT_RIGHT run
                // onRightAction; KEY_FIRE_ALT, KEY_BACK and the two ALT soft codes run
                // onLeftAction.
                switch (keyCode) {
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                    case KEY_SOFT_LEFT_MOTO:
                    case KEY_SOFT_RIGHT:
                        onRightAction();
                        break;
                    case KEY_FIRE_ALT:
                    case KEY_SOFT_LEFT_ALT:
                    case KEY_BACK:
                    case KEY_SOFT_RIGHT_ALT:
                        onLeftAction();
                        break;
                    case KEY_NUM2: // up
                        scrollUp();
                        break;
                    case KEY_NUM8: // down
                        scrollDown();
                        break;
                    default:
                        System.out.println(keyCode);
                        break;
                }
        }
    }

    @Override
    protected void keyRepeated(final int keyCode) {
        super.keyRepeated(keyCode);
        // Holding a key repeats its action, so scrolling continues while a direction key is held.
        keyPressed(keyCode);
    }

    @Override
    public void paint(final Graphics g) {
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setColor(0x4380BC);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Draw header.
        g.setColor(0xFF, 0x66, 0x00);
        g.fillRect(0, 0, screenWidth, 30);
        g.setColor(0xFFFFFF);
        // Centres the header text vertically in the 30-pixel band.
        int y = (30 - font.getHeight()) / 2;
        g.drawString(header, 2, y, 0);
        // Draw content.
        g.setFont(font);
        // Sets both the bottom bar's height and the gap that keeps the text above it.
        int lineHeight = font.getHeight() + 8;
        // Text starts at y 35 below the header and stops at screenHeight - lineHeight - 10, which
        // is 320 - 24 - 10 = 286 for a 16-pixel font. Only the second result, the count of lines
        // past that limit, is kept.
        lineCount = TextAjust.drawWrappedText(g, message, font, screenWidth - 10,
                screenHeight - lineHeight - 10, scrollOffset, 5, 35, 5)[1];
        // Draw bottom button bar.
        y = screenHeight - lineHeight;
        g.setColor(0xFF, 0x66, 0x00);
        g.fillRect(0, y, screenWidth, lineHeight);
        g.setColor(0xFFFFFF);
        // Centres the labels in the bar: 320 - (16 + 24) / 2 = 300 for a 16-pixel font.
        y = screenHeight - (font.getHeight() + lineHeight) / 2;
        g.drawString(leftButtonText, 2, y, 0);
        // Right-aligns the right label 4 pixels from the edge.
        int x = screenWidth - TextAjust.measureWidth(rightButtonText, font)
                - 2 - 2;
        g.drawString(rightButtonText, x, y, 0);
        // Draw scroll arrows.
        y = screenHeight - lineHeight / 2;
        // Draws two arrows when hidden lines lie both above and below the view, otherwise one
        // larger arrow pointing to the hidden side.
        if (scrollOffset > 0 && lineCount > 0) {
            g.fillTriangle(screenWidth / 2 - 3, y - 1,
                    screenWidth / 2 + 3, y - 1,
                    screenWidth / 2, y - 9);
            g.fillTriangle(screenWidth / 2 - 3, y + 1,
                    screenWidth / 2 + 3, y + 1,
                    screenWidth / 2, y + 9);
        } else if (scrollOffset > 0) {
            y += 5;
            g.fillTriangle(screenWidth / 2 - 3, y,
                    screenWidth / 2 + 3, y,
                    screenWidth / 2, y - 11);
        } else if (lineCount > 0) {
            y -= 5;
            g.fillTriangle(screenWidth / 2 - 3, y,
                    screenWidth / 2 + 3, y,
                    screenWidth / 2, y + 11);
        }
    }

    @Override
    protected void pointerPressed(final int x, final int y) {
        // Touch follows the same labels as the keys, so an empty label ignores taps too.
        if (isInsideButton(x, y, 0)) {
            onLeftAction();
        } else if (isInsideButton(x, y, 1)) {
            onRightAction();
        }
    }

    @Override
    public void run() {
        // The free message goes first and only once: a non-zero lastSendTime, saved with unpaid
        // progress, skips this branch on later presses and on later screens for the same pack.
        if (packInfo.getFreeCode() != null &&
                packInfo.getFreeContent() != null && packInfo.getFreeContent().length() != 0 &&
                packInfo.getLastSendTime() == 0) {
            showMessage(new StringBuffer("正在发送第").append(packInfo.getSentCount() + 1)
                    .append("条短信，请稍候... ...").toString());
            if (sendSms(packInfo.getFreeCode(), packInfo.getFreeContent())) {
                // Setting the time before saving makes the stored record show that the free
                // message was sent.
                packInfo.setLastSendTime(System.currentTimeMillis());
                packInfo.setSentCount(packInfo.getSentCount() + 1);
                RmsUtil.saveSmsPackInfo(packInfo, productCode, channelCode,
                        operatorCode, storeKey, totalPrice);
                showPayPrompt(true);
                // The labels are set after the prompt's own repaint, so the repaint below is what
                // shows them.
                leftButtonText = "点播";
                rightButtonText = "返回";
            } else {
                leftButtonText = "确定";
                rightButtonText = "返回";
                showMessage(new StringBuffer("发送第").append(packInfo.getSentCount() + 1)
                        .append("条短信失败，点击“确定”重新再试，点击“返回”，回到游戏。")
                        .toString());
            }
            repaint();
        } else if (packInfo.getPaidAmount() < totalPrice) {
            showMessage(new StringBuffer("正在发送第").append(packInfo.getSentCount() + 1)
                    .append("条短信，请稍候... ...").toString());
            if (sendSms(packInfo.getDestNumber(), packInfo.getDestContent())) {
                // Each charged send adds unitPrice; for example, with unitPrice 2 and totalPrice
                // 4, paying finishes on the second send.
                packInfo.setPaidAmount(packInfo.getPaidAmount() + packInfo.getUnitPrice());
                packInfo.setSentCount(packInfo.getSentCount() + 1);
                // After the last send paidAmount equals totalPrice, so RmsUtil keeps only the
                // amount and later screens load the pack as paid.
                RmsUtil.saveSmsPackInfo(packInfo, productCode, channelCode,
                        operatorCode, storeKey, totalPrice);
                rightButtonText = "返回";
                if (packInfo.getPaidAmount() == totalPrice) {
                    // An empty left label ends sending; only 返回 remains, and it now leaves because
                    // paidAmount is no longer below totalPrice.
                    leftButtonText = "";
                    showMessage(new StringBuffer("感谢您购买").append(productName).append(
                            "，费用为").append(totalPrice).append("元,客服电话:")
                            .append(serviceNumber).toString());
                } else {
                    leftButtonText = "点播";
                    showPayPrompt(false);
                }
            } else {
                // 确定 leads back through onLeftAction, which shows the notice or progress prompt
                // again and restores 点播 so the user can retry.
                leftButtonText = "确定";
                rightButtonText = "返回";
                showMessage(new StringBuffer("发送第").append(packInfo.getSentCount() + 1)
                        .append("条短信失败，点击“确定”重新再试，点击“返回”，回到游戏。")
                        .toString());
            }
        }
    }
}
