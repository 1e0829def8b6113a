package me.gall.verdandi;

/**
 * Stand-in for the vendor device API (verdandi): the device handle that APIBridge gives.
 */
public interface IDevice {
    void dM();
}
