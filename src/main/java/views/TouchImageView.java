package views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that fits its image in the view, zooms it with two fingers between the fitted size
 * and the maximum zoom, and drags it while zoomed in. A double tap returns to the fitted size and a
 * single tap counts as a click.
 */
public class TouchImageView extends AppCompatImageView {
    private Matrix mMatrix;
    private float mZoom = 1f;
    private float mMaxZoom = 3f;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is cut so the zoom stays between 1 (fitted) and the maximum.
                float newZoom = Math.max(1f, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
                float factor = newZoom / mZoom;
                mZoom = newZoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                fitImage();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
        fitImage();
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While zoomed in, a parent such as a ViewPager must leave the drags to the image.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(mZoom > 1f);
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Scales the image to fit the view, centred, and resets the zoom. The super constructor may
     * set an image before mMatrix exists; that image is fitted at the end of the constructor.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return;
        float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2f,
                (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f);
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps the image against the view's edges: a side smaller than the view is centred, a larger
     * side may not leave a gap at either edge.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        mMatrix.postTranslate(getCorrection(rect.left, rect.right, getWidth()),
                getCorrection(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float getCorrection(float start, float end, int viewSize) {
        if (end - start <= viewSize)
            return (viewSize - (end - start)) / 2f - start;
        if (start > 0)
            return -start;
        if (end < viewSize)
            return viewSize - end;
        return 0;
    }
}
