/*
 * Draws a row of max star drawables with the first selected ones filled, as a rating.
 * loadDrawables loads the drawables lazily from onDraw, and useWhiteTheme clears them to force the
 * white set. Two animations share one Handler loop: blinking the next unfilled star, and zooming
 * the current star. restartAnimation cancels earlier ticks and posts a runnable that flips
 * blinkPhase and redraws. onDraw itself also toggles zoomSelected while zoom animation is on.
 */
package com.cysario.smartactive.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.cysario.smartactive.R;

public class Stars extends View {
    protected int max = 5;
    protected int selected = 0;
    protected float spacing;
    protected Drawable emptyStar;
    protected Drawable filledStar;
    protected boolean zoomSelected = false;
    protected boolean leftAligned = false;
    protected boolean whiteTheme = false;
    protected boolean animateZoomCurrent = false;
    protected boolean animateNextStar = false;
    protected boolean blinkPhase = true;
    protected Handler handler = new Handler();

    public Stars(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void alignLeft() {
        leftAligned = true;
        invalidate();
    }

    public void useWhiteTheme() {
        whiteTheme = true;

        // Need to reload star drawables
        emptyStar = null;
        loadDrawables();

        invalidate();
    }

    /**
     * emptyStar being null is the "not loaded" marker; filledStar is not checked. If loading runs
     * out of memory, the fields keep their old values, and a later call retries only if emptyStar
     * is still null.
     */
    protected void loadDrawables() {
        if (emptyStar != null) {
            return;
        }

        Resources res = getResources();

        try {
            emptyStar = res.getDrawable(whiteTheme ? R.drawable.star_open_white_small : R.drawable.star_open_small);
            filledStar = res.getDrawable(whiteTheme ? R.drawable.star_filled_white_small : R.drawable.star_filled_small);
        } catch (OutOfMemoryError ex) {
            // Out of memory errors are ignored
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Spacing is a third of the height using integer division, so h=50 gives 16.
        spacing = h / 3;
    }

    @Override
    public void onDraw(Canvas canvas) {
        loadDrawables();

        int starSize = getHeight();
        int viewWidth = getWidth();
        int offset;
        Drawable star;

        // In zoom mode every star shrinks to three quarters of the height and is centred
        // vertically. For a 40 px height, starSize becomes 30 and offset becomes 5.
        if (zoomSelected || animateZoomCurrent) {
            // Resize all stars.
            starSize -= starSize / 4;
            offset = (getHeight() - starSize) / 2;
        } else {
            offset = 0;
        }

        // The full row width is max steps of star plus spacing. Unless left-aligned, the row is
        // centred on the view width.
        float fullWidth = max * (starSize + spacing);
        int x = leftAligned ? 0 : viewWidth / 2 - (int) (fullWidth / 2);

        for (int i = 0; i < max; i++) {

            // The cast truncates the step before multiplying, so a fractional spacing is dropped
            // in every step.
            int starLeft = x + (int) (starSize + spacing) * i;

            // The star at zero-based index selected, which is the next one to fill, alternates
            // between filled and empty with blinkPhase. This only happens while animating and not
            // yet full. Stars before it are filled.
            if (selected < max && animateNextStar && i == selected) {
                star = blinkPhase ? filledStar : emptyStar;
            } else if (selected >= i + 1) {
                star = filledStar;
            } else {
                star = emptyStar;
            }

            // While zoom animation runs, each draw flips zoomSelected on reaching the current
            // star. As a result the current star alternates between zoomed and normal from one
            // draw to the next.
            if (animateZoomCurrent && (i + 1) == selected) {
                zoomSelected = !zoomSelected;
            }

            // The current star (1-based selected) is drawn at the full view height, shifted left
            // by twice the offset to stay roughly in its slot.
            if (zoomSelected && (i + 1) == selected) {
                // Resize and center horizontal.
                int h = getHeight();
                star.setBounds(starLeft - (2 * (offset)), 0, starLeft + h - (
                        offset), h);
            } else {
                star.setBounds(starLeft, offset, starLeft + starSize - (offset), starSize);
            }

            star.draw(canvas);
        }
    }

    protected boolean isNotFull() {
        return selected < max;
    }

    public float getSpacing() {
        return spacing;
    }

    public void setSpacing(float value) {
        spacing = value;
        invalidate();
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int value) {
        selected = value;
        invalidate();
    }

    /**
     * Maps a percentage onto stars and rounds: with 5 stars, 70 gives 3.5, which rounds to 4.
     */
    public void setStarByPercentage(float value) {
        setSelected(Math.round(max / 100f * value));
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setZoomSelected(boolean zoom) {
        this.zoomSelected = zoom;
        invalidate();
    }

    public void setAnimateNextStar(boolean animate) {
        animateNextStar = animate;
        restartAnimation();
    }

    public void setAnimateZoomCurrentStar(boolean animate) {
        animateZoomCurrent = animate;
        setZoomSelected(animate);
        restartAnimation();
    }

    /**
     * The first tick comes after 500 ms. After that, the wait is 500 ms once blinkPhase turns true
     * and 1000 ms once it turns false. Zoom keeps ticking indefinitely, while the next-star blink
     * stops once all stars are filled.
     */
    protected void restartAnimation() {
        // Every tick goes through handler, so this removes the ticks of an earlier run.
        handler.removeCallbacksAndMessages(null);

        if (animateNextStar || animateZoomCurrent) {
            Runnable runnable = new Runnable() {
                public void run() {
                    blinkPhase = !blinkPhase;
                    invalidate();

                    if (animateZoomCurrent || (animateNextStar && isNotFull())) {
                        // Repeat animation
                        handler.postDelayed(this, blinkPhase ? 500 : 1000);
                    }
                }
            };

            handler.postDelayed(runnable, 500);
        }
    }
}
