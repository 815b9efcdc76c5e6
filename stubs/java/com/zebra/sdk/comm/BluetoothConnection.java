// STAND-IN for com.zebra.sdk.comm.BluetoothConnection of the Zebra Link-OS SDK (a vendor jar that
// is not served). Written from this app's callers; only the members they use.
// No printer is reached: open() succeeds for a device that Android's BluetoothAdapter reports as
// bonded (under Robolectric, one given to ShadowBluetoothAdapter), and what is written lands in
// RECEIVED, where a test or a run reads it back.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A connection to the printer with the given Bluetooth MAC address.
 */
public class BluetoothConnection {
    /**
     * Everything written to each printer, keyed by MAC address, in the order it was written.
     */
    public static final Map<String, ByteArrayOutputStream> RECEIVED = new ConcurrentHashMap<>();

    private final String macAddress;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    public void open() throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new ConnectionException("Bluetooth is not available or not switched on");
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(macAddress)) {
                return;
            }
        }
        throw new ConnectionException("No bonded printer with address " + macAddress);
    }

    public void write(byte[] data) {
        ByteArrayOutputStream received = RECEIVED.computeIfAbsent(macAddress, key -> new ByteArrayOutputStream());
        synchronized (received) {
            received.write(data, 0, data.length);
        }
    }

    public void close() {
    }
}
