/*
 * Draws a percentage ring on a TextureView: a background fill, a pie drawable, the number with a
 * small percent sign, and a colored arc that sweeps from the top. A new progress value stops any
 * running PieAnimationThread and starts another. A thread also starts when the surface becomes
 * available or changes size. The worker locks the view's canvas, draws one frame per step, posts
 * it and sleeps between steps. The volatile animating flag is shared between the UI thread and the
 * worker; it keeps a second animation from starting while one runs, and the worker clears it
 * through setRunning when it ends.
 */
package com.cysario.smartactive.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.TextureView;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;

/**
 * Acts as its own surface listener, so the first animation waits until a texture exists to draw
 * into.
 */
public class AnimatedPieChart extends TextureView implements TextureView.SurfaceTextureListener
{

    /**
     * Zone colors are read once here; the worker thread reads them to color the arc by the final
     * value.
     */
    protected int saveZoneColor;
    protected int warningZoneColor;
    protected int dangerZoneColor;
    /**
     * progress is the target percent and previousProgress the percent the next sweep starts from.
     */
    protected int progress = 0;
    protected int previousProgress = 0;
    /**
     * Zero means use the resource background color. A worker reads this only when it is
     * constructed, so a change shows from the next animation on.
     */
    protected int pieBackground = 0;
    /**
     * Volatile because the worker writes it through setRunning while the UI thread reads it in
     * startAnimation.
     */
    protected volatile boolean animating = false;

    public AnimatedPieChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Resources resources = context.getResources();

        // Pull colors from resources
        saveZoneColor = resources.getColor(R.color.BMAChartSaveZone);
        warningZoneColor = resources.getColor(R.color.BMAChartWarningZone);
        dangerZoneColor = resources.getColor(R.color.BMAChartDangerZone);
        // Before layout, width and height are 0 and startAnimation does nothing, so this
        // listener's onSurfaceTextureAvailable starts the first sweep with the stored values.
        setSurfaceTextureListener(this);

    }

    public int getProgress()
    {
        return progress;
    }

    /**
     * Only a changed value starts an animation, and the old value becomes its starting point.
     * A running animation is stopped first, so the new one can start.
     */
    public void setProgress(int progress)
    {
        // Setting the same value again does nothing, so repeated calls do not replay the sweep.
        if (this.progress != progress)
        {
            this.previousProgress = this.progress;
            this.progress = progress;
            stopAnimation();
            startAnimation(getWidth(), getHeight());
        }
    }

    /**
     * Volatile because the worker compares itself with this field in setRunning to decide whether
     * it still owns the animating flag.
     */
    protected volatile PieAnimationThread animator;

    protected void startAnimation(int width, int height)
    {
        // Only start when the view has a size and no animation is running
        if ((width > 0 && height > 0)&&!animating)
        {
            // Start new animation
            animator = new PieAnimationThread(getContext());
            animator.setSize(width, height);
            animator.setValues(progress, previousProgress);
            animator.setRunning(true);
            animating = true;
            animator.startAnimating();
        }
    }

    public void stopAnimation()
    {
        if (animator != null)
        {
            // The interrupt ends the worker's loop at its next check or during its sleep. Clearing
            // animator right after means the old thread's later setRunning(false) leaves the flag
            // to any replacement.
            animator.interrupt();
            animator = null;
            animating = false;
        }
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        startAnimation(width, height);
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        // Because animating blocks a restart, a resize during a sweep keeps the running thread. A
        // resize after a sweep replays it at the new size, from previousProgress to progress.
        startAnimation(width, height);
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        // Returning true lets the TextureView release the SurfaceTexture; lockCanvas then returns
        // null, and the worker skips drawing for those steps.
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }

    public void setPieBackground(int col)
    {
        this.pieBackground = col;
    }

    /**
     * An inner class, so it uses the view's colors, animator, animating, isInEditMode, lockCanvas
     * and unlockCanvasAndPost directly.
     */
    class PieAnimationThread extends Thread
    {

        // Painters
        protected Paint arcPaint;
        protected Paint backgroundPaint;
        protected Paint textPaint;
        protected Paint subTextPaint;
        protected Drawable pieDrawable;

        // Animation parameters
        protected int progressValue = 0;
        protected int startValue = 0;
        int lastValue = 0;
        boolean running = false;
        boolean finished = false;

        // Dimensions
        protected float strokeWidth = 10;
        int viewWidth = 0;
        int viewHeight = 0;

        // Layout elements
        protected RectF pieBounds;
        Context context;

        public PieAnimationThread(Context context)
        {
            this.context = context;
            arcPaint = new Paint();
            backgroundPaint = new Paint();
            textPaint = new Paint();
            subTextPaint = new Paint();
            pieBounds = new RectF();

            Resources resources = context.getResources();

            // Setup paints
            arcPaint.setAntiAlias(true);
            arcPaint.setColor(saveZoneColor);
            arcPaint.setStrokeWidth(strokeWidth);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeCap(Paint.Cap.BUTT);

            textPaint.setAntiAlias(true);
            textPaint.setColor(resources.getColor(R.color.BMADarkGray));
            textPaint.setTextAlign(Paint.Align.LEFT);

            backgroundPaint.setColor(pieBackground==0 ? resources.getColor(R.color.BMABackgroundColor) : pieBackground);

            subTextPaint.setAntiAlias(true);
            subTextPaint.setColor(resources.getColor(R.color.BMALightGray));

            // Outside the layout editor preview, the fonts come from FontManager; in the preview
            // the paints keep their default typeface.
            if (!isInEditMode())
            {
                FontManager fm = FontManager.getInstance();
                textPaint.setTypeface(fm.getRegularFont(getContext()));
                subTextPaint.setTypeface(fm.getLightFont(getContext()));
            }
        }

        /**
         * val is the new percent. oldVal is where run starts the sweep.
         */
        public void setValues(int val, int oldVal)
        {
            // Reset the finished state
            this.finished = false;

            // Set the animation parameters
            this.progressValue = val;
            this.startValue = oldVal;
            // The color depends on the final value, not on the frames in between, so a sweep from
            // 10 to 80 is drawn in the save-zone color all the way.
            updateColor(val);
            setRunning(true);
        }

        protected void updateColor(int val)
        {
            // The ranges are: below 25 danger, 25 to 74 warning, and 75 and up save.
            if (val >= 25 && val < 75)
            {
                arcPaint.setColor(warningZoneColor);
            }
            else if (val >= 75)
            {
                arcPaint.setColor(saveZoneColor);
            }
            else
            {
                arcPaint.setColor(dangerZoneColor);
            }
        }

        /**
         * Also mirrors the state into the view's animating flag, so a finished thread no longer
         * blocks the next start. A stopped thread is no longer the view's animator and leaves the
         * flag to the thread that replaced it.
         */
        public void setRunning(boolean running)
        {
            this.running = running;
            if (animator == this)
            {
                animating = running;
            }
        }

        public void startAnimating()
        {
            // Starts the thread only after setValues or setRunning has set running; otherwise the
            // call does nothing.
            if (running)
            {
                start();
            }
        }

        public void setSize(int width, int height)
        {

            this.viewWidth = width;
            this.viewHeight = height;

            // Example: 400 by 300 gives diameter 300 and left 50, so the square runs from 50 to
            // 350 and 0 to 300. The stroke is then 18, the square is inset to 68..332 by 18..282,
            // the number is 105 high and the percent sign 26.25.
            int diameter = Math.min(width, height);
            float left = 0;
            if (diameter < width)
            {
                // Horizontal orientation
                left = (width - diameter) / 2;
            }
            pieBounds.set(left, 0, diameter + left, diameter);

            // Determine text size
            strokeWidth = 0.06f * diameter;
            pieBounds.inset(strokeWidth, strokeWidth);
            arcPaint.setStrokeWidth(strokeWidth);
            textPaint.setTextSize(0.35f * diameter);
            float smallText = (0.35f * diameter) / 4;
            subTextPaint.setTextSize(smallText);

            // The drawable is loaded once per thread. If the large one runs out of memory, the
            // smaller resource is used instead.
            try
            {
                if (this.pieDrawable == null)
                {
                    this.pieDrawable = context.getResources().getDrawable(R.drawable.piechart);
                }
            }
            catch (OutOfMemoryError ex)
            {
                this.pieDrawable = context.getResources().getDrawable(R.drawable.piechart_small);
            }
        }

        protected void drawPercentText(Canvas canvas, int progValue)
        {
            if (!isInterrupted())
            {
                // Text sizes are recomputed from the canvas on each frame, so they follow the
                // surface even if it differs from the size given to setSize.
                int diameter = Math.min(canvas.getWidth(), canvas.getHeight());

                textPaint.setTextSize(0.35f * diameter);
                float smallText = (0.35f * diameter) / 4;
                subTextPaint.setTextSize(smallText);

                Rect textBounds = new Rect();
                // %02d pads to two digits, so 5 is drawn as "05".
                String text = String.format("%02d", (int) Math.ceil(progValue));
                String subText = "%";
                // The sign's text size serves as its approximate width when centering the number
                // and the sign as one group.
                float subTextWidth = subTextPaint.getTextSize();
                textPaint.getTextBounds(text, 0, text.length(), textBounds);
                // The baseline goes half the number's height below the center, and x is shifted
                // left by half the sign width so the pair sits centered.
                float yPos = canvas.getHeight() / 2 + textBounds.height() / 2;
                float xPos = canvas.getWidth() / 2 - textBounds.width() / 2 - (subTextWidth / 2);
                canvas.drawText(text, xPos, yPos, textPaint);

                // The sign's baseline is raised to about the number's middle. It is placed after
                // the number with a gap of 10% of the number's width.
                yPos = yPos - textBounds.height() / 2 + (subTextWidth / 2);
                xPos = xPos + (float) textBounds.width();
                canvas.drawText(subText, xPos + (float) textBounds.width() * 0.1f, yPos, subTextPaint);
            }
        }

        protected void drawProgressArc(Canvas canvas, float arcValue)
        {
            if (!isInterrupted())
            {
                float left = 0;
                int diameter = Math.min(canvas.getWidth(), canvas.getHeight());

                if (diameter < canvas.getWidth())
                {
                    // Horizontal orientation
                    left = (canvas.getWidth() - canvas.getHeight()) / 2;
                }

                pieBounds.set(left, 0, diameter + left, diameter);

                // The arc is inset a further 0.8 stroke widths inside the square used for the
                // drawable, so it lies within the drawn pie.
                pieBounds.inset(strokeWidth, strokeWidth);
                RectF arcBounds = new RectF(pieBounds);
                arcBounds.inset(strokeWidth * 0.8f, strokeWidth * 0.8f);

                // -90 degrees is twelve o'clock, and a positive sweep runs clockwise.
                canvas.drawArc(arcBounds, -90, arcValue, false, arcPaint);
            }
        }

        protected void drawBackground(Canvas canvas)
        {
            if (!isInterrupted())
            {
                // Draw background
                canvas.drawRect(canvas.getClipBounds(), backgroundPaint);

                // pieBounds here holds the inset square left by setSize, or by the previous
                // frame's drawProgressArc.
                pieDrawable.setBounds((int) pieBounds.left, (int) pieBounds.top, (int) pieBounds.right, (int) pieBounds.bottom);
                pieDrawable.draw(canvas);
            }
        }

        protected void drawFrame(Canvas canvas, int progValue, float angleValue)
        {
            if (!isInterrupted())
            {
                // Draw background
                drawBackground(canvas);

                // Draw text
                drawPercentText(canvas, progValue);

                // Draw progress arc
                drawProgressArc(canvas, angleValue);
            }
        }

        protected double easeOut(float t)
        {
            // A quartic ease-out: t = 0.5 already gives 0.9375, so the arc moves fast at first and
            // settles slowly.
            return 1 - Math.pow(1 - t, 4);
        }

        public void run()
        {
            // Percent to degrees at 3.6 per percent: 50 gives 180 and 100 gives 360.
            float startAngle = 0.036f * this.startValue * 100;
            float endAngle = 0.036f * this.progressValue * 100;
            Canvas c = null;
            final int maxSteps;
            long sleepLength;
            // A target of 0 draws one frame with no delay instead of a 50-step sweep.
            if (progressValue > 0)
            {
                maxSteps = 50;
                sleepLength = 20;
            }
            else
            {
                maxSteps = 1;
                sleepLength = 0;
            }

            int step = 0;
            // interrupted() also clears the flag; the loop ends once running is false or an
            // interrupt arrives.
            while (running && !interrupted())
            {
                // A null canvas (no surface) skips drawing, but the step still advances.
                c = lockCanvas();
                if (c != null)
                {
                    try
                    {
                        {
                            // Angle value increment
                            float pieValue;
                            // Example: a target of 40 gives endAngle 144; at step 25, t is 0.5 and
                            // the arc is 0.9375 × 144 = 135 degrees.
                            if (startValue == 0 || progressValue == 0)
                            {
                                // t = step / 50 reaches 1 at step 50, so the arc ends exactly at
                                // endAngle.
                                pieValue = (float) easeOut((float) (step * 2) / 100) * endAngle;
                            }
                            else
                            {
                                // Linear: step 0 gives startAngle and step maxSteps gives endAngle.
                                pieValue = Math.abs((endAngle - startAngle) / maxSteps * step + startAngle);
                            }
                            // endAngle / progressValue is 3.6, so this turns the angle back into a
                            // percent. It is clamped because ceil can overshoot: to the larger of
                            // the start and final values, and on the last step to the final value.
                            int percentValue = (int) Math.ceil((float) progressValue / endAngle * pieValue);
                            // Example: a sweep from 80 down to 30 caps the shown percent at 80
                            // until the last step, then at 30.
                            int maxPercent = step < maxSteps ? Math.max(progressValue, startValue) : progressValue;
                            if (percentValue > maxPercent)
                            {
                                percentValue = maxPercent;
                            }
                            // Step the progress and draw
                            drawFrame(c, percentValue, pieValue);
                        }
                    }
                    finally
                    {
                        // do this in a finally so that if an exception is thrown
                        // during the above, we don't leave the Surface in an
                        // inconsistent state
                        if (c != null)
                        {
                            unlockCanvasAndPost(c);
                        }
                    }
                }

                // Steps 0 through 50 each draw a frame, so a full sweep has 51 frames; step 51
                // ends it.
                step++;
                if (step > maxSteps || progressValue == 0)
                {
                    // setRunning(false) clears the view's animating flag only while this thread is
                    // still the view's animator.
                    setRunning(false);
                }

                if (running)
                {
                    try
                    {
                        // A 20 ms pause between the 51 frames makes a sweep last about one second,
                        // plus drawing time.
                        Thread.sleep(sleepLength);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt during the sleep arrives as this exception and ends the
                        // loop the same way a finished sweep does.
                        setRunning(false);
                    }
                }
            }
        }
    }
}
