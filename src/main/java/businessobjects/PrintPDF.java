/*
 * Renders a task's print layout into a bitmap for a Zebra label printer, and starts the printing,
 * printer discovery and Bluetooth pairing workers. The public createZebraBitmap overloads first
 * build a Layout from a MAS or DAS task, its state and the parent form document. The private
 * overload then inflates that layout into an off-screen LinearLayout, measures it at the print
 * width and draws it scaled onto an RGB_565 bitmap. printZebraBitmap sends such a bitmap to a
 * printer address, and results from it and from pair come back through the given PrintCallback.
 */
package businessobjects;

import adapters.PrinterAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import businessobjects.DAS.DASTask;
import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Layout;
import businessobjects.Registration.DASStateRegistration;
import businessobjects.Registration.StateRegistration;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.mivalin.nemofive.R;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;

import workers.ZebraPair;
import workers.ZebraPrint;
import workers.ZebraSearchThread;

public class PrintPDF {
    /**
     * Print width in layout units, used when a layout sets no printwidth of its own.
     */
    private static final int ZEBRA_420_WIDTH = 800;
    public PrintPDF() {
    }

    /**
     * Looks up the parent form by its external code and type, then lets JSFunctionsPrint build the
     * layout from the task, its state, the workorder history and that form; the DAS overload below
     * does the same for DAS types.
     */
    private Layout createPrintLayout(Task task, StateRegistration state, String workorderhistory, String parentdocumentid, String parentdocumenttype) {
        JSFunctionsPrint jsFunctionsPrint = new JSFunctionsPrint();

        DmsDocument form = DmsDocument.getDocumentByExternalCode(parentdocumentid, parentdocumenttype);

        return jsFunctionsPrint.getTask(task, state, workorderhistory, form);

    }

    private Layout createPrintLayout(DASTask task, DASStateRegistration state, String workorderhistory, String parentdocumentid, String parentdocumenttype) {
        JSFunctionsPrint jsFunctionsPrint = new JSFunctionsPrint();

        DmsDocument form = DmsDocument.getDocumentByExternalCode(parentdocumentid, parentdocumenttype);

        return jsFunctionsPrint.getTask(task, state, workorderhistory, form);

    }

    /**
     * Returns null when no layout was built. Otherwise the view is laid out at printwidth times
     * scale device pixels, and the canvas then scales by 1/scale, so the bitmap comes out
     * printwidth wide. Example: at densityDpi 400 the scale is 2, the width spec is 1600 px and
     * the bitmap is 800 px wide.
     */
    private Bitmap createZebraBitmap(Activity activity, Layout layout) {
        LinearLayout content = new LinearLayout(activity);

        if (layout != null) {
            float scale;

            // Layouts that declare pixel sizes are drawn 1:1 and ignore screen density.
            if (layout.usespixelsizes != null && layout.usespixelsizes) {
                scale = 1;
            } else {
                // Retrieve scale for drawing, relative to a density of 200
                scale = (float) activity.getResources().getDisplayMetrics().densityDpi / 200;
            }

            // The default is written into the layout object itself, so later uses of this layout
            // see 800.
            if (layout.printwidth == null) {
                layout.printwidth = ZEBRA_420_WIDTH;
            }

            // Print the task information in a view
            content.addView(layout.inflate(activity, content));
            content.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Measure and lay out the view on which the task has been displayed
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    Math.round(layout.printwidth * scale),
                    View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED);
            // RGB_565 has no alpha channel, so the background is painted white explicitly before
            // drawing.
            content.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
            content.measure(widthMeasureSpec, heightMeasureSpec);
            // With an UNSPECIFIED height spec, the measured height is whatever the inflated
            // content needs.
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());

            // Create a canvas at the Zebra printer size on which we draw the previous view
            Bitmap bitmap = Bitmap.createBitmap(
                    Math.round(content.getMeasuredWidth() / scale),
                    Math.round(content.getMeasuredHeight() / scale), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);

            // Apply scale for drawing
            canvas.scale(1 / scale, 1 / scale);

            content.draw(canvas);

            return bitmap;
        }

        return null;
    }

    public Bitmap createZebraBitmap(Activity activity, DASTask task, DASStateRegistration state, String workorderhistory, String parentdocumentid, String parentdocumenttype) {
        Layout layout = createPrintLayout(task, state, workorderhistory, parentdocumentid, parentdocumenttype);
        return createZebraBitmap(activity, layout);
    }

    public Bitmap createZebraBitmap(Activity activity, Task task, StateRegistration state, String workorderhistory, String parentdocumentid, String parentdocumenttype) {
        Layout layout = createPrintLayout(task, state, workorderhistory, parentdocumentid, parentdocumenttype);
        return createZebraBitmap(activity, layout);
    }

    /**
     * Starts the print worker and returns its AsyncTask; success or failure is reported through
     * printCallback.
     */
    public AsyncTask printZebraBitmap(Bitmap bitmap, String address, Context context, PrintCallback printCallback) {
        ZebraPrint zebra = new ZebraPrint(bitmap, address, printCallback, context);

        return AsyncTaskInstrumentation.execute(zebra);
    }


    /**
     * Shows the progress bar and starts a search thread that fills the adapter. Does nothing and
     * returns null when the adapter or the progress bar is missing.
     */
    public ZebraSearchThread discoverPrinters(PrinterAdapter adapter, final ProgressBar progressbar) {
        if (adapter != null && progressbar != null) {
            progressbar.setVisibility(View.VISIBLE);

            ZebraSearchThread zebra = new ZebraSearchThread(adapter, progressbar);
            zebra.start();

            return zebra;
        }

        return null;
    }

    /**
     * Pairs with a discovered Bluetooth printer in the background; the outcome goes to
     * printCallback.
     */
    public AsyncTask pair(DiscoveredPrinterBluetooth printer, PrintCallback printCallback) {
        ZebraPair zebra = new ZebraPair(printer, printCallback);
        return AsyncTaskInstrumentation.execute(zebra);
    }
}
