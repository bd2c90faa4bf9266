/*
 * Shows one place's details, chosen by the "id" argument, and lets the user toggle it as a
 * favorite, ask for directions and open its photos. onCreateView builds the views, sets the
 * favorite icon from the local database and calls loadData. loadData requests the place's JSON
 * through the shared Volley queue and fills the views when it answers. Fields such as lat, lon,
 * img, title, address, website and imageGalUrl are written only by that answer and read by the
 * click listeners, so a click before it arrives sees them null or empty. Favorites are stored per
 * user id from the "appstate" preferences.
 */
package com.peltebex.touristapp.favorite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.map.MapFeedFragment;
import com.peltebex.touristapp.photoviewer.ImageGalActivity;
import com.peltebex.touristapp.utils.DBHelper;
import com.peltebex.touristapp.utils.VolleySingleton;
import com.peltebex.touristapp.utils.TrueTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceFavoriteDetailFragment extends Fragment {

    String lat;
    String lon;
    String img;
    Context mContext;
    private ImageView image;
    private TrueTextView nameTV;
    private TrueTextView addressTV;
    private Button directionBtn;
    private ImageView mapView;
    private LatLng mLocation;
    private LatLng loc;
    private double dist;
    private String placeID;
    private TrueTextView phoneTv;
    private TrueTextView websiteTv;
    private TrueTextView hourTv;
    private TextView descriptTv;
    private TrueTextView distance;
    private ImageView favoriteBtn;
    private ContentLoadingProgressBar spinner;
    String title;
    String address;
    String website;
    SharedPreferences pref;
    String userID;
    DBHelper mydb;
    private LocationManager mLocationManager;
    /**
     * Static, so one value is shared by every instance of this fragment; it is set from the
     * database when a view is built and set to false when a favorite is removed.
     */
    static boolean  isFavorite;
    /**
     * Photo URLs handed to ImageGalActivity. They are filled from the response's gallery array, or
     * with the thumbnail URL when the image is tapped before any gallery URL is known.
     */
    ArrayList<String> imageGalUrl = new ArrayList<>();
    /**
     * Format string: the first %s takes the place id, the second the language code.
     */
    public static final String IMG_URL ="http://poi-api.example/poi/api/contents/detail/?id=%s&lang=%s&format=json";
    /**
     * Both are set only when the website field holds several comma-separated links: urlList keeps
     * the decoded links and showUrl the coloured labels shown in the chooser, index for index.
     */
    Spanned[] showUrl = null;
    String[] urlList;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives this fragment and is used for the database, the
        // settings lookup and the request queue.
        mContext = getActivity().getApplicationContext();
        mydb = new DBHelper(mContext);
        pref = getActivity().getSharedPreferences("appstate", Context.MODE_PRIVATE);
        // Read once here; onCreate runs before onCreateView, so mydb, pref and userID are ready
        // when the view is built.
        userID = pref.getString("uid","");
    }

    public PlaceFavoriteDetailFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Records "detail" as the FavoriteContain state before the page is shown.
        FavoriteContain.setState("detail");

        View root = inflater.inflate(R.layout.place_detail, container, false);
        image = (ImageView) root.findViewById(R.id.placedetail_img);
        nameTV = (TrueTextView) root.findViewById(R.id.placedetail_title);
        addressTV = (TrueTextView) root.findViewById(R.id.placedetail_address);
        spinner = (ContentLoadingProgressBar) root.findViewById(R.id.spinner);
        // The header image is 40% of the screen width tall, e.g. 1080 × 0.4 = 432 pixels.
        int height =(int)Math.round(MainActivity.screenWidth * 0.4);
        image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height));
        directionBtn = (Button) root.findViewById(R.id.placedetail_direction);

        MainActivity.setShowEditBtn(false);

        // The fragment must be created with an arguments Bundle holding "id"; otherwise
        // getArguments() returns null and this line throws.
        placeID = this.getArguments().getString("id");

        Log.i("detail","onCreate: "+placeID);

        phoneTv = (TrueTextView) root.findViewById(R.id.placedetail_phone);
        websiteTv = (TrueTextView) root.findViewById(R.id.placedetail_website);
        hourTv = (TrueTextView) root.findViewById(R.id.placedetail_time);
        descriptTv = (TextView) root.findViewById(R.id.placedetail_desc);
        favoriteBtn = (ImageView) root.findViewById(R.id.placedetail_favorite);

        // Only the favorite case changes the icon; otherwise the layout's own drawable stays.
        isFavorite = mydb.isPlaceFavorite(userID,placeID);
        if(isFavorite) {
            favoriteBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.favorite_red));
        }

        loadData();

        favoriteBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Checks the database on each click rather than isFavorite, so each tap flips
                // whatever is stored at that moment.
                if(!mydb.isPlaceFavorite(userID,placeID)) {
                    // title, address and img come from loadData's answer, so a tap before it
                    // arrives passes them as null.
                    mydb.insertPlace(userID, placeID, title, address, img, MapFeedFragment.getProvince());

                    favoriteBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.favorite_red));
                }else{
                    favoriteBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.favorite_grey));
                    // deletePlaceFavorite takes an array of ids; this passes just the one place.
                    String[] delFavId = {placeID};
                    mydb.deletePlaceFavorite(userID,delFavId);
                    isFavorite = false;
                }
            }

        });
        directionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps opens only when some location provider is on; otherwise checkEnableGPS
                // shows its dialog and nothing else happens. lat and lon are unset until
                // loadData's answer arrives, which formats the destination as "null,null".
                if(checkEnableGPS()){
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(String.format("http://maps.google.com/maps?daddr=%s,%s",lat,lon)));
                    startActivity(intent);
                }
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no gallery URLs yet, the thumbnail URL is added first, so later taps take
                // the first branch, and gallery URLs that arrive afterwards are appended behind
                // it.
                if(imageGalUrl.size() > 0){
                    Intent i = new Intent(getActivity(),ImageGalActivity.class);
                    i.putStringArrayListExtra("img",imageGalUrl );
                    startActivity(i);
                }else{

                    imageGalUrl.add(img);
                    Intent i = new Intent(getActivity(),ImageGalActivity.class);
                    i.putStringArrayListExtra("img",imageGalUrl);
                    startActivity(i);

                }
            }
        });

        return root;
    }
    /**
     * LOCATION_PROVIDERS_ALLOWED is a comma-separated list of enabled providers, so an empty
     * string means none is on. In that case a dialog offers the location settings and the method
     * returns false at once, without waiting for the user's choice.
     */
    private boolean checkEnableGPS(){
        boolean haveConnectedGPS = true;
        String provider = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if(provider.equals("")){
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("GPS isn't enabled")
                    .setMessage("Do you like to turn on GPS service")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("Go to Setting", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            alert.show();
            haveConnectedGPS = false;
        }
        return haveConnectedGPS;
    }

    public void loadData(){
        // matches needs the whole string to fit, so only a stored "zh" is sent as "cn"; a value
        // such as "zh-TW" passes through unchanged.
        String locale = pref.getString("language","en");
        if(locale.matches("zh"))
            locale = "cn";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,String.format(IMG_URL,placeID,locale),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The page was left before the answer came.
                        if (getActivity() == null) return;
                        // Hidden on any answer, even one whose status is not "ok"; on a network
                        // error it stays visible, since only the error log runs.
                        spinner.setVisibility(View.GONE);
                        try {
                            String status = response.getString("status");
                            // Any status other than exactly "ok" leaves every view as it was.
                            if (status.matches("ok")) {
                                JSONObject data = response.getJSONObject("data");
                                // The full thumbnail URL becomes img, which the favorite insert
                                // and the image tap also read.
                                img = data.getString("thumbnail_full");

                                title = data.getString("title");

                                // Before API 18 the last path segment is URL-encoded by hand and
                                // the spaces left elsewhere become %20. For "x/a b/c d.jpg" the
                                // split gives "x", "a b" and "c d.jpg". The name encodes to
                                // "c+d.jpg", the loop rebuilds "x/a b/", and the result is
                                // "x/a%20b/c+d.jpg".
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    //pre JellyBean MR2 work-around for encoded image path.
                                    String[] imgTmp = img.split("/");
                                    String imgName = imgTmp[imgTmp.length - 1];
                                    try {
                                        imgName = URLEncoder.encode(imgName, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    String imgUrl = "";
                                    for (int i = 0; i < imgTmp.length - 1; i++) {
                                        imgUrl += imgTmp[i] + "/";
                                    }
                                    imgUrl += imgName;
                                    imgUrl = imgUrl.replace(" ", "%20");
                                    Picasso.with(getActivity()).load(imgUrl)
                                            .placeholder(R.drawable.placeholder_land)
                                            .into(image);
                                }else{
                                    Picasso.with(getActivity()).load(img)
                                            .placeholder(R.drawable.placeholder_land)
                                            .into(image);
                                }


                                JSONObject infor = data.getJSONObject("information");
                                String hour = infor.getString("hour");
                                // matches("") is true only for the empty string, so blank hours,
                                // link and phone show as "-".
                                if (hour.matches("")) {
                                    hour = "-";
                                }
                                website = infor.getString("url");

                                if (website.matches("")) {
                                    website = "-";
                                }
                                String phone = infor.getString("tel");
                                if (phone.matches("")) {
                                    phone = "-";
                                }
                                String descript = data.getString("description");
                                JSONObject loc = data.getJSONObject("loc");
                                address = loc.getString("address");
                                Log.i("detail", "Address : " + address);
                                JSONObject map = loc.getJSONObject("map");
                                lat = map.getString("lat");
                                lon = map.getString("lng");
                                hourTv.setText(hour);
                                // Several links come comma-separated, e.g. "linkA,linkB". Both are
                                // URL-decoded into urlList, the text view shows "linkA", and a tap
                                // offers both in a chooser. A single link is decoded and shown as
                                // it is.
                                if (website.contains(",")) {
                                    urlList = website.split(",");
                                    showUrl = new Spanned[urlList.length];
                                    for (int i = 0; i < urlList.length; i++) {
                                        try {
                                            String link = URLDecoder.decode(urlList[i], "UTF-8");
                                            urlList[i] = link;
                                            showUrl[i] = Html.fromHtml("<font color='#009999'>" + link + "</font>");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    websiteTv.setText(urlList[0]);
                                } else {
                                    try {
                                        website = URLDecoder.decode(website, "UTF-8");
                                        websiteTv.setText(website);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The listener is set on every successful answer, whether or not a
                                // website was given; with "-" and no link list, a tap does
                                // nothing.
                                websiteTv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        //Open web browser
                                        if (urlList != null) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("Select website link")
                                                    .setItems(showUrl, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // URLDecoder turns "+" and "%20" into spaces, and
                                                            // they are stripped here before the link is opened.
                                                            String url = urlList[which].replace(" ", "");
                                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                                                            startActivity(browserIntent);
                                                        }
                                                    })
                                                    .setIcon(R.drawable.appicon)
                                                    .create()
                                                    .show();
                                        } else if (!website.equals("-")) {
                                            // "-" stands for no website; a link without a scheme opens as http.
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(website.startsWith("http://") || website.startsWith("https://") ? website : "http://" + website));
                                            startActivity(browserIntent);
                                        }
                                    }

                                });
                                phoneTv.setText(phone);
                                // The description is parsed as HTML, so its markup is rendered
                                // rather than shown as text.
                                descriptTv.setText(Html.fromHtml(descript));
                                nameTV.setText(title);
                                addressTV.setText(address);

                                // Gallery URLs are appended after any thumbnail URL that an
                                // earlier image tap added. Inside the loop img is a local
                                // JSONObject that hides the thumbnail field, which stays
                                // unchanged.
                                JSONArray gallery = data.getJSONArray("gallery");
                                for (int j = 0; j < gallery.length(); j++) {
                                    JSONObject img = gallery.getJSONObject(j);
                                    String url = img.getString("url");
                                    imageGalUrl.add(url);
                                }
                            }
                        } catch (JSONException e) {

                            // A missing key stops parsing here. Views set before that key keep
                            // their new values, and later ones stay blank.
                            e.printStackTrace();
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors, including the timeout, are only logged; the page keeps its placeholders.
                Log.i("login", "Response error : " + error.getMessage());
            }
        });
        // A 30-second timeout with zero retries means one attempt, then the error listener.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);
        // Volley delivers the answer on the main thread, which is why the listener can update
        // views directly.
        VolleySingleton.getInstance(mContext).addToRequestQueue(jsonRequest);
    }

    private void getDistanceInfo(double lat1, double lng1) {
        StringBuilder stringBuilder = new StringBuilder();
        String url = "http://maps.googleapis.com/maps/api/directions/json?origin=" +
                mLocation.getLatitude() + "," + mLocation.getLongitude() + "&destination=" + nameTV.getText() +
                "&mode=driving&sensor=false";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray routeArray = response.getJSONArray("routes");
                            JSONObject routes = routeArray.getJSONObject(0);
                            JSONArray newTempARr = routes.getJSONArray("legs");
                            JSONObject newDisTimeOb = newTempARr.getJSONObject(0);
                            JSONObject distOb = newDisTimeOb.getJSONObject("distance");

                            Log.i("Distance", distOb.toString());

                            dist =Double.parseDouble(distOb.getString("text").replaceAll("[^\\.0123456789]",""));



                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        Volley.newRequestQueue(getActivity()).add(jsonRequest);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also done here, so returning to this page, e.g. from the gallery or a browser, hides the
        // edit button again.
        MainActivity.setShowEditBtn(false);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
