/*
 * Shows details of a shop or coffee outlet, taken almost entirely from Intent extras: name,
 * distance, landmark, address parts, coordinates and shop_id. onCreate installs a custom action
 * bar, fills the views and wires the direction button. It then calls setTextAddress to assemble
 * the address and loadBusinessHour to fetch opening hours for shop_id asynchronously. Several
 * extras are dereferenced without null checks, so the launching code must supply distance,
 * landmark_en and every address key. onResume reports shopID to analytics.
 */
package com.peltebex.touristapp.profile;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.TrueTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class TrueShopCoffeeDetailActivity extends ActionBarActivity {

    RelativeLayout backBtn;
    TextView title;
    View action;
    Intent intent;
    Button getDirectionBtn;
    /**
     * Created once in onCreate before loadBusinessHour runs, and reused for its request.
     */
    RequestQueue queue;
    private NetworkConnection connection;

    TrueTextView shopDetailDistance;
    TrueTextView shopDetailShopName;
    private TrueTextView shopDetailAddress;
    private TrueTextView shopDetailBusinessHour;
    private TrueTextView shopDetailLandmark;
    private TrueTextView shopDetailShopOrCoffee;
    ImageView logoImageview;
    /**
     * Read from the "shop_id" extra and sent with the analytics event in onResume; null if the
     * extra is absent.
     */
    private String shopID;
    private final String GET_TRUE_SHOP_HOUR_URL = "http://api-server.example/backend/api/trueshop_poi/getopentime?shop_id=%s";

    @SuppressWarnings("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_true_shop_coffee_detail);
        connection = new NetworkConnection(this, this);
        queue = Volley.newRequestQueue(this);
        ActionBar actionBar = getSupportActionBar();

// Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

// Inflate your custom layout
        final View customActionBarView = inflater.inflate(R.layout.layout_actionbar, null);

// Set up your ActionBar
        actionBar.setDisplayShowTitleEnabled(false);
        // Hiding the default title and home views leaves only the custom bar layout visible.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        // MATCH_PARENT in both directions makes the custom view fill the whole action bar.
        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Both actionBarView and action refer to the custom view installed above.
        final View actionBarView = getSupportActionBar().getCustomView();

        action = getSupportActionBar().getCustomView();
        title = (TextView) actionBarView.findViewById(R.id.title_text);

        // The extra defaults to false, so a missing flag shows "True Shop".
        if (getIntent().getBooleanExtra("isTrueCoffee", false)) {
            title.setText("TrueCoffee");
        }else{
            title.setText("True Shop");
        }

        backBtn = (RelativeLayout) actionBarView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        backBtn.setVisibility(View.VISIBLE);

        //Shop detail views
        shopDetailDistance = (TrueTextView) findViewById(R.id.shop_detail_distance);
        shopDetailShopName = (TrueTextView) findViewById(R.id.shop_detail_shop_name);
        shopDetailAddress = (TrueTextView) findViewById(R.id.shop_detail_address);
        shopDetailBusinessHour = (TrueTextView) findViewById(R.id.shop_detail_business_hour);
        shopDetailLandmark = (TrueTextView) findViewById(R.id.shop_detail_landmark);
        shopDetailShopOrCoffee = (TrueTextView) findViewById(R.id.shop_detail_shop_or_coffee);
        getDirectionBtn = (Button) findViewById(R.id.shop_detail_get_direction);
        logoImageview = (ImageView) findViewById(R.id.logo_imageView);
        intent = getIntent();

        shopID = intent.getStringExtra("shop_id");

        // Only the coffee case changes the label and logo; otherwise the layout's defaults remain.
        if (intent.getBooleanExtra("isTrueCoffee", false)) {
            shopDetailShopOrCoffee.setText("TrueCoffee");
            logoImageview.setImageResource(R.drawable.true_coffee_logo_2x);
        }

        String d = intent.getStringExtra("distance");
        // Keeps the first three characters, e.g. "1.2345" gives "1.2" and "12.5" gives "12."; the
        // extra must hold at least three characters or substring throws.
        String distance = d.substring(0, 3);
        shopDetailDistance.setText("Distance " + distance + " KM");

        shopDetailShopName.setText(intent.getStringExtra("shop_name"));

        //get direction
        getDirectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coordinates are parsed from string extras on each click; a non-numeric value
                // throws NumberFormatException.
                Double lat = Double.parseDouble(intent.getStringExtra("latitude"));
                Double lon =  Double.parseDouble(intent.getStringExtra("longitude"));
                // Either fine or coarse location suffices; if neither is granted, the click does
                // nothing and no permission is requested.
                if (ActivityCompat.checkSelfPermission(TrueShopCoffeeDetailActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(TrueShopCoffeeDetailActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // Only the network provider's cached fix is read, with no fresh update
                    // requested; when none is cached, the location-settings dialog appears
                    // instead.
                    String locationProvider = LocationManager.NETWORK_PROVIDER;
                    Location lastlocation = locationManager.getLastKnownLocation(locationProvider);
                    if (lastlocation != null) {
                        Double CurLat = lastlocation.getLatitude();
                        Double Curlong = lastlocation.getLongitude();
                        // Google Maps directions URL: saddr is the current position and daddr the
                        // shop, each filled with the Double's string form such as 13.75.
                        String url = "http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        Log.i("test", "String.format(url,lat,lon): " + String.format(url,CurLat,Curlong,lat,lon));
                        i.setData(Uri.parse(String.format(url,CurLat,Curlong,lat,lon)));
                        startActivity(i);
                    }else{
                        final AlertDialog.Builder builder = new AlertDialog.Builder(TrueShopCoffeeDetailActivity.this);
                        // Html.fromHtml renders the bold tag in the dialog message.
                        builder.setMessage(Html.fromHtml("<b>Please enable location service.</b>"))
                                .setCancelable(false)
                                .setPositiveButton("Go to GPS setting", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    // The listener is empty; the dialog still closes because it
                                    // dismisses on any button press.
                                    public void onClick(final DialogInterface dialog, final int id) {

                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });

        // landmark_en must be present; an empty value is shown as "-".
        String landmark = intent.getStringExtra("landmark_en");
        if (landmark.isEmpty()) {
            shopDetailLandmark.setText("-");
        }else{
            shopDetailLandmark.setText(intent.getStringExtra("landmark_en"));
        }


        // The address is set synchronously, while business hours arrive later from the network.
        setTextAddress();
        loadBusinessHour();



    }

    /**
     * Uses one of two address layouts depending on whether shop_place_en is empty. Otherwise the
     * non-empty street-style parts are joined with single spaces, e.g. number "99", road "Rama IV"
     * and province "Bangkok" give "99 Rama IV Bangkok". The result falls back to "-" when nothing
     * was collected.
     */
    private void setTextAddress() {
        String shopPlaceEn = intent.getStringExtra("shop_place_en");
        String formedAddress = "";
        if (shopPlaceEn.isEmpty()) {
            String roomNoEn = intent.getStringExtra("shop_room_no_en");
            String floorNoEn = intent.getStringExtra("shop_floor_en");
            // Because the place is empty here, the result starts with a space, e.g. room "12" and
            // floor "3F" give " 12 3F"; it is never empty, so the "-" fallback below can only
            // apply in the other branch.
            formedAddress = shopPlaceEn + " " + roomNoEn + " " + floorNoEn;
            shopDetailAddress.setText(formedAddress);
        }else{
            String addressNoEn = intent.getStringExtra("shop_addr_no_en");
            String mooEn = intent.getStringExtra("shop_moo_en");
            String subAlleyEn = intent.getStringExtra("shop_sub_alley_en");
            String alleyEn = intent.getStringExtra("shop_alley_en");
            String roadEn = intent.getStringExtra("shop_road_en");
            String subDistrictEn = intent.getStringExtra("shop_sub_district_en");
            String districtEn = intent.getStringExtra("shop_district_en");
            String provinceEn = intent.getStringExtra("shop_province_en");

            // Each extra is tested with isEmpty, so all eight keys must be present; a missing one
            // throws.
            if (!addressNoEn.isEmpty()) {
                formedAddress = formedAddress + addressNoEn + " ";
            }
            if (!mooEn.isEmpty()) {
                formedAddress = formedAddress + mooEn + " ";
            }
            if (!subAlleyEn.isEmpty()) {
                formedAddress = formedAddress + subAlleyEn + " ";
            }
            if (!alleyEn.isEmpty()) {
                formedAddress = formedAddress + alleyEn + " ";
            }
            if (!roadEn.isEmpty()) {
                formedAddress = formedAddress + roadEn + " ";
            }
            if (!subDistrictEn.isEmpty()) {
                formedAddress = formedAddress + subDistrictEn + " ";
            }
            if (!districtEn.isEmpty()) {
                formedAddress = formedAddress + districtEn + " ";
            }
            // The province gets no trailing space; if it is empty, the result ends with the
            // preceding part's space.
            if (!provinceEn.isEmpty()) {
                formedAddress = formedAddress + provinceEn;
            }

            shopDetailAddress.setText(formedAddress);
        }

        // Reached with an empty string only when all eight street-style parts were empty.
        if (formedAddress.isEmpty()) {
            shopDetailAddress.setText("-");
        }
    }

    private void loadBusinessHour() {
        // The string resource's %s receives the shop_id extra.
        String URLToUse = String.format(getResources().getString(R.string.url_for_get_shop_time), intent.getStringExtra("shop_id"));
        Log.i("TrueShop", "URLToUse: " + URLToUse);
        // Offline, no request is made and the business-hour view keeps its layout text.
        if (connection.isConnectingToInternet()) {
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, URLToUse, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.i("TrueShop", "YES1 ");
                    try {
                        // matches treats "ok" as a regular expression that must cover the whole
                        // status, so this is equivalent to an exact comparison.
                        if (response.getString("status").matches("ok")) {
                            Log.i("TrueShop", "YES1!!!!! ");
                            // Key "1" supplies the weekday hours and "2" the weekend hours; e.g.
                            // 10:00–21:00 and 11:00–20:00 give "Mon - Fri 10:00 - 21:00" over "Sat
                            // - Sun 11:00 - 20:00".
                            JSONObject dayFlag = response.getJSONObject("day_flag");
                            String weekdayOpen = dayFlag.getJSONObject("1").getString("open_time");
                            String weekendOpen = dayFlag.getJSONObject("2").getString("open_time");
                            String weekdayClose = dayFlag.getJSONObject("1").getString("close_time");
                            String weekendClose = dayFlag.getJSONObject("2").getString("close_time");

                            String formedBusinessHour = "Mon - Fri " + weekdayOpen + " - " + weekdayClose + "\n" + "Sat - Sun " + weekendOpen + " - " + weekendClose;
                            shopDetailBusinessHour.setText(formedBusinessHour);
                        } else {
                            Log.i("profile", "NOOOOOOOOOO!!!!!! ");
                            // Any status other than "ok" shows a modal dialog whose OK button only
                            // dismisses it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(TrueShopCoffeeDetailActivity.this);
                            builder.setMessage("Load TrueShop Error.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int w) {

                                        }
                                    });

                            builder.create().show();
                        }


                    } catch (JSONException e) {
                        // Malformed or incomplete JSON is only logged, leaving the hours view
                        // unchanged.
                        e.printStackTrace();
                        Log.e("TrueShop", "JSON Fail");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Network and HTTP errors are only logged; the user sees no message.
                    Log.i("TrueShop", "Response error : " + error.getMessage());
                }
            });
            // Thirty seconds per attempt with zero retries, so the backoff multiplier has no
            // effect.
            int socketTimeout = 30000;//30 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonRequest.setRetryPolicy(policy);
            queue.add(jsonRequest);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, including returns from the map or settings screens.
        AnalyticsApplication.sendGaProfile("TrueShopTrueCoffee", "Android", "D", shopID);
    }
}
