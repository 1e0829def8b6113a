/*
 * Holds one SMS pay pack: the number and text of an optional free message, the number and text of
 * the charged message, the unit price, the charged count and a flat-rate flag, all fixed at
 * construction. It also holds the progress counters paidAmount, sentCount and lastSendTime, which
 * are the only fields with setters. RmsUtil serializes these fields, and SMSPayCanvas updates the
 * counters after each successful send.
 */
package com.dorrevik.j2me.smspack.util;

public class SMSPackInfoVO {

    /** 免费短信号码*/
    private String freeCode;
    /** 免费短信内容*/
    private String freeContent;
    /** 收费短信号码*/
    private String destNumber;
    /** 收费短信内容*/
    private String destContent;
    /** 收费短信条数*/
    private int payCount;
    /** 收费提示语*/
    private String hint;
    /** 单个收费短信计费对应的价格*/
    private int unitPrice;

    /**
     * When true, the pay screen quotes only the total price instead of the message count and unit
     * price.
     */
    private boolean flatRate;

    /**
     * already paid amount.
     */
    private int paidAmount = 0;

    /**
     * already sent sms count.
     */
    private int sentCount = 0;

    /**
     * Stays 0 until the free message is sent; the canvas sends the free message only while this is
     * 0, so a stored non-zero time keeps it from being sent again.
     */
    private long lastSendTime;

    /**
     * The strings start as "" rather than null; the numbers and the flag keep the Java defaults of
     * 0 and false.
     */
    public SMSPackInfoVO(){
        this.freeCode = "";
        this.freeContent = "";
        this.destNumber = "";
        this.destContent = "";
        this.hint = "";
    }

    /**
     * The message fields, in the order RmsUtil writes them; the counters start at 0.
     */
    public SMSPackInfoVO(final int unitPrice, final String destNumber, final String destContent,
            final String hint, final int payCount, final String freeCode, final String freeContent,
            final boolean flatRate) {
        this.unitPrice = unitPrice;
        this.destNumber = destNumber;
        this.destContent = destContent;
        this.hint = hint;
        this.payCount = payCount;
        this.freeCode = freeCode;
        this.freeContent = freeContent;
        this.flatRate = flatRate;
    }

    public final String getDestContent() {
        return this.destContent;
    }

    public final String getDestNumber() {
        return this.destNumber;
    }

    public final int getUnitPrice() {
        return this.unitPrice;
    }

    public final String getFreeContent() {
        return this.freeContent;
    }

    public final String getFreeCode() {
        return this.freeCode;
    }

    public final String getHint() {
        return this.hint;
    }

    public final boolean isFlatRate() {
        return this.flatRate;
    }

    public final int getPaidAmount() {
        return this.paidAmount;
    }

    public final int getSentCount() {
        return this.sentCount;
    }

    public final long getLastSendTime() {
        return this.lastSendTime;
    }

    public final int getPayCount() {
        return this.payCount;
    }

    public final void setLastSendTime(final long n) {
        this.lastSendTime = n;
    }

    /**
     * The canvas adds unitPrice for each charged message sent and compares the sum with the total
     * price.
     */
    public final void setPaidAmount(final int paidAmount) {
        this.paidAmount = paidAmount;
    }

    public final void setSentCount(final int sentCount) {
        this.sentCount = sentCount;
    }

    @Override
    public String toString() {
        // Each line is an escaped label, the field value and a newline, and the hint ends with an
        // extra blank line. Every step copies the whole string so far into a new StringBuffer.
        String str = new StringBuffer("\u514d\u8d39\u53f7\u7801:").append(this.freeCode).append("\n").toString();
        str = new StringBuffer(String.valueOf(str)).append("\u514d\u8d39\u5185\u5bb9:").append(this.freeContent).append(
                "\n").toString();
        str = new StringBuffer(String.valueOf(str)).append("\u6536\u8d39\u53f7\u7801:").append(this.destNumber).append(
                "\n").toString();
        str = new StringBuffer(String.valueOf(str)).append("\u6536\u8d39\u5185\u5bb9:").append(this.destContent).append(
                "\n").toString();
        str = new StringBuffer(String.valueOf(str)).append("\u6536\u8d39\u6761\u6570:").append(this.payCount).append(
                "\n").toString();
        str = new StringBuffer(String.valueOf(str)).append("\u6536\u8d39\u5355\u4ef7:").append(this.unitPrice).append(
                "\n").toString();
        str = new StringBuffer(String.valueOf(str)).append("\u6536\u8d39\u63d0\u793a\u8bed:").append(this.hint).append(
                "\n\n").toString();
        return str;
    }
}
