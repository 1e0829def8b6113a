package me.gall.verdandi;

/**
 * Stand-in for the vendor device API (verdandi). This device lacks the API, so dL always throws.
 */
public class APIBridge {
    public static IDevice dL() throws APINotAvailableException {
        throw new APINotAvailableException("verdandi API is not available on this device");
    }
}
