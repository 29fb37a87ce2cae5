/*
 * Draws a white square frame over an image fitted with FIT_CENTER, lets touch move or resize it,
 * and maps it to pixels of the full-size image. The frame is made lazily by frame() from where the
 * image is drawn, so onDraw, onTouchEvent and transformRealRect call it before reading the field.
 * onScale reads the field directly and relies on onTouchEvent having called frame() first. After
 * every move or scale, fitFrame clamps the frame back inside the image and asks for a redraw.
 */
package com.selrilio.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the picked image with a square crop frame that one finger moves and two fingers scale.
 */
public class ClipSquareImageView extends ImageView {
    /**
     * In view coordinates; stays null until frame() first builds it.
     */
    private RectF frame;
    /**
     * The previous single-finger position, so each move shifts the frame by the change since the
     * last event.
     */
    private float lastX, lastY;
    private Paint paint = new Paint();
    private ScaleGestureDetector scaleDetector;

    public ClipSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The side grows by this step's factor around the same centre, e.g. a 200 side
                // with factor 1.1 becomes 220, 10 more on each edge.
                float side = frame.width() * detector.getScaleFactor();
                frame.set(frame.centerX() - side / 2, frame.centerY() - side / 2, frame.centerX() + side / 2, frame.centerY() + side / 2);
                fitFrame();
                return true;
            }
        });
    }

    // where the image shows in the view
    private RectF imageRect() {
        RectF rect = new RectF();
        if (getDrawable() != null) {
            rect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            // The image matrix maps intrinsic pixels into the content area, and the padding offset
            // then turns that into view coordinates; without a drawable the rect stays all zeros.
            getImageMatrix().mapRect(rect);
            rect.offset(getPaddingLeft(), getPaddingTop());
        }
        return rect;
    }

    // keeps the frame square and inside the image
    private void fitFrame() {
        RectF img = imageRect();
        // Clamps the side first, then the corner: with an image spanning 0..400, side 200 and
        // frame.left 350, min(350, 200) gives 200 and max(0, 200) keeps 200.
        float side = Math.min(frame.width(), Math.min(img.width(), img.height()));
        float left = Math.max(img.left, Math.min(frame.left, img.right - side));
        float top = Math.max(img.top, Math.min(frame.top, img.bottom - side));
        frame.set(left, top, left + side, top + side);
        invalidate();
    }

    // the frame starts centred, 0.8 of the image's shorter side
    private RectF frame() {
        if (frame == null) {
            RectF img = imageRect();
            // A 600x400 drawn image gives a side of 320.
            float side = Math.min(img.width(), img.height()) * 0.8f;
            frame = new RectF(img.centerX() - side / 2, img.centerY() - side / 2, img.centerX() + side / 2, img.centerY() + side / 2);
        }
        return frame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) return;
        canvas.drawRect(frame(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes the gesture even without an image.
        if (getDrawable() == null) return true;
        frame();
        // The scale detector sees every event, including those of the single-finger path below.
        scaleDetector.onTouchEvent(event);
        // While two fingers pinch, the pointer count is 2, so nothing moves; the position is also
        // stored on the down event, so the first move is measured from the touch-down point.
        if (event.getPointerCount() == 1) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                frame.offset(event.getX() - lastX, event.getY() - lastY);
                fitFrame();
            }
            lastX = event.getX();
            lastY = event.getY();
        }
        return true;
    }

    /**
     * The frame in the coordinates of an image realW pixels wide: left, top, and the side length
     * in right.
     */
    public Rect transformRealRect(int realW) {
        RectF img = imageRect();
        frame();
        // Real pixels per drawn pixel: with realW 1200 and a drawn width of 400 the scale is 3, so
        // a frame 50 from the image's left edge maps to 150.
        float scale = realW / img.width();
        // Offsets are taken from the image's corner, not the view's, so padding and any letterbox
        // bars drop out.
        return new Rect(Math.round((frame.left - img.left) * scale), Math.round((frame.top - img.top) * scale),
                Math.round(frame.width() * scale), 0);
    }
}
