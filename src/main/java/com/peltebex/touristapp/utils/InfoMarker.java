/*
 * A mapsforge Marker that carries an id string and a listener. When a tap falls on the marker it
 * passes the id to the listener and consumes the tap.
 */
package com.peltebex.touristapp.utils;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * A mapsforge marker that reports its place id when tapped.
 */
public class InfoMarker extends Marker {
    public interface OnTabMarker {
        void OnClick(String id);
    }

    private final String id;
    private final OnTabMarker listener;

    public InfoMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, String id, OnTabMarker listener) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.id = id;
        this.listener = listener;
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        // A miss returns false so the tap isn't consumed. A hit calls listener directly, so
        // listener must not be null.
        if (contains(layerXY, tapXY)) {
            listener.OnClick(id);
            return true;
        }
        return false;
    }
}
