/*
 * Shows one point of interest on a detail screen. onCreate reads the venue's fields from intent
 * string extras and fills the name, address, phone, website and rating views. It loads a header
 * photo and a static Mapbox map image with Picasso, and wires tap handlers for dialing, browsing,
 * favoriting and directions. loadDetail fetches the venue from the Foursquare venues endpoint
 * through the shared Volley queue and fills the description and popular-hours views when the reply
 * arrives. The "from" extra decides which analytics event onResume sends, and the custom back
 * button and the system back key both clear MapSearchActivity.isSaveStated before leaving.
 */
package com.peltebex.touristapp.map;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.home.TopTenActivity;
import com.peltebex.touristapp.province.ProvincePOIFragment;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.DBHelper;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.TrueTextView;
import com.peltebex.touristapp.utils.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the support-library ActionBarActivity so getSupportActionBar can host the custom title
 * bar inflated in onCreate.
 */
public class MapPoiDetail extends ActionBarActivity {

    DBHelper mydb;
    private ImageView image;
    ImageView mapIv;
    private TrueTextView nameTV, addressTV;
    private Button directionBtn;
    private TrueTextView phoneTv;
    private TrueTextView websiteTv;
    private ImageView mapView;
    Spanned[] showUrl = null;

    private TrueTextView hourTv;
    private TrueTextView descriptTv;
    private TrueTextView descriptTvHead;

    SharedPreferences pref;
    /**
     * lat and lng start empty but onCreate overwrites them from the extras, and they go unchanged
     * as text into both the map image URL and the directions URL.
     */
    String userID, url, lat = "", lng = "";
    String imageUrl;

    private ImageView favoriteBtn;

    private ContentLoadingProgressBar spinner;

    static boolean isFavorite;

    /**
     * The single %s slot takes placeID in loadDetail; the token and version ride along as query
     * parameters on every detail request.
     */
    private static final String GET_DETAIL_URL = "https://api.foursquare.com/v2/venues/%s?oauth_token=YOUR_FOURSQUARE_OAUTH_TOKEN&v=20160902";

    Context mContext;

    AppUtils appUtils;
    NetworkConnection connection;
    private LatLng mLocation;
    private LocationManager mLocationManager;

    /**
     * phone and url use "-" to mean no value; onCreate attaches click handlers only when they
     * differ from "-".
     */
    String phone, rating, officeHours;
    String[] urlList;
    ArrayList<String> imageGalUrl = new ArrayList<String>();
    TextView title, ratingTv;
    View action;
    RelativeLayout backBtn;

    String  from;

    //placedetail param
    private String placeID;
    private String name;
    private String address;
    private String crossStreet;
    private String city;
    String state;
    private String postalCode;
    private TrueTextView distance;
    private String prefix;
    private String suffix;
    String category;
    private String categoryIcon;
    private String formattedAddress;
    String img;
    /**
     * Set from the "from" extra and read in onResume to pick the analytics call; the if/else in
     * onCreate lets at most one of them be true.
     */
    boolean isFromFavorite,isFromTopten;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_poi_detail);

        mContext = getApplicationContext();
        mydb = new DBHelper(mContext);
        // Falls back to an empty user ID when "uid" has never been stored in the "appstate"
        // preferences.
        pref = getSharedPreferences("appstate", Context.MODE_PRIVATE);
        userID = pref.getString("uid", "");
        appUtils = new AppUtils(mContext, MapPoiDetail.this);
        connection = new NetworkConnection(mContext, MapPoiDetail.this);

        image = (ImageView) findViewById(R.id.placedetail_img_poi);
        nameTV = (TrueTextView) findViewById(R.id.placedetail_title_poi);
        addressTV = (TrueTextView) findViewById(R.id.placedetail_address_poi);
        spinner = (ContentLoadingProgressBar) findViewById(R.id.spinner_poi);
        directionBtn = (Button) findViewById(R.id.placedetail_direction_poi);

        phoneTv = (TrueTextView) findViewById(R.id.placedetail_phone_poi);
        websiteTv = (TrueTextView) findViewById(R.id.placedetail_website_poi);
        hourTv = (TrueTextView) findViewById(R.id.placedetail_time_poi);
        descriptTv = (TrueTextView) findViewById(R.id.placedetail_desc_poi);
        descriptTvHead = (TrueTextView) findViewById(R.id.placedetail_head);
        favoriteBtn = (ImageView) findViewById(R.id.placedetail_favorite_poi);

        ratingTv = (TextView) findViewById(R.id.detailRating);
        mapIv = (ImageView) findViewById(R.id.mapIv);

        Typeface myFont = Typeface.createFromAsset(mContext.getAssets(), "TMedium.ttf");
        directionBtn.setTypeface(myFont);

        Intent intent = getIntent();
        placeID = intent.getStringExtra("id");
        name = intent.getStringExtra("name");
        address = intent.getStringExtra("address");
        crossStreet = intent.getStringExtra("crossStreet");
        lat = intent.getStringExtra("lat");
        lng = intent.getStringExtra("lng");
        city = intent.getStringExtra("city");
        state = intent.getStringExtra("state");
        postalCode = intent.getStringExtra("postalCode");
        phone = intent.getStringExtra("phone");
        url = intent.getStringExtra("url");
        rating = intent.getStringExtra("rating");
        prefix = intent.getStringExtra("prefix");
        suffix = intent.getStringExtra("suffix");
        officeHours = intent.getStringExtra("officeHours");
        category = intent.getStringExtra("category");
        categoryIcon = intent.getStringExtra("categoryIcon");
        formattedAddress = intent.getStringExtra("formattedAddress");
        imageUrl = intent.getStringExtra("imageUrl");

        nameTV.setText(intent.getStringExtra("name"));
        addressTV.setText(intent.getStringExtra("formattedAddress"));
        from = intent.getStringExtra("from");

        ActionBar actionBar = getSupportActionBar();

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.layout_actionbar, null);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        // The custom view fills the whole bar, and the default title and home icon are hidden, so
        // the title_text and backBtn of layout_actionbar take their place.
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        View actionBarView = getSupportActionBar().getCustomView();
        action = getSupportActionBar().getCustomView();
        title = (TextView) actionBarView.findViewById(R.id.title_text);

        Log.i("test14", "intent.getStringExtra(\"state\"):" + intent.getStringExtra("state"));

        // The bar title comes from the separate "title2" extra, not from the venue name.
        title.setText(intent.getStringExtra("title2"));

        backBtn = (RelativeLayout) actionBarView.findViewById(R.id.backBtn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the same flag as onBackPressed, so both ways of leaving reset it.
                MapSearchActivity.isSaveStated = false;
                finish();
            }
        });
        backBtn.setVisibility(View.VISIBLE);

        Log.i("test", "placeID: " + placeID);



        // Only the red icon is set here; a venue that is not yet a favorite keeps whatever icon
        // the layout gives.
        if (AppUtils.isFav(intent.getStringExtra("id"))){
            favoriteBtn.setImageResource(R.drawable.favorite_red);
        }
        favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built from the current field values on each tap, so add and remove receive the
                // same data; argument order must match the FourSquarePlaceListItem constructor.
                FourSquarePlaceListItem fourSquarePlaceListItem = new FourSquarePlaceListItem(placeID,name,address,crossStreet,
                        lat,lng,city,state,postalCode,phone,url,rating,prefix,suffix,officeHours,category,categoryIcon,formattedAddress,imageUrl);

                // The stored state is checked again on every tap, so each tap flips between remove
                // and add; the intent's "id" is the same value as placeID.
                if (AppUtils.isFav(getIntent().getStringExtra("id"))) {
                    AppUtils.removeFav(fourSquarePlaceListItem);
                    favoriteBtn.setImageResource(R.drawable.favorite_grey);
                    // These adapters are static fields that stay null if those screens were never
                    // built; notifying them makes their lists redraw the changed favorite state.
                    if (ProvincePOIFragment.fourSquareItemAdapter != null){
                        ProvincePOIFragment.fourSquareItemAdapter.notifyDataSetChanged();
                    }if(TopTenActivity.fourSquareItemAdapter != null){
                        TopTenActivity.fourSquareItemAdapter.notifyDataSetChanged();
                    }
                } else {
                    AppUtils.addFav(fourSquarePlaceListItem);
                    favoriteBtn.setImageResource(R.drawable.favorite_red);
                    if (ProvincePOIFragment.fourSquareItemAdapter != null){
                        ProvincePOIFragment.fourSquareItemAdapter.notifyDataSetChanged();
                    }if(TopTenActivity.fourSquareItemAdapter != null){
                        TopTenActivity.fourSquareItemAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        if(from != null){

            // Opened from the favorites list, the toggle is hidden; INVISIBLE keeps its space in
            // the layout.
            if(from.equals("favorite")){
                isFromFavorite = true;
                favoriteBtn.setVisibility(View.INVISIBLE);
            }else if(from.equals("TopTenActivity")){
                isFromTopten = true;
            }
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Both images use a 2:1 box from the screen width in pixels, e.g. a 1080-pixel screen
        // gives 1080 by 540.
        int width = size.x;

        // With no photo URL nothing is downloaded; the ImageView is only sized to the same
        // width-by-half box.
        if(imageUrl.equals("")){
            image.getLayoutParams().width = width;
            image.getLayoutParams().height = width/2;
            image.requestLayout();
        }else {
            // Shows loading_map while fetching and no_images if the download fails.
            Picasso.with(mContext).load(imageUrl).error(R.drawable.no_images).placeholder(R.drawable.loading_map).resize(width, width/2).into(image);
        }


        // The request is asynchronous; its callbacks fill the description and hours later, after
        // the rest of onCreate has run.
        loadDetail();

        // Spaces show as dashes but are stripped for dialing, e.g. "02 123 4567" displays as
        // "02-123-4567" and dials "tel:021234567".
        String phoneReplace = phone.replaceAll(" ","-");
        phoneTv.setText(phoneReplace);
        // The "-" marker is still displayed but the view gets no click handler.
        if (!phone.equals("-")) {
            phoneTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phone_no = phone.replaceAll(" ","");
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + phone_no));
                    startActivity(callIntent);
                }
            });
        }

        // The whole text is underlined, including a lone "-" when there is no website.
        SpannableString underlineURL = new SpannableString(url);
        underlineURL.setSpan(new UnderlineSpan(), 0, underlineURL.length(), 0);
        websiteTv.setText(underlineURL);

        Log.i("test", "url: " + url);
        Log.i("test", "url.equals(\"-\"): " + url.equals("-"));
        if (!url.equals("-")) {
            websiteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
        }

        //Generate mapUrl
        int mapWidth = 600;
        String header = "https://api.mapbox.com/v4/mapbox.emerald/";
        String pin = "pin-l-circle+285A98(";
        String zoom = ",16/";
        String accessToken = "?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
        String mapUrl = header+pin+lng+","+lat+")/"+lng+","+lat+zoom+mapWidth+"x"+ (mapWidth/2) +"@2x.png"+accessToken;

        // Log the map url without the access token
        Log.i("test2", "mapUrl: "+mapUrl.replace(accessToken, ""));
        // The 600 by 300 request is scaled to the same width-by-half box as the header photo.
        Picasso.with(mContext).load(mapUrl).resize((width),(width/2)).into(mapIv);

        ratingTv.setText(rating);

        directionBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Either fine or coarse permission is enough; with neither granted the tap does
                // nothing, since no permission is requested here.
                if (ActivityCompat.checkSelfPermission(MapPoiDetail.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(MapPoiDetail.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                    LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    // Only the network provider's cached fix is read, with no fresh location
                    // request, so null means no fix is cached and the dialog below is shown.
                    String locationProvider = LocationManager.NETWORK_PROVIDER;
                    Location lastlocation = locationManager.getLastKnownLocation(locationProvider);

                    if (lastlocation != null) {
                        Double CurLat = lastlocation.getLatitude();
                        Double Curlongi = lastlocation.getLongitude();

                        // This local url hides the website field; saddr is the device position and
                        // daddr the venue, e.g. "saddr=13.75,100.49&daddr=13.7,100.5".
                        String url = "http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s";

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        Log.i("test", "String.format(url,lat,lon): " + String.format(url, CurLat, Curlongi, lat, lng));
                        i.setData(Uri.parse(String.format(url, CurLat, Curlongi, lat, lng)));
                        startActivity(i);
                    }
                    else {
                        // setCancelable(false) stops the back key from closing the dialog, so the
                        // user must choose a button; "Go to GPS setting" opens the system location
                        // settings and "Cancel" only closes it.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(MapPoiDetail.this);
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
    }

    /**
     * Sends the request only when NetworkConnection reports a connection; otherwise it returns
     * without touching any view.
     */
    private void loadDetail() {

        if (connection.isConnectingToInternet()) {

            // Request a JSON object response
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                    String.format(GET_DETAIL_URL, placeID), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("test", "In onResponse");
                    try {
                        // matches("200") with this plain pattern acts like equals, so any other
                        // meta code goes to the server-problem dialog.
                        String status = response.getJSONObject("meta").getString("code");
                        if (status.matches("200")) {

                            JSONObject data = response.getJSONObject("response").getJSONObject("venue");
                            // With a description the heading is shown; without one only the text
                            // view is hidden and the heading keeps its layout visibility.
                            if (data.has("description")) { /// Details
                                descriptTv.setText(data.getString("description"));
                                descriptTvHead.setVisibility(View.VISIBLE);
                            } else {
                                descriptTv.setVisibility(View.GONE);
                            }
                            // With no "popular" object the hours read "-"; if the first open entry
                            // has no renderedTime, hourTv keeps its current text.
                            if (data.has("popular")) {
                                Log.i("test2", "In if 1");
                                // Only the first open entry of the first timeframe is read. If
                                // "timeframes" or "open" is missing or empty, a JSONException is
                                // thrown. It is caught below, where the spinner goes and the hours read "-".
                                if (data.getJSONObject("popular").getJSONArray("timeframes").getJSONObject(0).getJSONArray("open").getJSONObject(0).has("renderedTime")) {
                                    Log.i("test2", "In if 2");
                                    hourTv.setText(data.getJSONObject("popular").getJSONArray("timeframes").getJSONObject(0).getJSONArray("open").getJSONObject(0).getString("renderedTime"));
                                }
                            } else {
                                Log.i("test2", "In else");
                                hourTv.setText("-");
                            }
                            // Reached only on a 200 reply that parsed without a JSONException.
                            spinner.setVisibility(View.GONE);
                        } else {
                            Log.i("test", "In else (status.matches(\"200\")");
                            appUtils.showDialog("The Application", "Sorry, have some problem on the server. Please try again");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        spinner.setVisibility(View.GONE);
                        hourTv.setText("-");
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("test", "In onErrorResponse");
                    spinner.setVisibility(View.GONE);
                    Toast.makeText(MapPoiDetail.this, "Please connect internet.", Toast.LENGTH_LONG).show();
                }
            });

            // Caching is off, so every opening of the screen fetches the venue again instead of
            // reusing a stored reply.
            jsonReq.setShouldCache(false);
            // Add the request to the RequestQueue.
            VolleySingleton.getInstance(mContext).addToRequestQueue(jsonReq);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home item closes the screen; every other item goes to the default
        // handling.
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onResume() {
        // onResume runs on each return to this screen, so the event is sent every time, not only
        // on first open.
        super.onResume();
        if(isFromFavorite){
            // Favorites send the venue's state, Top Ten sends the "categoryForGA" extra, and every
            // other origin, including a missing "from", sends a map event with state.
            AnalyticsApplication.sendGaFavorite(state, "Android", "D",placeID);
        } else if(isFromTopten){
            AnalyticsApplication.sendGaMain(getIntent().getStringExtra("categoryForGA"), "Android", "D", placeID);
        } else {
            AnalyticsApplication.sendGaMap(state, "Android", "D",placeID);
        }

    }
    @Override
    public void onBackPressed() {
        // Clears the flag before the default back handling finishes the activity.
        MapSearchActivity.isSaveStated = false;
        super.onBackPressed();
    }
}
