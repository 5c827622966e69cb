/*
 * Draws a circular progress ring with a two-digit percentage centred inside it. onSizeChanged
 * derives the ring square, stroke width and both text sizes from the smaller side of the view.
 * onDraw then paints the background drawable, the progress arc and the number with its "%" sign on
 * top, in that order. setProgress stores the value, recolours the ring by zone and redraws.
 * enableSaveZone only changes which colour setProgressColor picks, so it shows from the next
 * setProgress call.
 */
package com.cysario.smartactive.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;

public class PieChart extends View {
    /**
     * Percentage expected in 0–100; drawRing turns it into 3.6 degrees per unit, so 100 gives a
     * full circle and 25 a quarter.
     */
    protected int progress = 90;
    protected float strokeWidth = 10;
    int viewWidth = 0;
    int viewHeight = 0;

    protected Paint ringPaint = new Paint();
    protected Paint textPaint = new Paint();
    protected Paint percentPaint = new Paint();
    protected Drawable background;

    protected RectF ringBounds = new RectF();

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();

        ringPaint.setAntiAlias(true);
        ringPaint.setColor(res.getColor(R.color.BMAChartSaveZone));
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.BUTT);

        textPaint.setAntiAlias(true);
        textPaint.setColor(res.getColor(R.color.BMADarkGray));
        textPaint.setTextAlign(Paint.Align.LEFT);

        percentPaint.setAntiAlias(true);
        percentPaint.setColor(res.getColor(R.color.BMALightGray));

        viewWidth = getWidth();
        viewHeight = getHeight();

        background = getResources().getDrawable(R.drawable.piechart);
    }

    /**
     * Once set, it is never cleared by this class, and it pins the ring to the save-zone colour
     * whatever the progress.
     */
    protected boolean saveZoneForced = false;

    public void enableSaveZone() {
        saveZoneForced = true;
    }

    /**
     * Zone thresholds: below 25 is danger, 25 to 74 is warning, 75 and up is save. For example 24
     * gives danger, 25 gives warning and 75 gives save; negative values fall to danger.
     */
    protected void setProgressColor(int progress) {
        Resources res = getContext().getResources();

        if (saveZoneForced) {
            ringPaint.setColor(res.getColor(R.color.BMAChartSaveZone));
        } else if (progress >= 25 && progress < 75) {
            ringPaint.setColor(res.getColor(R.color.BMAChartWarningZone));
        } else if (progress >= 75) {
            ringPaint.setColor(res.getColor(R.color.BMAChartSaveZone));
        } else {
            ringPaint.setColor(res.getColor(R.color.BMAChartDangerZone));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        // Fits a square of the smaller side, centred horizontally. With w=300 and h=200, min is
        // 200 and dx is 50, so the square spans x 50..250 and y 0..200. The halving is integer, so
        // an odd difference loses half a pixel.
        int min = Math.min(w, h);
        float dx = 0;
        if (min < w) {
            dx = (float) ((w - min) / 2);
        }

        ringBounds.set(dx, 0, min + dx, min);
        // Stroke is 6% of the square side, for example 12 px for 200. The square is then inset by
        // one full stroke width on every side.
        strokeWidth = min * 0.06f;
        ringBounds.inset(strokeWidth, strokeWidth);
        ringPaint.setStrokeWidth(strokeWidth);

        // The number is drawn at 35% of the side and the percent sign at a quarter of that.
        textPaint.setTextSize(min * 0.35f);
        percentPaint.setTextSize(min * 0.35f / 4);

        // Load the custom font outside the layout preview
        if (!isInEditMode()) {
            FontManager fm = FontManager.getInstance();
            textPaint.setTypeface(fm.getRegularFont(getContext()));
            percentPaint.setTypeface(fm.getLightFont(getContext()));
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawRing(canvas);
        drawProgressText(canvas);
    }



    /**
     * Centres the number, then shifts it left by half the percent sign's text size, which stands
     * in for the sign's width so that number and sign together look centred. "%02d" turns 5 into
     * "05" and leaves 100 as "100".
     */
    protected void drawProgressText(Canvas canvas) {
        Rect bounds = new Rect();
        String progressText = String.format("%02d", progress);
        float percentSignWidth = percentPaint.getTextSize();

        // Calculate progress text position
        textPaint.getTextBounds(progressText, 0, progressText.length(), bounds);
        float x = canvas.getWidth() / 2 - bounds.width() / 2 - percentSignWidth / 2;
        float y = canvas.getHeight() / 2 + bounds.height() / 2;

        canvas.drawText(progressText, x, y, textPaint);

        // Compensate percent sign position on x/w and y/h.
        y = y - bounds.height() / 2 + percentSignWidth / 2;
        x += bounds.width();
        // Leaves a gap of 10% of the number's width before the sign.
        x += bounds.width() * 0.1f;
        canvas.drawText("%", x, y, percentPaint);
    }

    protected void drawRing(Canvas canvas) {
        float angle = 3.6f * progress;

        // The background drawable fills the inset ring square, so it must be drawn before the arc
        // to sit underneath it.
        background.setBounds((int) ringBounds.left, (int) ringBounds.top, (int) ringBounds.right, (int) ringBounds.bottom);

        background.draw(canvas);

        // The arc is pulled a further 0.8 stroke widths inside the background bounds, for example
        // 9.6 px when the stroke is 12.
        float inset = strokeWidth * 0.8f;
        RectF arcBounds = new RectF(ringBounds);
        arcBounds.inset(inset, inset);

        // Start angle -90 is 12 o'clock, and a positive sweep runs clockwise. Passing false draws
        // only the stroked arc, not a filled wedge.
        canvas.drawArc(arcBounds, -90, angle, false, ringPaint);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Updates the view. Progress runs from 0 to 100
     */
    public void setProgress(int progress) {
        this.progress = progress;
        setProgressColor(progress);
        invalidate();
    }
}
