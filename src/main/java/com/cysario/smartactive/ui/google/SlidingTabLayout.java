/*
 * A horizontally scrolling strip of equal-width text tabs, one per page of the pager's adapter. A
 * tab click calls setCurrentItem on the pager, but only while this layout is enabled. A
 * page-change listener feeds the position and scroll fraction to TabStrip, which draws a bar under
 * the selected tab and slides it toward the next tab mid-swipe. setViewPager must come after the
 * pager has its adapter, because populateTabStrip reads the adapter's count and titles.
 */
package com.cysario.smartactive.ui.google;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page, titled with the adapter's page title. Tapping a
 * tab shows its page and a bar in the selected indicator color follows the pager under the tabs.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;
    private static final int INDICATOR_THICKNESS_DIPS = 3;

    private ViewPager viewPager;
    private final TabStrip tabStrip;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the full width when the tabs are narrower, so the
        // weighted tabs share the whole width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Colors cycle by tab position; an empty array would make onDraw divide by zero in its
        // modulo.
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Tabs from a previous pager are dropped before the new set is built.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // position is the page at the left edge and positionOffset is its scrolled
                    // fraction in [0,1), which lets the bar move with the finger.
                    tabStrip.onViewPagerPageChanged(position, positionOffset);
                }

                @Override
                public void onPageSelected(int position) {
                    // On selection the bar snaps to the new tab with no offset.
                    tabStrip.onViewPagerPageChanged(position, 0f);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // Converts dips to pixels; for example, 16 dip at density 2.0 gives 32 px.
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setText(adapter.getPageTitle(i));
            // A final copy is needed because the click listener captures the tab's own index, not
            // the changing loop variable.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No switching while the tabs are disabled
                    if (isEnabled()) {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            // Zero width with weight 1 splits the strip's width equally among the tabs.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Draws the bar under the pager's current page at once, before any scroll event arrives.
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    static class TabStrip extends LinearLayout {
        int[] indicatorColors = new int[]{0xFF33B5E5};
        private int selectedPosition;
        private float selectionOffset;
        private final Paint indicatorPaint = new Paint();
        private final int indicatorThickness;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this line the bar would never be
            // drawn.
            setWillNotDraw(false);
            indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int childCount = getChildCount();
            // Skips drawing before any tabs exist or when the position is past the last tab.
            if (childCount == 0 || selectedPosition >= childCount) {
                return;
            }
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            // For example, with two colors tab 3 uses colors[1]. The color follows the selected
            // tab and is not blended during a slide.
            int color = indicatorColors[selectedPosition % indicatorColors.length];
            // Slide the bar toward the next tab while the pager scrolls
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                View nextTitle = getChildAt(selectedPosition + 1);
                // A linear blend of the two tabs' edges: an offset of 0.25 with left edges 0 and
                // 200 gives 0.25*200 + 0.75*0 = 50.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
            }
            indicatorPaint.setColor(color);
            // The bar fills the bottom indicatorThickness pixels of the strip.
            canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
        }
    }
}
