// Stand-in for the old Mapbox GL SDK's bearing-tracking modes.
package com.mapbox.mapboxsdk.constants;

public class MyBearingTracking {
    public static final int COMPASS = 1;
}
