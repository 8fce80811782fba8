/*
 * Turns a failed Wi-Fi step into an exception whose message is the enum constant's name, followed
 * by ": " and the detail when one is given.
 */
package app.brisaria.android.wifi;

/**
 * A Wi-Fi scan or connection step failed.
 */
public class WifiException extends Exception {

    public enum Error {
        COULD_NOT_SCAN, COULD_NOT_ADD_NETWORK, COULD_NOT_ENABLE_NETWORK, COULD_NOT_CONNECT
    }

    public WifiException(Error error) {
        super(error.name());
    }

    public WifiException(Error error, String detail) {
        super(error.name() + ": " + detail);
    }
}
