// STAND-IN for com.zebra.sdk.printer.discovery.DiscoveryHandler of the Zebra Link-OS SDK (a vendor
// jar that is not served). Written from this app's callers.
package com.zebra.sdk.printer.discovery;

/**
 * Receives the results of a discovery: each printer found, then either the end or an error.
 */
public interface DiscoveryHandler {
    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
