/*
 * Every constructor funnels into init, which loads TMedium.ttf from assets on first use and
 * applies that one shared Typeface to each instance.
 */
package com.peltebex.touristapp.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's font, assets/TMedium.ttf.
 */
public class TrueTextView extends TextView {
    /**
     * A static cache, created through the application context by the first instance and reused by
     * all later ones, so the font asset is read once per process.
     */
    private static Typeface font;

    public TrueTextView(Context context) {
        super(context);
        init(context);
    }

    public TrueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrueTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (font == null) {
            font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "TMedium.ttf");
        }
        setTypeface(font);
    }
}
