/*
 * A RelativeLayout that can draw its children rotated by a bearing about its centre and remap
 * touches so they land on the rotated content. Drawing shifts the layout's centre onto the centre
 * of a 280-pixel screen and rotates by the negative bearing; touch dispatch applies the matching
 * rotation and offset to each pointer before passing on a new event. Rotation starts off and is
 * switched by setRotationEnabled.
 */
package com.weldelix.world;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RotatingRelativeLayout extends RelativeLayout {

    public static final int LAYOUT_SIZE = 200;
    private int screenWidth = 280;
    private int screenHeight = 280;
    /**
     * Rotation in degrees.
     */
    private float mBearing = 30;
    private static final String TAG = "RotatingView";
    private static final boolean LOG_ENABLED = true;
    private boolean rotationEnabled = true;

    public RotatingRelativeLayout(Context context) {
        super(context);
        init();
    }

    public RotatingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RotatingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RotatingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Every constructor ends here, so rotation starts disabled whatever the field initialiser
        // says.
        rotationEnabled = false;
    }

    @Override
    protected void dispatchDraw(Canvas pCanvas) {
        long ts1 = System.currentTimeMillis();
        if (rotationEnabled) {
            pCanvas.save(Canvas.MATRIX_SAVE_FLAG);
            // Centres the layout on the screen, e.g. a 400-pixel layout gives x = -200 + 140 =
            // -60.
            int x = -(getWidth() / 2) + screenWidth / 2;
            int y = -(getHeight() / 2) + screenHeight / 2;
            pCanvas.translate(x, y);
            pCanvas.rotate(-mBearing, getWidth() / 2, getHeight() / 2);
            super.dispatchDraw(pCanvas);
            pCanvas.restore();
        } else {
            super.dispatchDraw(pCanvas);
        }
        long ts2 = System.currentTimeMillis();
        // LOG_ENABLED is a constant true, so every draw and every remapped touch point is logged.
        if (LOG_ENABLED) {
            Log.i(TAG, "mapView Dispatch Time: " + (ts2 - ts1) + "ms");

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Touches are remapped only while rotation is enabled, as drawing is.
        if (!rotationEnabled) {
            return super.dispatchTouchEvent(ev);
        }
        float target_rotation = mBearing;
        int pointercount = ev.getPointerCount();
        int[] pointerids = new int[pointercount];
        MotionEvent.PointerCoords pointerCoords[] = new MotionEvent.PointerCoords[pointercount];
        for (int i = 0; i < pointercount; i++) {
            pointerids[i] = ev.getPointerId(i);
            pointerCoords[i] = new MotionEvent.PointerCoords();
            ev.getPointerCoords(i, pointerCoords[i]);
        }
        for (int i = 0; i < pointercount; i++) {

            float x, y;
            x = pointerCoords[i].x;
            y = pointerCoords[i].y;
            int centerX = getWidth() / 2;
            int centerY = getHeight() / 2;

            float rad = (float) (target_rotation * Math.PI / 180);
            float sin = (float) Math.sin(rad);
            float cos = (float) Math.cos(rad);
            x -= centerX;
            y -= centerY;
            float x_tempval = x;
            // Rotates by +bearing about the layout centre, the inverse of the -bearing draw
            // rotation.
            x = cos * x_tempval - sin * y;
            y = sin * x_tempval + cos * y;
            // Adds the screen offset rotated by the bearing; with bearing 0 it is 200 - 140 = 60
            // on each axis, so a touch at screen (140, 140) on a 400-pixel layout maps to (200,
            // 200), its centre, matching the -60 draw shift.
            x += cos * (LAYOUT_SIZE - screenWidth / 2) - sin * (LAYOUT_SIZE - screenHeight / 2);
            y += sin * (LAYOUT_SIZE - screenWidth / 2) + cos * (LAYOUT_SIZE - screenHeight / 2);
            x += centerX;
            y += centerY;
            pointerCoords[i].x = x;
            pointerCoords[i].y = y;
            if (LOG_ENABLED) {
                Log.i(TAG, "(" + x + ", " + y + ")");
            }
        }

        // Rebuilds the event with the remapped coordinates and every other field taken from the
        // original, which is left unchanged.
        MotionEvent event = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(),
                ev.getAction(), ev.getPointerCount(), pointerids, pointerCoords,
                ev.getMetaState(), ev.getXPrecision(), ev.getYPrecision(), ev.getDeviceId(), ev.getEdgeFlags(),
                ev.getSource(), ev.getFlags());
        boolean handled = super.dispatchTouchEvent(event);
        // The obtained event belongs to this method and goes back to the pool once dispatch
        // returns.
        event.recycle();
        return handled;
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    public void setRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
    }
}
