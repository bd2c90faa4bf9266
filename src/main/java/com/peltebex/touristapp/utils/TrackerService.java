/*
 * Periodically broadcasts the device's latitude and longitude to receivers inside this app while
 * the service runs. Each start command re-arms a 10-second repeating task on the handler and
 * registers a location listener on the best enabled provider. The listener only stores the newest
 * fix in mLocation, and the repeating task reads that shared field and sends it. Broadcasts begin
 * only once some location is known, and onDestroy cancels both the task and the updates.
 */
package com.peltebex.touristapp.utils;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class TrackerService extends Service{
    /**
     * Latest fix, written by the listener or seeded from the provider's last known location; while
     * it is null, sendLocate skips the broadcast.
     */
    private Location mLocation = null;
    private LocationManager mLocationManager;
    /**
     * Created when the service object is constructed, so it posts to that thread's looper;
     * sendLocate runs there and reads mLocation.
     */
    private final Handler handler = new Handler();
    private Intent mintent;
    /**
     * Set true only after updates were requested, so onDestroy unregisters the listener only when
     * it was actually registered.
     */
    private boolean locating;
    private Criteria criteria;
    private String locationProvider;

    private static final String TAG = "Adhoc";

    //The action:
    public static final String BROADCAST_ACTION ="com.peltebex.touristapp.MainActivity";

    // Keeps rescheduling itself until the service is destroyed; broadcasts once a location is known
    private Runnable sendLocate = new Runnable() {
        @Override
        public void run() {
            if (mLocation != null) {
                // Send broadcast with lat/long
                displayLogging();
            }
            // Run again in 10 seconds
            handler.postDelayed(this, 10000);
        }
    };

    private final LocationListener myLocL = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only the most recent fix is kept; fixes arriving between ticks overwrite each other,
            // so a broadcast carries the newest one.
            mLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) {}
    };

    @Override
    public void onCreate() {
        Log.d(TAG,"TrackerService, onCreate()");
        locating = false;
        mintent = new Intent(BROADCAST_ACTION);
        // Limiting the intent to this app's package means only receivers inside this app get the
        // location broadcasts.
        mintent.setPackage(getPackageName());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Remove sendLocate (if it's still in the queue)
        handler.removeCallbacks(sendLocate);
        // Now do it again in 10 seconds
        handler.postDelayed(sendLocate, 10000);
        // Runs on every start command, so each start re-queries the best provider and requests
        // updates again.
        handleCommand(intent);
        // Keep service alive
        return START_STICKY;
    }

    private void handleCommand(Intent intent){

        mLocationManager =	(LocationManager)getSystemService(Context.LOCATION_SERVICE);


        // A local Criteria asking for low power, allowing cost, and not needing altitude or
        // bearing.
        Criteria criteria = new Criteria();
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // Passing true limits the choice to providers that are currently enabled.
        locationProvider = mLocationManager.getBestProvider(criteria, true);
        if (locationProvider == null) {
            // Every provider is off: nothing to ask until the next start command.
            return;
        }

        // From Android M, location permission is granted at runtime, so updates are requested only
        // when fine or coarse permission is held; without it nothing is registered and no
        // broadcast is ever sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasPermission()) {
                if (mLocationManager.getLastKnownLocation(locationProvider) != null) {
                    mLocation = mLocationManager.getLastKnownLocation(locationProvider);
                }
                // Updates come at most every 10000 ms and only after at least 1 metre of movement,
                // matching the 10-second broadcast period.
                mLocationManager.requestLocationUpdates(locationProvider, 10000, 1, myLocL);
                locating = true;
            }
        } else {
            // Before M no runtime check is made; this can store null when the provider has no last
            // fix, which just delays broadcasts.
            mLocation = mLocationManager.getLastKnownLocation(locationProvider);
                mLocationManager.requestLocationUpdates(locationProvider, 10000, 1, myLocL);
                locating = true;
        }




    }



    private boolean hasPermission() {
        // Either fine or coarse permission is enough for this check to pass.
        return (
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED
                        ||
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED
        );
    }

    private void displayLogging() {
        Log.i(TAG, "Sending Locate");
        // Receivers read "lat" and "lon" as doubles and "serviceState" as true; the one intent
        // object is reused, so each send overwrites the previous extras.
        mintent.putExtra("lat",mLocation.getLatitude());
        mintent.putExtra("lon",mLocation.getLongitude());
        mintent.putExtra("serviceState", true);
        sendBroadcast(mintent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        handler.removeCallbacks(sendLocate);
        if (locating){
            mLocationManager.removeUpdates(myLocL);
            mintent.putExtra("serviceState", false);
        }


    }
    public class LocalBinder extends Binder {
        public TrackerService getService() {
            // Gives the holder of this binder direct access to the running service instance.
            return TrackerService.this;
        }
    }
}
