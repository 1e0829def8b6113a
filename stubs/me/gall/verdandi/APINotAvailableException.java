package me.gall.verdandi;

/**
 * Stand-in for the vendor device API (verdandi): thrown when the device has no such API.
 */
public class APINotAvailableException extends Exception {
    public APINotAvailableException(String message) {
        super(message);
    }
}
