package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (a Nokia device's backlight). MicroEmulator has no
 * lights, so the call keeps nothing on.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
