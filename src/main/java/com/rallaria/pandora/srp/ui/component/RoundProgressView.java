/*
 * Draws a circular progress ring: a full track in circleColor, then an arc in circleProgressColor
 * that starts at the top and sweeps clockwise in proportion to progress. The constructor reads the
 * colors and stroke width from styleable attributes, which are found by name at runtime. progress
 * changes either through setProgress or through progressTask, and both ask for a redraw with
 * postInvalidate, which may be called from any thread.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import app.util.AppContext;

public class RoundProgressView extends View {
   public int circleColor = Color.GRAY;
   public int circleProgressColor = Color.WHITE;
   public int textColor;
   public float textSize;
   public float roundWidth;
   /**
    * Fraction of a full turn that the arc covers, so 0.5 draws half the ring; it starts at the
    * same 0.01 floor that setProgress enforces, so a small arc is visible at first.
    */
   public float progress = 0.01f;
   public Handler handler = new Handler(Looper.getMainLooper());
   public Runnable progressTask;
   public Paint paint;

   public RoundProgressView(Context context) {
      this(context, null);
   }

   public RoundProgressView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public RoundProgressView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      // Each run adds 0.01 and posts itself again on the main-looper handler 500 ms later, so once
      // posted it raises progress by 0.02 per second for as long as its callbacks stay queued.
      this.progressTask = new Runnable() {
         @Override
         public void run() {
            synchronized (RoundProgressView.this) {
               RoundProgressView.this.progress += 0.01F;
               RoundProgressView.this.postInvalidate();
               RoundProgressView.this.handler.postDelayed(RoundProgressView.this.progressTask, 500L);
            }
         }
      };
      this.paint = new Paint();
      this.initAttrs(context, attrs, defStyle);
   }

   public final void initAttrs(Context context, AttributeSet attrs, int defStyle) {
      TypedArray a = null;

      try {
         // Styleable ids and indices are looked up by name; if a lookup or a read throws, the
         // exception is printed and the fields keep their initial values.
         a = context.obtainStyledAttributes(attrs, AppContext.getStyleableIds(context, "PSRRoundProgressView"), defStyle, 0);
         this.circleColor = a.getColor(AppContext.getStyleableIndex(context, "PSRRoundProgressView", "roundColor"), -7829368);
         this.circleProgressColor = a.getColor(AppContext.getStyleableIndex(context, "PSRRoundProgressView", "roundProgressColor"), -1);
         this.roundWidth = a.getDimension(AppContext.getStyleableIndex(context, "PSRRoundProgressView", "roundWidth"), 0.0F);
         a.getInt(AppContext.getStyleableIndex(context, "PSRRoundProgressView", "RoundProgerssViewStyle"), 0);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Recycling runs whether or not the reads succeeded, as long as obtainStyledAttributes
      // returned an array.
      if (a != null) {
         a.recycle();
      }

   }

   public int getCircleColor() {
      return this.circleColor;
   }

   public int getCircleProgressColor() {
      return this.circleProgressColor;
   }

   public synchronized float getProgress() {
      return this.progress;
   }

   public float getRoundWidth() {
      return this.roundWidth;
   }

   public int getTextColor() {
      return this.textColor;
   }

   public float getTextSize() {
      return this.textSize;
   }

   @Override
   public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Half the view width serves as both centre coordinates; for a 200 px view with roundWidth
      // 20 the centre is (100,100) and the radius is 90, so the stroke spans 80 to 100 and touches
      // the edge.
      int width = this.getWidth() / 2;
      int radius = (int)((float)width - this.roundWidth / 2.0F);
      this.paint.setColor(this.circleColor);
      this.paint.setStyle(Paint.Style.STROKE);
      this.paint.setStrokeWidth(this.roundWidth);
      this.paint.setAntiAlias(true);
      canvas.drawCircle((float)width, (float)width, (float)radius, this.paint);
      // The text color, size and typeface stay on the shared paint; stroke width and color are
      // then replaced for the arc.
      this.paint.setStrokeWidth(0.0F);
      this.paint.setColor(this.textColor);
      this.paint.setTextSize(this.textSize);
      this.paint.setTypeface(Typeface.DEFAULT_BOLD);
      this.paint.setStrokeWidth(this.roundWidth);
      this.paint.setColor(this.circleProgressColor);
      RectF oval = new RectF((float)(width - radius), (float)(width - radius), (float)(width + radius), (float)(width + radius));
      this.paint.setStyle(Paint.Style.STROKE);
      // Angle 270 is twelve o'clock and positive sweeps run clockwise, so progress 0.25 sweeps 90
      // degrees to three o'clock.
      canvas.drawArc(oval, 270.0F, 360.0F * this.progress, false, this.paint);
   }

   /**
    * These setters only store values; nothing is redrawn until the next invalidate.
    */
   public void setCircleColor(int circleColor) {
      this.circleColor = circleColor;
   }

   public void setCircleProgressColor(int circleProgressColor) {
      this.circleProgressColor = circleProgressColor;
   }

   /**
    * Inputs below 0.01, negatives included, become 0.01, and an unchanged value skips the redraw;
    * there is no upper bound.
    */
   public synchronized void setProgress(float progress) {
      progress = Math.max(progress, 0.01F);
      if (progress != this.progress) {
         this.progress = progress;
         this.postInvalidate();
      }

   }

   public void setRoundWidth(float roundWidth) {
      this.roundWidth = roundWidth;
   }

   public void setTextColor(int textColor) {
      this.textColor = textColor;
   }

   public void setTextSize(float textSize) {
      this.textSize = textSize;
   }
}
