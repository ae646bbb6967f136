/*
 * Draws DOT_COUNT dots in a centred row and highlights one, moving the highlight every 300 ms
 * while the view is visible. onVisibilityAggregated starts and stops the stepRunnable loop, and
 * onDraw paints the current activeDot.
 */
package com.dordatec.goltogel.modul.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// indikator loading berupa titik: titik yang menyala berpindah selama tampil
public class ProgressBarDot extends View {
    static final int DOT_COUNT = 5;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int activeDot = 0;
    Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            // Wraps around, so with five dots the highlight runs 0 to 4 and back to 0.
            activeDot = (activeDot + 1) % DOT_COUNT;
            invalidate();
            postDelayed(this, 300);
        }
    };

    public ProgressBarDot(Context context) {
        super(context);
    }

    public ProgressBarDot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Clearing first keeps a second loop from starting when visibility is reported true twice.
        removeCallbacks(stepRunnable);
        if (isVisible) postDelayed(stepRunnable, 300);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each dot takes a slot three radii wide, so the radius fits both height and width; e.g. a
        // 150x20 view gets min(10, 10) = 10.
        float radius = Math.min(getHeight() / 2f, getWidth() / (DOT_COUNT * 3f));
        for (int x = 0; x < DOT_COUNT; x++) {
            paint.setColor(x == activeDot ? Color.parseColor("#dd6c21") : Color.LTGRAY);
            // Centres are three radii apart, offset from the middle by -2 to 2 slots when there
            // are five dots.
            canvas.drawCircle(getWidth() / 2f + (x - (DOT_COUNT - 1) / 2f) * radius * 3, getHeight() / 2f, radius, paint);
        }
    }
}
