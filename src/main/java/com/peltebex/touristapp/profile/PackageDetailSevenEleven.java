/*
 * Shows a data package from the intent extras and helps the user buy it. Two buttons open the
 * dialer with a code filled in, two links reveal the terms and the top-up instructions, and the
 * top-up sentence gains the user's number once it is known. When online, onCreate starts a lookup
 * of that number, from stored preferences, the telephony service or an HTTP endpoint, and then
 * gets a location and searches Foursquare for nearby venues. The venues go into the static
 * fourSquare7ElevenList, from which getPictureMap builds a Mapbox static map whose tap opens
 * Mapbox7Eleven. Runtime permission answers for phone state and location come back through
 * onRequestPermissionsResult, which resumes the matching step.
 */
package com.peltebex.touristapp.profile;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.map.FourSquarePlaceListItem;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.SharedPreference;
import com.peltebex.touristapp.utils.TrueTextView;
import com.peltebex.touristapp.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageDetailSevenEleven extends ActionBarActivity {
    TextView packageTitleTextView;
    TextView packagePriceDaysTextView;
    TextView packageDetailTextView;
    RelativeLayout backBtn;
    TextView title;
    View action;
    /**
     * This activity's own Volley queue, used only by the phone-number request; the venue search
     * goes through VolleySingleton.
     */
    RequestQueue queue;
    /**
     * Despite its type, this is the panel shown in place of the map when venues cannot be loaded.
     * Tapping it retries the location step when online.
     */
    RelativeLayout map7TextView;
    /**
     * Holds the static map image. It is shown when a search starts and hidden when there is
     * nothing to show.
     */
    private RelativeLayout map7RelativeLayout;
    ImageView map7ImageView;
    /**
     * Written by locationListener on each GPS fix; the venue search takes its coordinates as
     * parameters instead.
     */
    private double latitude;
    private double longitude;
    TextView packageUssdTextView;
    RelativeLayout applyPackageButton;
    private TextView checkBalanceTextView;
    private NetworkConnection connection;
    TextView translationTextView;
    /**
     * Static, so one list is shared by every instance and outlives the activity. It is replaced by
     * a new list on each search answered with code 200, and getPictureMap and
     * intentToMapbox7Eleven read it.
     */
    public static List<FourSquarePlaceListItem> fourSquare7ElevenList;
    /**
     * The base search query; load7ElevenItemlist appends "&ll=" followed by latitude and
     * longitude.
     */
    private static final String GET_7ELEVEN_URL = "https://api.foursquare.com/v2/venues/search?oauth_token=YOUR_FOURSQUARE_OAUTH_TOKEN&v=20160902&categoryId=4d954b0ea243a5684a65b473&limit=10&offset=0&query=7-11"; //the URL of web service
    /**
     * Request code for every location permission request; onRequestPermissionsResult sends a grant
     * on to getCurrentlocation.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1000;
    /**
     * Request code for READ_PHONE_STATE; a grant reruns loadPhoneNumber.
     */
    private static final int CODE_ASK_TO_GET_PHONE_NUMBER = 999;
    private AppUtils appUtils;
    private static final String SHORT_VIEW_CHECK_BLNC_TEXT = "Please check your balance to see if you have enough credit to buy the package. (free)";
    private final static String LONG_VIEW_CHECK_BLNC_TEXT = "Check Balance (free of charge)";
    RelativeLayout balanceCheckButton;
    TextView showTermsTextView;
    LinearLayout termsLayout;
    TrueTextView hideTermsTextView;
    TextView showInstructionTextView;
    LinearLayout topupHead;
    LinearLayout topupInstruction;
    TrueTextView topupShowAmount;
    TrueTextView thaiFormatNumber;
    /**
     * This endpoint answers with a JSON object holding a status field and, when status is "yes",
     * the number in msisdn.
     */
    public static final String GET_PHONE_NUMBER_URL = "http://touristapp.example/api/phone.php";
    TextView hideInstructionTextView;
    TextView topupAmount;
    private String packageId;
    /**
     * The package's dial code from the "ussd" extra; the apply button reads it at tap time.
     */
    String ussd;
    String prefix;
    String suffix;
    /**
     * Screen width in pixels, read from the default display in onCreate.
     */
    int width;

    /**
     * Stores the latest fix in latitude and longitude, while the status and provider callbacks do
     * nothing. It stays registered until onDestroy removes it.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {

            latitude = location.getLatitude();

            longitude = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_package_detail);
        queue = Volley.newRequestQueue(this);
        connection = new NetworkConnection(PackageDetailSevenEleven.this, this);
        appUtils = new AppUtils(PackageDetailSevenEleven.this, this);



        packageTitleTextView = (TextView)findViewById(R.id.package_detail_title);
        packagePriceDaysTextView = (TextView)findViewById(R.id.package_detail_price_day);
        packageDetailTextView = (TextView)findViewById(R.id.package_detail_detail);
        balanceCheckButton = (RelativeLayout)findViewById(R.id.checkBalanceButton);
        checkBalanceTextView = (TextView)findViewById(R.id.check_balance_text);
        topupHead = (LinearLayout)findViewById(R.id.topup_head);
        topupInstruction = (LinearLayout)findViewById(R.id.topup_instruction);
        showTermsTextView = (TextView)findViewById(R.id.show_terms_texview);
        termsLayout = (LinearLayout)findViewById(R.id.terms_layout);
        hideTermsTextView = (TrueTextView) findViewById(R.id.hide_terms_textview);
        showInstructionTextView = (TextView)findViewById(R.id.showInstructionButton);
        topupShowAmount = (TrueTextView) findViewById(R.id.topup_amount_result);
        thaiFormatNumber = (TrueTextView) findViewById(R.id.thai_format_number);
        translationTextView = (TextView)findViewById(R.id.translationTextView);
        map7RelativeLayout = (RelativeLayout)findViewById(R.id.map7RelativeLayout);
        map7ImageView = (ImageView)findViewById(R.id.map7ImageView);
        map7TextView = (RelativeLayout)findViewById(R.id.map7TextView);
        hideInstructionTextView = (TextView)findViewById(R.id.hide_textview);
        packageUssdTextView = (TextView)findViewById(R.id.packageUssdTv);
        applyPackageButton = (RelativeLayout)findViewById(R.id.applyPackageButton);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;

        Intent intent = getIntent();
        // packageId goes to the analytics call in onResume and on to Mapbox7Eleven; it is null
        // when the extra is absent.
        packageId = intent.getStringExtra("id");
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflated without a parent because setCustomView below supplies full-size layout
        // parameters.
        View mCustomView = mInflater.inflate(R.layout.layout_actionbar, null);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        final View actionBarView = getSupportActionBar().getCustomView();
        action = getSupportActionBar().getCustomView();

        title = (TextView)actionBarView.findViewById(R.id.title_text);
        title.setText(getResources().getString(R.string.buy_package));

        backBtn = (RelativeLayout) actionBarView.findViewById(R.id.backBtn);
        // Back only finishes this screen; nothing is saved.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageDetailSevenEleven.this.finish();
            }
        });
        backBtn.setVisibility(View.VISIBLE);

        // A missing extra gives null, which a TextView shows as empty text.
        packageTitleTextView.setText(intent.getStringExtra("title"));
        packagePriceDaysTextView.setText(intent.getStringExtra("description"));
        packageDetailTextView.setText(intent.getStringExtra("detail"));

        // Show and hide swap the same two views, so after any tap only one of the link and the
        // terms section is visible.
        showTermsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsTextView.setVisibility(View.GONE);
                termsLayout.setVisibility(View.VISIBLE);
            }
        });

        hideTermsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsTextView.setVisibility(View.VISIBLE);
                termsLayout.setVisibility(View.GONE);
            }
        });

        balanceCheckButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local code shadows the ussd field, so the balance button dials this fixed
                // code, not the package's code.
                String ussd = "#123#";
                // Uri.encode turns each # into %23. Left raw, # would start the URI fragment and
                // cut the number off.
                String ussdEncoded = Uri.encode(ussd);
                // ACTION_DIAL only fills in the dialer and the user places the call, so no call
                // permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + ussdEncoded));
                startActivity(intent);
            }
        });

        showInstructionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInstructionTextView.setVisibility(View.GONE);
                topupInstruction.setVisibility(View.VISIBLE);
            }
        });

        hideInstructionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInstructionTextView.setVisibility(View.VISIBLE);
                topupInstruction.setVisibility(View.GONE);
            }
        });

        ussd = intent.getStringExtra("ussd");
        packageUssdTextView.setText(ussd);
        topupShowAmount.setText(intent.getStringExtra("price"));
        // The sentence first shows a masked number; toThaiFormat rewrites it with the real number
        // once one is stored.
        translationTextView.setText("Translation:“I want to buy package valued "+intent.getStringExtra("price")+" Baht. Please top up my sim xxx-xxx-xxxx.”");
        applyPackageButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is encoded from the field at tap time, so whatever ussd holds at that
                // moment is what gets dialed.
                String ussdEncoded = Uri.encode(ussd);
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + ussdEncoded));
                startActivity(intent);
            }
        });

        // Offline, neither the number lookup nor the location step runs. The retry panel set up
        // below restarts only the location step.
        if (connection.isConnectingToInternet()) {

            // The lookup starts here and does not block; if it goes to the network, its answer
            // arrives later on the main thread.
            loadPhoneNumber();

            // Up to API 22 permissions are granted at install, so no runtime request is needed.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                getCurrentlocation();
            } else {

                if (ContextCompat.checkSelfPermission(PackageDetailSevenEleven.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // This branch runs only on API 23 or later, where requestPermissions exists.
                    // The answer arrives in onRequestPermissionsResult, which calls
                    // getCurrentlocation on a grant.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_CODE_ASK_PERMISSIONS);
                    return;
                }

                getCurrentlocation();
            }
        } else {
            // On an offline start, the map is hidden and the retry panel is offered instead.
            map7RelativeLayout.setVisibility(View.GONE);
            map7TextView.setVisibility(View.VISIBLE);
            map7TextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (connection.isConnectingToInternet()) {
                        getCurrentlocation();
                    }
                }
            });
        }
    }


    /**
     * Picks a fix in two steps: the last known location of the best provider, or else the last
     * network fix. It then hands the coordinates to load7ElevenItemlist, and shows the retry panel
     * when there is no fix at all. With neither location permission, it asks for both on API 23 or
     * later and returns; below that it just returns.
     */
    private void getCurrentlocation() {
        // Get current location

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        // Passing false lets a disabled provider be chosen, whose last known fix may be old or
        // null.
        String bestProvider = lm.getBestProvider(criteria, false);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            // This may be null, in which case the network provider is tried below.
            Location location = lm.getLastKnownLocation(bestProvider);
            // Starts GPS updates into locationListener, which only stores coordinates. This method
            // uses the last known fix below, not these updates.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, locationListener);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

            if (location == null)
            {
                LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                String locationProvider = LocationManager.NETWORK_PROVIDER;

                // The network provider's last fix, tried only when the best provider had none.
                Location lastlocation = mLocationManager.getLastKnownLocation(locationProvider);
                if (lastlocation != null) {
                    Double CurLat = lastlocation.getLatitude();
                    Double Curlongi = lastlocation.getLongitude();

                    Log.i("test", "load7ElevenItemlist(CurLat, Curlongi);");

                    load7ElevenItemlist(CurLat, Curlongi);
                }
                else
                {
                    // With no fix anywhere, the retry panel replaces the map, and tapping it runs
                    // this method again when online.
                    map7RelativeLayout.setVisibility(View.GONE);
                    map7TextView.setVisibility(View.VISIBLE);
                    map7TextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (connection.isConnectingToInternet()) {
                                getCurrentlocation();
                            }
                        }
                    });
                }
            }
            else
            {
                // Reverse-geocodes the fix and searches at the first address's coordinates rather
                // than the raw fix. An empty result makes get(0) throw. That exception and any
                // geocoder failure are caught and logged, and then no search runs.
                Geocoder geocoder = new Geocoder(this);
                try {
                    List<Address> user = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    double lat = user.get(0).getLatitude();
                    double lng = user.get(0).getLongitude();



                    getLastKnownLocation();


                    Log.i("test", "load7ElevenItemlist(lat, lng);");

                    load7ElevenItemlist(lat, lng);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Returns the most accurate last fix among the enabled providers, or null if none has one.
     * getAccuracy is a radius in metres, so the smaller value wins: a 20 m GPS fix beats a 500 m
     * network fix. Providers without a fix are skipped.
     */
    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
                }
            }

            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    /**
     * Online, it shows the map panel at once and sends the search; the list and the image come
     * later from the response. Offline, it shows the retry panel and sends nothing.
     */
    private void load7ElevenItemlist(double latitude, double longitude) {
        if (connection.isConnectingToInternet()) {
            map7RelativeLayout.setVisibility(View.VISIBLE);
            map7TextView.setVisibility(View.GONE);

            Log.i("test8", "URL 7eleven ll: " + latitude + "," + longitude);

            // Coordinates are appended in Java's double format: 1.5 and 2.25 give "&ll=1.5,2.25".
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                    GET_7ELEVEN_URL+"&ll="+latitude+","+longitude, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("test8", "In onResponse");
                    JSONArray data = null;
                    try {
                        // getString renders a numeric meta.code as text, and matches needs the
                        // whole string to equal "200". Any other code shows the error dialog while
                        // the map panel stays visible.
                        if (response.getJSONObject("meta").getString("code").matches("200")) {
                            Log.i("test8", "In if (status.matches(\"200\")");
                            data = response.getJSONObject("response").getJSONArray("venues");
                            // The static list is replaced before parsing. A JSONException part way
                            // through leaves it holding the venues read so far and skips
                            // getPictureMap.
                            fourSquare7ElevenList = new ArrayList<FourSquarePlaceListItem>();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                // address, city, crossStreet, id, state, postalCode and url are
                                // read only when present; otherwise they keep the item's defaults.
                                // location, lat, lng, name, contact and the first category are
                                // required, and a missing one aborts the rest of the response.
                                FourSquarePlaceListItem fourSquarePlaceListItem = new FourSquarePlaceListItem();

                                //get address
                                if (obj.getJSONObject("location").has("address")) {
                                    fourSquarePlaceListItem.setAddress(obj.getJSONObject("location").getString("address"));
                                }

                                //get city
                                if (obj.getJSONObject("location").has("city")) {
                                    Log.i("test", "obj.getJSONObject(\"venue\").getJSONObject(\"location\").getString(\"city\"): " + obj.getJSONObject("location").getString("city"));
                                    fourSquarePlaceListItem.setCity(obj.getJSONObject("location").getString("city"));
                                }

                                if (obj.getJSONObject("location").has("crossStreet")) {
                                    fourSquarePlaceListItem.setCrossStreet(obj.getJSONObject("location").getString("crossStreet"));
                                }

                                if (obj.has("id")) {
                                    fourSquarePlaceListItem.setId(obj.getString("id"));
                                }

                                // lat and lng can be JSON numbers; getString stores their text
                                // form.
                                fourSquarePlaceListItem.setLat(obj.getJSONObject("location").getString("lat"));

                                fourSquarePlaceListItem.setLng(obj.getJSONObject("location").getString("lng"));

                                fourSquarePlaceListItem.setName(obj.getString("name"));

                                // state
                                if (obj.getJSONObject("location").has("state")) {
                                    Log.i("test8", "obj.getJSONObject(\"location\").getString(\"state\"): " + obj.getJSONObject("location").getString("state"));
                                    fourSquarePlaceListItem.setState(obj.getJSONObject("location").getString("state"));
                                }

                                //postalcode
                                if (obj.getJSONObject("location").has("postalCode")) {
                                    fourSquarePlaceListItem.setPostalCode(obj.getJSONObject("location").getString("postalCode"));
                                }

                                //phone
                                JSONObject contact = obj.getJSONObject("contact");
                                if (contact.has("phone")) {
                                    fourSquarePlaceListItem.setPhone(contact.getString("formattedPhone"));
                                }

                                //url
                                if (obj.has("url")) {
                                    fourSquarePlaceListItem.setUrl(obj.getString("url"));
                                }

                                //icon
                                JSONObject icon = obj.getJSONArray("categories").getJSONObject(0).getJSONObject("icon");
                                String iconPrefix = icon.getString("prefix");
                                String iconSubfix = icon.getString("suffix");
                                // The first category's icon is required: a prefix "p/" and a
                                // suffix ".png" give "p/120.png".
                                fourSquarePlaceListItem.setCategoryIcon(iconPrefix + "120" + iconSubfix);

                                //set formatted address
                                String formattedAddress = fourSquarePlaceListItem.getAddress() + " " + fourSquarePlaceListItem.getCrossStreet() + " " + fourSquarePlaceListItem.getCity() + " " + fourSquarePlaceListItem.getState() + " " + fourSquarePlaceListItem.getPostalCode();

                                Log.i("test8", "formattedAddress: " + formattedAddress);

                                // The address built above joins five parts with single spaces,
                                // even when they are empty: a venue with only city X gets two
                                // spaces, X, then two spaces.
                                fourSquarePlaceListItem.setFormattedAddress(formattedAddress);

                                Log.i("test8", "fourSquarePlaceListItem.getFormattedAddress(): " + fourSquarePlaceListItem.getFormattedAddress());

                                fourSquare7ElevenList.add(fourSquarePlaceListItem);
                            }
                            Log.i("test8", "fourSquare7ElevenList.size(): " + fourSquare7ElevenList.size());

                            // Called only after every venue has been parsed, because it reads the
                            // whole list.
                            getPictureMap();
                        } else {

                            Log.i("test8", "In else (status.matches(\"200\")");

                            appUtils.showDialog("The Application", "Sorry, have some problem on the server. Please try again");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("test8", "In onErrorResponse"+error);
                    // On a network or HTTP error the map panel is hidden, and the retry panel is
                    // not shown.
                    map7RelativeLayout.setVisibility(View.GONE);
                }
            });
            // Uses the shared VolleySingleton queue, not this activity's queue.
            VolleySingleton.getInstance(this).addToRequestQueue(jsonReq);
        } else {
            // Offline, the retry panel appears while the map panel keeps its current visibility.
            map7TextView.setVisibility(View.VISIBLE);
            map7TextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (connection.isConnectingToInternet()) {
                        getCurrentlocation();
                    }
                }
            });
        }
    }

    /**
     * Get image URL
     */
    private void getPictureMap() {

        /**
         * Get 7Eleven image from mapbox
         */

        String image7ElevenURLPrefix = "https://api.mapbox.com/v4/mapbox.emerald/";
        // Each pin is written longitude first, since the format's two %s receive getLng and then
        // getLat.
        String image7ElevenURLItem0 = "pin-l-shop+285A98(%s,%s)";
        String image7ElevenURLSuffix = "/auto/600x300@2x.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
        String realURL = image7ElevenURLPrefix;

        // An empty list leaves the URL empty, which hides the map panel below.
        if (fourSquare7ElevenList.size() > 0) {

            for (int i = 0; i < fourSquare7ElevenList.size(); i++) {

                String item = String.format(image7ElevenURLItem0, fourSquare7ElevenList.get(i).getLng(), fourSquare7ElevenList.get(i).getLat());
                // Pins are joined by commas and the suffix follows the last one: two venues give
                // prefix + pin(lng0,lat0) + "," + pin(lng1,lat1) + suffix.
                if (i == (fourSquare7ElevenList.size() - 1)) {
                    realURL = realURL + item + image7ElevenURLSuffix;
                } else {
                    realURL = realURL + item + ",";
                }
            }
        } else {
            realURL = "";
        }

        Log.i("test8", "7eleven Image Map: " + realURL);

        if (!realURL.equals("")) {
            // Resized to half as high as it is wide, the same 2:1 shape as the requested 600x300
            // image.
            Picasso.with(this).load(realURL).resize(MainActivity.screenWidth, MainActivity.screenWidth/2).into(map7ImageView);
        } else {
            map7RelativeLayout.setVisibility(View.GONE);
        }
        // The tap handler is set even when the panel is hidden.
        map7RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    intentToMapbox7Eleven();
                } else {
                    // On API 23 or later, coarse location is required first. A grant returns
                    // through REQUEST_CODE_ASK_PERMISSIONS, which reruns the location search, so
                    // the map opens only on a later tap.
                    if (ContextCompat.checkSelfPermission(getApplicationContext()
                            , Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQUEST_CODE_ASK_PERMISSIONS);
                        return;
                    }
                    intentToMapbox7Eleven();
                }
            }
        });
    }

    /**
     * Flattens the list into numbered string extras. Two venues give total7Eleven "2", then lat0,
     * lon0, sevenName0, lat1, lon1 and sevenName1. The receiving screen must read the same keys,
     * with the total as a String.
     */
    private void intentToMapbox7Eleven() {
        Intent intent = new Intent(getApplicationContext(), Mapbox7Eleven.class);

        String latS = "lat";
        String lonS = "lon";
        String nameS = "sevenName";

        intent.putExtra("total7Eleven", String.valueOf(fourSquare7ElevenList.size()));
        intent.putExtra("packageId",packageId);

        for (int i = 0; i < fourSquare7ElevenList.size(); i++) {

            intent.putExtra(latS + i, fourSquare7ElevenList.get(i).getLat());
            intent.putExtra(lonS + i, fourSquare7ElevenList.get(i).getLng());
            intent.putExtra(nameS + i, fourSquare7ElevenList.get(i).getName());
        }

        startActivity(intent);
    }

    /**
     * Fills thaiFormatNumber from the first source that yields a number. It tries the stored
     * "phoneNumber" preference, then the SIM's line number (after READ_PHONE_STATE on API 23 or
     * later), then the HTTP endpoint. A number found on the device is stored before it is
     * displayed, because toThaiFormat reads it back from preferences.
     */
    private void loadPhoneNumber() {
        String mPhoneNumber;
        String phoneNumber;
        String formattedNumber;


        // getPreference must not return null here, since isEmpty is called on its result.
        if (!SharedPreference.getPreference(PackageDetailSevenEleven.this, "phoneNumber").isEmpty()) {
            phoneNumber = SharedPreference.getPreference(PackageDetailSevenEleven.this, "phoneNumber");
            formattedNumber = "(+66)" + phoneNumber.substring(2, 4) + "-" + phoneNumber.substring(4, 7) + "-" + phoneNumber.substring(7);

            thaiFormatNumber.setText(toThaiFormat());

        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneNumber = tMgr.getLine1Number();
            // The line number passes through AppUtils.countryCodeNumber; a null or empty result
            // falls back to the endpoint.
            mPhoneNumber = AppUtils.countryCodeNumber(mPhoneNumber);

            if (mPhoneNumber == null) {

                loadPhoneNumberFromAPI();

            } else if (mPhoneNumber.isEmpty()) {

                loadPhoneNumberFromAPI();

            } else {
                phoneNumber = mPhoneNumber;

                // Stored first, because toThaiFormat reads the preference, not this variable.
                SharedPreference.setPreference(PackageDetailSevenEleven.this, "phoneNumber", mPhoneNumber);
                formattedNumber = "(+66)" + phoneNumber.substring(2, 4) + "-" + phoneNumber.substring(4, 7) + "-" + phoneNumber.substring(7);

                thaiFormatNumber.setText(toThaiFormat());


            }
        } else
        {
            //Check if permission to read the phone state is granted
            if (ContextCompat.checkSelfPermission(PackageDetailSevenEleven.this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The answer returns under CODE_ASK_TO_GET_PHONE_NUMBER, and a grant runs this
                // method again.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        CODE_ASK_TO_GET_PHONE_NUMBER);


            } else {
                TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                mPhoneNumber = tMgr.getLine1Number();
                mPhoneNumber = AppUtils.countryCodeNumber(mPhoneNumber);

                if (mPhoneNumber == null) {

                    loadPhoneNumberFromAPI();

                } else if (mPhoneNumber.isEmpty()) {

                    loadPhoneNumberFromAPI();

                } else {

                    SharedPreference.setPreference(PackageDetailSevenEleven.this, "phoneNumber", mPhoneNumber);

                    thaiFormatNumber.setText(toThaiFormat());
                }
            }
        }
    }

    /**
     * Drops the first two characters of the stored number, adds a leading 0 and groups the rest
     * 2-3-rest: "12345678901" becomes "034-567-8901". It also rewrites the translation sentence
     * with that number, then returns it. The stored value needs at least seven characters, or
     * substring throws.
     */
    private String toThaiFormat() {
        String num = SharedPreference.getPreference(PackageDetailSevenEleven.this, "phoneNumber");
        String thaiNum = "0" + num.substring(2,4) + "-" + num.substring(4,7)+ "-" + num.substring(7);
        translationTextView.setText("Translation:“I want to buy package valued " + this.getIntent().getStringExtra("price") + " Baht. Please top up my sim " + thaiNum + ".”");
        return thaiNum;
    }

    /**
     * Handles three cases. Offline, it shows a dialog. Online over Wi-Fi, it skips the request,
     * may show a one-time dialog and lets a tap on the number retry. Online otherwise, it asks the
     * endpoint once.
     */
    private void loadPhoneNumberFromAPI() {
        ConnectivityManager connManager1 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager1.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


        if (connection.isConnectingToInternet()) {
            if (wifi.isConnected()) {
                /* Prompt dialog to inform user to use 4G/3G when wifi is on */
                if (SharedPreference.getPreference(PackageDetailSevenEleven.this, "firstTimeGetNumber").equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Cannot get phone number ! \n\nPlease use TruemoveH 4G/3G network to get your phone number.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreference.setPreference(PackageDetailSevenEleven.this, "firstTimeGetNumber", "notFirstTime");
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // The message view exists only after show(), so it is looked up afterwards to
                    // centre the text.
                    TextView message = (TextView) alert.findViewById(android.R.id.message);
                    message.setGravity(Gravity.CENTER);
                }

                // A tap clears the flag and repeats this method, so the dialog appears again if
                // Wi-Fi is still on.
                thaiFormatNumber.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreference.setPreference(PackageDetailSevenEleven.this, "firstTimeGetNumber", "");
                        loadPhoneNumberFromAPI();
                    }
                });

                        /* Resume show xxx-xxx-xxxx */
                thaiFormatNumber.setText("xxx-xxx-xxxx");
            } else {
                final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                        GET_PHONE_NUMBER_URL, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // Only the exact status "yes" counts. The msisdn is stored before
                            // toThaiFormat reads it back.
                            if ((response.getString("status").matches("yes"))) {

                                String phoneNumber = response.getString("msisdn");
                                SharedPreference.setPreference(PackageDetailSevenEleven.this, "phoneNumber", phoneNumber);


                                String formattedNumber = "(+66)" + phoneNumber.substring(2, 4) + "-" + phoneNumber.substring(4, 7) + "-" + phoneNumber.substring(7);

                                thaiFormatNumber.setText(toThaiFormat());
                            } else {
                                // have some problem
                                AlertDialog.Builder builder = new AlertDialog.Builder(PackageDetailSevenEleven.this);
                                builder.setMessage("There is some problems. Tab the red text to try again.")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("login", "JSON Fail");
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are only logged, and the number view keeps whatever it showed
                        // before.
                        Log.i("profile", "Response error : " + error.getMessage());
                    }
                });

                int socketTimeout = 30000;
                // A 30000 ms timeout with 0 retries means one attempt that may wait up to 30
                // seconds.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonRequest.setRetryPolicy(policy);
                queue.add(jsonRequest);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Connect to the internet to get your number.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Routes each answer by its request code back to the step that asked.
        switch (requestCode) {
            case CODE_ASK_TO_GET_PHONE_NUMBER:
                // grantResults is empty when the request is interrupted, so its length is checked
                // before reading index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    loadPhoneNumber();
                } else {
                    // When denied, the number stays masked, and a tap on it tries the endpoint
                    // instead.
                    thaiFormatNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreference.setPreference(PackageDetailSevenEleven.this, "firstTimeGetNumber", "");
                            loadPhoneNumberFromAPI();
                        }
                    });

                /* Resume show xxx-xxx-xxxx */
                    thaiFormatNumber.setText("xxx-xxx-xxxx");
                }
                break;
            // Initial location position
            case REQUEST_CODE_ASK_PERMISSIONS:

                // Only the first result decides; when fine and coarse were asked together, that is
                // the fine permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getCurrentlocation();
                } else {
                    map7RelativeLayout.setVisibility(View.GONE);
                    map7TextView.setVisibility(View.VISIBLE);
                    // The retry tap checks both permissions again. It asks once more on API 23 or
                    // later, or runs the location step when either is granted.
                    map7TextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (connection.isConnectingToInternet()) {
                                if (ActivityCompat.checkSelfPermission(PackageDetailSevenEleven.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(PackageDetailSevenEleven.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
                                    }
                                } else {
                                    getCurrentlocation();
                                }
                            }
                        }
                    });


                }

        }

    }

    /**
     * Passes packageId to AnalyticsApplication.sendGaPackage on every resume, including returns
     * from the dialer or the map screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //SETUP GA
        AnalyticsApplication.sendGaPackage(packageId);

    }

    /**
     * Removes locationListener so GPS updates stop reaching this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

}
