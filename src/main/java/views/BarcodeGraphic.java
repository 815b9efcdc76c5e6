/*
 * Draws one detected ML Kit barcode on the overlay. The constructor prepares three paints, and
 * draw maps the barcode's image box into view coordinates through the overlay's translateX and
 * translateY and strokes it. It then fills a green strip above the box and writes the display
 * value in black, falling back to the raw value. When both values are null only the box is drawn.
 */
package views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * Draws a found barcode's bounding box with its value in a label above it.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private static final int BOX_COLOR = Color.GREEN;
    private static final int TEXT_COLOR = Color.BLACK;
    private static final float STROKE_WIDTH = 4.0f;
    private static final float TEXT_SIZE = 48.0f;

    private final Barcode mBarcode;
    private final Paint mRectPaint;
    private final Paint mLabelPaint;
    private final Paint mTextPaint;

    public BarcodeGraphic(GraphicOverlay overlay, Barcode barcode) {
        super(overlay);
        mBarcode = barcode;
        mRectPaint = new Paint();
        mRectPaint.setColor(BOX_COLOR);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(STROKE_WIDTH);
        mLabelPaint = new Paint();
        mLabelPaint.setColor(BOX_COLOR);
        mLabelPaint.setStyle(Paint.Style.FILL);
        mTextPaint = new Paint();
        mTextPaint.setColor(TEXT_COLOR);
        mTextPaint.setTextSize(TEXT_SIZE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect box = mBarcode.getBoundingBox();

        // A mirrored image swaps left and right, so the edges are sorted again.
        float x1 = translateX(box.left);
        float x2 = translateX(box.right);
        RectF rect = new RectF(Math.min(x1, x2), translateY(box.top), Math.max(x1, x2), translateY(box.bottom));
        canvas.drawRect(rect, mRectPaint);

        String value = mBarcode.getDisplayValue() != null ? mBarcode.getDisplayValue() : mBarcode.getRawValue();
        if (value == null) return;
        float textWidth = mTextPaint.measureText(value);
        // The strip is the text size plus one stroke width above and below it: 48 + 2 × 4 = 56
        // pixels, ending at the box's top edge.
        float lineHeight = TEXT_SIZE + 2 * STROKE_WIDTH;
        // Example: text 100 wide at a box edge of 10 gives a strip from 6 to 118, covering text
        // drawn from 10 to 110.
        canvas.drawRect(rect.left - STROKE_WIDTH, rect.top - lineHeight, rect.left + textWidth + 2 * STROKE_WIDTH, rect.top, mLabelPaint);
        // The baseline sits one stroke width above the box edge, inside the strip.
        canvas.drawText(value, rect.left, rect.top - STROKE_WIDTH, mTextPaint);
    }
}
