package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layout that resizes its child according to the given aspect ratio and resize mode.
 */
public final class AspectRatioFrameLayout extends FrameLayout {
    /**
     * Resize mode: 0 fit, 1 fixed width, 2 fixed height, 3 ignore aspect ratio, 4 zoom.
     * Any other value is treated as fit.
     */
    private int resizeMode = 0;
    private float aspectRatio;

    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    /**
     * Get the current resize mode.
     *
     * @return The current resize mode.
     */
    public int getResizeMode() {
        return resizeMode;
    }

    /**
     * Set the resize mode.
     *
     * @param resizeMode The resize mode.
     */
    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String providedSpecs = View.MeasureSpec.toString(widthMeasureSpec);
        providedSpecs = providedSpecs.replace("MeasureSpec: ", "") + " x " + View.MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
        DebugLog.log("ARFL", "provided: " + providedSpecs);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (resizeMode == 3 || aspectRatio <= 0) {
            // Aspect ratio not set or ignored.
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        float viewAspectRatio = width / (float) height;
        if (Math.abs((aspectRatio / viewAspectRatio) - 1) <= 0.01f) {
            // We're within the allowed tolerance.
            DebugLog.log("ARFL", "skip measure");
            return;
        }

        int newWidth = width;
        int newHeight = height;

        // either allow height to take precedence or keep width fixed
        boolean isWiderThanAspectRatio = aspectRatio / viewAspectRatio - 1 > 0;

        switch (resizeMode) {
            case 1:
                newHeight = (int) (width / aspectRatio);
                break;
            case 2:
                newWidth = (int) (height * aspectRatio);
                break;
            case 4:
                if (isWiderThanAspectRatio) {
                    newWidth = (int) (height * aspectRatio);
                } else {
                    newHeight = (int) (width / aspectRatio);
                }
                break;
            default:
                if (isWiderThanAspectRatio) {
                    newHeight = (int) (width / aspectRatio);
                } else {
                    newWidth = (int) (height * aspectRatio);
                }
                break;
        }

        DebugLog.log("ARFL", "final " + newWidth + " x " + newHeight);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
