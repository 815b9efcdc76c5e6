/*
 * Image view that is always as tall as it is wide, taking its size from the width measurement.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the measured width and replaces the height with it, so a width of 300 gives
        // 300x300 whatever the height spec.
        this.setMeasuredDimension(this.getMeasuredWidth(), this.getMeasuredWidth());
    }
}
