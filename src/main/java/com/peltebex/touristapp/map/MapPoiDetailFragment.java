/*
 * Shows the detail page for one venue. The arguments bundle supplies every field, and these are
 * bound to the views at once. A single asynchronous request then fills in the description and
 * opening hours. The favourite button toggles the venue through AppUtils and refreshes the list
 * adapter held statically by ProvincePOIFragment. A static map image is built from the lat/lng
 * arguments. onCreate must run before onCreateView, because it sets mContext, which every later
 * step uses.
 */
package com.peltebex.touristapp.map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.province.ProvincePOIFragment;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.DBHelper;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.TrueTextView;
import com.peltebex.touristapp.utils.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MapPoiDetailFragment extends Fragment {
    String phone;
    String url;
    String rating;
    String lat = "", lng = "";
    String from;
    private String title2;
    TextView title;
    private ImageView favoriteBtn;
    ImageView mapIv;
    private ImageView mapView;
    DBHelper mydb;
    String imageUrl, img;
    private String name, address,  crossStreet,  categoryIcon,  formattedAddress,prefix,  suffix,  placeID,   city,  postalCode,
            officeHours;
    String category, state;
    AppUtils appUtils;
    Spanned[] showUrl = null;

    ArrayList<String> imageGalUrl = new ArrayList<String>();
    String[] urlList;
    private static final String GET_DETAIL_URL = "https://api.foursquare.com/v2/venues/%s?oauth_token=YOUR_FOURSQUARE_OAUTH_TOKEN&v=20160902";
    private ImageView image;
    private TrueTextView nameTV, addressTV, hourTv, descriptTv,descriptTvHead, websiteTv, phoneTv, distance;
    private Button directionBtn;
    private ContentLoadingProgressBar spinner;
    TrueTextView ratingTv;



    private Context mContext;



    private NetworkConnection connection;
    SharedPreferences pref;
    String userID;
    // Location Manager
    private LocationManager mLocationManager;
    private LatLng mLocation;

    RelativeLayout backBtn;
    private int width;

    View root;
    View action;
    /**
     * The bundle must carry the string keys read in onCreateView. imageUrl, phone and url must be
     * non-null there, because equals, replaceAll and SpannableString are applied to them directly.
     */
    public static MapPoiDetailFragment newInstance(Bundle b) {
        MapPoiDetailFragment detailFrag = new MapPoiDetailFragment();
        detailFrag.setArguments(b);
        return detailFrag;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the application context rather than the activity. Picasso, DBHelper, the
        // preferences, the window service and the Volley queue all receive it.
        mContext = getActivity().getApplicationContext();
        connection = new NetworkConnection(mContext,getActivity());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Outside search mode, the static MainActivity tab bar and filter button are hidden while
        // this page is shown.
        if (!MainActivity.isSearch) {
            MainActivity.tabHost.getTabWidget().setVisibility(View.GONE);
            MainActivity.setShowFilterBtn(false);
        }
        root = inflater.inflate(R.layout.map_poi_detail_fragment, container, false);
        mydb = new DBHelper(mContext);
        pref = mContext.getSharedPreferences("appstate", Context.MODE_PRIVATE);
        userID = pref.getString("uid", "");
        appUtils = new AppUtils(mContext,getActivity());
        connection = new NetworkConnection(mContext,getActivity());
        image = (ImageView) root.findViewById(R.id.placedetail_img_poi);
        nameTV = (TrueTextView) root.findViewById(R.id.placedetail_title_poi);
        addressTV = (TrueTextView) root.findViewById(R.id.placedetail_address_poi);
        spinner = (ContentLoadingProgressBar) root.findViewById(R.id.spinner_poi);
        directionBtn = (Button) root.findViewById(R.id.placedetail_direction_poi);
        phoneTv = (TrueTextView) root.findViewById(R.id.placedetail_phone_poi);
        websiteTv = (TrueTextView) root.findViewById(R.id.placedetail_website_poi);
        hourTv = (TrueTextView) root.findViewById(R.id.placedetail_time_poi);
        descriptTv = (TrueTextView) root.findViewById(R.id.placedetail_desc_poi);
        descriptTvHead = (TrueTextView) root.findViewById(R.id.placedetail_head);
        favoriteBtn = (ImageView) root.findViewById(R.id.placedetail_favorite_poi);
        ratingTv = (TrueTextView) root.findViewById(R.id.detailRating);
        mapIv = (ImageView) root.findViewById(R.id.mapIv);


        // Each key is read separately. A key missing from the bundle leaves its field null, and
        // lat/lng lose their "" defaults.
        placeID = getArguments().getString("id");
        name = getArguments().getString("name");
        address = getArguments().getString("address");
        crossStreet = getArguments().getString("crossStreet");
        lat = getArguments().getString("lat");
        lng = getArguments().getString("lng");
        city = getArguments().getString("city");
        state = getArguments().getString("state");
        postalCode = getArguments().getString("postalCode");
        phone = getArguments().getString("phone");
        url = getArguments().getString("url");
        rating = getArguments().getString("rating");
        prefix = getArguments().getString("prefix");
        suffix = getArguments().getString("suffix");
        officeHours = getArguments().getString("officeHours");
        category = getArguments().getString("category");
        categoryIcon = getArguments().getString("categoryIcon");
        formattedAddress = getArguments().getString("formattedAddress");
        imageUrl = getArguments().getString("imageUrl");


        nameTV.setText(name);
        addressTV.setText(formattedAddress);


        from = getArguments().getString("from");
        title2 = getArguments().getString("title2");
        MainActivity.setTitleBar(title2);

        // Sets the initial icon from the stored favourites. Otherwise the layout's own image
        // stays.
        if (AppUtils.isFav(placeID)) {
            favoriteBtn.setImageResource(R.drawable.favorite_red);
        }

        favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is rebuilt from the current fields on every click, so the stored
                // favourite holds exactly the values this page shows.
                FourSquarePlaceListItem fourSquarePlaceListItem = new FourSquarePlaceListItem(placeID, name, address,crossStreet, lat, lng, city, state, postalCode, phone, url, rating, prefix, suffix, officeHours, category, categoryIcon, formattedAddress, imageUrl);
                // Toggles on the stored state, not the icon. Both branches notify
                // ProvincePOIFragment's adapter so that its rows are redrawn.
                if (AppUtils.isFav(placeID)) {
                    AppUtils.removeFav(fourSquarePlaceListItem);
                    favoriteBtn.setImageResource(R.drawable.favorite_grey);
                    ProvincePOIFragment.fourSquareItemAdapter.notifyDataSetChanged();
                } else {
                    AppUtils.addFav(fourSquarePlaceListItem);
                    favoriteBtn.setImageResource(R.drawable.favorite_red);
                    ProvincePOIFragment.fourSquareItemAdapter.notifyDataSetChanged();
                }
            }
        });

        // When the page is opened from the favourites list, the button is made INVISIBLE. It still
        // keeps its space in the layout.
        if(from!=null&&from.equals("favorite"))  favoriteBtn.setVisibility(View.INVISIBLE);

        // Screen width, used to size the images
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        // Screen width in pixels drives both images at a 2:1 ratio. For example, a width of 1080
        // gives a 1080x540 box.
        width = size.x;



        // An empty imageUrl only sizes the view to width x width/2 and loads nothing. Otherwise
        // Picasso shows loading_map while fetching and no_images on failure, resized to the same
        // box.
        if (imageUrl.equals("")) {
            image.getLayoutParams().width = width;
            image.getLayoutParams().height = width / 2;
            image.requestLayout();
        }else {
            Picasso.with(mContext).load(imageUrl)
                    .error(R.drawable.no_images)
                    .placeholder(R.drawable.loading_map)
                    .resize(width, width / 2)
                    .into(image);
        }

        // The request starts here, but its listeners run later on the main thread. Everything
        // below is bound first, from the arguments alone.
        loadDetail();

        // Spaces become dashes for display, and the dial intent strips them. For example, "02 123
        // 4567" shows as "02-123-4567" and dials "021234567". ACTION_DIAL only opens the dialer
        // with the number filled in.
        String phoneReplace = phone.replaceAll(" ", "-");
        phoneTv.setText(phoneReplace);

        // "-" marks a missing number, so no listener is attached and the text is not tappable.
        if(!(phone.equals("-"))) {
            phoneTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phone_no = phone.replaceAll(" ", "");
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + phone_no));
                    startActivity(callIntent);
                }
            });
        }
        // Underlines the whole text, including a "-" placeholder.
        SpannableString underlineURL = new SpannableString(url);
        underlineURL.setSpan(new UnderlineSpan(), 0, underlineURL.length(), 0);
        websiteTv.setText(underlineURL);

        // As with the phone, "-" means there is no site, so no browser intent is attached.
        if(!url.equals("-")) {
            websiteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
        }




        // The image is requested at 600x300 with @2x and then resized by Picasso to width x
        // width/2. Both keep a 2:1 shape.
        int mapHeight = 300;
        int mapWidth = 600;

        String header = "https://api.mapbox.com/v4/mapbox.emerald/";
        String pin = "pin-l-circle+285A98(";
        String zoom = ",16/";
        String accessToken = "?access_token=YOUR_MAPBOX_ACCESS_TOKEN";


        String mapUrl = header + pin + lng + "," + lat + ")/" + lng + "," + lat + zoom + mapWidth + "x" +mapHeight+"@2x.png" + accessToken;
        // The token query is removed before the URL is logged.
        Log.i("test2", "mapUrl: " + mapUrl.replace(accessToken, ""));
        Picasso.with(mContext).load(mapUrl).resize(width,width/2).into(mapIv);
        ratingTv.setText(rating);

        directionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local url hides the field url. Formatting with lat then lng turns 10.0,
                // 20.0 into ".../dir/Current+Location/10.0,20.0".
                String url = "https://www.google.com/maps/dir/Current+Location/%s,%s";
                Intent i = new Intent(Intent.ACTION_VIEW);
                Log.i("test", "String.format(url,lat,lon): " + String.format(url, lat, lng));
                i.setData(Uri.parse(String.format(url, lat, lng)));
                startActivity(i);
            }});
        return root;
    }
    /**
     * Sends nothing when offline. The spinner is hidden once the request has answered or failed.
     */
    private void loadDetail() {
        // The spinner is hidden only inside the listeners, so it keeps running when nothing is
        // sent.
        if(connection.isConnectingToInternet()) {
            // placeID fills the single %s in GET_DETAIL_URL.
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                    String.format(GET_DETAIL_URL, placeID), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("test", "In onResponse");
                    try {
                        // meta.code is read as a string. matches is a whole-string regex, so only
                        // exactly "200" passes.
                        String status = response.getJSONObject("meta").getString("code");
                        if (status.matches("200")) {
                            JSONObject data = response.getJSONObject("response").getJSONObject("venue");

                            // The description header is shown only when there is text. Otherwise
                            // the description view is set to GONE.
                            if (data.has("description")) {
                                descriptTv.setText(data.getString("description"));
                                descriptTvHead.setVisibility(View.VISIBLE);

                            }else{
                                descriptTv.setVisibility(View.GONE);

                            }
                            // With no "popular" block the hours read "-". If the block exists but
                            // its first open entry has no renderedTime, hourTv keeps its layout
                            // text.
                            if (data.has("popular")) {

                                Log.i("test2", "In if 1");
                                // Only the first open entry of the first timeframe is read.
                                // Missing arrays throw JSONException, which is caught below, where
                                // the spinner goes and the hours read "-".
                                if (data.getJSONObject("popular").getJSONArray("timeframes").getJSONObject(0).getJSONArray("open").getJSONObject(0).has("renderedTime")) {
                                    Log.i("test2", "In if 2");
                                    hourTv.setText(data.getJSONObject("popular").getJSONArray("timeframes").getJSONObject(0).getJSONArray("open").getJSONObject(0).getString("renderedTime"));
                                }
                            } else {
                                Log.i("test2", "In else");
                                hourTv.setText("-");
                            }


                            spinner.setVisibility(View.GONE);
                        } else {
                            Log.i("test", "In else (status.matches(\"200\")");
                            // For a non-200 code a dialog is shown instead of the details.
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
                    // Any Volley failure, whether network or HTTP, ends up here: the spinner is
                    // hidden and a toast is shown.
                    spinner.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Please connect internet.", Toast.LENGTH_LONG).show();
                }
            });

            // With caching off, every visit to this page fetches fresh details. The request runs
            // on the queue shared through VolleySingleton.
            jsonReq.setShouldCache(false);
            VolleySingleton.getInstance(mContext).addToRequestQueue(jsonReq);
        }
    }


}
