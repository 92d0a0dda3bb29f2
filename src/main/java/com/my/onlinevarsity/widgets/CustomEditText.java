/*
 * Each constructor only forwards to the matching AppCompatEditText constructor, so the field
 * behaves exactly like its parent.
 */
package com.my.onlinevarsity.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** The app's text field, usable from code and from layouts. */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this form, passing the XML attributes.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
