package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import businessobjects.Utils;

/**
 * Shows a code as black bars on white with the code written under them. Every character gives
 * eight bars, one per bit of its low byte from the highest bit down: a set bit is a wide bar, a
 * clear bit a narrow one, each followed by a narrow gap. The bars are for the eye only; no
 * scanner standard is followed.
 */
public class BarcodeView extends View {
    private static final int NARROW = 1;
    private static final int WIDE = 3;

    private final Paint mBarPaint;
    private final Paint mTextPaint;
    private String mBarcode = "";

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarPaint = new Paint();
        mBarPaint.setColor(Color.BLACK);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(Utils.Views.getDpPixels(context, 16));
        setMinimumHeight((int) Utils.Views.getDpPixels(context, 120));
        setBackgroundColor(Color.WHITE);
    }

    /**
     * A null code shows nothing.
     */
    public void setBarcode(String barcode) {
        mBarcode = barcode == null ? "" : barcode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBarcode.isEmpty()) return;

        // Total width in narrow units: per bit the bar plus a narrow gap.
        int units = 0;
        for (char c : mBarcode.toCharArray()) {
            for (int bit = 7; bit >= 0; bit--) {
                units += (((c >> bit) & 1) == 1 ? WIDE : NARROW) + NARROW;
            }
        }

        float padding = Utils.Views.getDpPixels(getContext(), 8);
        float unit = (getWidth() - 2 * padding) / units;
        float textTop = getHeight() - padding - mTextPaint.getTextSize();
        float x = padding;
        for (char c : mBarcode.toCharArray()) {
            for (int bit = 7; bit >= 0; bit--) {
                float barWidth = (((c >> bit) & 1) == 1 ? WIDE : NARROW) * unit;
                canvas.drawRect(x, padding, x + barWidth, textTop - padding / 2, mBarPaint);
                x += barWidth + NARROW * unit;
            }
        }
        canvas.drawText(mBarcode, getWidth() / 2f, getHeight() - padding, mTextPaint);
    }
}
