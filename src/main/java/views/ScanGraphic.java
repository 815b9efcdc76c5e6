/*
 * Draws a scan frame on a graphic overlay: a white outlined rectangle centred on the overlay with
 * a red line across its vertical middle. withinScanArea tells callers whether a detected box lies
 * wholly inside that frame.
 */
package views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class ScanGraphic extends GraphicOverlay.Graphic {
    private static final int LINE_COLOR = Color.RED;
    private static final int BORDER_COLOR = Color.WHITE;
    private static final float STROKE_WIDTH = 4.0f;

    private final Paint rectPaint;
    private final Paint linePaint;
    private final float scanAreaMiddle;
    private final float scanAreaTop;
    private final float scanAreaBottom;
    private final float scanAreaLeft;
    private final float scanAreaRight;

    public ScanGraphic(GraphicOverlay overlay, float scanAreaWidth, float scanAreaHeight) {
        super(overlay);
        this.rectPaint = new Paint();
        this.rectPaint.setColor(BORDER_COLOR);
        this.rectPaint.setStyle(Paint.Style.STROKE);
        this.rectPaint.setStrokeWidth(STROKE_WIDTH);
        this.linePaint = new Paint();
        this.linePaint.setColor(LINE_COLOR);
        this.linePaint.setStrokeWidth(STROKE_WIDTH);

        // Bounds are fixed here from the overlay's size at construction time; with overlay
        // 1080x1920 and area 800x400, middle is 960, top 760, bottom 1160, left 140 and right 940.
        int height = overlay.getHeight();
        int width = overlay.getWidth();
        this.scanAreaMiddle = height / 2f;
        float scanAreaCenter = width / 2f;
        this.scanAreaTop = this.scanAreaMiddle - (scanAreaHeight / 2f);
        this.scanAreaBottom = this.scanAreaMiddle + (scanAreaHeight / 2f);
        this.scanAreaLeft = scanAreaCenter - (scanAreaWidth / 2f);
        this.scanAreaRight = scanAreaCenter + (scanAreaWidth / 2f);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(new RectF(this.scanAreaLeft, this.scanAreaTop, this.scanAreaRight, this.scanAreaBottom), this.rectPaint);
        canvas.drawLine(this.scanAreaLeft, this.scanAreaMiddle, this.scanAreaRight, this.scanAreaMiddle, this.linePaint);
    }

    /**
     * All four tests are inclusive, and the arguments come in top, left, bottom, right order,
     * unlike RectF's left, top, right, bottom.
     */
    public boolean withinScanArea(float top, float left, float bottom, float right) {
        return top >= this.scanAreaTop && left >= this.scanAreaLeft && bottom <= this.scanAreaBottom && right <= this.scanAreaRight;
    }
}
