package at.lanrotia.mobsig.library.extendedUI;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView whose content is drawn scaled. setScaleFactor sets the initial and smallest scale;
 * pinching zooms in up to MAX_SCALE around the fingers, and while zoomed in a horizontal drag pans
 * (vertical scrolling stays with the RecyclerView).
 */
public class ZoomableRecyclerView extends RecyclerView {

    private static final float MAX_SCALE = 3.0f;

    private final ScaleGestureDetector scaleDetector;
    private float minScale = 1.0f;
    private float scale = 1.0f;
    /** translation of the scaled content, in view pixels */
    private float translateX = 0;
    private float translateY = 0;
    private float lastTouchX;

    public ZoomableRecyclerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale is clamped to [minScale, MAX_SCALE] before the factor is taken, so the
                // translation follows the scale actually applied.
                float newScale = Math.max(minScale, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // Example: scale 1, pinch factor 2, focus x 100, translateX 0 gives translateX
                // -100. Content x 100 then draws at -100 + 100 * 2 = 100.
                float factor = newScale / scale;
                // keep the point under the fingers in place
                translateX = detector.getFocusX() - (detector.getFocusX() - translateX) * factor;
                translateY = detector.getFocusY() - (detector.getFocusY() - translateY) * factor;
                scale = newScale;
                clampTranslation();
                invalidate();
                return true;
            }
        });
    }

    public void setScaleFactor(float scaleFactor) {
        minScale = scaleFactor;
        scale = scaleFactor;
        clampTranslation();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Only one finger outside a pinch pans, and only when zoomed past 1. Vertical movement
        // stays with the RecyclerView.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress() && scale > 1.0f) {
            translateX += event.getX() - lastTouchX;
            clampTranslation();
            invalidate();
        }
        // Updated on every event, including DOWN, so the first MOVE measures from the touch-down
        // point.
        lastTouchX = event.getX();
        // The event is always passed on, so the RecyclerView still scrolls.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The limits depend on the view size. Before layout the width is 0, which yields
        // translation 0.
        clampTranslation();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Translate before scaling, so the translation is in view pixels rather than scaled
        // content pixels.
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    /**
     * Smaller than the view: centred. Larger: no empty border shows.
     */
    private void clampTranslation() {
        translateX = clamp(translateX, getWidth());
        translateY = clamp(translateY, getHeight());
    }

    private float clamp(float translate, int size) {
        float free = size - size * scale;
        // Example with size 1000: scale 0.8 leaves 200 free and centres at 100; scale 2 allows a
        // range from -1000 to 0.
        if (free >= 0) {
            return free / 2;
        }
        return Math.max(free, Math.min(0, translate));
    }
}
