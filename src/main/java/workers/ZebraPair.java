package workers;

import android.os.AsyncTask;

import businessobjects.PrintCallback;
import businessobjects.Preferences;

import com.mivalin.nemofive.R;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;

/**
 * Makes a discovered Bluetooth printer the printer of this device: a trial connection must
 * succeed, and then its address is stored under Preferences.PRINTER_MAC, where the print screens
 * read it. The callback gets the result on the main thread, with a string resource id on failure.
 */
public class ZebraPair extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = ZebraPair.class.getSimpleName();

    private final DiscoveredPrinterBluetooth mPrinter;
    private final PrintCallback mCallback;

    public ZebraPair(DiscoveredPrinterBluetooth printer, PrintCallback callback) {
        mPrinter = printer;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        BluetoothConnection connection = new BluetoothConnection(mPrinter.address);
        try {
            connection.open();
        } catch (ConnectionException e) {
            LogInstrumentation.e(TAG, "Pairing with " + mPrinter.address + " failed: " + e.getMessage());
            return false;
        } finally {
            connection.close();
        }
        Preferences.setString(Preferences.PRINTER_MAC, mPrinter.address);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean paired) {
        mCallback.onComplete(paired, paired ? null : R.string.printer_connection_failed);
    }
}
