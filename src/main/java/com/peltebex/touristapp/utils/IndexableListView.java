package com.peltebex.touristapp.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list whose fast-scroll thumb shows the sections (A to Z) of an adapter that is a SectionIndexer.
 */
public class IndexableListView extends ListView {
    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFastScrollAlwaysVisible(true);
    }
}
