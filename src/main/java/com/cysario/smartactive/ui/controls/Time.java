/*
 * Shows a duration as "HH:MM" with a small label under the hours and another under the minutes.
 * onSizeChanged finds the largest value size at which "00:00" fits the width and derives the label
 * size from it. onDraw places the hours, colon and minutes along one baseline, then right-aligns
 * each label under its number. setTime and setTimeByMinute split their input into hours and
 * minutes and redraw.
 */
package com.cysario.smartactive.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;

public class Time extends View {
    protected int seconds = 0;
    /**
     * 1 draws from the text's own left edge. 2 right-aligns the whole "HH:MM" in the view; any other
     * value centres it.
     */
    protected int textAlign = 1;
    protected Paint valuePaint = new Paint();
    protected Paint labelPaint = new Paint();
    protected int hours = 0;
    protected int minutes = 0;

    protected String hoursLabel;
    protected String minutesLabel;

    public Time(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();
        hoursLabel = res.getString(R.string.time_hours);
        minutesLabel = res.getString(R.string.time_minutes);
        int darkGray = res.getColor(R.color.BMADarkGray);

        valuePaint.setAntiAlias(true);
        valuePaint.setColor(darkGray);

        labelPaint.setAntiAlias(true);
        labelPaint.setColor(darkGray);

        // Set Font
        if (!isInEditMode()) {
            FontManager fm = FontManager.getInstance();
            valuePaint.setTypeface(fm.getRegularFont(context));
            labelPaint.setTypeface(fm.getLightFont(context));
        }
    }

    public void setTextAlign(int value) {
        textAlign = value;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The value text uses 80% and the labels 20% of the fitted size.
        float textSize = fitTextSize(w, h);

        valuePaint.setTextSize(0.8f * textSize);
        labelPaint.setTextSize(textSize * 0.2f);
    }

    /**
     * Starts at the full height and steps down by 0.2 until "00:00" is no wider than the view.
     * valuePaint is used as the measuring tool, so its size is left changed until the caller
     * resets it.
     */
    protected float fitTextSize(int width, int height) {
        Rect bounds = new Rect();
        String sample = "00:00";

        float textSize = height;
        valuePaint.setTextSize(textSize);
        valuePaint.getTextBounds(sample, 0, sample.length(), bounds);

        while (bounds.width() > width) {
            textSize -= 0.2f;
            valuePaint.setTextSize(textSize);
            valuePaint.getTextBounds(sample, 0, sample.length(), bounds);
        }

        return textSize;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect bounds = new Rect(0, 0, 0, 0);
        String hoursStr = String.format("%02d", hours);
        valuePaint.getTextBounds(hoursStr, 0, hoursStr.length(), bounds);

        // y is where the hours glyphs start when centred vertically. bounds.top is negative above
        // the baseline, so subtracting y makes its absolute value the baseline. For a height of
        // 100 and glyph top -40: y=30, top=-70, baseline 70, so the digits span 30..70.
        int y = canvas.getHeight() / 2 - bounds.height() / 2;
        bounds.top -= y;

        if (textAlign != 1) {
            Rect timeBounds = new Rect(0, 0, 0, 0);
            String timeString = String.format("%02d:%02d", hours, minutes);
            valuePaint.getTextBounds(timeString, 0, timeString.length(), timeBounds);

            // The hours width is saved before left moves, so right can be rebuilt for the new
            // position.
            int width = bounds.width();

            if (textAlign == 2) {
                bounds.left = canvas.getWidth() - timeBounds.width();
            } else {
                bounds.left = canvas.getWidth() / 2 - timeBounds.width() / 2;
            }

            bounds.right = bounds.left + width;
        }

        // Recorded so the hours label can be right-aligned under the hours.
        int hoursRight = bounds.left + bounds.width();
        int baselineY = Math.abs(bounds.top);

        canvas.drawText(hoursStr, bounds.left, baselineY, valuePaint);
        // The colon starts at the hours' glyph right edge, not at their advance width.
        bounds.left = bounds.right;

        String sep = ":";
        canvas.drawText(sep, bounds.left, Math.abs(bounds.top), valuePaint);
        String minutesStr = String.format("%02d", minutes);
        int minutesLeft = bounds.left + (int) Math.ceil(valuePaint.measureText(sep));
        int minutesRight = minutesLeft + (int) Math.ceil(valuePaint.measureText(minutesStr));

        canvas.drawText(minutesStr, minutesLeft, baselineY, valuePaint);
        int spaceBeforeLabel = 8;

        // Labels below the hours and minutes
        labelPaint.getTextBounds(hoursLabel, 0, hoursLabel.length(), bounds);
        // The label baseline sits below the value baseline by the label's ascent plus 8 px.
        int labelY = Math.abs(bounds.top) + baselineY + spaceBeforeLabel;
        canvas.drawText(hoursLabel, hoursRight - bounds.width(), labelY, labelPaint);

        labelPaint.getTextBounds(minutesLabel, 0, minutesLabel.length(), bounds);
        // The minutes label is right-aligned 2 px inside the minutes' measured right edge.
        canvas.drawText(minutesLabel, minutesRight - labelPaint.measureText(minutesLabel) - 2, labelY, labelPaint);
    }

    /**
     * Update the time, input in seconds
     */
    public void setTime(int sec) {
        // For 3725 seconds this gives 1 hour and 2 minutes. Hours do not wrap at 24, and "%02d"
        // prints three or more digits from 100 hours up.
        hours = (int) Math.floor(sec / 60 / 60);
        minutes = (sec / 60) % 60;

        invalidate();
    }

    /**
     * Update the time, input in minutes
     */
    public void setTimeByMinute(int min) {
        // For 125 minutes this gives 2 hours and 5 minutes.
        hours = (int) Math.floor(min / 60);
        minutes = min % 60;

        invalidate();
    }
}
