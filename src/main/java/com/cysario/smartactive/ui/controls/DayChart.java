package com.cysario.smartactive.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.cysario.smartactive.R;
import com.cysario.smartactive.chairdata.ChairSitSessions;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.chairdata.LevelRecord;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.FontManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Graphical chart displaying seat time, break count and duration over a fixed time period.
 *
 * Bars are drawn for periods of time where someone has been seated. Where there is no bar displayed, the user is out of the chair.
 * The length of these gaps represents how long the user has been away from the chair. If the user has been seated for longer than
 * the tolerated time, the bar is shaded with warning and danger colors. If someone takes a break, but returns sooner than
 * the minimum break time, this break is flagged.
 */
public class DayChart extends View {

    protected ArrayList<Bar> bars = new ArrayList<>();
    protected ArrayList<Marker> markers = new ArrayList<>();
    protected Paint linePaint = new Paint(),
                    primaryLabelPaint = new Paint(),
                    secondaryLabelPaint = new Paint();
    protected RectF plotRect = new RectF(0, 0, 0, 0),
                    labelArea = new RectF(0, 0, 0, 0),
                    barArea = new RectF(0, 0, 0, 0);
    protected int minSpacingMinutes = 0,
                  seatTimeLimit = 0,
                  startTime = 0,
                  endTime = 0,
                  cornerRadius = 10;
    protected float gridStep,
                    durationMinutes,
                    pixelsPerMinute;
    protected int gridLines;
    protected boolean scrollable = false;
    private int visibleLeft = 0,
                visibleRight = 0;
    protected boolean useCurrentTimeAsEnd = false,
                      hourMarkersEnabled = true,
                      sorted = false;
    protected int labelPadding = 25;
    protected int darkGray,
                 lightGray,
                 safeZoneColor,
                 dangerZoneColor,
                 warningZoneColor;

    protected int viewWidth,
                  viewHeight;

    public DayChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        darkGray = context.getResources().getColor(R.color.BMADarkGray);
        lightGray = context.getResources().getColor(R.color.BMALightGray);
        safeZoneColor = context.getResources().getColor(R.color.BMAChartSaveZone);
        warningZoneColor = context.getResources().getColor(R.color.BMAChartSaveWarningZone);
        dangerZoneColor = context.getResources().getColor(R.color.BMAChartDangerZone);

        linePaint.setStrokeWidth(2f);
        primaryLabelPaint.setColor(darkGray);
        primaryLabelPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_size_normal));
        primaryLabelPaint.setAntiAlias(true);
        secondaryLabelPaint.setColor(context.getResources().getColor(R.color.BMAChartNonPrimary));
        secondaryLabelPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.daychart_nonprimary));
        secondaryLabelPaint.setAntiAlias(true);

        if (!this.isInEditMode()) {
            primaryLabelPaint.setTypeface(FontManager.getInstance().getRegularFont(this.getContext()));
            secondaryLabelPaint.setTypeface(FontManager.getInstance().getRegularFont(this.getContext()));
        }

        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
    }

    /**
     * Sets the chart data level, used to determine level-specific visualization settings.
     *
     * @param level The data level.
     * @return The DayChart instance for call chaining.
     */
    public DayChart setZoomLevel(int level) {
        // Levels below 1 are looked up as level 1.
        LevelRecord levelRecord = LevelRecord.findByLevel(getContext(), level < 1 ? 1 : level);

        // Both limits are in minutes. setData reads minSpacingMinutes when merging sessions, so
        // the zoom level must be set before setData to take effect there.
        minSpacingMinutes = levelRecord.getBreakMin();
        seatTimeLimit = levelRecord.getSeatTime();

        return this;
    }

    /**
     * Clears the chart.
     */
    public void clear() {
        markers.clear();
        bars.clear();
        startTime = endTime = 0;
        invalidate();
    }

    /**
     * Sets whether to use the current time as endtime for bar and grid chart drawing.
     *
     * @param use If true, the current time is used as endtime.
     */
    public void setUseCurrentTimeAsEndTime(boolean use) {
        useCurrentTimeAsEnd = use;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // Leaves 2 px at each side, matching the left edge of 2 used in layoutBars.
        viewWidth = w - 4;
        viewHeight = h;

        layoutBars();
    }

    /**
     * Defines the horizontal view range that is visible.
     *
     * @param left Left-hand-side x-coordinate.
     * @param right Right-hand-side x-coordinate.
     */
    public void setVisibleRange(int left, int right) {
        visibleLeft = left;
        // Only the right edge is clamped, to the view's current width.
        visibleRight = right > getWidth() ? getWidth() : right;
    }

    /**
     * Adds a marker at every full hour within the chart duration.
     */
    public void addHourMarkers() {
        // A startTime of 0 means no data has been set.
        if (hourMarkersEnabled && startTime > 0) {
            // Rounds down to the full hour in epoch seconds, e.g. 7,500 becomes 7,200. Only hours
            // strictly after startTime get a marker, so the start's own primary marker is not
            // repeated.
            int t = startTime - startTime % 3600;
            int endtime = getEndtime();

            while (t < endtime) {
                if (t > startTime) {
                    // Secondary markers with an existing label are skipped, so repeated calls from
                    // refresh or scrolling add no duplicates.
                    addMarker(t, false);
                }
                t += 60 * 60;
            }
        }
    }

    /**
     * Sorts all markers by time.
     */
    protected void sortMarkers() {
        // Sorting runs only while sorted is false; addMarker and reset() clear the flag again.
        if (!sorted) {
            Collections.sort(markers, new Comparator<Marker>() {
                @Override
                public int compare(Marker lhs, Marker rhs) {
                    return lhs.time - rhs.time;
                }

            });
            sorted = true;
        }
    }

    /**
     * Updates the marker layout and redraws the chart.
     */
    protected void refresh() {
        // Hour markers are added before layout and invalidate comes last, so the next onDraw sees
        // both.
        addHourMarkers();
        layoutBars();
        invalidate();
    }

    /**
     * Lays out the position and size for all bar elements.
     */
    protected void layoutBars() {
        // Layout waits until both a width and data exist. It is called from onSizeChanged and
        // refresh, so whichever of them happens last performs it.
        if (viewWidth > 0 && startTime > 0) {
            // Example, height 200: labelArea.top is 164, plotRect spans 144 to 163 and barArea
            // ends at 124.
            labelArea.top = viewHeight - (float)viewHeight * 0.18f;
            labelArea.left = 2;
            labelArea.bottom = viewHeight;
            labelArea.right = viewWidth;

            plotRect.top = labelArea.top - (float)viewHeight * 0.1f;
            plotRect.left = 2;
            plotRect.bottom = labelArea.top - 1;
            plotRect.right = viewWidth;

            barArea.top = 0;
            barArea.left = 2;
            barArea.bottom = plotRect.top - 20;
            barArea.right = viewWidth;

            // Integer division keeps whole minutes only, e.g. 5,459 s gives 90.
            durationMinutes = (getEndtime() - startTime)/60;
            gridStep = 8;
            // The grid uses 8 px steps. Example, width 500: floor(490 / 8) = 61 steps, 488 px
            // wide, so the grid starts at x = 6 and ends at 494.
            gridLines = (int) Math.floor((viewWidth - 10) / gridStep);

            /* center the grid horizontally */
            int width = (int)(gridStep * gridLines);
            plotRect.left = (viewWidth - width) / 2;
            labelArea.left = plotRect.left;
            barArea.left = plotRect.left;
            plotRect.right = plotRect.left + gridLines * gridStep;
            labelArea.right = plotRect.right;
            barArea.right = plotRect.right;

            pixelsPerMinute = plotRect.width() / durationMinutes;

            for (int i = 0; i < bars.size(); i++) {
                Bar bar = bars.get(i);
                // allocateBitmap replaces the bitmap and clears its drawn flag, so each bar
                // repaints at the new size after a layout change.
                float w = pixelsPerMinute * bar.getData().getDurationMinutes();
                float h = barArea.height();
                if (w > 0 && h > 0) {
                    bar.allocateBitmap(w, h);
                }
            }
        }
    }

    /**
     * Returns the endtime or, if current time is used as endtime, the current time.
     *
     * @return The endtime.
     */
    protected int getEndtime() {
        int endtime = endTime;
        if (useCurrentTimeAsEnd) {
            endtime = (int)(new Date().getTime() / 1000);
            // With current time as the end, the end never falls before the stored endTime.
            endtime = endtime > endTime ? endtime : endTime;
        }
        return endtime;
    }

    /**
     * Draws vertical grid lines, marker lines and labels.
     *
     * @param canvas	The canvas to render to.
     */
    protected void drawGrid(Canvas canvas) {
        int xLine = 0;
        // Four floats per line (x0, y0, x1, y1), one line per grid step plus the closing edge
        // line.
        int l = (gridLines + 1) * 4;
        float[] lines = new float[l];

        float halfLineHeight = plotRect.height()/2,
              lineX;

        for (int i = 0; i <= gridLines; i++) {
            lineX = plotRect.left + (gridStep * i);
            lines[xLine++] = lineX;
            // Ordinary grid lines cover only the lower half of plotRect.
            lines[xLine++] = plotRect.top + halfLineHeight;
            lines[xLine++] = lineX;
            lines[xLine++] = plotRect.bottom;
        }

        linePaint.setColor(lightGray);
        canvas.drawLines(lines, linePaint);
        linePaint.setColor(darkGray);

        // layoutLabels reads the first and last entries of this array to place the start and end
        // markers.
        ArrayList<Label> labels = layoutLabels(lines);

        for (int i = 0, c = labels.size(); i < c; i++) {
            Label label = labels.get(i);

            canvas.drawLines(label.coords, linePaint);

            if (label.visibility == Visibility.VISIBLE) {
                canvas.drawText(
                    label.marker.label,
                    label.labelPos.x,
                    label.labelPos.y,
                    label.marker.primary ? primaryLabelPaint : secondaryLabelPaint
                );
            }
        }
    }

    /**
     * Computes the position and visibility of the labels for item and grid markers.
     */
    protected ArrayList<Label> layoutLabels(float[] lines) {
        ArrayList<Label> labels = new ArrayList<>();
        labels.ensureCapacity(markers.size());

        float halfLineHeight = plotRect.height() / 2, itemWidth, labelX, labelRight;

        for (int i = 0; i < markers.size(); i++) {
            Marker marker = markers.get(i);
            Paint labelPaint = marker.primary ? primaryLabelPaint : secondaryLabelPaint;
            Label label = new Label();

            label.marker = marker;

            // Start and end markers snap to the outermost grid lines and extend them to the full
            // plot height.
            if (marker.time == startTime) {
                label.coords[0] = lines[0];
                label.coords[1] = lines[1] - halfLineHeight;
                label.coords[2] = lines[2];
                label.coords[3] = lines[3];
            } else {
                if (marker.time == endTime) {
                    int l = lines.length;
                    label.coords[0] = lines[l - 4];
                    label.coords[1] = lines[l - 3] - halfLineHeight;
                    label.coords[2] = lines[l - 2];
                    label.coords[3] = lines[l - 1];
                } else {
                    // Other markers are positioned by whole minutes since startTime.
                    float lineX = plotRect.left + (pixelsPerMinute * ((marker.time - startTime) / 60));
                    label.coords[0] = lineX;
                    label.coords[1] = plotRect.top;
                    label.coords[2] = lineX;
                    label.coords[3] = plotRect.bottom;
                }
            }

            itemWidth = labelPaint.measureText(marker.label);
            labelX = label.coords[0] - itemWidth / 2;
            labelRight = 0;

            // When scrollable, a label that would leave the visible window is clamped to its edge,
            // and its tick is moved along with it.
            if (scrollable) {
                if (labelX < visibleLeft) {
                    labelX = visibleLeft;
                    labelRight = visibleLeft + itemWidth;
                    label.coords[0] = gridStep + labelX;
                } else {
                    if (labelX + itemWidth > visibleRight) {
                        labelX = visibleRight - itemWidth;
                        labelRight = visibleRight;
                        label.coords[0] = visibleRight - 2;
                    }
                }
                label.coords[2] = label.coords[0];
            } else {
                if (labelX < plotRect.left) {
                    labelX = plotRect.left;
                } else {
                    if (labelX + itemWidth > plotRect.right) {
                        labelX = plotRect.right - itemWidth;
                    }
                }
                labelRight = labelX + itemWidth;
            }

            label.labelPos.x = labelX;
            label.labelPos.y = labelArea.bottom;
            label.labelRight = (labelRight == 0) ? labelX + itemWidth : labelRight;
            // Primary labels are always shown. Secondary ones stay UNKNOWN until the pass below
            // decides.
            label.visibility = marker.primary ? Visibility.VISIBLE : Visibility.UNKNOWN;

            labels.add(label);
        }

        Label neighbor;
        int adjacency;

        // This pass assumes labels are in time order, which onDraw ensures through sortMarkers. A
        // secondary label is shown only when it starts more than 8 px after the previous visible
        // label and ends before the next label that is visible or still undecided. When two labels
        // collide, the later one therefore wins.
        for (int i = 0, c = labels.size(); i < c; i++) {
            Label label = labels.get(i);
            if (!label.marker.primary) {
                adjacency = 0;
                neighbor = null;

                for (int p = i - 1; p >= 0; p--) {
                    if (labels.get(p).visibility == Visibility.VISIBLE) {
                        neighbor = labels.get(p);
                        break;
                    }
                }

                if (neighbor != null) {
                   if (neighbor.labelRight < label.labelPos.x - 8) {
                       adjacency++;
                   }
                }

                neighbor = null;

                for (int n = i + 1; n < c; n++) {
                    if (labels.get(n).visibility == Visibility.VISIBLE  ||
                            labels.get(n).visibility == Visibility.UNKNOWN) {
                        neighbor = labels.get(n);
                        break;
                    }
                }

                if (neighbor != null) {
                    if (neighbor.labelPos.x > label.labelRight) {
                        adjacency++;
                    }
                }

                label.visibility = adjacency == 2 ? Visibility.VISIBLE : Visibility.NOT_VISIBLE;
            } else {
                label.visibility = Visibility.VISIBLE;
            }
        }

        return labels;
    }

    /**
     * Draws all bars at the appropriate positions.
     */
    protected void drawBars(Canvas canvas) {
        // Flags must be computed before the bars build their gradients. A bar's gradient is built
        // only once per bitmap.
        computeGaps();

        for (Bar bar : bars) {
            bar.draw(
                canvas,
                barArea.left + (pixelsPerMinute * ((bar.getData().begin - startTime)/60)),
                barArea.top
            );
        }
    }

    /**
     * Determines whether bars must be highlighted.
     */
    protected void computeGaps() {
        // Bars are walked in list order. Example: minimum break 5, previous bar 40 minutes against
        // a tolerance of 30 (overrun 10), then a 3-minute gap. The bar is flagged and extra
        // becomes 3 + 10 = 13. A break of at least the minimum resets extra to 0.
        int gap,
            prevDuration = 0,
            prevEnd = 0,
            extra = 0,
            exceeded,
            prevExtra = 0;

        for (Bar bar : bars) {
            if (prevEnd > 0) {
                // abs keeps the gap non-negative when bars overlap or are out of order.
                gap = Math.abs(bar.data.begin - prevEnd) / 60;
                if (gap < minSpacingMinutes) {
                    bar.data.flagged = true;
                    // The deviation is recorded only on the first flagged bar after one without
                    // overrun.
                    if (prevExtra == 0) {
                        bar.data.seatTimeDeviation = Math.abs(prevDuration - seatTimeLimit);
                    }
                    extra += gap + prevExtra;
                    bar.data.accumulatedMinutes = extra;
                } else {
                    bar.data.flagged = false;
                    extra = 0;
                }
            }

            prevDuration = bar.data.getDurationMinutes();
            prevEnd = bar.data.end;
            exceeded = bar.data.flagged ?
                    1 : (bar.data.getDurationMinutes() > bar.data.tolerance ? 1 : 0);
            // Flagged bars always pass duration minus tolerance to the next bar, which is negative
            // when the bar was shorter than its tolerance.
            prevExtra = exceeded != 0 ? bar.data.getDurationMinutes() - bar.data.tolerance : 0;
        }
    }

    /**
     * Sets data for rendering a chart.
     *
     * @param sitSessions List of Sitsession instances.
     */
    public void setData(ChairSitSessions.SitSessionList sitSessions) {
        if (sitSessions != null) {
            DailyStatistics dailyStatistics = new DailyStatistics();
            // The minimum break is passed in seconds.
            ChairSitSessions.SitSessionList mergedSessions = dailyStatistics.mergeBlocks(
                         sitSessions,
                         minSpacingMinutes * 60
                    );

            markers.clear();
            bars.clear();
            // endTime is not reset here, so it only grows across setData calls until clear() is
            // called.
            startTime = 0;

            ChairSitSessions.SitSession mergedSession;

            for (int i = 0; i < mergedSessions.size(); i++) {
                mergedSession = mergedSessions.get(i);

                bars.add(new Bar(mergedSession));

                // Here startTime 0 means not yet set.
                if (startTime == 0 || mergedSession.begin < startTime) {
                    startTime = mergedSession.begin;
                }

                if (mergedSession.end > endTime) {
                    endTime = mergedSession.end;
                }
            }

            /* add one second to prevent 0 duration when start and end time are equal */
            endTime++;

            // These must follow endTime++, because layoutLabels matches marker times against
            // startTime and endTime exactly.
            addMarker(startTime, true);
            addMarker(endTime, true);
            refresh();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sorting must happen before drawGrid, because the label collision pass relies on time
        // order.
        sortMarkers();

        if (viewWidth > 0 && startTime > 0 && bars.size() > 0) {
            drawBars(canvas);
            drawGrid(canvas);
        } else {
            drawEmptyMessage(canvas);
        }
    }

    /**
     * Draws a message explaining that there is no data for display.
     *
     * @param canvas The canvas to draw on.
     */
    protected void drawEmptyMessage(Canvas canvas) {
        Rect textBounds = new Rect();
        String msg = getContext().getResources().getString(R.string.daychart_noitems);
        primaryLabelPaint.getTextBounds(msg, 0, msg.length(), textBounds);
        // The vertical centre uses the bounds of the whole message. Each further line moves down
        // 1.4 times that height.
        float top = (canvas.getHeight()) /2 + textBounds.height() / 2, left;
        String[] lines = msg.split("\n");
        for (String line : lines) {
            left = ((canvas.getWidth()) / 2) - (primaryLabelPaint.measureText(line) / 2);
            canvas.drawText(line, left, top, primaryLabelPaint);
            top += textBounds.height() * 1.4;
        }
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * Adds a marker for the specified time.
     *
     * @param time Time for which to add a marker.
     * @param primary If marker is a primary or secondary marker.
     */
    public void addMarker(int time, boolean primary) {
        String label = DateUtils.formatTime(time);
        // Primary markers are always added. Secondary ones are deduplicated by their formatted
        // label, so two times with the same text count as one.
        if (primary || !hasMarker(label)) {
            Marker marker = new Marker();
            marker.time = time;
            marker.label = label;
            marker.primary = primary;
            markers.add(marker);
            sorted = false;
        }
    }

    /**
     * Checks if a marker with the specified label exists.
     *
     * @param label The label used for checking to see if the
     *		marker already exists.
     * @return True if the marker exists, false otherwise
     */
    public boolean hasMarker(String label) {
        for (Marker marker : markers) {
            if (marker.label.equals(label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reset internal state to allow border markers to be set again.
     * After calling this method, markers are cleared and have to be
     * added again.
     *
     */
    public void reset() {
        // Bars and start and end times are kept; only the markers are dropped.
        markers.clear();
        sorted = false;
    }

    /**
     * Returns the time as it is rendered at the specified x-offset.
     *
     * @param offset The offset at which the time to be returned is rendered.
     * @return The time, limited to the range from the start time to one second before the endtime.
     */
    public int timeAtOffset(int offset) {
        int time;
        if (offset == 0) {
            time = startTime;
        } else {
            int endtime = getEndtime();

            // Maps the x offset across barArea to seconds. Example: 7,200 s over 600 px, offset
            // 300 gives startTime + 3,600. The result is clamped to startTime through endtime - 1.
            time = (int)(startTime + (((endtime - startTime) / barArea.width()) * offset));
            if (time < startTime) time = startTime;
            else if (time > endtime -1) time = endtime - 1;
        }

        return time;
    }

    public int getDurationMinutes() {
        return (getEndtime() - startTime)/60;
    }

    /**
     * A single bar representing sitting periods.
     */
    protected class Bar {

        protected Paint paint = new Paint();
        protected Bitmap bitmap;
        protected Path path = new Path();
        protected boolean drawn = false;
        protected boolean highlighted;

        ChairSitSessions.SitSession data;

        public Bar(ChairSitSessions.SitSession data) {
            this.data = data;
            // Set once from the session at construction.
            this.highlighted = data.getDurationMinutes() > data.tolerance;
        }

        /**
         * Allocates the bitmap for the bar to be rendered on while
         * defining pattern fill and color.
         *
         * @param w Bar width in pixles.
         * @param h Bar height in pixles.
         */
        public void allocateBitmap(float w, float h) {
            // The bitmap is created only when both rounded sizes are at least 1 px and the height
            // is below 1500. Otherwise the previous bitmap stays, and while it is null draw() does
            // nothing.
            if (Math.round(w) > 0 && Math.round(h) > 0 && w < 1073741823 && h < 1500) {
                bitmap = Bitmap.createBitmap(Math.round(w), Math.round(h), Bitmap.Config.ARGB_4444);
                paint.setColor(safeZoneColor);
                paint.setAntiAlias(true);
                drawn = false;
            }
        }

        /**
         * Determines the percentage a number of minutes is of the total bar duration.
         *
         * @param minutes Minutes as integer value.
         * @return Percentage as float value.
         */
        public float percentOf(int minutes) {
            // Example: for a 60-minute bar, percentOf(15) is 25. The duration is truncated to
            // whole minutes first.
            float ratio = 100f / ((data.end - data.begin) / 60);

            return ratio * minutes;
        }

        /**
         * Draws the bar.
         *
         * @param canvas Canvas on which to render
         * @param x Start x coordinate
         * @param y Start y coordinate
         */
        public void draw(Canvas canvas, float x, float y) {
            if (bitmap != null) {
                if (!drawn) {
                    Canvas bitmapCanvas = new Canvas(bitmap);
                    RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    float percent;

                    path.reset();
                    path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
                    // The square rect over the bottom cornerRadius px leaves only the top corners
                    // rounded.
                    path.addRect(
                            bounds.left,
                            bounds.bottom - cornerRadius,
                            bounds.right,
                            bounds.bottom,
                            Path.Direction.CW
                    );

                    // A flagged bar counts as 1 extra minute, so it always enters the overrun
                    // gradient branch.
                    int extraMinutes = data.flagged ? 1 : data.getDurationMinutes() - data.tolerance;

                    if (data.getDurationMinutes() > data.tolerance || data.flagged) {
                        // Flagged bars get ratio 0 and are coloured from the left edge. Otherwise
                        // the safe colour runs to (tolerance - 5) / duration, e.g. 40 / 60 = 0.667
                        // for 60 minutes with a tolerance of 45.
                        percent = data.flagged ? .0f : 100f / data.getDurationMinutes();
                        float ratio = percent * ( data.tolerance - (extraMinutes > 0 ? 5 : 0))  / 100;
                        float ratioNext, ratioNextSafety;
                        ArrayList<Integer> colors = new ArrayList<>();
                        ArrayList<Float> stops = new ArrayList<>();
                        // Danger applies only to flagged bars whose accumulated minutes exceed 15.
                        boolean danger = data.flagged && data.accumulatedMinutes > 15;

                        if (data.flagged && data.seatTimeDeviation < 1) {
                            if (danger) {
                                colors.add(dangerZoneColor);
                                stops.add(.0f);
                            } else {
                                colors.add(warningZoneColor);
                                stops.add(.0f);
                            }
                        } else {
                            colors.add(safeZoneColor);
                            stops.add(.0f);
                            colors.add(safeZoneColor);
                            stops.add(ratio);
                        }

                        if (extraMinutes > 0) {
                            // The warning stop is placed duration / 1000 after the safe stop, e.g.
                            // 0.667 + 0.06 = 0.727 for 60 minutes.
                            ratioNextSafety = ratio + (((float)data.getDurationMinutes() / 100f * 10f) / 100f);
                            ratioNext = ratioNextSafety > 1 ? 1 : ratioNextSafety;
                            float ratioPos2 = danger ? 1f : (percentOf(15) / 100f) + ratioNext;
                            if (ratioPos2 >= 1) {
                                colors.add(danger ? dangerZoneColor : warningZoneColor);
                                stops.add(ratioPos2);
                            } else {
                                colors.add(warningZoneColor);
                                stops.add(ratioNext);
                                if (ratioPos2 < 1) {
                                    ratioNext += ratioPos2;
                                    colors.add(dangerZoneColor);
                                    stops.add(ratioNext);
                                    if (ratioNext < 1) {
                                        colors.add(dangerZoneColor);
                                        stops.add(1f);
                                    }
                                }
                            }
                        }

                        // LinearGradient needs at least two colours, so a single colour is
                        // repeated up to stop 1.
                        if (colors.size() == 1) {
                            colors.add(colors.get(0));
                            stops.add(1f);
                        }

                        int[] colorsArray = new int[colors.size()];
                        float[] stopsArray = new float[stops.size()];
                        for (int i = 0; i < colorsArray.length; i++) colorsArray[i] = colors.get(i);
                        for (int i = 0; i < stopsArray.length; i++) stopsArray[i] = stops.get(i);

                        paint.setShader(new LinearGradient(
                                0,
                                0,
                                bounds.right,
                                0,
                                colorsArray,
                                stopsArray,
                                Shader.TileMode.CLAMP
                        ));
                    }

                    // The path is painted into the bitmap only once. Later frames just copy the
                    // bitmap, so flag changes show only after allocateBitmap resets drawn.
                    bitmapCanvas.drawPath(path, paint);
                    drawn = true;
                }

                canvas.drawBitmap(bitmap, x, y, paint);
            }
        }

        public ChairSitSessions.SitSession getData() {
            return data;
        }

    }

    /**
     * Time marker with a label on the chart's time axis.
     */
    protected class Marker {

        int time;
        String label;
        boolean primary = false;

    }

    /**
     * Container for graphical line, position and rendering
     * information for a label.
     */
    protected class Label {

        float[] coords = new float[4];
        float labelRight;
        PointF labelPos = new PointF();
        Marker marker = null;
        Visibility visibility = Visibility.UNKNOWN;

    }

    /**
     * Enum for label visibility.
     */
    enum Visibility {
        VISIBLE, NOT_VISIBLE, UNKNOWN
    }

}
