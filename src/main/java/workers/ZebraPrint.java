package workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import businessobjects.PrintCallback;

import com.mivalin.nemofive.R;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;

import java.nio.charset.StandardCharsets;

/**
 * Prints a bitmap on the Zebra printer at a Bluetooth address. The bitmap goes as one ZPL label
 * of its own size, in black and white. Progress values and the error passed to onComplete are
 * string resource ids; both reach the callback on the main thread.
 */
public class ZebraPrint extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = ZebraPrint.class.getSimpleName();
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    private final Bitmap mBitmap;
    private final String mAddress;
    private final PrintCallback mCallback;

    /**
     * The context is not needed for the print itself.
     */
    public ZebraPrint(Bitmap bitmap, String address, PrintCallback callback, Context context) {
        mBitmap = bitmap;
        mAddress = address;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        publishProgress(R.string.printer_connecting);
        BluetoothConnection connection = new BluetoothConnection(mAddress);
        try {
            connection.open();
            publishProgress(R.string.printer_printing);
            connection.write(toZpl(mBitmap));
            return true;
        } catch (ConnectionException e) {
            LogInstrumentation.e(TAG, "Printing on " + mAddress + " failed: " + e.getMessage());
            return false;
        } finally {
            connection.close();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mCallback.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean printed) {
        mCallback.onComplete(printed, printed ? null : R.string.printer_connection_failed);
    }

    /**
     * One label as wide and long as the bitmap, holding the bitmap as a graphic field: one bit a
     * dot, set for a dark pixel, rows padded to whole bytes, written as hexadecimal.
     */
    private static byte[] toZpl(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        int[] pixels = new int[width];
        StringBuilder hex = new StringBuilder(bytesPerRow * height * 2);
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < bytesPerRow * 8; x += 8) {
                int dots = 0;
                for (int bit = 0; bit < 8; bit++) {
                    dots <<= 1;
                    if (x + bit < width && isDark(pixels[x + bit])) {
                        dots |= 1;
                    }
                }
                hex.append(HEX_DIGITS.charAt(dots >> 4)).append(HEX_DIGITS.charAt(dots & 0xF));
            }
        }
        int total = bytesPerRow * height;
        String zpl = "^XA^PW" + width + "^LL" + height + "^FO0,0^GFA," + total + "," + total + ","
                + bytesPerRow + "," + hex + "^FS^XZ";
        return zpl.getBytes(StandardCharsets.US_ASCII);
    }

    private static boolean isDark(int color) {
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return luminance < 128;
    }
}
