package com.cysario.smartactive.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.cysario.smartactive.R;

/**
 * HorizontalScrollView with support for calculating and updating a DayChart's content to match scroll position and zoom level.
 */
public class DayChartScrollView extends HorizontalScrollView {

    protected DayChart chart;
    protected int margin = 0;

    public DayChartScrollView(Context context) {
        super(context);
        init();
    }

    public DayChartScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DayChartScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Disables scroll bars.
     */
    protected void init() {
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Every scroll rebuilds all markers. reset() also drops the start and end markers from
        // setData. The visible width excludes the margin on both sides.
        if (chart != null && l >= 0) {
            chart.reset();
            chart.setVisibleRange(l, l + getWidth() - (margin * 2));

            int right = l + getWidth() - (margin * 2);

            // Primary markers at the visible edges, so edge labels are always shown.
            chart.addMarker(chart.timeAtOffset(l), true);
            chart.addMarker(chart.timeAtOffset(right), true);

            chart.addHourMarkers();
            chart.invalidate();
        }
    }

    /**
     * Sets the DayChart instance the scroll view will use to fetch data and manipulate it's layout.
     * @param chart
     */
    public void setChart(DayChart chart) {
        this.chart = chart;
        this.chart.setScrollable(true);
        // Builds markers before any user scroll, with the margin already loaded.
        margin = getResources().getDimensionPixelOffset(R.dimen.daychart_margin);
        onScrollChanged(getScrollX(), 0, 0, 0);
    }

    /**
     * Refreshes the scroll state.
     */
    public void refreshScroll() {
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }

    /**
     * Updates the chart width relative to the scrollview dimensions.
     */
    public void updateWidth() {
        if (chart != null) {
            int scrollWidth = getWidth();

            // Width is 0 before the first layout, so only a redraw and a scroll are queued.
            if (scrollWidth == 0) {
                chart.invalidate();
                scrollToEnd();
            } else {
                int chartDuration = chart.getDurationMinutes();

                // Charts longer than 1550 minutes keep their current width.
                if (chartDuration > 1550) {
                    scrollToEnd();
                    return;
                }

                float ratio;
                ViewGroup.LayoutParams params = chart.getLayoutParams();

                // Over two hours, the chart is widened so that two hours fill the viewport.
                // Example: 360 minutes in a 400 px view gives ratio 3, so 1,200 px.
                if (chartDuration > 2 * 60) {
                    chart.setScrollable(true);
                    ratio = (float)chartDuration/ (float)(2 * 60);
                    params.width = Math.round((float)scrollWidth * ratio);
                    chart.setLayoutParams(params);
                } else {
                    chart.setScrollable(false);
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    chart.setLayoutParams(params);
                }
                scrollToEnd();
            }
        }
    }

    /**
     * Scrolls right-wise to the end of the chart.
     */
    protected void scrollToEnd() {
        // fullScroll is posted so it runs after the layout requested here has applied the new
        // width.
        chart.requestLayout();
        this.post(new Runnable() {
            @Override
            public void run() {
                DayChartScrollView.this.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

}
