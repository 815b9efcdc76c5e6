// STAND-IN for com.zebra.sdk.comm.ConnectionException of the Zebra Link-OS SDK (a vendor jar that
// is not served). Written from this app's callers.
package com.zebra.sdk.comm;

/**
 * A connection to a printer could not be opened or used.
 */
public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
