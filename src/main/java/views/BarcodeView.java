/*
 * A custom view that draws its string as Code 128 modules stretched across its width inside an 8
 * dp padding, with the string centred underneath. setBarcode stores the string and invalidates, so
 * the next onDraw encodes it again. A null or empty string leaves only the white background.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import businessobjects.Utils;

import com.google.zxing.oned.Code128Writer;

/**
 * Shows a code as a Code 128 barcode, black bars on white, with the code written under it.
 */
public class BarcodeView extends View {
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

    public void setBarcode(String barcode) {
        mBarcode = barcode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBarcode == null || mBarcode.isEmpty()) return;

        // One module per entry, true for a bar; the padding keeps the quiet zones free.
        boolean[] modules = new Code128Writer().encode(mBarcode);
        float padding = Utils.Views.getDpPixels(getContext(), 8);
        // Modules share the inner width as floats; e.g. a width of 420 px with 20 px padding and
        // 95 modules gives 380 / 95 = 4 px per module.
        float module = (getWidth() - 2 * padding) / modules.length;
        // Bars stop half a padding above the top of the text, so they never overlap it.
        float textTop = getHeight() - padding - mTextPaint.getTextSize();
        for (int i = 0; i < modules.length; i++) {
            if (modules[i]) {
                canvas.drawRect(padding + i * module, padding, padding + (i + 1) * module, textTop - padding / 2, mBarPaint);
            }
        }
        canvas.drawText(mBarcode, getWidth() / 2f, getHeight() - padding, mTextPaint);
    }
}
