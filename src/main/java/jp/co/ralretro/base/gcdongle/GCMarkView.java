package jp.co.ralretro.base.gcdongle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.View;

/**
 * Lies beneath the gamepad overlay and draws a plain mark at each touch point that the gamepad
 * control reports, at the overlay's opacity.
 */
public class GCMarkView extends View {

    private static final float MARK_RADIUS_DP = 24f;
    private final SparseArray<PointF> mMarks = new SparseArray<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GCMarkView(Context context) {
        super(context);
        mPaint.setColor(Color.YELLOW);
    }

    /**
     * Shows or hides the marks.
     */
    public void markScreen(boolean show) {
        setVisibility(show ? VISIBLE : INVISIBLE);
    }

    /**
     * The overlay's opacity levels: 1 is 90 %, 2 is 50 %, 3 is 15 %.
     */
    public void setAlphaValue(int level) {
        switch (level) {
        case 1:
            mPaint.setAlpha(230);
            break;
        case 2:
            mPaint.setAlpha(128);
            break;
        case 3:
            mPaint.setAlpha(38);
            break;
        default:
            break;
        }
        invalidate();
    }

    public void doClear() {
        mMarks.clear();
        postInvalidate();
    }

    /**
     * Puts the mark of a touch (one per pointer) at the given point in window pixels.
     */
    public void setMark(int pointerId, float x, float y) {
        mMarks.put(pointerId, new PointF(x, y));
        postInvalidate();
    }

    public void removeMark(int pointerId) {
        mMarks.remove(pointerId);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] origin = new int[2];
        getLocationInWindow(origin);
        float radius = MARK_RADIUS_DP * getResources().getDisplayMetrics().density;
        for (int i = 0; i < mMarks.size(); i++) {
            PointF p = mMarks.valueAt(i);
            canvas.drawCircle(p.x - origin[0], p.y - origin[1], radius, mPaint);
        }
    }
}
