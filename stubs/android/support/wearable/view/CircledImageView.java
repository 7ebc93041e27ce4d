// Stand-in for the wearable support library's CircledImageView (not served): an ImageView drawn on a
// circle with a border; the pressed radius applies while the view is pressed.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircledImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float circleRadiusPressed = -1;
    private int circleBorderColor = Color.WHITE;

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Always half the smaller side in this stub, unlike the library's CircledImageView, which
     * returns its configured circle radius.
     */
    public float getCircleRadius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    public void setCircleRadiusPressed(float radius) {
        circleRadiusPressed = radius;
        invalidate();
    }

    public void setCircleBorderColor(int color) {
        circleBorderColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = isPressed() && circleRadiusPressed > 0 ? circleRadiusPressed : getCircleRadius();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(circleBorderColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.max(0, radius - 1), paint);
        super.onDraw(canvas);
    }
}
