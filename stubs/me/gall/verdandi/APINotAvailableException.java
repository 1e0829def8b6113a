package me.gall.verdandi;

/**
 * Stand-in for the vendor device API (verdandi): the exception that APIBridge.dL declares for a
 * device without the API; the stand-in device is always there, so it is not thrown here.
 */
public class APINotAvailableException extends Exception {
}
