package views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import businessobjects.Bezier;
import businessobjects.ControlTimedPoints;
import businessobjects.TimedPoint;
import businessobjects.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature pad. Strokes are drawn as smooth Bézier curves through the touch points, thinner where
 * the finger moves fast, into a bitmap the size of the view.
 */
public class DrawingView extends View {
    /**
     * Share of the newest velocity in the smoothed velocity; the rest is the previous value.
     */
    private static final float VELOCITY_FILTER_WEIGHT = 0.9f;

    private final List<TimedPoint> mPoints = new ArrayList<>();
    private final Paint mPaint;
    private final Paint mBitmapPaint;
    private final float mMinWidth;
    private final float mMaxWidth;
    private float mLastVelocity;
    private float mLastWidth;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private boolean mSigned;
    private OnSignedListener mOnSignedListener;

    public interface OnSignedListener {
        /**
         * Called when the empty pad gets its first stroke or a bitmap.
         */
        void onSigned();

        /**
         * Called when a signed pad is cleared.
         */
        void onClear();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinWidth = Utils.Views.getDpPixels(context, 1.5f);
        mMaxWidth = Utils.Views.getDpPixels(context, 4.5f);
        mLastWidth = (mMinWidth + mMaxWidth) / 2;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    public void setOnSignedListener(OnSignedListener listener) {
        mOnSignedListener = listener;
    }

    public boolean isSigned() {
        return mSigned;
    }

    /**
     * Returns the drawing on a white background, so it also encodes as JPEG, which has no
     * transparency.
     */
    public Bitmap getBitmap() {
        int width = mBitmap != null ? mBitmap.getWidth() : Math.max(1, getWidth());
        int height = mBitmap != null ? mBitmap.getHeight() : Math.max(1, getHeight());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        return result;
    }

    /**
     * Replaces the drawing with the bitmap, scaled to fit the pad and centred, and marks the pad
     * as signed. A null bitmap is ignored.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        if (mBitmap == null) {
            // Before the pad has a size the bitmap is kept as it is; onSizeChanged fits it.
            mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            mCanvas = new Canvas(mBitmap);
        } else {
            mBitmap.eraseColor(Color.TRANSPARENT);
            drawFitted(bitmap);
        }
        setSigned(true);
        invalidate();
    }

    public void clear() {
        mPoints.clear();
        if (mBitmap != null) {
            mBitmap.eraseColor(Color.TRANSPARENT);
        }
        setSigned(false);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        Bitmap old = mBitmap;
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        if (old != null) {
            drawFitted(old);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        TimedPoint point = new TimedPoint(event.getX(), event.getY(), event.getEventTime());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A scrolling parent must not take the stroke over.
                getParent().requestDisallowInterceptTouchEvent(true);
                mPoints.clear();
                mLastVelocity = 0;
                mLastWidth = (mMinWidth + mMaxWidth) / 2;
                addPoint(point);
                break;
            case MotionEvent.ACTION_MOVE:
                addPoint(point);
                setSigned(true);
                break;
            case MotionEvent.ACTION_UP:
                addPoint(point);
                // A tap has too few points for a curve and is drawn as a dot.
                if (mPoints.size() < 3 && mCanvas != null) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mCanvas.drawCircle(point.x, point.y, mLastWidth / 2, mPaint);
                    mPaint.setStyle(Paint.Style.STROKE);
                }
                setSigned(true);
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Each new point completes the curve between the two points before it. The first point is
     * doubled once there are three, so the stroke's first segment is drawn too.
     */
    private void addPoint(TimedPoint point) {
        mPoints.add(point);
        if (mPoints.size() == 3) {
            mPoints.add(0, mPoints.get(0));
        }
        if (mPoints.size() > 3) {
            ControlTimedPoints first = getControlPoints(mPoints.get(0), mPoints.get(1), mPoints.get(2));
            ControlTimedPoints second = getControlPoints(mPoints.get(1), mPoints.get(2), mPoints.get(3));
            Bezier curve = new Bezier(mPoints.get(1), first.c2, second.c1, mPoints.get(2));

            float velocity = VELOCITY_FILTER_WEIGHT * curve.endPoint.velocityFrom(curve.startPoint)
                    + (1 - VELOCITY_FILTER_WEIGHT) * mLastVelocity;
            float newWidth = Math.max(mMaxWidth / (velocity + 1), mMinWidth);
            drawCurve(curve, mLastWidth, newWidth);
            mLastVelocity = velocity;
            mLastWidth = newWidth;
            mPoints.remove(0);
        }
    }

    /**
     * The control points around s2 for a curve through s1, s2 and s3: the midpoints of both
     * segments, shifted so that the point between them that divides them by the segments' lengths
     * lies on s2.
     */
    private static ControlTimedPoints getControlPoints(TimedPoint s1, TimedPoint s2, TimedPoint s3) {
        float m1X = (s1.x + s2.x) / 2;
        float m1Y = (s1.y + s2.y) / 2;
        float m2X = (s2.x + s3.x) / 2;
        float m2Y = (s2.y + s3.y) / 2;

        float l1 = s1.distanceTo(s2);
        float l2 = s2.distanceTo(s3);
        float k = l1 + l2 == 0 ? 0 : l2 / (l1 + l2);
        float cmX = m2X + (m1X - m2X) * k;
        float cmY = m2Y + (m1Y - m2Y) * k;

        float tx = s2.x - cmX;
        float ty = s2.y - cmY;
        return new ControlTimedPoints(new TimedPoint(m1X + tx, m1Y + ty, s2.timestamp),
                new TimedPoint(m2X + tx, m2Y + ty, s2.timestamp));
    }

    /**
     * Draws the curve as one dot per pixel of its length, the width moving from startWidth to
     * endWidth.
     */
    private void drawCurve(Bezier curve, float startWidth, float endWidth) {
        if (mCanvas == null) return;
        float widthDelta = endWidth - startWidth;
        int steps = Math.max(1, (int) Math.ceil(curve.length()));
        for (int i = 0; i < steps; i++) {
            float t = (float) i / steps;
            float x = (float) curve.point(t, curve.startPoint.x, curve.control1.x, curve.control2.x, curve.endPoint.x);
            float y = (float) curve.point(t, curve.startPoint.y, curve.control1.y, curve.control2.y, curve.endPoint.y);
            mPaint.setStrokeWidth(startWidth + t * t * t * widthDelta);
            mCanvas.drawPoint(x, y, mPaint);
        }
    }

    /**
     * Draws the bitmap into the pad, scaled to fit and centred.
     */
    private void drawFitted(Bitmap bitmap) {
        float scale = Math.min((float) mBitmap.getWidth() / bitmap.getWidth(), (float) mBitmap.getHeight() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = (mBitmap.getWidth() - width) / 2;
        float top = (mBitmap.getHeight() - height) / 2;
        mCanvas.drawBitmap(bitmap, null, new RectF(left, top, left + width, top + height), mBitmapPaint);
    }

    private void setSigned(boolean signed) {
        if (mSigned == signed) return;
        mSigned = signed;
        if (mOnSignedListener != null) {
            if (signed) {
                mOnSignedListener.onSigned();
            } else {
                mOnSignedListener.onClear();
            }
        }
    }
}
