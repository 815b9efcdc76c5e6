/*
 * Prints a list of views through the Android print framework, one view per PDF page. onLayout
 * recreates the PdfDocument for the new print attributes, converts the media size from mils to
 * points and reports a page count equal to the number of views. onWrite then renders each
 * requested page by scaling the canvas and measuring, laying out and drawing the matching view,
 * and writes the document to the destination descriptor. onLayout must run before onWrite, because
 * it sets the document, page size and page count that onWrite reads.
 */
package adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

public class PDFPrintDocumentAdapter extends PrintDocumentAdapter {

    private final Context mContext;
    /**
     * One view per page, indexed by the zero-based page number.
     */
    private final List<View> mViews;

    /**
     * Created in onLayout, and closed and set to null at the end of each write or cancelled write.
     */
    private PdfDocument mPdfDocument;

    private int mTotalpages;
    /**
     * Page height and width are kept in points (1/72 inch), the units passed to PageInfo.
     */
    private int mPageHeight;
    private int mPageWidth;

    public PDFPrintDocumentAdapter(Context context, List<View> views) {
        mTotalpages = 0;
        mContext = context;
        mViews = views;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle extras) {

        // Create a new PdfDocument with the requested page attributes
        if (mPdfDocument != null) {
            // Closes the document left by an earlier layout pass before a replacement is created
            // for the new attributes.
            mPdfDocument.close();
        }
        // Created before the cancellation check, so a cancelled layout still leaves a new document
        // in place.
        mPdfDocument = new PrintedPdfDocument(mContext, newAttributes);

        // Respond to cancellation request
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // Compute the expected number of printed pages
        mPageHeight = newAttributes.getMediaSize().getHeightMils() * 72 / 1000;
        // As with the height, the multiply runs before the integer division, so sizes keep
        // fractions of an inch in points: 11690 mils gives 841.
        mPageWidth = newAttributes.getMediaSize().getWidthMils() * 72 / 1000;
        mTotalpages = computePageCount();

        // An empty view list gives zero pages and reports a layout failure instead of an empty
        // document.
        if (mTotalpages > 0) {
            PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_output.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(mTotalpages).build();
            // Passing true tells the framework the layout changed, so it will ask for a new write.
            callback.onLayoutFinished(info, true);
        } else {
            callback.onLayoutFailed("Page count calculation failed.");
        }
    }

    @Override
    public void onWrite(final PageRange[] pageRanges,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {

        // Pages are walked in order and only those in a requested range are started, so the page
        // number given to PageInfo also serves as the view index in drawPage.
        for (int i = 0; i < mTotalpages; i++) {
            if (pageInRange(pageRanges, i)) {
                PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(mPageWidth, mPageHeight, i)
                        .create();
                PdfDocument.Page page = mPdfDocument.startPage(newPage);

                // check for cancellation
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    mPdfDocument.close();
                    mPdfDocument = null;
                    return;
                }

                // Draw page content for printing
                drawPage(page, i);

                // Rendering is complete, so page can be finalized.
                mPdfDocument.finishPage(page);
            }
        }

        // Write PDF document to file
        try {
            mPdfDocument.writeTo(new FileOutputStream(
                    destination.getFileDescriptor()));

        } catch (Exception e) {
            // Returns before onWriteFinished so that the framework receives only the failure; the
            // finally block still closes the document.
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            // Runs on success and on failure alike, so another onLayout is needed before a later
            // onWrite has a document to use.
            mPdfDocument.close();
            mPdfDocument = null;
        }

        // Signal the print framework the document is complete
        callback.onWriteFinished(pageRanges);
    }

    /**
     * Ranges include both ends: a range of 0 to 2 accepts pages 0, 1 and 2, and an empty array
     * matches no page.
     */
    private boolean pageInRange(PageRange[] pageRanges, int page)
    {
        for (PageRange range : pageRanges) {
            if ((page >= range.getStart()) && (page <= range.getEnd()))
                return true;
        }
        return false;
    }

    private int computePageCount()
    {
        return mViews.size();
    }

    private void drawPage(PdfDocument.Page page, int pagenumber) {
        Canvas canvas = page.getCanvas();

        // A page number past the end of the view list leaves the page blank.
        if (mViews != null && mViews.size() > pagenumber) {
            View view = mViews.get(pagenumber);

            // The canvas is scaled down by 1/(2*density) and the view is measured at canvas size
            // times 2*density, so after scaling it exactly fills the page. For example, with
            // density 2 the scale is 0.25 and a 612-point-wide page measures the view at 2448
            // pixels.
            float density = 2F * mContext.getResources().getDisplayMetrics().density;
            float scale = 1F/density;
            canvas.scale(scale, scale);

            // Measure the view
            int widthSpec = View.MeasureSpec.makeMeasureSpec(
                    (int)(canvas.getWidth()*density),
                    View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(
                    (int)(canvas.getHeight()*density),
                    View.MeasureSpec.EXACTLY);
            // Both specs are EXACTLY, so the view is forced to the full scaled page size whatever
            // it would choose itself.
            view.measure(widthSpec, heightSpec);

            // Adjust the size of the view
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            // Draw the view
            view.draw(canvas);
        }
    }
}
