package me.gall.verdandi;

/**
 * Stand-in for the vendor device API (verdandi): the device handle that APIBridge.dL gives; the
 * title calls its dM after the about page.
 */
public interface IDevice {
    void dM();
}
