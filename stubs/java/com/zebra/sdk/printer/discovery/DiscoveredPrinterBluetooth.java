// STAND-IN for com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth of the Zebra Link-OS SDK
// (a vendor jar that is not served). Written from this app's callers; only the members they use.
package com.zebra.sdk.printer.discovery;

/**
 * A Bluetooth printer: its MAC address and the name the device announces.
 */
public class DiscoveredPrinterBluetooth extends DiscoveredPrinter {
    public final String friendlyName;

    public DiscoveredPrinterBluetooth(String address, String friendlyName) {
        super(address);
        this.friendlyName = friendlyName;
    }
}
