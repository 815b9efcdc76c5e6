/*
 * Runs Bluetooth printer discovery on its own thread. Each printer found is added to the adapter
 * on the main thread, and the progress bar is hidden when discovery finishes, reports an error or
 * throws. The volatile running flag lets other threads poll isRunning while discovery is active.
 * The adapter and progress bar are held weakly, so discovery outliving the screen does not keep
 * them alive. Start it with start(); isRunning stays false until run begins.
 */
package workers;

import adapters.PrinterAdapter;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.lang.ref.WeakReference;

public class ZebraSearchThread extends Thread {
    /**
     * Every access goes through get() with a null check, except the context lookup at the start of
     * discovery.
     */
    private final WeakReference<PrinterAdapter> printerAdapterReference;
    private final WeakReference<ProgressBar> progressbarReference;
    /**
     * True from the start of run until discovery finishes, reports an error, or findPrinters
     * throws.
     */
    private volatile boolean mRunning;

    public ZebraSearchThread(PrinterAdapter adapter, ProgressBar progressBar) {
        super();
        printerAdapterReference = new WeakReference<>(adapter);
        progressbarReference = new WeakReference<>(progressBar);
        this.setName("DiscoverPrinters");
        // Stays false between construction and the start of run.
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void run() {
        mRunning = true;
        try {
            // If the adapter is already gone, get() returns null and this call throws. The catch
            // below prints the exception, clears the running flag and hides the progress bar.
            BluetoothDiscoverer.findPrinters(printerAdapterReference.get().getContext(), new DiscoveryHandler() {
                @Override
                public void foundPrinter(DiscoveredPrinter printer) {
                    // A new main-thread Handler is created per callback, so adapter changes happen
                    // off the discovery thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        // Checked again inside the posted task because the adapter can be
                        // collected between posting and running.
                        if (printerAdapterReference.get() != null)
                            printerAdapterReference.get().add(printer);
                    });
                }

                @Override
                public void discoveryFinished() {
                    // Cleared on the discovery thread before the progress bar is hidden, so
                    // isRunning can return false while the bar is still briefly visible.
                    mRunning = false;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        if (progressbarReference.get() != null)
                            progressbarReference.get().setVisibility(View.GONE);
                    });// Hide progress bar after done discovering
                }

                @Override
                public void discoveryError(String message) {
                    mRunning = false;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        if (progressbarReference.get() != null)
                            progressbarReference.get().setVisibility(View.GONE);
                    });// Hide progress bar after error encountered
                }
            });
        } catch (Exception e) {
            // Only the stack trace is printed. The caller gets no error callback beyond the hidden
            // progress bar.
            e.printStackTrace();
            mRunning = false;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (progressbarReference.get() != null)
                    progressbarReference.get().setVisibility(View.GONE);
            });
        }
    }

}
