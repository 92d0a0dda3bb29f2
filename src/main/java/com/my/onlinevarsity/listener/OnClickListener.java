package com.my.onlinevarsity.listener;

import android.view.View;

/** A tap on a row of a list: its position, its model and the tapped view. */
public interface OnClickListener {
    void onItemClicked(int position, Object model, View view);
}
