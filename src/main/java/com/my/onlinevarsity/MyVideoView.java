package com.my.onlinevarsity;

import android.content.Context;
import android.widget.VideoView;

/** A VideoView whose size is set from code (the player fills the screen with it). */
public class MyVideoView extends VideoView {

    private int width;
    private int height;

    public MyVideoView(Context context) {
        super(context);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        getHolder().setFixedSize(width, height);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (width > 0 && height > 0) {
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
