package com.my.onlinevarsity;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/** Sets text in a font of the app's assets (assets/fonts/&lt;name&gt;); each font is loaded once. */
public class TypefaceSpan extends MetricAffectingSpan {

    private static final Map<String, Typeface> cache = new HashMap<>();

    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontFileName) {
        synchronized (cache) {
            Typeface found = cache.get(fontFileName);
            if (found == null) {
                found = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + fontFileName);
                cache.put(fontFileName, found);
            }
            typeface = found;
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        apply(p);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    private void apply(Paint paint) {
        paint.setTypeface(typeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
