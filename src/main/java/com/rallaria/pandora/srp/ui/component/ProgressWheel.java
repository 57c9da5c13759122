/*
 * Draws progress as a clockwise arc that starts at the top, sized to fill the view. setProgress
 * clamps the value to degrees and requests a redraw only on change. onDraw strokes the arc with
 * the current colour and width.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress arc over the record button: progress is in degrees, 0 to 360, drawn clockwise from
 * the top.
 */
public class ProgressWheel extends View {
    public int progress;
    public int barColor = Color.RED;
    public float barWidth;
    public final Paint paint = new Paint();

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Three density-independent pixels: on a density-2 screen the stroke is 6 px wide.
        barWidth = 3 * context.getResources().getDisplayMetrics().density;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    public synchronized void setProgress(int degrees) {
        // Out-of-range input is clamped: -10 becomes 0 and 400 becomes 360.
        degrees = Math.max(0, Math.min(360, degrees));
        if (degrees != progress) {
            progress = degrees;
            // postInvalidate can be called off the UI thread, so progress may come from any
            // thread.
            postInvalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the stroke inside the view so its edge is not
        // clipped.
        float inset = barWidth / 2;
        RectF oval = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(barColor);
        paint.setStrokeWidth(barWidth);
        // Android measures angles clockwise from 3 o'clock, so 270 is the top. A progress of 90
        // draws the quarter from the top to the right.
        canvas.drawArc(oval, 270.0f, progress, false, paint);
    }
}
