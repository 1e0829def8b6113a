package com.dorrevik.j2me.smspack.util;

import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * Reads a pay pack from the JAD keys below; also holds a shared Random and a fixed integer.
 */
public class SMSPackInfoReader {

    private static final String DESC_KEY = "DJSMSDesc3";
    private static final String CODE_KEY = "DJSMSCode3";
    private static final String DEST_KEY = "DJSMSDest3";
    private static final String SHORT_CODE_KEY = "DJSMSShortCode3";
    private static final String CHANNEL_KEY = "DJSMSChan3";
    private static final String FREE_KEY = "DJSMSFree3";
    private static final Random random = new Random();
    private static final int MAGIC_NUMBER = 916132831;

    /**
     * The pack from the MIDlet's JAD: DJSMSDest3 is the charged number, DJSMSCode3 then DJSMSChan3
     * the charged text (the code followed by the channel), DJSMSShortCode3 and DJSMSFree3 the free
     * message's number and text, DJSMSDesc3 the hint. The prices and counts are the host's. An
     * absent key reads as "", as the VO's strings are never null.
     */
    public static SMSPackInfoVO read(final MIDlet midlet, final int unitPrice, final int payCount,
            final boolean flatRate) {
        return new SMSPackInfoVO(unitPrice, get(midlet, DEST_KEY),
                get(midlet, CODE_KEY) + get(midlet, CHANNEL_KEY), get(midlet, DESC_KEY), payCount,
                get(midlet, SHORT_CODE_KEY), get(midlet, FREE_KEY), flatRate);
    }

    private static String get(final MIDlet midlet, final String key) {
        final String value = midlet.getAppProperty(key);
        return value == null ? "" : value;
    }
}
