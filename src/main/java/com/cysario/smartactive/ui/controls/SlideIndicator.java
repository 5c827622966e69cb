/*
 * Draws a horizontal row of page-indicator dots, with the selected one drawn large and the others
 * small. onSizeChanged sizes the dots from the smaller side and fixes the vertical bounds. onDraw
 * lays out count slots centred around the view's middle. setSelected and setMax only store values
 * and trigger a redraw.
 */
package com.cysario.smartactive.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cysario.smartactive.R;

public class SlideIndicator extends View {
    protected int count = 10;
    protected int selectedIndex = 0;
    protected RectF dotBounds = new RectF();
    protected Paint inactivePaint;
    protected Paint activePaint;
    protected float inactiveDotSize;
    protected float activeDotSize;

    public SlideIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();

        inactivePaint = new Paint();
        inactivePaint.setAntiAlias(true);
        inactivePaint.setColor(res.getColor(R.color.BMAIndicatorInactive));

        activePaint = new Paint();
        activePaint.setAntiAlias(true);
        activePaint.setColor(res.getColor(R.color.BMAIndicator));
    }

    @Override
    public void onDraw(Canvas canvas) {
        // An index outside 0..count-1 draws nothing at all, which also covers count 0.
        if (selectedIndex < 0
                || selectedIndex >= count) {
            return;
        }

        // Total row width is one active dot plus count-1 inactive dots, plus a padding term that
        // is smaller per dot when there are more than 10. For count 5 and a 20 px high view: 20 +
        // 4*6 = 44, plus 23*5-2 = 113, giving 157. That makes the slot width 31.4.
        float width = (activeDotSize + (inactiveDotSize) * (count - 1));
        width += (count > 10) ? (11 * count - 2) : (23 * count - 2);

        float space = width / count;
        // The loop advances by one slot before drawing, so the first dot sits one slot to the
        // right of this start. The extra -15 shifts the whole row left.
        dotBounds.left = canvas.getWidth() / 2 - width / 2 - 15;
        dotBounds.right = dotBounds.left + activeDotSize;

        for (int i = 0; i < count; i++) {
            dotBounds.left += space;
            // Each dot is centred in its slot. top and bottom come from onSizeChanged, so centerY
            // is half the view height.
            dotBounds.right = dotBounds.left + space;

            if (i == selectedIndex) {
                canvas.drawCircle(dotBounds.centerX(), dotBounds.centerY(), activeDotSize / 2, activePaint);
            } else {
                canvas.drawCircle(dotBounds.centerX(), dotBounds.centerY(), inactiveDotSize / 2, inactivePaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The active dot's diameter equals the smaller side, and inactive dots are 30% of it.
        int size = Math.min(w, h);
        inactiveDotSize = size * 0.3f;
        activeDotSize = size;
        dotBounds.bottom = h;
        dotBounds.top = 0;
    }

    /**
     * Sets the current selected index
     */
    public void setSelected(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        invalidate();
    }

    /**
     * Updates the maximum number of dots to render.
     */
    public void setMax(int max) {
        if (count != max) {
            count = max;
            invalidate();
        }
    }
}
