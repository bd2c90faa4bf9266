/*
 * Shows a map of nearby shops fetched from a web service, with one marker per shop and a detail
 * screen reached from each marker's info window. onCreate sets up the custom action bar, the map
 * view and a blocking loading dialog, then schedules renderMapOnline after 2 s and
 * gotoCurrentLocation after 5 s. renderMapOnline checks location permission, turns on the map's
 * own location layer and calls getCurrentlocation, which reads the last network-provider fix and
 * passes it to loadTrueShopList. That method sends one Volley GET, parses the JSON array into
 * trueShopCoffeeItemList and calls pinTrueShop, which adds markers titled with list indexes and
 * sets an info window adapter that maps a tapped marker back to its item. The item list is the
 * state shared by the response callback, the markers and the info window clicks.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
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
import com.peltebex.touristapp.profile.listitem.TrueShopCoffeeItem;
import com.peltebex.touristapp.utils.NetworkConnection;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single screen that holds the map view, the fetched item list and the handler whose delayed
 * posts set the startup order.
 */
public class TrueShopCoffeeActivity extends ActionBarActivity {
    View action;
    TextView title;
    RelativeLayout backBtn;

    /**
     * Passed to both requestPermissions calls and matched in onRequestPermissionsResult; a result
     * with any other code is ignored there.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1000;

    /**
     * Null until the first request starts, then replaced by a new empty list on every request;
     * marker titles are indexes into whichever list is current when a marker is tapped.
     */
    private ArrayList<TrueShopCoffeeItem> trueShopCoffeeItemList;
    /**
     * Asked before each request; when it reports no internet, no request is sent.
     */
    private NetworkConnection connection;
    private MapView mapBoxView;
    Button currentBtn;
    private Context context;

    /**
     * Written by the info window adapter with the parsed coordinates of the item behind the tapped
     * marker.
     */
    double latTo7, lngTo7;
    Intent intent;
    /**
     * Holds the last marker bitmap rendered in pinTrueShop; it is overwritten for each item.
     */
    Bitmap bm;
    /**
     * Created with the no-argument constructor during activity construction, so its posts run on
     * the main thread's looper.
     */
    Handler handle = new Handler();
    ProgressDialog loadDialog;
    /**
     * Delay in milliseconds before the camera moves and the loading dialog closes; it is longer
     * than the 2000 ms render delay, so renderMapOnline always runs first.
     */
    private static final int FREEZ_RENDERMAP_TIME = 5000;
    private boolean isOffline;
    private boolean isOnline;

    //Server
    String GET_TRUE_SHOP_URL = "https://api.example/backend/api/trueshop_poi?lat=%f&lng=%f";
    /**
     * Camera target; it starts at a fixed default and is replaced by the map's own location fix in
     * gotoCurrentLocation, so with no fix the camera goes to whatever pair was last stored.
     */
    double lat=13.7563, lon=100.5018;

    /**
     * One Volley queue per activity, created in onCreate; every shop request is added to it.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_true_shop_coffee);
        intent = getIntent();
        connection = new NetworkConnection(this, this);
        // Must exist before loadTrueShopList runs, which first happens through the 2000 ms post
        // below.
        queue = Volley.newRequestQueue(this);
        /*-----Set Action bar-----*/
        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The custom action bar layout replaces the default title; it is inflated with no parent
        // and gets MATCH_PARENT params through setCustomView.
        View v = inflator.inflate(R.layout.layout_actionbar, null);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDefaultDisplayHomeAsUpEnabled(false);
        mActionBar.setCustomView(v, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        View actionBarView = getSupportActionBar().getCustomView();
        action = getSupportActionBar().getCustomView();
        // The title and back button are looked up inside the custom action bar view, not in the
        // activity layout.
        title = (TextView) actionBarView.findViewById(R.id.title_text);
        title.setText("True Shop & TrueCoffee");
        backBtn = (RelativeLayout) actionBarView.findViewById(R.id.backBtn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        backBtn.setVisibility(View.VISIBLE);
        /*-----End Action bar----*/

        loadDialog = ProgressDialog.show(TrueShopCoffeeActivity.this, "",
                "Loading...", true);
        // ProgressDialog.show already displays the dialog; making it non-cancelable means only the
        // 5 s runnable or onDestroy closes it, so the user waits out the map startup.
        loadDialog.setCancelable(false);
        loadDialog.show();

        // Posted before mapBoxView is assigned below; this works only because the delay runs the
        // runnable after onCreate has returned and the field is set.
        handle.postDelayed(new Runnable() {

            @Override
            public void run() {
                gotoCurrentLocation();
                loadDialog.dismiss();

            }
        }, FREEZ_RENDERMAP_TIME);


        // The map view must receive onCreate with the saved state before use; the other lifecycle
        // methods below forward the rest of the lifecycle to it.
        currentBtn = (Button) findViewById(R.id.currentTrueShop);
        mapBoxView = (MapView) findViewById(R.id.mapboxTrueShopview);
        // The access token comes from a string resource and is set before the map's own onCreate.
        mapBoxView.setAccessToken(getResources().getString(R.string.accessToken));
        mapBoxView.onCreate(savedInstanceState);
        // The application context is used later for location lookups, marker inflation, the icon
        // factory and toasts.
        context = this.getApplicationContext();

        currentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the GPS provider is checked; when it is off the button shows a toast and
                // leaves the camera where it is, even if the map already has a location fix.
                LocationManager lm = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(context, "Location is not available!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    gotoCurrentLocation();
                }
            }
        });


        // Runs at 2000 ms, ahead of the 5000 ms camera post, so the location layer is switched on
        // before gotoCurrentLocation reads from it.
        handle.postDelayed(new Runnable() {

            @Override
            public void run() {
                renderMapOnline();
            }
        }, 2000);
    }

    /**
     * Centres the camera at zoom 12 on the map's own location fix and also stores that fix in lat
     * and lon. With no fix it shows a toast but still moves the camera to the stored pair, which
     * is the default until a fix has been seen. moveCamera jumps there without animation.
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
                        // Sets the center of the map to location user
                .zoom(12)
                        // Sets the zoom
                .build();                                              // Creates a CameraPosition from the builder
        mapBoxView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Adds one marker per item in list order, then installs the info window adapter. Each icon is
     * a small layout drawn offscreen into a bitmap, and each title is the item's list index as
     * text, so item 3 gets title "3", which the adapter matches later. trueShopCoffeeItemList must
     * already be filled; with an empty list no markers are added but the adapter is still set.
     */
    private void pinTrueShop() {

        for (int j = 0; j < trueShopCoffeeItemList.size(); j++) {
            Log.i("test8", "in for");

            final int finalJ = j;
            RelativeLayout layout;
            ImageView markerIamgeView;
            // A new layout is inflated for each item and never attached to a parent; it exists
            // only to be drawn into the icon bitmap.
            layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.marker_7_11, null);
            markerIamgeView = (ImageView) layout.findViewById(R.id.marker7_11);
            // if is coffee for changer icon image
            if (isTrueCoffee(finalJ))
                markerIamgeView.setImageResource(R.drawable.marker_true_coffee_location_2x);
            else
                markerIamgeView.setImageResource(R.drawable.marker_true_shop_location_2x);

            // The view is measured with UNSPECIFIED so it takes its natural size, laid out at the
            // origin, and its drawing cache is copied into bm before caching is switched off
            // again.
            layout.setDrawingCacheEnabled(true);
            layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
            layout.buildDrawingCache(true);
            bm = Bitmap.createBitmap(layout.getDrawingCache());
            layout.setDrawingCacheEnabled(false);
            // The bitmap is wrapped as a Drawable so the Mapbox icon factory can turn it into a
            // marker icon.
            IconFactory iconFactory = IconFactory.getInstance(context);
            Drawable d = new BitmapDrawable(getResources(), bm);
            Icon icon = iconFactory.fromDrawable(d);
            double getLat, getLng;

            // Coordinates are stored as strings; a value that is not a number makes parseDouble
            // throw NumberFormatException, which neither this loop nor the response handler
            // catches.
            getLat = Double.parseDouble(trueShopCoffeeItemList.get(finalJ).getLatitude());
            getLng = Double.parseDouble(trueShopCoffeeItemList.get(finalJ).getLongitude());
            Log.i("test8", "Lat: " + getLat + " Lng: "+getLng);
            // The title carries the list index rather than the shop name; the info window adapter
            // relies on this to find the item.
            mapBoxView.addMarker(new MarkerOptions()
                    .position(new com.mapbox.mapboxsdk.geometry.LatLng(getLat, getLng))
                    .icon(icon)
                    .title(String.valueOf(finalJ)));
        }
        // info window with a button that opens the shop details
        mapBoxView.setInfoWindowAdapter(new MapView.InfoWindowAdapter() {
            // Builds a new info view on each marker tap. It looks up the item whose index text
            // equals the marker title and fills in the name. When no index matches, the name stays
            // empty and finalI stays 0, so the detail button opens the first item.
            @Nullable
            @Override
            public View getInfoWindow(Marker marker) {
                View v = LayoutInflater.from(context).inflate(R.layout.info_trueshop_mapbox, null);
                ImageView go = (ImageView) v.findViewById(R.id.shop_info_detail);
                TextView sevenElevenName = (TextView) v.findViewById(R.id.seven_eleven_name);
                // String.valueOf turns a null title into "null", which matches no index.
                String markerIndex = String.valueOf(marker.getTitle());
                String name = "";
                int finalI = 0;
                Log.i("test8", "marker.getTitle():" + marker.getTitle());

                // Compares index strings instead of parsing the title, so a title such as "03"
                // would not match item 3.
                for (int i = 0; i < trueShopCoffeeItemList.size(); i++) {
                    String index = String.valueOf(i);
                    Log.i("test8", "index: " + index);
                    Log.i("test8", "markerIndex: " + markerIndex);
                    if (index.equalsIgnoreCase(markerIndex)) {
                        latTo7 = Double.parseDouble(trueShopCoffeeItemList.get(i).getLatitude());
                        lngTo7 = Double.parseDouble(trueShopCoffeeItemList.get(i).getLongitude());
                        name = trueShopCoffeeItemList.get(i).getShop_name();
                        finalI = i;
                        break;
                    }
                }
                sevenElevenName.setText(name);
                // A final copy is needed so the anonymous click listener can capture the index
                // found above.
                final int finalI1 = finalI;
                // The detail screen gets the item only through these string extras, keyed by field
                // name, plus a boolean coffee flag.
                go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent1 = new Intent(TrueShopCoffeeActivity.this, TrueShopCoffeeDetailActivity.class);
                        intent1.putExtra("record_type_code", trueShopCoffeeItemList.get(finalI1).getRecord_type_code());
                        intent1.putExtra("shop_id", trueShopCoffeeItemList.get(finalI1).getShop_id());
                        intent1.putExtra("shop_name", trueShopCoffeeItemList.get(finalI1).getShop_name());
                        intent1.putExtra("shop_type", trueShopCoffeeItemList.get(finalI1).getShop_type());
                        intent1.putExtra("shop_place_th", trueShopCoffeeItemList.get(finalI1).getShop_place_th());
                        intent1.putExtra("shop_addr_no_th", trueShopCoffeeItemList.get(finalI1).getShop_addr_no_th());
                        intent1.putExtra("shop_room_no_th", trueShopCoffeeItemList.get(finalI1).getShop_room_no_th());
                        intent1.putExtra("shop_floor_th", trueShopCoffeeItemList.get(finalI1).getShop_floor_th());
                        intent1.putExtra("shop_moo_th", trueShopCoffeeItemList.get(finalI1).getShop_moo_th());
                        intent1.putExtra("shop_sub_alley_th", trueShopCoffeeItemList.get(finalI1).getShop_sub_alley_th());
                        intent1.putExtra("shop_alley_th", trueShopCoffeeItemList.get(finalI1).getShop_alley_th());
                        intent1.putExtra("shop_road_th", trueShopCoffeeItemList.get(finalI1).getShop_road_th());
                        intent1.putExtra("shop_sub_district_th", trueShopCoffeeItemList.get(finalI1).getShop_sub_district_th());
                        intent1.putExtra("shop_district_th", trueShopCoffeeItemList.get(finalI1).getShop_district_th());
                        intent1.putExtra("shop_province_th", trueShopCoffeeItemList.get(finalI1).getShop_province_th());
                        intent1.putExtra("shop_zip_th", trueShopCoffeeItemList.get(finalI1).getShop_zip_th());
                        intent1.putExtra("landmark_th", trueShopCoffeeItemList.get(finalI1).getLandmark_th());
                        intent1.putExtra("shop_place_en", trueShopCoffeeItemList.get(finalI1).getShop_place_en());
                        intent1.putExtra("shop_addr_no_en", trueShopCoffeeItemList.get(finalI1).getShop_addr_no_en());
                        intent1.putExtra("shop_room_no_en", trueShopCoffeeItemList.get(finalI1).getShop_room_no_en());
                        intent1.putExtra("shop_floor_en", trueShopCoffeeItemList.get(finalI1).getShop_floor_en());
                        intent1.putExtra("shop_moo_en", trueShopCoffeeItemList.get(finalI1).getShop_moo_en());
                        intent1.putExtra("shop_sub_alley_en", trueShopCoffeeItemList.get(finalI1).getShop_sub_alley_en());
                        intent1.putExtra("shop_alley_en", trueShopCoffeeItemList.get(finalI1).getShop_alley_en());
                        intent1.putExtra("shop_road_en", trueShopCoffeeItemList.get(finalI1).getShop_road_en());
                        intent1.putExtra("shop_sub_district_en", trueShopCoffeeItemList.get(finalI1).getShop_sub_district_en());
                        intent1.putExtra("shop_district_en", trueShopCoffeeItemList.get(finalI1).getShop_district_en());
                        intent1.putExtra("shop_province_en", trueShopCoffeeItemList.get(finalI1).getShop_province_en());
                        intent1.putExtra("shop_zip_en", trueShopCoffeeItemList.get(finalI1).getShop_zip_en());
                        intent1.putExtra("landmark_en", trueShopCoffeeItemList.get(finalI1).getLandmark_en());
                        intent1.putExtra("latitude", trueShopCoffeeItemList.get(finalI1).getLatitude());
                        intent1.putExtra("longitude", trueShopCoffeeItemList.get(finalI1).getLongitude());
                        intent1.putExtra("info", trueShopCoffeeItemList.get(finalI1).getInfo());
                        intent1.putExtra("distance", trueShopCoffeeItemList.get(finalI1).getDistance());
                        // The coffee flag is recomputed from the name at click time, not stored on
                        // the item.
                        intent1.putExtra("isTrueCoffee", isTrueCoffee(finalI1));
                        startActivity(intent1);
                    }
                });
                // Returning a view makes the map use this layout instead of its default info
                // window.
                return v;
            }
        });
    }


    /**
     * True when the item's name contains a fixed escaped string, "Coffee" or "coffee". The checks
     * are case-sensitive, so "Central Coffee" gives true but a name that only has "COFFEE" gives
     * false. It decides both the marker icon and the flag sent to the detail screen.
     */
    private boolean isTrueCoffee(int index) {
        return (trueShopCoffeeItemList.get(index).getShop_name().contains("\u0e04\u0e2d\u0e1f\u0e1f\u0e35\u0e48")
                || trueShopCoffeeItemList.get(index).getShop_name().contains("Coffee")
                || trueShopCoffeeItemList.get(index).getShop_name().contains("coffee"))
                ? true
                : false;
    }

    /**
     * The lint warning is suppressed because the location calls below sit in the branch reached
     * only after the permission check.
     */
    @SuppressWarnings({"MissingPermission"})
    private void renderMapOnline() {
        isOffline = !isOnline();
        isOnline = isOnline();
        // The style is set before the permission check, so the base map draws even when location
        // permission is missing.
        mapBoxView.setStyleUrl("mapbox://styles/mapbox/streets-v8");
        // Collect Permission User //

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // Reached only when neither fine nor coarse location is granted. On M and above a
            // prompt is shown and its answer comes back through onRequestPermissionsResult, which
            // calls this method again; below M the method returns and no shops load.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            // Turns on the map's own location layer, which is the source of getMyLocation in
            // gotoCurrentLocation.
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

            // Returning false leaves every touch to the map's own gesture handling.
            mapBoxView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            // The shop fetch starts only on this granted path.
            getCurrentlocation();

        }
    }

    /**
     * Checks permission again, then uses the network provider's cached last fix instead of
     * requesting a fresh one. A null fix shows a toast and nothing loads, with no retry.
     */
    private void getCurrentlocation() {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            String locationProvider = LocationManager.NETWORK_PROVIDER;
            // getLastKnownLocation returns a cached fix and can return null when the provider has
            // none.
            Location lastlocation = locationManager.getLastKnownLocation(locationProvider);
            if (lastlocation != null) {
                Double CurLat = lastlocation.getLatitude();
                Double Curlong = lastlocation.getLongitude();
                Log.i("test", "load7ElevenItemlist(CurLat, Curlongi);");
                loadTrueShopList(CurLat, Curlong);

            } else {
                Toast.makeText(this, "Location is not available!", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Builds the query URL from the given position. When connected it sends one GET whose
     * callbacks Volley delivers on the main thread. A status of "ok" fills the list and pins
     * markers, any other status shows a dialog, and with no connection it only shows a toast.
     */
    private void loadTrueShopList(Double curLat, Double curlong) {
        // %f prints six decimals, so 13.7563 becomes "13.756300", with a point in every locale.
        String URLToUse = String.format(Locale.US, GET_TRUE_SHOP_URL, curLat, curlong);
        Log.i("TrueShop", "URLToUse: " + URLToUse);
        if (connection.isConnectingToInternet()) {
            // The list is replaced before the request is sent, so a later call drops the old items
            // even if its own response never arrives; markers already on the map stay.
            trueShopCoffeeItemList = new ArrayList<TrueShopCoffeeItem>();
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, URLToUse,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("TrueShop", "YES1 ");
                            try {
                                // matches is a whole-string regex match, so the status must be
                                // exactly "ok"; "OK" or "ok " takes the error-dialog branch.
                                if (response.getString("status").matches("ok")) {
                                    Log.i("TrueShop", "YES1!!!!! ");
                                    TrueShopCoffeeItem trueShopCoffeeItem;
                                    // A missing "datas" key throws JSONException and goes to the
                                    // catch below.
                                    JSONArray datas = response.getJSONArray("datas");
                                    for (int i = 0; i < datas.length(); i++) {
                                        JSONObject datasItem = datas.getJSONObject(i);
                                        // Each getString throws JSONException when a key is
                                        // missing. That ends the loop, leaves the items already
                                        // added in the list and skips pinTrueShop, so no markers
                                        // appear.
                                        trueShopCoffeeItem = new TrueShopCoffeeItem();
                                        trueShopCoffeeItem.setRecord_type_code(datasItem.getString("record_type_code"));
                                        trueShopCoffeeItem.setShop_id(datasItem.getString("shop_id"));
                                        trueShopCoffeeItem.setShop_name(datasItem.getString("shop_name"));
                                        trueShopCoffeeItem.setShop_type(datasItem.getString("shop_type"));
                                        trueShopCoffeeItem.setShop_place_th(datasItem.getString("shop_place_th"));
                                        trueShopCoffeeItem.setShop_addr_no_th(datasItem.getString("shop_addr_no_th"));
                                        trueShopCoffeeItem.setShop_room_no_th(datasItem.getString("shop_room_no_th"));
                                        trueShopCoffeeItem.setShop_floor_th(datasItem.getString("shop_floor_th"));
                                        trueShopCoffeeItem.setShop_moo_th(datasItem.getString("shop_moo_th"));
                                        trueShopCoffeeItem.setShop_sub_alley_th(datasItem.getString("shop_sub_alley_th"));
                                        trueShopCoffeeItem.setShop_alley_th(datasItem.getString("shop_alley_th"));
                                        trueShopCoffeeItem.setShop_road_th(datasItem.getString("shop_road_th"));
                                        trueShopCoffeeItem.setShop_sub_district_th(datasItem.getString("shop_sub_district_th"));
                                        trueShopCoffeeItem.setShop_district_th(datasItem.getString("shop_district_th"));
                                        trueShopCoffeeItem.setShop_province_th(datasItem.getString("shop_province_th"));
                                        trueShopCoffeeItem.setShop_zip_th(datasItem.getString("shop_zip_th"));
                                        trueShopCoffeeItem.setLandmark_th(datasItem.getString("landmark_th"));
                                        trueShopCoffeeItem.setShop_place_en(datasItem.getString("shop_place_en"));
                                        trueShopCoffeeItem.setShop_addr_no_en(datasItem.getString("shop_addr_no_en"));
                                        trueShopCoffeeItem.setShop_room_no_en(datasItem.getString("shop_room_no_en"));
                                        trueShopCoffeeItem.setShop_floor_en(datasItem.getString("shop_floor_en"));
                                        trueShopCoffeeItem.setShop_moo_en(datasItem.getString("shop_moo_en"));
                                        trueShopCoffeeItem.setShop_sub_alley_en(datasItem.getString("shop_sub_alley_en"));
                                        trueShopCoffeeItem.setShop_alley_en(datasItem.getString("shop_alley_en"));
                                        trueShopCoffeeItem.setShop_road_en(datasItem.getString("shop_road_en"));
                                        trueShopCoffeeItem.setShop_sub_district_en(datasItem.getString("shop_sub_district_en"));
                                        trueShopCoffeeItem.setShop_district_en(datasItem.getString("shop_district_en"));
                                        trueShopCoffeeItem.setShop_province_en(datasItem.getString("shop_province_en"));
                                        trueShopCoffeeItem.setShop_zip_en(datasItem.getString("shop_zip_en"));
                                        trueShopCoffeeItem.setLandmark_en(datasItem.getString("landmark_en"));
                                        trueShopCoffeeItem.setLatitude(datasItem.getString("latitude"));
                                        trueShopCoffeeItem.setLongitude(datasItem.getString("longitude"));
                                        trueShopCoffeeItem.setInfo(datasItem.getString("info"));
                                        trueShopCoffeeItem.setDistance(datasItem.getString("distance"));

                                        // Items keep the array order, and that order becomes the
                                        // marker indexes.
                                        trueShopCoffeeItemList.add(trueShopCoffeeItem);
                                    }
                                    // Markers are added only after the whole array has been
                                    // parsed.
                                    pinTrueShop();
                                } else {
                                    Log.i("profile", "NOOOOOOOOOO!!!!!! ");
                                    // The dialog's OK button only closes it; no retry is made.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(TrueShopCoffeeActivity.this);
                                    builder.setMessage("Load TrueShop Error.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Action for 'OK' Button
                                                }
                                            });

                                    // Create the alert box
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            } catch (JSONException e) {
                                // Parse failures are only logged; the user sees no message.
                                e.printStackTrace();
                                Log.e("TrueShop", "JSON Fail");
                            }

                        }
                    }, new Response.ErrorListener() {
                // Network errors and timeouts are only logged; no dialog or toast is shown.
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("TrueShop", "Response error : " + error.getMessage());
                }
            });
            int socketTimeout = 30000;//30 seconds
            // A 30000 ms timeout with zero retries means a single attempt, so a server slower than
            // 30 s ends in onErrorResponse; the backoff multiplier has no effect without retries.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonRequest.setRetryPolicy(policy);
            // The request is sent asynchronously; this method returns before any response arrives.
            queue.add(jsonRequest);
        } else {
            // No request is sent and none is scheduled for later.
            Toast.makeText(context, "Please connect internet.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only when an active network exists and is connected or connecting; with no active
     * network, getActiveNetworkInfo gives null and this returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to the app's analytics helper with fixed arguments each time the
        // activity resumes.
        AnalyticsApplication.sendGaProfile("TrueShopTrueCoffee", "Android", "B", "");
        // The map view must get each host lifecycle call; resume, pause, save and destroy are
        // forwarded here and below.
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
        // Stores the map's state in the bundle that mapBoxView.onCreate receives when the activity
        // is recreated.
        mapBoxView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The loading dialog and its pending runnables go with the screen.
        handle.removeCallbacksAndMessages(null);
        // dismiss does nothing on a dialog that is no longer showing, so this holds whether or not
        // the 5 s runnable already ran.
        loadDialog.dismiss();
        mapBoxView.onDestroy();
        // The map is torn down before the superclass destroy.
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is the fine-location entry in the order
        // requested; if it was denied, the map is not rendered again even when coarse location was
        // granted.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            renderMapOnline();
        }
    }

}
