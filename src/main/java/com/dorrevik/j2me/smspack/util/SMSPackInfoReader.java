package com.dorrevik.j2me.smspack.util;

import java.util.Random;

/**
 * Private constants only: lookup key names, a shared Random and a fixed integer.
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
}
