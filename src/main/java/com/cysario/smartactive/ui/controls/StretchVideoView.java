/*
 * Sizes a VideoView to the video's aspect ratio within the space the parent allows, and centres it
 * horizontally with equal side margins. setVideoSize stores the video dimensions, fixes the
 * surface size and requests a new layout. onMeasure then shrinks one side to match the ratio.
 */
package com.cysario.smartactive.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.VideoView;

public class StretchVideoView extends VideoView {

    protected int videoWidth;
    protected int videoHeight;

    public StretchVideoView(Context context) {
        super(context);
    }

    public StretchVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StretchVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVideoSize(int width, int height) {
        videoHeight = height;
        videoWidth = width;
        getHolder().setFixedSize(width, height);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);

        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // If either video dimension is zero, the default measured sizes are kept. Otherwise the
        // cross-multiplication picks which side to shrink: a 1920x1080 video in 1000x1000 space
        // has 1920*1000 > 1080*1000, so height becomes 1080*1000/1920 = 562.
        if (videoWidth > 0 && videoHeight > 0) {
            if (videoWidth * height > videoHeight * width) {
                height = videoHeight * width / videoWidth;
            } else if (videoWidth * height < videoHeight * width) {
                width = videoWidth * height / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
        // Center the view horizontally within the root view
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margin is half of the root view's width left over by the measured width. It is
        // applied to both sides through fresh LinearLayout parameters on every measure.
        int margin = (getRootView().getWidth() - width) / 2;
        l.setMargins(margin, 0, margin, 0);
        setLayoutParams(l);
    }
}
