/*
 * Draws a segmented switch: a rounded coloured background split into equal segments, each with a
 * label. A touch-down picks a segment by its x position, stores that segment's value and notifies
 * every listener. addSegment appends segments in order, and the first one added becomes selected.
 * selected holds a segment value, not an index. setChecked changes it without notifying listeners.
 */
package com.cysario.smartactive.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Switch extends View {
    /**
     * Pairs the value reported to listeners with the label drawn in the segment.
     */
    private class Segment {
        public int value;
        public String label;
    }

    public interface OnSwitchListener {
        public void onSelected(int value);
    }

    ArrayList<Segment> items = new ArrayList<>();
    Paint backgroundPaint = new Paint();
    Paint segmentPaint = new Paint();
    /**
     * A copy-on-write list lets listeners be added while a notification loop is iterating.
     */
    List<OnSwitchListener> listeners = new CopyOnWriteArrayList<>();
    protected final int margin = 3;
    protected final int cornerRadius = 12;

    /**
     * -1 means nothing has been selected yet; addSegment relies on this to auto-select the first
     * segment. A segment whose value is -1 would therefore never count as a selection.
     */
    int selected = -1;
    int color;

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();

        setEnabled(true);

        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeWidth(3);
        backgroundPaint.setTextSize(res.getDimension(R.dimen.font_size_normal));

        segmentPaint.setTextSize(backgroundPaint.getTextSize());
        segmentPaint.setAntiAlias(true);
        segmentPaint.setTypeface(FontManager.getInstance().getRegularFont(context));
        backgroundPaint.setTypeface(FontManager.getInstance().getRegularFont(context));

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    // Segment width uses integer division. With width 400 and 4 items it is 100,
                    // so x=150 gives ceil(1.5)-1 = 1. x=0 exactly gives -1 and is ignored.
                    float width = items.size() == 0 ? getWidth() : (getWidth() / items.size());
                    int index = (int) Math.ceil((e.getX() / width)) - 1;

                    if (index >= 0 && index < items.size()) {
                        // One of the buttons has been clicked
                        Segment tag = items.get(index);

                        // Tapping the already selected segment consumes the event without
                        // notifying anyone.
                        if (selected == tag.value) {
                            // This item has already been selected
                            return true;
                        }

                        selected = tag.value;

                        for (OnSwitchListener listener : listeners) {
                            listener.onSelected(tag.value);
                        }

                        invalidate();
                    }

                    // Every touch-down is consumed, even outside any segment, while other actions
                    // are not handled.
                    return true;
                }

                return false;
            }
        });

        // Gives the layout preview four sample segments.
        if (isInEditMode()) {
            addSegment(1, "Button 1");
            addSegment(2, "Button 2");
            addSegment(3, "Button 3");
            addSegment(4, "Button 4");
        }

        segmentPaint.setColor(res.getColor(R.color.BMAWhite));
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);

        if (isEnabled) {
            // The stored colour paints the background and unselected labels, so enabling or
            // disabling only changes the look.
            color = getContext().getResources().getColor(R.color.BMAPri);
        } else {
            color = getContext().getResources().getColor(R.color.BMALightGray);
        }

        backgroundPaint.setColor(color);
    }

    /**
     * Adds a new item to the list.
     */
    public void addSegment(int value, String label) {
        Segment tag = new Segment();
        tag.value = value;
        tag.label = label;

        if (selected == -1) {
            // First item has been added. Select it.
            selected = value;
        }

        items.add(tag);
    }

    public void setChecked(int value) {
        selected = value;
        invalidate();
    }

    public int getSelected() {
        return selected;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int count = items.size();

        // With no segments, the single slot spans the whole width.
        float spacing = items.size() == 0 ? width : width / items.size();

        RectF segment = new RectF(0, 0, spacing, height);
        RectF tmp = new RectF();
        RectF background = new RectF(0, 0, width, height);
        Rect size = new Rect(0, 0, 0, 0);
        Path path = new Path();

        backgroundPaint.getTextBounds("A", 0, 1, size);
        int capHeight = size.height();

        canvas.drawRoundRect(background, cornerRadius, cornerRadius, backgroundPaint);

        for (int i = 0; i < count; i++) {
            Segment tag = items.get(i);
            boolean sel = tag.value == selected;

            // Unselected segments are covered with a white inset shape, so only the selected
            // segment shows the background colour. Its label is then drawn white, while the other
            // labels use the background colour.
            if (!sel) {
                tmp.set(segment);
                tmp.inset(margin, margin);

                // Draw segment
                path.addRoundRect(tmp, 8, 8, Path.Direction.CW);

                // The extra rectangle squares off the rounded corners on the inner edge of the
                // segment. For the first segment that is the right side; for every later segment
                // it is the left side.
                if (i == 0) {
                    path.addRect(tmp.right - 20, tmp.top, tmp.right, tmp.bottom, Path.Direction.CW);
                } else {
                    path.addRect(tmp.left, tmp.top, tmp.left + 20, tmp.bottom, Path.Direction.CW);
                }

                canvas.drawPath(path, segmentPaint);
            }

            backgroundPaint.getTextBounds(tag.label, 0, tag.label.length(), size);

            // The label is centred horizontally, and its baseline sits half the cap height of "A"
            // below the middle so the caps appear vertically centred.
            canvas.drawText(tag.label, segment.left + (segment.width() - size.width()) / 2, capHeight / 2 + height / 2, sel ? segmentPaint : backgroundPaint);

            // Move current layout one segment further
            if (i < count - 1) {
                segment.left += spacing;
                segment.right += spacing;
            }

            // The path is cleared so shapes do not pile up from one segment to the next.
            path.reset();
        }
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        // Adding a listener that is already registered (as judged by equals) is ignored.
        if (listeners.indexOf(listener) == -1) {
            listeners.add(listener);
        }
    }
}
