// Stand-in for the old Mapbox GL SDK's MapView, a native renderer that is not rebuilt here: a plain
// view that keeps the camera (centre and zoom), the markers (each an icon placed by Web Mercator
// projection around the centre), the my-location setting (the device's last known location) and,
// when a marker is tapped, shows the info-window adapter's view above it. It draws no map tiles.
package com.mapbox.mapboxsdk.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapView extends FrameLayout {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    private final Map<Marker, View> markers = new LinkedHashMap<>();
    private LatLng center = new LatLng(0, 0);
    private double zoom = 0;
    private boolean myLocationEnabled;
    private int bearingTrackingMode;
    private String accessToken;
    private String styleUrl;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker selected;
    private View infoWindow;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xF2));
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Only kept in a field here; the SDK's MapView loads and applies the style found at this URL.
     */
    public void setStyleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("mapbox_zoom")) {
            center = new LatLng(savedInstanceState.getDouble("mapbox_lat"), savedInstanceState.getDouble("mapbox_lon"));
            zoom = savedInstanceState.getDouble("mapbox_zoom");
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble("mapbox_lat", center.getLatitude());
        outState.putDouble("mapbox_lon", center.getLongitude());
        outState.putDouble("mapbox_zoom", zoom);
    }

    /**
     * Empty in this stub, like onPause, onStop and onLowMemory, whereas the SDK's MapView uses
     * these calls to pause, resume and free its renderer.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /**
     * Only drops the markers and any info window here; the SDK's MapView also tears down its
     * native map.
     */
    public void onDestroy() {
        removeAllAnnotations();
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition();
        if (position.target != null) center = position.target;
        zoom = position.zoom;
        requestLayout();
    }

    public LatLng getCenterCoordinate() {
        return center;
    }

    public double getZoom() {
        return zoom;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * Only stored, so the map never turns with the compass as it does in the SDK under
     * MyBearingTracking.COMPASS.
     */
    public void setMyBearingTrackingMode(int mode) {
        bearingTrackingMode = mode;
    }

    /** The device's last known location while my-location is on, else null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        ImageView icon = new ImageView(getContext());
        if (marker.getIcon() != null) {
            icon.setImageDrawable(marker.getIcon().getDrawable());
        } else {
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(Color.RED);
            dot.setIntrinsicWidth(24);
            dot.setIntrinsicHeight(24);
            icon.setImageDrawable(dot);
        }
        icon.setContentDescription(marker.getTitle());
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(marker);
            }
        });
        markers.put(marker, icon);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public void removeAllAnnotations() {
        for (View v : markers.values()) removeView(v);
        markers.clear();
        hideInfoWindow();
    }

    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        selected = marker;
        // Without an adapter a tap shows nothing in this stub, while the SDK's MapView falls back
        // to its own info window with the marker's title and snippet.
        if (infoWindowAdapter == null) return;
        infoWindow = infoWindowAdapter.getInfoWindow(marker);
        if (infoWindow != null) addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        if (infoWindow != null) removeView(infoWindow);
        infoWindow = null;
        selected = null;
    }

    /** Screen x and y of a position, Web Mercator around the centre at the current zoom. */
    private double[] project(LatLng p) {
        double world = 256 * getResources().getDisplayMetrics().density * Math.pow(2, zoom);
        return new double[]{getWidth() / 2.0 + (mercX(p) - mercX(center)) * world, getHeight() / 2.0 + (mercY(p) - mercY(center)) * world};
    }

    private static double mercX(LatLng p) {
        return (p.getLongitude() + 180) / 360;
    }

    private static double mercY(LatLng p) {
        double lat = Math.toRadians(Math.max(-85, Math.min(85, p.getLatitude())));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (Map.Entry<Marker, View> e : markers.entrySet()) {
            View v = e.getValue();
            double[] xy = project(e.getKey().getPosition());
            int x = (int) xy[0] - v.getMeasuredWidth() / 2, y = (int) xy[1] - v.getMeasuredHeight();
            v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
        }
        if (infoWindow != null && selected != null) {
            View anchor = markers.get(selected);
            int x = Math.max(0, Math.min(getWidth() - infoWindow.getMeasuredWidth(),
                    (anchor.getLeft() + anchor.getRight()) / 2 - infoWindow.getMeasuredWidth() / 2));
            int y = Math.max(0, anchor.getTop() - infoWindow.getMeasuredHeight());
            infoWindow.layout(x, y, x + infoWindow.getMeasuredWidth(), y + infoWindow.getMeasuredHeight());
        }
    }
}
