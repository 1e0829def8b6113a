package com.dorrevik.j2me.smspack.views;

/**
 * The sms pack payed call back.
 */
public interface PayedCallback {

    /**
     * Called when the pay screen is left.
     */
    public void onPayed();
}
