/*
 * Each constructor only forwards to the matching AppCompatRadioButton constructor, so the button
 * behaves exactly like its parent.
 */
package com.my.onlinevarsity.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/** The app's radio button, usable from code and from layouts. */
public class CustomRadioButton extends AppCompatRadioButton {

    public CustomRadioButton(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this form, passing the XML attributes.
     */
    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
