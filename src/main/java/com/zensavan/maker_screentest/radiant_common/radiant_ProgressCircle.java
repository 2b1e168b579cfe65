/*
 * A custom View that draws a full ring in the divider color as a track and overlays an arc in the
 * accent color for the current percent. setProgress stores the value and invalidates, so the next
 * onDraw recomputes the bounds from the current size. The stroke style and width are fixed once in
 * the constructor.
 */
package com.zensavan.maker_screentest.radiant_common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.zensavan.maker_screen.R;

/**
 * A ring filled clockwise from the top by the progress percent.
 */
public class radiant_ProgressCircle extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final int trackColor;
    private final int progressColor;
    private int progress;

    public radiant_ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 6 dp converted to pixels, for example 18 px at density 3.
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        trackColor = ContextCompat.getColor(context, R.color.colorDivider);
        progressColor = ContextCompat.getColor(context, R.color.colorAccent);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = paint.getStrokeWidth() / 2;
        // The oval is inset by half the stroke, because a stroke is centered on its path; without
        // the inset the outer half would be clipped at the view edges.
        bounds.set(half, half, getWidth() - half, getHeight() - half);
        paint.setColor(trackColor);
        canvas.drawOval(bounds, paint);
        paint.setColor(progressColor);
        // The arc starts at -90 degrees, the top, and sweeps clockwise. Dividing by 100f keeps
        // fractions: 25 gives 90 degrees and 33 gives 118.8.
        canvas.drawArc(bounds, -90, progress * 360 / 100f, false, paint);
    }
}
