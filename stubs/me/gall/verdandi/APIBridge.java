package me.gall.verdandi;

/**
 * Stand-in for the vendor device API (verdandi): dL hands back a plain device whose dM has nothing
 * to do here.
 */
public class APIBridge {
    public static IDevice dL() throws APINotAvailableException {
        return new IDevice() {
            public void dM() {
            }
        };
    }
}
