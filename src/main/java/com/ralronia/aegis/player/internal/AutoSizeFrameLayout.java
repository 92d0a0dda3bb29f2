package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame layout that resizes itself according to the given aspect ratio.
 */
public class AutoSizeFrameLayout extends FrameLayout {
    private float aspectRatio;

    public AutoSizeFrameLayout(Context context) {
        this(context, null);
    }

    public AutoSizeFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set the aspect ratio that will be used to measure the layout. A value of zero or less
     * leaves the layout unconstrained.
     *
     * @param widthHeightRatio The width to height ratio.
     */
    public void setAspectRatio(float widthHeightRatio) {
        if (this.aspectRatio != widthHeightRatio) {
            this.aspectRatio = widthHeightRatio;
            requestLayout();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String providedSpecs = View.MeasureSpec.toString(widthMeasureSpec);
        providedSpecs = providedSpecs.replace("MeasureSpec: ", "") + " x " + View.MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
        DebugLog.log("AutoSFL", "provided: " + providedSpecs);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio <= 0) {
            // Aspect ratio not set.
            return;
        }

        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int measW = getMeasuredWidth();
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int measH = getMeasuredHeight();
        DebugLog.log("AutoSFL", "measured: "  + measW + " x " + measH);

        float viewAspectRatio = measW / (float) measH;
        if (Math.abs((aspectRatio / viewAspectRatio) - 1) <= 0.01f) {
            // We're within the allowed tolerance.
            DebugLog.log("AutoSFL", "skip measure");
            return;
        }

        int newWidth = measW;
        int newHeight = measH;

        // the fixed dimension determines the other one
        if (wSpecMode == MeasureSpec.EXACTLY && hSpecMode == MeasureSpec.EXACTLY) {
            // both dimensions fixed
        } else if (hSpecMode == MeasureSpec.EXACTLY) {
            newWidth = (int) (measH * aspectRatio);
        } else if (wSpecMode == MeasureSpec.EXACTLY) {
            newHeight = (int) (measW / aspectRatio);
        } else {
            // neither is fixed
            // shrink whichever dimension exceeds the aspect ratio
            if (measW > measH * aspectRatio) {
                newWidth = (int) (measH * aspectRatio);
            } else {
                newHeight = (int) (measW / aspectRatio);
            }
        }

        DebugLog.log("AutoSFL", "final " + newWidth + " x " + newHeight);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
