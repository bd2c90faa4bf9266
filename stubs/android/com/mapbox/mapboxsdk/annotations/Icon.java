// Stand-in for the old Mapbox GL SDK (com.mapbox.mapboxsdk), a renderer with native code that no
// registry serves: a marker icon is the drawable it was made from.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.drawable.Drawable;

public class Icon {
    private final Drawable drawable;

    Icon(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
