package com.quatavio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Three dots in the theme's accent colour that grow one after another while the view is shown.
 * Drawing schedules the next frame, so a hidden view costs nothing.
 */
public class ViewLoadingDotsGrow extends View {

    private static final int DOTS = 3;
    private static final long STEP = 400;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewLoadingDotsGrow(Context context) {
        this(context, null);
    }

    public ViewLoadingDotsGrow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewLoadingDotsGrow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        paint.setColor(value.data);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float phase = (SystemClock.uptimeMillis() % (STEP * DOTS)) / (float) STEP;
        float slot = getWidth() / (float) DOTS;
        float max = Math.min(getHeight(), slot) / 2f;
        for (int i = 0; i < DOTS; i++) {
            // 1 while dot i has its turn, falling to 0 half a step either side.
            float grow = Math.max(0f, 1f - Math.abs(phase - i - 0.5f) * 2f);
            canvas.drawCircle(slot * (i + 0.5f), getHeight() / 2f, max * (0.4f + 0.6f * grow), paint);
        }
        postInvalidateDelayed(40);
    }
}
