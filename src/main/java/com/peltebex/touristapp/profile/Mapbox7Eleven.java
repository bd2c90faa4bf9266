/*
 * Shows a map with one marker for each place whose coordinates and name arrive as string extras on
 * the launching Intent, and offers walking-off directions to a tapped marker through an external
 * maps app. onCreate builds a custom action bar and shows a loading dialog that a Handler closes
 * after a fixed delay, recentring the camera. It then calls renderMapOnline, which enables the
 * location layer and calls pin7Eleven if a location permission is held, and otherwise asks for
 * one; onRequestPermissionsResult re-runs it after a grant. The info window adapter and the
 * directions button share the latTo7/lngTo7 fields. The remaining lifecycle callbacks forward to
 * the MapView.
 */
package com.peltebex.touristapp.profile;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.R;

public class Mapbox7Eleven extends ActionBarActivity {
    View action;
    TextView title;
    RelativeLayout backBtn;
    private MapView mapBoxView;
    /**
     * Fallback camera target for gotoCurrentLocation. Each successful fix overwrites these, so a
     * later call without a fix reuses the last fix rather than this starting value.
     */
    double lat = 13.7563;
    double lon = 100.5018;
    Button currentBtn;
    private Context context;
    Handler handle = new Handler();
    ProgressDialog load;
    /**
     * Delay in milliseconds before the loading dialog is closed and the camera recentred.
     */
    private static final int FREEZ_RENDERMAP_TIME = 5000;
    Bitmap bm;
    private boolean isOffline;
    private boolean isOnline;
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1000;
    /**
     * Target of the directions button. The info window adapter writes these each time it builds a
     * window, so the button always uses the marker whose window was built most recently.
     */
    double latTo7;
    double lngTo7;
    /**
     * Kept as a field because pin7Eleven reads the marker extras from it long after onCreate.
     */
    Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapbox7_eleven);

        intent = getIntent();
        ActionBar actionBar = getSupportActionBar();

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.layout_actionbar, null);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        View actionBarView = getSupportActionBar().getCustomView();
        action = getSupportActionBar().getCustomView();
        title = (TextView)actionBarView.findViewById(R.id.title_text);
        title.setText(getResources().getString(R.string.buy_package));
        backBtn = (RelativeLayout)actionBarView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backBtn.setVisibility(View.VISIBLE);

        // render map
        // The dialog cannot be cancelled, so the user waits the full FREEZ_RENDERMAP_TIME. Only
        // the posted runnable below dismisses it.
        load = ProgressDialog.show(Mapbox7Eleven.this, "", "Loading...", true);
        load.setCancelable(false);
        load.show();
        // After the delay the camera moves to the latest fix, or to the fallback, and the dialog
        // closes. onDestroy clears this Handler, so the runnable cannot fire after the screen is
        // gone.
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                gotoCurrentLocation();
                load.dismiss();
            }
        }, FREEZ_RENDERMAP_TIME);

        currentBtn = (Button) findViewById(R.id.current7Eleven);
        mapBoxView = (MapView) findViewById(R.id.mapbox7Elevenview);

        mapBoxView.setAccessToken(getResources().getString(R.string.accessToken));
        // Forwards the saved state so the MapView can restore itself. The lifecycle overrides
        // below forward onResume, onPause, onSaveInstanceState and onDestroy in the same way.
        mapBoxView.onCreate(savedInstanceState);
        context = getApplicationContext();
        currentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the GPS provider is checked here. When it is disabled the user gets a toast
                // and the camera stays where it is.
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
                    Toast.makeText(context, "Location is not available!", Toast.LENGTH_SHORT).show();
                }else {
                    gotoCurrentLocation();
                }

            }
        });


        // Runs last because it needs the context field set above, both for the permission check
        // and for inflating the marker layouts in pin7Eleven.
        renderMapOnline();

    }

    /**
     * Reads the MapView's own location fix, stores it in lat/lon and moves the camera there at
     * zoom 12. Without a fix it shows a toast and still moves the camera to whatever lat/lon
     * already hold.
     */
    private void gotoCurrentLocation() {
        if (mapBoxView.getMyLocation() != null) {
            lat = mapBoxView.getMyLocation().getLatitude();
            lon = mapBoxView.getMyLocation().getLongitude();
        } else {

            Toast.makeText(getApplicationContext(), "Location is not available", Toast.LENGTH_SHORT).show();
        }

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lat, lon))
                .zoom(12)
                .build();
        mapBoxView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void pinPOI() {
        Log.i("test8","in pinPOI");
        pin7Eleven();
    }

    /**
     * Expects the extras "total7Eleven" (a count as a string) and, for each k below it, "lat"+k,
     * "lon"+k and "sevenName"+k. It adds one marker per entry and then installs an info window
     * adapter that maps a marker back to its entry.
     */
    private void pin7Eleven() {
        // A missing or non-numeric count makes parseInt throw NumberFormatException. A count of 0
        // adds no markers, and every info window then shows an empty name.
        final int total7Eleven = Integer.parseInt(intent.getStringExtra("total7Eleven"));
        final String lat[] = new String[total7Eleven];
        final String lon[] = new String[total7Eleven];
        final String sevenNameList[] = new String[total7Eleven];
        Log.i("test8","lat.length: "+String.valueOf(lat.length));
        for (int k = 0; k < total7Eleven; k++) {
            lat[k] = intent.getStringExtra("lat"+k);
            lon[k] = intent.getStringExtra("lon"+k);
            sevenNameList[k] = intent.getStringExtra("sevenName"+k);
        }

        for (int j = 0;j<total7Eleven;j++){
            Log.i("test8","in for");
            final int finalJ = j;
            LayoutInflater inflater2 = LayoutInflater.from(context);
            RelativeLayout markerLayout = (RelativeLayout) inflater2.inflate(R.layout.marker_7_11, null);
            markerLayout.setDrawingCacheEnabled(true);
            // render the marker layout into a bitmap for the map icon
            markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
            markerLayout.buildDrawingCache(true);
            // The copy is taken before the cache is disabled on the next line. The bm field is
            // overwritten for every marker.
            bm = Bitmap.createBitmap(markerLayout.getDrawingCache());
            markerLayout.setDrawingCacheEnabled(false);

            IconFactory iconFactory = IconFactory.getInstance(context);
            Drawable d = new BitmapDrawable(getResources(), bm);
            Icon icon = iconFactory.fromDrawable(d);

            // A missing "lat"+j or "lon"+j extra makes parseDouble throw, and a non-numeric one
            // throws NumberFormatException, which ends the loop with only the earlier markers
            // added.
            final double getLat = Double.parseDouble(lat[finalJ]);
            final double getLng = Double.parseDouble(lon[finalJ]);

            Log.i("test8","Lat: "+getLat+" Lng: "+getLng);


            // The title holds the entry index as a string, for example "3". The info window
            // adapter uses it as the key back into the arrays.
            mapBoxView.addMarker(new MarkerOptions()
                    .position(new LatLng(getLat,getLng))
                    .icon(icon)
                    .title(String.valueOf(finalJ )));


        }
        // Set once, after every marker exists. Each call inflates a fresh window view and a fresh
        // button listener.
        mapBoxView.setInfoWindowAdapter(new MapView.InfoWindowAdapter() {
            @Override
            @Nullable
            public View getInfoWindow(Marker marker) {
                View v = LayoutInflater.from(context).inflate(R.layout.info_7eleven_mapbox, null);
                Button go = (Button) v.findViewById(R.id.goTo7Btn);
                TextView sevenElevenName = (TextView)v.findViewById(R.id.seven_eleven_name);
                String markerIndex = String.valueOf(marker.getTitle());
                String name = "";
                Log.i("test8","marker.getTitle():"+marker.getTitle());
                // Linear scan for the index whose string equals the title. For example, title "2"
                // matches at m = 2 and loads lat[2], lon[2] and the name at index 2 into the
                // shared fields.
                for(int m = 0;m<total7Eleven;m++){
                    String index = String.valueOf(m);
                    Log.i("test8","index: "+index);
                    Log.i("test8","markerIndex: "+markerIndex);
                    if(index.equalsIgnoreCase(markerIndex)){
                        latTo7 = Double.parseDouble(lat[m]);
                        lngTo7 = Double.parseDouble(lon[m]);
                        name = sevenNameList[m];
                        break;
                    }
                }
                sevenElevenName.setText(name);
                go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When neither location permission is granted, the click does nothing.
                        if (ActivityCompat.checkSelfPermission(Mapbox7Eleven.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(Mapbox7Eleven.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                            String locationProvider = LocationManager.NETWORK_PROVIDER;
                            // Uses the network provider's last known fix, which can be null, for
                            // example when no fix has been cached yet.
                            Location lastlocation = locationManager.getLastKnownLocation(locationProvider);
                            if (lastlocation != null) {
                                Double CurLat = lastlocation.getLatitude();
                                Double Curlongi = lastlocation.getLongitude();

                                // The %s slots are filled with the current and target coordinates.
                                // For example, 13.75, 100.5 to 13.74, 100.53 yields
                                // saddr=13.75,100.5&daddr=13.74,100.53.
                                String url = "http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s";
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                Log.i("test", "String.format(url,lat,lon): " +
                                        String.format(url, CurLat, Curlongi, String.valueOf(latTo7), String.valueOf(lngTo7)));
                                i.setData(Uri.parse(String.format(url, CurLat, Curlongi, String.valueOf(latTo7), String.valueOf(lngTo7))));
                                startActivity(i);
                            } else {
                                // With no cached fix, the user is offered the system location
                                // settings. Cancel just closes the dialog.
                                AlertDialog.Builder builder = new AlertDialog.Builder(Mapbox7Eleven.this);
                                builder.setMessage(Html.fromHtml("<b>Please enable location service.</b>"))
                                        .setCancelable(false)
                                        .setPositiveButton("Go to GPS setting", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                            }
                                        });
                                final AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }
                });
                return v;
            }
        });


    }

    /**
     * Applies the map style, then either sets up the location layer and markers or requests
     * permissions. It is called again from onRequestPermissionsResult after a grant, so markers
     * appear only once a permission is held.
     */
    private void renderMapOnline() {
        isOffline = !isOnline();
        isOnline = isOnline();

            mapBoxView.setStyleUrl("mapbox://styles/mapbox/streets-v8");

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mapBoxView.setMyLocationEnabled(true);
                mapBoxView.setMyLocationEnabled(true);
                mapBoxView.setMyLocationEnabled(true);
                mapBoxView.setMyLocationEnabled(true);
                mapBoxView.setMyLocationEnabled(true);
                mapBoxView.setMyLocationEnabled(true);
                mapBoxView.setMyLocationEnabled(true);
                mapBoxView.setMyLocationEnabled(true);
                mapBoxView.setMyLocationEnabled(true);
                mapBoxView.setMyLocationEnabled(true);
                mapBoxView.setMyLocationEnabled(true);
                mapBoxView.setMyBearingTrackingMode(4);
                mapBoxView.setMyBearingTrackingMode(4);
                mapBoxView.setMyBearingTrackingMode(4);
                mapBoxView.setMyBearingTrackingMode(4);
                mapBoxView.setMyBearingTrackingMode(4);
                mapBoxView.setMyBearingTrackingMode(4);
                mapBoxView.setMyBearingTrackingMode(4);
                // Returning false leaves every touch to the MapView's own handling.
                mapBoxView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        return false;
                    }
                });

                pin7Eleven();

            } else {
                // Below API 23 nothing is requested, and the map stays without markers or the
                // location layer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
                }
            }


    }

    /**
     * Returns false when there is no active network (null info), and true while connected or
     * connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen with the "packageId" extra from the launching Intent.
        AnalyticsApplication.sendGaProfile("BuyPackageMap", "Android", "D", getIntent().getStringExtra("packageId"));
        mapBoxView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapBoxView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapBoxView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The loading dialog and its pending runnables go with the screen.
        handle.removeCallbacksAndMessages(null);
        // load is always assigned in onCreate before the MapView is set up, so it exists here.
        load.dismiss();
        mapBoxView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location, is checked. A grant of only coarse location leaves
        // the map without markers.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            renderMapOnline();
        }
    }


}
