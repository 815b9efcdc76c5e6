// STAND-IN for com.zebra.sdk.printer.discovery.DiscoveredPrinter of the Zebra Link-OS SDK (a vendor
// jar that is not served). Written from this app's callers; only the members they use.
package com.zebra.sdk.printer.discovery;

/**
 * A printer found by a discoverer, known by its address.
 */
public class DiscoveredPrinter {
    public final String address;

    public DiscoveredPrinter(String address) {
        this.address = address;
    }
}
