// STAND-IN for com.zebra.sdk.printer.discovery.BluetoothDiscoverer of the Zebra Link-OS SDK (a
// vendor jar that is not served). Written from this app's callers; only the member they use.
// It finds no printer by itself: it reports the bonded devices that Android's BluetoothAdapter
// knows (under Robolectric, those that ShadowBluetoothAdapter is given).
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Finds the Bluetooth printers this device is bonded with.
 */
public class BluetoothDiscoverer {
    private BluetoothDiscoverer() {
    }

    /**
     * Reports, on the calling thread, every bonded device that is a printer or of unknown class,
     * then discoveryFinished. With Bluetooth off or unavailable it reports discoveryError instead.
     */
    public static void findPrinters(Context context, DiscoveryHandler handler) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            handler.discoveryError("Bluetooth is not available or not switched on");
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            BluetoothClass deviceClass = device.getBluetoothClass();
            if (deviceClass == null || deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                handler.foundPrinter(new DiscoveredPrinterBluetooth(device.getAddress(), device.getName()));
            }
        }
        handler.discoveryFinished();
    }
}
