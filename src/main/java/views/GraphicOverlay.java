package views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent view over the camera preview that draws a list of graphics. Graphics work in the
 * coordinates of the analysed camera image; translateX and translateY map those onto this view,
 * which shows the image scaled to fill it and centred, as the preview does.
 */
public class GraphicOverlay extends View {
    private final List<Graphic> mGraphics = new ArrayList<>();
    private int mImageWidth;
    private int mImageHeight;
    private boolean mIsImageFlipped;
    private float mScaleFactor = 1f;
    private float mPostScaleWidthOffset;
    private float mPostScaleHeightOffset;

    /**
     * One item drawn on the overlay.
     */
    public abstract static class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        /**
         * Draws in view coordinates; use translateX and translateY to place image positions.
         */
        public abstract void draw(Canvas canvas);

        public float scale(float imagePixels) {
            return imagePixels * mOverlay.mScaleFactor;
        }

        /**
         * A flipped image (front camera) is mirrored left to right.
         */
        public float translateX(float x) {
            if (mOverlay.mIsImageFlipped) {
                return mOverlay.getWidth() - (scale(x) - mOverlay.mPostScaleWidthOffset);
            }
            return scale(x) - mOverlay.mPostScaleWidthOffset;
        }

        public float translateY(float y) {
            return scale(y) - mOverlay.mPostScaleHeightOffset;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Removes all graphics; may be called from any thread.
     */
    public void clear() {
        synchronized (mGraphics) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    /**
     * Adds a graphic; may be called from any thread.
     */
    public void add(Graphic graphic) {
        synchronized (mGraphics) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Sets the size of the analysed image, as it is upright, and whether it is mirrored.
     */
    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        synchronized (mGraphics) {
            mImageWidth = imageWidth;
            mImageHeight = imageHeight;
            mIsImageFlipped = isFlipped;
            updateTransformation();
        }
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (mGraphics) {
            updateTransformation();
        }
    }

    /**
     * The image is scaled so that it covers the view, and the part that sticks out is split evenly
     * over both sides. Example: a 480×640 image on a 1080×1920 view is scaled by 3 to 1440×1920,
     * so 180 px are cut at the left and at the right.
     */
    private void updateTransformation() {
        if (getWidth() <= 0 || getHeight() <= 0 || mImageWidth <= 0 || mImageHeight <= 0) return;
        float viewAspectRatio = (float) getWidth() / getHeight();
        float imageAspectRatio = (float) mImageWidth / mImageHeight;
        mPostScaleWidthOffset = 0;
        mPostScaleHeightOffset = 0;
        if (viewAspectRatio > imageAspectRatio) {
            // The image is taller than the view relative to its width: the top and bottom are cut.
            mScaleFactor = (float) getWidth() / mImageWidth;
            mPostScaleHeightOffset = ((float) getWidth() / imageAspectRatio - getHeight()) / 2;
        } else {
            mScaleFactor = (float) getHeight() / mImageHeight;
            mPostScaleWidthOffset = ((float) getHeight() * imageAspectRatio - getWidth()) / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mGraphics) {
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
