/*
 * Shows the points of interest for one province, fetched from the Foursquare explore API, with a
 * zoomable header image above them. When the view is created it checks location permission, takes
 * the last known position from GPS, the best provider or the network, and turns it into an address
 * with Geocoder. It then asks Google's reverse-geocoding service whether that position lies in the
 * province named in the title, and in all cases calls loadPOI. loadPOI builds a paged,
 * pull-to-refresh ListView; reaching the end of the list calls addMorePOI for the next page. When
 * the API rejects a token, both calls move on to the next token. A second chain (categories, then
 * highlights, then items for each category, one by one) builds grid sections that open detail and
 * "more" fragments. Much of the state lives in static fields and is shared with MainActivity,
 * ProvinceSelectFragment and other screens, so the order of calls matters.
 */
package com.peltebex.touristapp.province;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.map.Filter;
import com.peltebex.touristapp.map.FourSquareItemAdapter;
import com.peltebex.touristapp.map.FourSquarePlaceListItem;
import com.peltebex.touristapp.map.MapPoiDetail;
import com.peltebex.touristapp.map.MapSearchActivity;
import com.peltebex.touristapp.map.MapViewFragment;
import com.peltebex.touristapp.map.MorePOIFragment;
import com.peltebex.touristapp.map.PlaceDetailFragment;
import com.peltebex.touristapp.map.PlaceListItem;
import com.peltebex.touristapp.map.ProvinceSelectFragment;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.SharedPreference;
import com.peltebex.touristapp.utils.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the arguments "stateid", "imagetop", "province", "selectmode" and "isoffline" in
 * onCreateView, so it must be created with an arguments Bundle. Detail and "more" screens replace
 * the parent's R.id.mapSwitchFragment container while this fragment is hidden.
 */
public class ProvincePOIFragment extends Fragment {

    /**
     * Pull-to-zoom container. loadImageHeader sets its header, showContentView sets its content,
     * showRetry hides it, and loadListItem and showContentView make it visible again.
     */
    private PullToZoomScrollViewEx scrollViewEx;
    /**
     * Stays null until the category chain fills it. onCreateView relies on that null: when null it
     * starts the location and POI load, otherwise it only redraws the header and the category
     * sections it already has.
     */
    private List<CategoryItem> categoryItems;

    private Context mContext;
    /**
     * State id from the arguments. It fills the state_id parameter of the content API URLs and is
     * passed on to MorePOIFragment.
     */
    private String stateID;
    private boolean selectMode;
    private boolean isOffline;
    /**
     * Vertical container made again in each onCreateView. loadListItem fills it with the POI list
     * view and showContentView with the category sections; loadListItem empties it first.
     */
    private LinearLayout contentView;
    /**
     * Language code for the content API, read from the "appstate" preferences. "zh" is turned into
     * "cn" before use.
     */
    private String language;

    private String imageTopUrl;
    private AppUtils appUtils;
    private NetworkConnection connection;
    /**
     * Parallel to categoryID: index i holds the title of the category whose id is categoryID[i],
     * for i from 0 to categoryNum - 1.
     */
    private String[] categoryTitle;
    private Integer[] categoryID;
    private int categoryNum;

    /**
     * Shown by loading() and hidden by loadFinish(). It is the only progress indicator once the
     * first dialog has gone.
     */
    private ContentLoadingProgressBar spinner;
    /**
     * Retry panel. Clicking it starts the location and POI load again when the device is online.
     */
    private LinearLayout retryLoad;

    /**
     * Province name in the form used by the Foursquare "near" parameter, after
     * checkSpecificProvinceName. Because it is static it is also read by inner classes and other
     * screens.
     */
    public static String province;
    /**
     * Province name exactly as passed in the arguments, kept without the URL-style changes made to
     * province.
     */
    public static String province2;

    private SharedPreferences pref;

    /**
     * Holds the contentView from the previous loadListItem call, so the next call can detach it
     * before adding the container again.
     */
    private LinearLayout oldView;
    /**
     * Null until the first loadListItem. The error and offline paths of loadPOI test it, and its
     * adapter, to choose between the retry panel and a toast.
     */
    private ListView poiList;
    /**
     * Refresh layout of the list currently shown, set at the end of loadListItem. addMorePOI stops
     * its refresh indicator.
     */
    private SwipeRefreshLayout poiSwiperefresh;
    /**
     * Scratch list filled by each highlight or category response before it is wrapped in a
     * CategoryItem; every response replaces it with a new list.
     */
    private List<PlaceListItem> placeList;
    View root;
    /**
     * Height of the header image. loadImageHeader recomputes it as 28% of the screen width before
     * use.
     */
    private int IMAGE_TOP_HEIGHT_PIXEL = 200;
    private final static String GET_CATEGORY_URL = "http://poi-api.example/poi/api/contents/category/?lang=en&format=json";
    /**
     * Placeholders in order: state id, category id, language. Each category asks for two places,
     * newest first by updated_date.
     */
    private final static String GET_ITEM = "http://poi-api.example/poi/api/contents/places/?state_id=%s&category_id=%s&lang=%s&order_by=updated_date&limit=2&page=1&format=json";
    /**
     * Placeholders: state id, then language. Fetches two items from the "maps-highlight" shelf.
     */
    private final static String GET_HILIGHT_ITEM = "http://poi-api.example/poi/api/contents/shelf/?shelf_name=maps-highlight&state_id=%s&lang=%s&limit=2&page=1&format=json";
    /**
     * Category id given to the highlight section, so it can be told apart from the numeric ids the
     * category API returns.
     */
    private final static String HILIGHT_ID = "-1";
    /**
     * Placeholders in order: token, API version, offset, limit, then latitude and longitude.
     * GET_POI_URL_USE_NEAR takes a place name in place of the last two.
     */
    private final static String GET_POI_URL_USE_LL = "https://api.foursquare.com/v2/venues/explore?oauth_token=%s&v=%s&venuePhotos=1&locale=en&offset=%d&limit=%d&ll=%s,%s";
    private final static String GET_POI_URL_USE_NEAR = "https://api.foursquare.com/v2/venues/explore?oauth_token=%s&v=%s&venuePhotos=1&locale=en&offset=%d&limit=%d&near=%s";
    private final static String GET_IMAGE_URL = "https://api.foursquare.com/v2/venues/%s/photos?oauth_token=FOURSQUARE_OAUTH_TOKEN_1&v=20160905&limit=1&offset=0";
    /**
     * Reverse-geocoding URL. The two %s take the latitude and longitude doubles in their default
     * string form.
     */
    private final static String GET_CURRENT_PROVINCE = "https://maps.googleapis.com/maps/api/geocode/json?sensor=true&latlng=%s,%s";
    /**
     * Request code of the location permission request, checked again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1000;

    /**
     * Handler on the looper of the thread that creates the fragment. It runs the delayed dialog
     * dismiss, and onDestroy clears it.
     */
    Handler handle = new Handler();

    /**
     * List behind the adapter currently shown. loadPOI replaces it with a new list, and addMorePOI
     * appends to it.
     */
    public static List<FourSquarePlaceListItem> fourSquarePlaceList;
    /**
     * Set only outside search mode. It then refers to the same list object as fourSquarePlaceList,
     * so later appends by addMorePOI show up through it too.
     */
    public static List<FourSquarePlaceListItem> mainFourSquarePlaceList;
    public static FourSquareItemAdapter fourSquareItemAdapter;
    /**
     * Screen width in pixels, taken from the default display in onCreateView. It sizes the
     * Foursquare photo URLs.
     */
    private int width;
    /**
     * Coordinates sent to the reverse-geocoding request. They come from the Geocoder address or
     * from the network provider's last fix.
     */
    public static double lngForCheck;
    public static double latForCheck;
    /**
     * Set to true only by checkIsCurrentLocation when an address component matches the title, and
     * reset to false in each onCreateView.
     */
    public static boolean isCurrentProvince = false;
    /**
     * Search keyword sent as the Foursquare "query" parameter. loadPOI clears it unless
     * MainActivity.isSearch is true.
     */
    public static String category = "";
    /**
     * Set to false when no position or address could be found before loadPOI runs.
     */
    boolean isGPSon = true;
    /**
     * The first page asks for offset 0 and limit 30. Each later page first adds addLimit to
     * addOffset, so pages start at 30, 40, 50 and so on, ten items each.
     */
    int limit = 30;
    int offset = 0;
    int addLimit = 10;
    int addOffset = 20;
    Button filterBtn;
    /**
     * Paging guard. The scroll listener starts addMorePOI only while it is false and sets it to
     * true at once; it is cleared again when a page arrives with items, on errors, and on refresh.
     */
    boolean flag_loading = false;
    /**
     * Request code for the Filter activity when it is started for a result; onActivityResult
     * accepts only this code.
     */
    private static final int USE_FILTER = 999;
    /**
     * Filter choice returned by the Filter activity, sent back to it on the next launch. Because
     * it is static it lasts across instances of this fragment.
     */
    public static int filterKey;
    /**
     * Photo URL parts of the last parsed venue that had a photo. Each venue is overwritten in
     * turn, and the list items keep their own copies.
     */
    private String prefix;
    private String suffix;

    /**
     * Created in onCreate, so later dismiss calls in loadListItem and onDestroy find it set.
     */
    ProgressDialog loadDialog;

    // Tokens and matching API versions, rotated when a request is rejected
    String[] oauthToken = {"FOURSQUARE_OAUTH_TOKEN_1", "FOURSQUARE_OAUTH_TOKEN_2", "FOURSQUARE_OAUTH_TOKEN_3",
            "FOURSQUARE_OAUTH_TOKEN_4", "FOURSQUARE_OAUTH_TOKEN_5", "FOURSQUARE_OAUTH_TOKEN_6"};
    /**
     * Read by the same index as oauthToken. Both arrays must keep the same length, since
     * tokenIndex wraps at oauthToken.length - 1 and is used on both.
     */
    String[] vOauthToken = {"20160905","20160902", "20160930", "20160930", "20160930", "20160930"};

    /**
     * Index of the token and version pair in use. It survives across requests, so a token that
     * worked keeps being used.
     */
    int tokenIndex=0;
    /**
     * Number of token changes in a row after auth failures. A successful page resets it to 0, and
     * when it reaches oauthToken.length (six) the token stops changing and the error is shown.
     */
    int errorLimitCount = 0;
    /**
     * Cleared in every outcome of loadPOI's request: a 200 that parses, a non-200 status, a JSON
     * parse error and a network error.
     */
    boolean secondTimeOnCreateView = false;

    /**
     * Sets up helpers and preferences, and shows the loading dialog before any view exists.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        connection = new NetworkConnection(mContext, getActivity());
        appUtils = new AppUtils(mContext, getActivity());
        pref = mContext.getSharedPreferences("appstate", Context.MODE_PRIVATE);

        // The dialog cannot be cancelled by the user. It closes when loadFinish or loadListItem
        // dismisses it, or after the 5000 ms timer below, whichever comes first.
        loadDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
        loadDialog.setCancelable(false);
        loadDialog.show();
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadDialog.dismiss();
            }
        }, 5000);
    }

    /**
     * Reads the arguments and measures the screen. It wires either the filter button or the search
     * field, depending on MainActivity.isSearch, and then starts loading or redraws what has been
     * loaded.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Cleared here so that a match found for an earlier province does not carry over. Only
        // checkIsCurrentLocation sets it to true again.
        isCurrentProvince = false;

        Log.i("test10", "SharedPreference.getPreference(mContext, \"newFavorite\") = :" + SharedPreference.getPreference(mContext, "newFavorite") + ":");
        Log.i("test10", "SharedPreference.getPreference(mContext, \"newFavorite222\") = :" + SharedPreference.getPreference(mContext, "newFavorite222") + ":");

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width in pixels, for example 1080 on a 1080-pixel-wide screen, which later gives photo
        // sizes of 1080x411.
        width = size.x;
        root = inflater.inflate(R.layout.province_poi, container, false);
        // getArguments() must not be null here; the province argument must be present too, since
        // checkSpecificProvinceName calls equals on it.
        stateID = getArguments().getString("stateid");
        imageTopUrl = getArguments().getString("imagetop");
        province = checkSpecificProvinceName(getArguments().getString("province"));
        province2 = getArguments().getString("province");
        Log.i("test", "province: " + province);
        selectMode = getArguments().getBoolean("selectmode");
        isOffline = getArguments().getBoolean("isoffline");

        scrollViewEx = (PullToZoomScrollViewEx) root.findViewById(R.id.zoomscroll_view);

        spinner = (ContentLoadingProgressBar) root.findViewById(R.id.spin_progressbar);

        retryLoad = (LinearLayout) root.findViewById(R.id.pro_retry);

        // Retry runs the same path as the first load: location first, then POIs. Offline, the
        // panel simply stays visible.
        retryLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connection.isConnectingToInternet()) {
                    loading();
                    getCurrentlocation();
                } else {
                    showRetry();
                }
            }
        });
        poiLinearLayout = (LinearLayout) root.findViewById(R.id.poi);
        // Outside search mode the filter button opens the Filter screen. In search mode the shared
        // search field's search action runs the query instead.
        if (!MainActivity.isSearch) {
            filterBtn = MainActivity.setShowFilterBtn(true);
            filterBtn.setBackgroundResource(R.drawable.search_icon_white_map);
            filterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flag_loading = false;
                    Intent intent = new Intent(mContext, Filter.class);
                    // Set before launching Filter, so the next onCreateView takes the search
                    // branch and loadPOI keeps the keyword instead of clearing it.
                    MainActivity.isSearch = true;
                    startActivity(intent);
                }
            });
        } else {
            // MapSearchActivity.searchField is static and must already exist when this fragment is
            // created in search mode.
            MapSearchActivity.searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        category = String.valueOf(v.getText());
                        loading();
                        loadPOI();
                        hideKeyboardV2();
                        // Sends a search event labelled "province-keyword", using
                        // MapViewFragment's province rather than this fragment's.
                        AnalyticsApplication.sendGaSearch(MapViewFragment.province + "-" + category, "Android", "B", "");
                        handled = true;
                    }
                    return handled;
                }
            });
        }
        contentView = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(layoutParams);
        contentView.setOrientation(LinearLayout.VERTICAL);

        // matches() needs the whole string to match, so only exactly "zh" becomes "cn".
        language = pref.getString("language", "en");
        if (language.matches("zh")) language = "cn";
        // On the first creation nothing is cached, so the location check and POI load begin. On a
        // later creation in the same instance the category sections are drawn again without new
        // requests.
        if (categoryItems == null) {
            if (connection.isConnectingToInternet()) {
                loading();
                getCurrentlocation();
            } else {
                showRetry();
            }
        } else {
            loadImageHeader();
            showContentView();
        }
        return root;
    }

    /**
     * Requests the first page (offset 0, limit 30) of Foursquare venues near the province, with
     * category as the query. It parses the venues, drops repeated ids and hands the list to
     * loadListItem. Auth failures retry with the next token, and other failures show the retry
     * panel or a toast.
     */
    private void loadPOI() {
        // Outside search mode every load is the plain province list, so any keyword left from an
        // earlier search is dropped here.
        if (!MainActivity.isSearch) {
            category = "";
        }
        System.gc();
        Log.i("test", "In loadPOI");
        if (connection.isConnectingToInternet()) {
            Log.i("test", "In if");
            retryLoad.setVisibility(View.GONE);
            // A new list is made for each load, so a refresh or a new search replaces the earlier
            // results instead of adding to them.
            fourSquarePlaceList = new ArrayList<FourSquarePlaceListItem>();

            // Example: token 0, offset 0, limit 30 and province "Chon%20buri" give
            // "...&offset=0&limit=30&near=Chon%20buri". Appending a keyword of "night market" adds
            // "&query=night+market", and an empty keyword adds just "&query=".
            String UrlToUse = String.format(GET_POI_URL_USE_NEAR, oauthToken[tokenIndex], vOauthToken[tokenIndex], offset, limit, province);
            String encryptedCategory = "";

            try {
                encryptedCategory = URLEncoder.encode(category, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            UrlToUse += "&query=" + encryptedCategory;
            Log.i("test", "UrlToUse: " + UrlToUse.replace(oauthToken[tokenIndex], "***"));
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, UrlToUse, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("test", "In onResponse");
                    try {
                        // The status comes from meta.code, compared as a string; anything other
                        // than "200" takes the dialog branch below.
                        String status = response.getJSONObject("meta").getString("code");
                        if (status.matches("200")) {
                            Log.i("test", "In if (status.matches(\"200\")");

                            // Only the first group's items are read. A response with no groups
                            // raises JSONException and ends in the catch below.
                            JSONArray data = response.getJSONObject("response").getJSONArray("groups").getJSONObject(0).getJSONArray("items");

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                FourSquarePlaceListItem fourSquarePlaceListItem = new FourSquarePlaceListItem();
                                // Address, city, cross street, id and postal code are optional, so
                                // they are read only when present. Lat, lng, name, photos, contact
                                // and categories are read without a check, so a venue that lacks
                                // any of them stops the parse of the whole page.
                                if (obj.getJSONObject("venue").getJSONObject("location").has("address")) {
                                    fourSquarePlaceListItem.setAddress(obj.getJSONObject("venue").getJSONObject("location").getString("address"));
                                }
                                if (obj.getJSONObject("venue").getJSONObject("location").has("city")) {
                                    Log.i("test", "obj.getJSONObject(\"venue\").getJSONObject(\"location\").getString(\"city\"): " + obj.getJSONObject("venue").getJSONObject("location").getString("city"));
                                    fourSquarePlaceListItem.setCity(obj.getJSONObject("venue").getJSONObject("location").getString("city"));
                                }
                                if (obj.getJSONObject("venue").getJSONObject("location").has("crossStreet")) {
                                    fourSquarePlaceListItem.setCrossStreet(obj.getJSONObject("venue").getJSONObject("location").getString("crossStreet"));
                                }
                                if (obj.getJSONObject("venue").has("id")) {
                                    fourSquarePlaceListItem.setId(obj.getJSONObject("venue").getString("id"));
                                }
                                fourSquarePlaceListItem.setLat(obj.getJSONObject("venue").getJSONObject("location").getString("lat"));
                                fourSquarePlaceListItem.setLng(obj.getJSONObject("venue").getJSONObject("location").getString("lng"));
                                fourSquarePlaceListItem.setName(obj.getJSONObject("venue").getString("name"));
                                // The state shown for every venue is the raw province argument,
                                // not any value from Foursquare.
                                fourSquarePlaceListItem.setState(getArguments().getString("province"));
                                if (obj.getJSONObject("venue").getJSONObject("location").has("postalCode")) {
                                    fourSquarePlaceListItem.setPostalCode(obj.getJSONObject("venue").getJSONObject("location").getString("postalCode"));
                                }
                                // Only the first photo of the first group is used; venues with
                                // none keep whatever image fields FourSquarePlaceListItem starts
                                // with.
                                JSONArray photosGroups = obj.getJSONObject("venue").getJSONObject("photos").getJSONArray("groups");
                                if (photosGroups.length() > 0) {
                                    JSONArray photosItems = photosGroups.getJSONObject(0).getJSONArray("items");
                                    if (photosItems.length() > 0) {
                                        JSONObject tmpForImageURL = photosItems.getJSONObject(0);
                                        prefix = tmpForImageURL.getString("prefix");
                                        suffix = tmpForImageURL.getString("suffix");
                                        fourSquarePlaceListItem.setPrefix(prefix);
                                        fourSquarePlaceListItem.setSuffix(suffix);
                                        // The photo is sized to the screen width at about 0.381 of
                                        // it in height. For a width of 1080, 1080 × 0.3811881188 =
                                        // 411.68, which the cast to int cuts to 411, giving prefix
                                        // + "1080x411" + suffix.
                                        String imageSize = width + "x" + (int) (width * 0.3811881188);
                                        fourSquarePlaceListItem.setImageUrl(prefix + imageSize + suffix);

                                        Log.i("test", "obj.getString(\"name\"): " + obj.getJSONObject("venue").getString("name"));
                                    }
                                }
                                JSONObject contact = obj.getJSONObject("venue").getJSONObject("contact");
                                if (contact.has("phone")) {
                                    fourSquarePlaceListItem.setPhone(contact.getString("formattedPhone"));
                                }
                                if (obj.getJSONObject("venue").has("url")) {
                                    fourSquarePlaceListItem.setUrl(obj.getJSONObject("venue").getString("url"));
                                }
                                if (obj.getJSONObject("venue").has("rating")) {
                                    fourSquarePlaceListItem.setRating(obj.getJSONObject("venue").getString("rating"));
                                } else {
                                    fourSquarePlaceListItem.setRating("No rating");
                                }
                                // Uses the first category's icon at size 120, as prefix + "120" +
                                // suffix.
                                if (obj.getJSONObject("venue").getJSONArray("categories").length() > 0) {
                                    JSONObject icon = obj.getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getJSONObject("icon");
                                    String iconPrefix = icon.getString("prefix");
                                    String iconSuffix = icon.getString("suffix");
                                    fourSquarePlaceListItem.setCategoryIcon(iconPrefix + "120" + iconSuffix);
                                }

                                // Joins the non-empty parts with spaces. Address "A", no cross
                                // street, city "C", state "S" and postal code "P" give "A C S P".
                                // The postal code is added whenever state is non-empty.
                                String formattedAddress = "";
                                if (!fourSquarePlaceListItem.getAddress().equals("")) {
                                    formattedAddress += fourSquarePlaceListItem.getAddress() + " ";
                                }
                                if (!fourSquarePlaceListItem.getCrossStreet().equals("")) {
                                    formattedAddress = ("" + formattedAddress + fourSquarePlaceListItem.getCrossStreet() + " " );
                                }
                                if (!fourSquarePlaceListItem.getCity().equals("")) {
                                    formattedAddress = ("" + formattedAddress + fourSquarePlaceListItem.getCity() + " " );
                                }
                                if (!fourSquarePlaceListItem.getState().equals("")) {
                                    formattedAddress = ("" + formattedAddress + fourSquarePlaceListItem.getState() + " " );
                                }
                                if (!fourSquarePlaceListItem.getState().equals("")) {
                                    formattedAddress = ("" + formattedAddress + fourSquarePlaceListItem.getPostalCode() );
                                }

                                Log.i("test6", "formattedAddress: " + formattedAddress);
                                fourSquarePlaceListItem.setFormattedAddress(formattedAddress);
                                Log.i("test6", "fourSquarePlaceListItem.getFormattedAddress(): " + fourSquarePlaceListItem.getFormattedAddress());

                                // Skip venues already in the list
                                boolean notExist = true;
                                // Compares ids with every venue kept so far, so the first venue
                                // with a given id stays and later ones are dropped. The cost grows
                                // with the square of the page size, which is small at limit 30.
                                for (int j = 0; j < fourSquarePlaceList.size(); j++) {
                                    FourSquarePlaceListItem fItem = fourSquarePlaceList.get(j);
                                    if (fItem.getId().equals(fourSquarePlaceListItem.getId())) {
                                        notExist = false;
                                    }
                                }
                                if (notExist) {
                                    fourSquarePlaceList.add(fourSquarePlaceListItem);
                                }
                            }

                            Log.i("test", "fourSquarePlaceList.size(): " + fourSquarePlaceList.size());

                            // A successful page ends the run of token changes, so the next auth
                            // failure again gets the full six tries.
                            errorLimitCount = 0;
                            loadListItem();
                            secondTimeOnCreateView = false;
                        } else {
                            Log.i("test", "In else (status.matches(\"200\")");
                            secondTimeOnCreateView = false;

                            // A non-200 status only shows a dialog. The list, spinner and retry
                            // panel are left as they were.
                            appUtils.showDialog("The Application", "Sorry, have some problem on the server. Please try again");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        secondTimeOnCreateView = false;
                        showRetry();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // String.valueOf(error) matches "com.android.volley.AuthFailureError" only
                    // when the error has no message, because Throwable.toString appends ":
                    // message" when one is set.
                    Log.i("test", "In onErrorResponse" + error);
                    // The request is over: the next loadPOI may queue again.
                    secondTimeOnCreateView = false;
                    // On auth failure retry with the next token, at most once per token
                    if (String.valueOf(error).equals("com.android.volley.AuthFailureError") && errorLimitCount < oauthToken.length){
                        // The index wraps, so tokenIndex 4 moves to 5 and 5 moves back to 0.
                        // Together with errorLimitCount this gives at most six retries in a row,
                        // one for each token.
                        if (tokenIndex == oauthToken.length-1){
                            tokenIndex = 0;
                        }else {
                            tokenIndex++;
                        }
                        errorLimitCount++;
                        loadPOI();
                    } else if (poiList == null) {
                        showRetry();
                    } else if (poiList.getAdapter() == null) {
                        showRetry();
                    } else {
                        // A list is on screen. The user gets a toast, then showRetry clears that
                        // list's adapter, so the next failure takes the branch above.
                        Toast.makeText(mContext, "Please connect internet.", Toast.LENGTH_LONG).show();
                        loadFinish();
                        showRetry();
                        if (poiSwiperefresh != null)
                            poiSwiperefresh.setRefreshing(false);
                    }
                }
            });
            // The request is queued only while this flag is false; it is set here and cleared
            // once the request has failed or a 200 response has been parsed, so at most one list
            // request is in flight at a time.
            if (!secondTimeOnCreateView) {
                // Without the flag, every quick repeat of loadPOI (search action, refresh, filter
                // result) would queue its own request.
                VolleySingleton.getInstance(mContext).addToRequestQueue(jsonReq);
                secondTimeOnCreateView = true;
            }
        } else {
            // Offline, the same choice is made as on a network error, but without trying another
            // token.
            if (poiList == null) {
                showRetry();
            } else if (poiList.getAdapter() == null) {
                showRetry();
            } else {
                Toast.makeText(mContext, "Please connect internet.", Toast.LENGTH_LONG).show();
                loadFinish();
                showRetry();
                if (poiSwiperefresh != null)
                    poiSwiperefresh.setRefreshing(false);
            }
        }
    }

    /**
     * Finds a position for the province check and then leads, on every path that has permission,
     * to checkIsCurrentLocation or straight to loadPOI. Without permission it only asks for it,
     * and onRequestPermissionsResult calls it again once permission is granted.
     */
    private void getCurrentlocation() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Runtime requests exist only from API 23. On older versions without the permission
            // the method returns and nothing is loaded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, locationListener);

            Criteria criteria = new Criteria();
            // An empty Criteria with enabledOnly false lets any provider be chosen, even a
            // disabled one; its last known fix may be null.
            String bestProvider = lm.getBestProvider(criteria, false);
            Location location = lm.getLastKnownLocation(bestProvider);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);


            // No fix from the chosen provider, so the network provider's last fix is tried before
            // giving up on location.
            if (location==null){
                LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
                String provider = LocationManager.NETWORK_PROVIDER;
                Location lastlocation = locationManager.getLastKnownLocation(provider);
                if (lastlocation != null){
                    latForCheck = lastlocation.getLatitude();
                    lngForCheck = lastlocation.getLongitude();
                    checkIsCurrentLocation();
                } else {
                    // With no position at all the province check is skipped, and the list loads by
                    // province name alone.
                    isGPSon = false;
                    loadPOI();
                }
            }else {
                // Geocoder.getFromLocation is synchronous and blocks this thread until it returns.
                // An empty result makes get(0) throw, which the catch below handles like any other
                // failure.
                Geocoder geocoder = new Geocoder(mContext);
                try {
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    // The coordinates sent on come from the first Geocoder address, not from the
                    // raw fix.
                    latForCheck = addresses.get(0).getLatitude();
                    lngForCheck = addresses.get(0).getLongitude();

                    checkIsCurrentLocation();
                } catch (Exception e) {
                    e.printStackTrace();
                    // No address: the list loads by province name only, as without a fix.
                    isGPSon = false;
                    loadPOI();
                }
            }
        }
    }

    /**
     * Reverse-geocodes latForCheck and lngForCheck, and sets isCurrentProvince when any address
     * component names the province in MainActivity's title. It then always calls loadPOI, whether
     * or not a match is found.
     */
    private void checkIsCurrentLocation() {
        Log.i("test14", "String.format(GET_CURRENT_PROVINCE, latForCheck, lngForCheck): " + String.format(GET_CURRENT_PROVINCE, latForCheck, lngForCheck));
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, String.format(GET_CURRENT_PROVINCE, latForCheck, lngForCheck), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("test14", "isCurrentProvince : " + isCurrentProvince);
                Log.i("test14", "In onResponse");
                try {
                    // Checks every result and every component of each; a match stops only the
                    // inner loop, so later results are still read.
                    JSONArray result = response.getJSONArray("results");
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject addressComponentObj = result.getJSONObject(i);
                        JSONArray addressComponents = addressComponentObj.getJSONArray("address_components");
                        for (int j = 0; j < addressComponents.length(); j++) {
                            String provinceFromLocation = addressComponents.getJSONObject(j).getString("long_name").replaceAll("\\s", "");
                            // Whitespace is removed on both sides and case is ignored, so a title
                            // of "Chiang Mai" matches a long_name of "Chiang Mai" or "CHIANGMAI".
                            String provinceFromClick = String.valueOf(MainActivity.title.getText()).replaceAll("\\s", "");
                            // The title "Ayutthaya" is compared using the province's full name,
                            // "PhraNakhonSiAyutthaya".
                            if (provinceFromClick.equalsIgnoreCase("Ayutthaya")){
                                provinceFromClick = "PhraNakhonSiAyutthaya";
                            }
                            Log.i("test16", "provinceFromLocation : " + provinceFromLocation);
                            Log.i("test16", "provinceFromClick : " + provinceFromClick);
                            if (provinceFromLocation.equalsIgnoreCase(provinceFromClick)) {
                                Log.i("test14", "latForCheck : " + latForCheck);
                                Log.i("test14", "lngForCheck : " + lngForCheck);
                                Log.i("test14", "provinceFromClick : " + provinceFromClick);
                                Log.i("test14", "provinceFromLocation : " + provinceFromLocation);
                                Log.i("test14", "isCurrentProvince : " + isCurrentProvince);
                                isCurrentProvince = true;
                                break;
                            }
                            // When long_name does not match, short_name is tried with the same
                            // rules.
                            provinceFromLocation = addressComponents.getJSONObject(j).getString("short_name").replaceAll("\\s", "");
                            if (provinceFromLocation.equalsIgnoreCase(provinceFromClick)) {
                                Log.i("test14", "latForCheck : " + latForCheck);
                                Log.i("test14", "lngForCheck : " + lngForCheck);
                                Log.i("test14", "provinceFromClick : " + provinceFromClick);
                                Log.i("test14", "provinceFromLocation : " + provinceFromLocation);
                                Log.i("test14", "isCurrentProvince : " + isCurrentProvince);
                                isCurrentProvince = true;
                                break;
                            }
                        }
                    }
                    Log.i("test14", "isCurrentProvince : " + isCurrentProvince);
                    // The POI list loads after the check whatever its outcome. A JSON error here
                    // skips the load.
                    loadPOI();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("test", "In onErrorResponse");
                // A failed province check shows the retry panel, and loadPOI is not called.
                showRetry();
            }
        });
        VolleySingleton.getInstance(mContext).addToRequestQueue(jsonReq);
    }

    /**
     * Container from the province_poi layout that holds contentView. loadListItem adds and removes
     * contentView here.
     */
    private LinearLayout poiLinearLayout;

    /**
     * Builds a new list view around fourSquarePlaceList and wires paging, item clicks and
     * pull-to-refresh. It then swaps it into contentView in place of the previous list.
     */
    private void loadListItem() {
        loadFinish();
        retryLoad.setVisibility(View.INVISIBLE);
        loadDialog.dismiss();
        // Inflated with no parent, so the layout's root parameters are not applied until the view
        // is added.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.category_item_view_list, null, false);
        poiList = (ListView) itemView.findViewById(R.id.category_list);
        SwipeRefreshLayout poiSwiperefresh2 = (SwipeRefreshLayout) itemView.findViewById(R.id.poi_swiperefresh);

        poiList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the end of the list is reached
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (flag_loading == false) {
                        loading();
                        flag_loading = true;
                        addMorePOI();
                    }
                }
            }
        });

        // In search mode the adapter uses the search results directly; otherwise the same list is
        // also kept as mainFourSquarePlaceList.
        if (MainActivity.isSearch) {
            fourSquareItemAdapter = new FourSquareItemAdapter(mContext, R.layout.placelistitem_layout, fourSquarePlaceList);
        } else {
            mainFourSquarePlaceList = fourSquarePlaceList;
            fourSquareItemAdapter = new FourSquareItemAdapter(mContext, R.layout.placelistitem_layout, mainFourSquarePlaceList);
        }
        poiList.setAdapter(fourSquareItemAdapter);

        poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
// Chooses the list that matches how the adapter was built, so that position points to the same
// venue as the tapped row.
List<FourSquarePlaceListItem> fsPLI = null;
if (MainActivity.isSearch){
            fsPLI = fourSquarePlaceList;
}else{
            fsPLI = mainFourSquarePlaceList;
}
                Intent intent = new Intent(mContext, MapPoiDetail.class);
                intent.putExtra("address", fsPLI.get(position).getAddress());
                intent.putExtra("city", fsPLI.get(position).getCity());
                intent.putExtra("crossStreet", fsPLI.get(position).getCrossStreet());
                intent.putExtra("id", fsPLI.get(position).getId());
                // Rebuilt from prefix and suffix with the same width × 0.3811881188 rule used
                // while parsing.
                intent.putExtra("imageUrl", fsPLI.get(position).getPrefix() + (width) + "x" + ((int) ((width) * 0.3811881188)) + fsPLI.get(position).getSuffix());
                intent.putExtra("lat", fsPLI.get(position).getLat());
                intent.putExtra("lng", fsPLI.get(position).getLng());
                intent.putExtra("name", fsPLI.get(position).getName());
                intent.putExtra("state", fsPLI.get(position).getState());
                intent.putExtra("postalCode", fsPLI.get(position).getPostalCode());
                intent.putExtra("url", fsPLI.get(position).getUrl());
                intent.putExtra("phone", fsPLI.get(position).getPhone());
                intent.putExtra("rating", fsPLI.get(position).getRating());
                intent.putExtra("prefix", fsPLI.get(position).getPrefix());
                intent.putExtra("suffix", fsPLI.get(position).getSuffix());
                intent.putExtra("officeHours", fsPLI.get(position).getOfficeHours());
                intent.putExtra("category", fsPLI.get(position).getCategory());
                intent.putExtra("categoryIcon", fsPLI.get(position).getCategoryIcon());

                intent.putExtra("formattedAddress", fsPLI.get(position).getFormattedAddress());
                intent.putExtra("title2", MainActivity.title.getText());
                // Favourite state is looked up by venue id when the row is tapped, so the detail
                // screen opens with the current value.
                intent.putExtra("isFav", AppUtils.isFav(fsPLI.get(position).getId()));

                intent.putExtra("from", "POIFragment");
                startActivity(intent);
            }
        });

        poiSwiperefresh2.setRefreshing(false);
        poiSwiperefresh2.setEnabled(true);
        poiSwiperefresh2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts from the first page again: addOffset goes back to 20, so the
                // next "more" page again begins at 30.
                offset = 0;
                addOffset = 20;
                flag_loading = false;
                loadPOI();
            }
        });

        // oldView is the same contentView object from the last call and is still attached to
        // poiLinearLayout. Removing it here prevents addView below from throwing
        // IllegalStateException because the view already has a parent.
        if (oldView != null) {
            SwipeRefreshLayout swp = (SwipeRefreshLayout) oldView.findViewById(R.id.poi_swiperefresh);
            ListView oldListview = (ListView) oldView.findViewById(R.id.category_list);
            oldListview.setAdapter(null);
            oldListview.setAdapter(fourSquareItemAdapter);
            fourSquareItemAdapter.notifyDataSetChanged();
            swp.setRefreshing(false);
            poiLinearLayout.removeView(oldView);
        }
        // The previous page's list goes; only the new one is shown.
        contentView.removeAllViews();
        contentView.addView(itemView);
        oldView = contentView;
        fourSquareItemAdapter.notifyDataSetChanged();
        poiSwiperefresh = poiSwiperefresh2;

        poiLinearLayout.addView(contentView);
        scrollViewEx.setVisibility(View.VISIBLE);
        // An empty result still builds the list view, and a toast tells the user there is nothing
        // to show.
        if (fourSquarePlaceList.size() == 0) {
            Toast.makeText(mContext, "No content available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the next ten venues after addOffset and appends them to fourSquarePlaceList without
     * dropping repeated ids. It then refreshes the adapter built by loadListItem, so it can run
     * only after that method has run.
     */
    private void addMorePOI() {
        Log.i("test", "In loadPOI");
        if (connection.isConnectingToInternet()) {
            loading();
            Log.i("test", "In if");

            retryLoad.setVisibility(View.GONE);
            // addOffset starts at 20 and reaches 30 on the first call, right after the 30 venues
            // of the first page.
            addOffset += addLimit;

            String UrlToUse = String.format(GET_POI_URL_USE_NEAR, oauthToken[tokenIndex], vOauthToken[tokenIndex], addOffset, addLimit, province);
            String encryptedCategory = "";

            try {
                encryptedCategory = URLEncoder.encode(category, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            UrlToUse += "&query=" + encryptedCategory;
            Log.i("test", "UrlToUse: " + UrlToUse.replace(oauthToken[tokenIndex], "***"));
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, UrlToUse, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("test", "In onResponse");
                    try {
                        String status = response.getJSONObject("meta").getString("code");
                        if (status.matches("200")) {
                            Log.i("test", "In if (status.matches(\"200\")");

                            JSONArray data = response.getJSONObject("response").getJSONArray("groups").getJSONObject(0).getJSONArray("items");
                            // An empty page adds nothing and leaves flag_loading set, as explained
                            // below.
                            if (data.length() != 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject obj = data.getJSONObject(i);
                                    FourSquarePlaceListItem fourSquarePlaceListItem = new FourSquarePlaceListItem();
                                    if (obj.getJSONObject("venue").getJSONObject("location").has("address")) {
                                        fourSquarePlaceListItem.setAddress(obj.getJSONObject("venue").getJSONObject("location").getString("address"));
                                    }
                                    if (obj.getJSONObject("venue").getJSONObject("location").has("city")) {
                                        Log.i("test", "obj.getJSONObject(\"venue\").getJSONObject(\"location\").getString(\"city\"): " + obj.getJSONObject("venue").getJSONObject("location").getString("city"));
                                        fourSquarePlaceListItem.setCity(obj.getJSONObject("venue").getJSONObject("location").getString("city"));
                                    }
                                    if (obj.getJSONObject("venue").getJSONObject("location").has("crossStreet")) {
                                        fourSquarePlaceListItem.setCrossStreet(obj.getJSONObject("venue").getJSONObject("location").getString("crossStreet"));
                                    }
                                    if (obj.getJSONObject("venue").has("id")) {
                                        fourSquarePlaceListItem.setId(obj.getJSONObject("venue").getString("id"));
                                    }
                                    fourSquarePlaceListItem.setLat(obj.getJSONObject("venue").getJSONObject("location").getString("lat"));
                                    fourSquarePlaceListItem.setLng(obj.getJSONObject("venue").getJSONObject("location").getString("lng"));
                                    fourSquarePlaceListItem.setName(obj.getJSONObject("venue").getString("name"));

                                    fourSquarePlaceListItem.setState(getArguments().getString("province"));
                                    if (obj.getJSONObject("venue").getJSONObject("location").has("postalCode")) {
                                        fourSquarePlaceListItem.setPostalCode(obj.getJSONObject("venue").getJSONObject("location").getString("postalCode"));
                                    }
                                    JSONArray photosGroups = obj.getJSONObject("venue").getJSONObject("photos").getJSONArray("groups");
                                    if (photosGroups.length() > 0) {
                                        JSONArray photosItems = photosGroups.getJSONObject(0).getJSONArray("items");
                                        if (photosItems.length() > 0) {
                                            JSONObject tmpForImageURL = photosItems.getJSONObject(0);
                                            prefix = tmpForImageURL.getString("prefix");
                                            suffix = tmpForImageURL.getString("suffix");
                                            fourSquarePlaceListItem.setPrefix(prefix);
                                            fourSquarePlaceListItem.setSuffix(suffix);
                                            String imageSize = width + "x" + (int) (width * 0.3811881188);
                                            fourSquarePlaceListItem.setImageUrl(prefix + imageSize + suffix);

                                            Log.i("test", "obj.getString(\"name\"): " + obj.getJSONObject("venue").getString("name"));
                                        }
                                    }
                                    JSONObject contact = obj.getJSONObject("venue").getJSONObject("contact");
                                    if (contact.has("phone")) {
                                        fourSquarePlaceListItem.setPhone(contact.getString("formattedPhone"));
                                    }
                                    if (obj.getJSONObject("venue").has("url")) {
                                        fourSquarePlaceListItem.setUrl(obj.getJSONObject("venue").getString("url"));
                                    }
                                    if (obj.getJSONObject("venue").has("rating")) {
                                        fourSquarePlaceListItem.setRating(obj.getJSONObject("venue").getString("rating"));
                                    } else {
                                        fourSquarePlaceListItem.setRating("No rating");
                                    }
                                    if (obj.getJSONObject("venue").getJSONArray("categories").length() > 0) {
                                        JSONObject icon = obj.getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getJSONObject("icon");
                                        String iconPrefix = icon.getString("prefix");
                                        String iconSuffix = icon.getString("suffix");
                                        fourSquarePlaceListItem.setCategoryIcon(iconPrefix + "120" + iconSuffix);
                                    }
                                    String formattedAddress = "";
                                    if (!fourSquarePlaceListItem.getAddress().equals("")) {
                                        formattedAddress += fourSquarePlaceListItem.getAddress() + " ";
                                    }
                                    if (!fourSquarePlaceListItem.getCrossStreet().equals("")) {
                                        formattedAddress = ("" + formattedAddress + fourSquarePlaceListItem.getCrossStreet() + " ");
                                    }
                                    if (!fourSquarePlaceListItem.getCity().equals("")) {
                                        formattedAddress = ("" + formattedAddress + fourSquarePlaceListItem.getCity() + " ");
                                    }
                                    if (!fourSquarePlaceListItem.getState().equals("")) {
                                        formattedAddress = ("" + formattedAddress + fourSquarePlaceListItem.getState() + " ");
                                    }
                                    if (!fourSquarePlaceListItem.getState().equals("")) {
                                        formattedAddress = ("" + formattedAddress + fourSquarePlaceListItem.getPostalCode());
                                    }

                                    Log.i("test6", "formattedAddress: " + formattedAddress);
                                    fourSquarePlaceListItem.setFormattedAddress(formattedAddress);
                                    Log.i("test6", "fourSquarePlaceListItem.getFormattedAddress(): " + fourSquarePlaceListItem.getFormattedAddress());

                                    // Unlike loadPOI, every venue is appended, including any id
                                    // already in the list.
                                    fourSquarePlaceList.add(fourSquarePlaceListItem);
                                }
                            }
                            Log.i("test", "fourSquarePlaceList.size(): " + fourSquarePlaceList.size());
                            fourSquareItemAdapter.notifyDataSetChanged();

                            // An empty page keeps flag_loading set, so no further pages are requested
                            if (data.length() != 0) {
                                flag_loading = false;
                            }
                            loadFinish();
                            errorLimitCount = 0;
                            // poiSwiperefresh was set by the loadListItem call that installed the
                            // scroll listener, so it is not null here.
                            poiSwiperefresh.setRefreshing(false);
                        } else {
                            Log.i("test", "In else (status.matches(\"200\")");

                            // flag_loading stays true after a non-200 status, so no more pages are
                            // asked for until a refresh, a filter or a network error clears it.
                            appUtils.showDialog("The Application", "Sorry, have some problem on the server. Please try again");
                        }
                    } catch (JSONException e) {
                        // A parse failure frees paging and shows the retry panel, which also
                        // clears the list's adapter.
                        e.printStackTrace();
                        flag_loading = false;
                        showRetry();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("test", "In onErrorResponse" + error);
                    flag_loading = false;
                    // Same token change as in loadPOI, but the retry calls addMorePOI again, which
                    // adds addLimit to addOffset once more.
                    if (String.valueOf(error).equals("com.android.volley.AuthFailureError") && errorLimitCount < oauthToken.length){
                        if (tokenIndex == oauthToken.length-1){
                            tokenIndex = 0;
                        }else {
                            tokenIndex++;
                        }
                        errorLimitCount++;

                        addMorePOI();
                    }else
                    {
                        showRetry();
                    }
                }
            });
            VolleySingleton.getInstance(mContext).addToRequestQueue(jsonReq);
        } else {
            // Offline, paging is freed and the spinner hidden, so scrolling to the end tries
            // again.
            flag_loading = false;
            loadFinish();
        }
    }

    /**
     * Starts the category chain: it fills the parallel title and id arrays and a new categoryItems
     * list, then calls loadHilightItem. That call leads through loadItem to showContentView.
     */
    private void loadCategoryListView() {
        if (connection.isConnectingToInternet()) {
            retryLoad.setVisibility(View.GONE);
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, String.format(GET_CATEGORY_URL, language), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getString("status").matches("ok")) {
                            JSONArray data = response.getJSONArray("data");
                            // The arrays are sized to the response. loadHilightItem then reads
                            // index 0, so the chain needs at least one category.
                            categoryNum = data.length();
                            categoryID = new Integer[categoryNum];
                            categoryItems = new ArrayList<CategoryItem>();
                            categoryTitle = new String[categoryNum];
                            for (int i = 0; i < categoryNum; i++) {
                                JSONObject obj = data.getJSONObject(i);
                                categoryID[i] = obj.getInt("id");
                                categoryTitle[i] = obj.getString("category");
                            }
                            loadHilightItem();
                        } else {
                            appUtils.showDialog("The Application", "Sorry, have some problem on our server. Please try again");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            VolleySingleton.getInstance(mContext).addToRequestQueue(jsonReq);
        } else {
            showRetry();
        }
    }

    /**
     * Fetches the highlight shelf for the state and puts it first in categoryItems, titled with
     * the first category's title. It then starts loadItem at index 0.
     */
    private void loadHilightItem() {
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.GET, String.format(GET_HILIGHT_ITEM, stateID, language), new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").matches("ok")) {
                                placeList = new ArrayList<PlaceListItem>();
                                JSONArray data = response.getJSONArray("datas");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject place = data.getJSONObject(i);
                                    String id = place.getString("id");
                                    String name = place.getString("title");
                                    String img = place.getString("thumbnail");
                                    JSONObject loc = place.getJSONObject("loc");
                                    String address = loc.getString("address");
                                    JSONObject map = loc.getJSONObject("map");
                                    String lat = map.getString("lat");
                                    String lon = map.getString("lng");
                                    placeList.add(new PlaceListItem(id, name, null, img, address, lat, lon));
                                }
                                // An empty shelf adds no section, and the chain still goes on to
                                // the categories.
                                if (!placeList.isEmpty()) {
                                    categoryItems.add(0, new CategoryItem(HILIGHT_ID, categoryTitle[0], placeList));
                                }
                                loadItem(String.valueOf(categoryID[0]), 0);
                            } else {
                                showRetry();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        // Tagged so that showRetry can cancel it along with the requests for each category.
        jsonRequest.setTag("catrequest");
        VolleySingleton.getInstance(mContext).addToRequestQueue(jsonRequest);
    }

    /**
     * Fetches two places for the category at index and appends a section if any came back. It then
     * calls itself for index + 1; after the last index it calls showContentView, so the sections
     * are drawn once, in category order.
     */
    private void loadItem(final String catID, final int index) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.GET, String.format(GET_ITEM, stateID, catID, language), new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.matches("ok")) {
                                placeList = new ArrayList<PlaceListItem>();
                                JSONArray data = response.getJSONArray("datas");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject place = data.getJSONObject(i);
                                    String id =
                                            place.getString("id");
                                    String name = place.getString("title");
                                    String img = place.getString("thumbnail");
                                    JSONObject loc = place.getJSONObject("loc");
                                    String address = loc.getString("address");
                                    JSONObject map = loc.getJSONObject("map");
                                    String lat = map.getString("lat");
                                    String lon = map.getString("lng");
                                    placeList.add(new PlaceListItem(id, name, null, img, address, lat, lon));
                                }
                                if (!placeList.isEmpty()) {
                                    categoryItems.add(new CategoryItem(catID, categoryTitle[index], placeList));
                                }
                                // Load categories one after another, then show them all
                                if (index + 1 < categoryNum) {
                                    // With categoryNum 3 the calls go to index 0, 1 and 2; after
                                    // index 2, showContentView runs.
                                    loadItem(String.valueOf(categoryID[index + 1]), index + 1);
                                } else {
                                    showContentView();
                                }
                            } else {
                                // A status other than "ok" stops the chain; the sections loaded so
                                // far are not drawn.
                                showRetry();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        jsonRequest.setTag("catrequest");
        VolleySingleton.getInstance(mContext).addToRequestQueue(jsonRequest);
    }

    /**
     * Puts the screen into its retry state. This cancels the requests tagged "catrequest"; the
     * Foursquare and geocoding requests have no tag and keep running.
     */
    private void showRetry() {
        loadFinish();
        VolleySingleton.getInstance(mContext).getRequestQueue().cancelAll("catrequest");
        retryLoad.setVisibility(View.VISIBLE);
        if (poiList != null) {
            // Clearing the adapter also changes later error handling, since loadPOI treats a list
            // with no adapter as "nothing shown yet".
            poiList.setAdapter(null);
        }
        scrollViewEx.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a new view for every CategoryItem and adds it to contentView. It does not empty
     * contentView first, so callers that redraw must do so, as refreshCategoryView does.
     */
    private void showContentView() {
        loadFinish();
        for (int i = 0; i < categoryItems.size(); i++) {
            contentView.addView(categoryItems.get(i).getViewItem());
        }

        scrollViewEx.setScrollContentView(contentView);
        scrollViewEx.setVisibility(View.VISIBLE);
    }

    /**
     * True unless categoryItems holds a null entry; an empty list gives true.
     */
    private boolean isLoadedAllItem() {
        boolean loaded = true;
        for (int i = 0; i < categoryItems.size(); i++) {
            if (categoryItems.get(i) == null) {
                loaded = false;
                break;
            }
        }
        return loaded;
    }

    private void loading() {
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Also closes the first dialog, so whichever outcome comes first ends the 5 s wait.
     */
    private void loadFinish() {
        if (loadDialog != null){
            loadDialog.dismiss();
        }
        spinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads the header image through Picasso at the full screen width and 28% of it in height; for
     * example, a width of 1080 gives round(302.4) = 302 pixels.
     */
    private void loadImageHeader() {
        ImageView headView = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.header_zoom_view, null, false);
        IMAGE_TOP_HEIGHT_PIXEL = (int) Math.round(MainActivity.screenWidth * .28);
        Picasso.with(mContext).load(imageTopUrl).resize(MainActivity.screenWidth, IMAGE_TOP_HEIGHT_PIXEL).into(headView);
        scrollViewEx.setZoomView(headView);
    }

    /**
     * Empties contentView before showContentView adds views, so the sections are not added twice.
     * A favourite click in any grid calls this.
     */
    private void refreshCategoryView() {
        contentView.removeAllViews();
        showContentView();
    }

    /**
     * Turns three province names into the form the Foursquare "near" parameter is given:
     * "Chonburi" becomes "Chon%20buri", with the space already escaped. Other names pass through
     * unchanged, and a null name throws.
     */
    public static String checkSpecificProvinceName(String province) {
        if (province.equals("Chonburi")) {
            province = "Chon%20buri";
        } else if (province.equals("Ubonratchathani")) {
            province = "Ubon%20ratchathani";
        } else if (province.equals("Chiang Mai")) {
            province = "ChiangMai";
        }
        return province;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The GPS updates, the loading dialog and its pending dismiss go with the screen.
        ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        handle.removeCallbacksAndMessages(null);
        // loadDialog is created in onCreate, so it is set by the time onDestroy runs.
        loadDialog.dismiss();
    }

    public static void pressBackBtnOutOfSearchMode() {
    }

    /**
     * One grid section: a title, a category id (or HILIGHT_ID) and its places. getViewItem turns
     * it into a view with item and "more" clicks.
     */
    private class CategoryItem {

        String categoryName;
        String categoryID;
        List<PlaceListItem> placeList;
        TextView categoryNameTv;
        Button moreBtn;
        GridView gridView;
        PageAdapter adapter;
        View itemView;

        /**
         * Keeps the list it is given, not a copy; each response makes a new placeList, so sections
         * do not share one.
         */
        public CategoryItem(String catID, String categoryName, List<PlaceListItem> placeList) {
            this.categoryName = categoryName;
            this.placeList = placeList;
            this.categoryID = catID;
        }

        /**
         * Inflates a new view on every call, so each redraw by refreshCategoryView gets new views,
         * adapters and listeners.
         */
        public View getViewItem() {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.category_item_view, null, false);
            categoryNameTv = (TextView) itemView.findViewById(R.id.category_name);
            moreBtn = (Button) itemView.findViewById(R.id.category_more);
            gridView = (GridView) itemView.findViewById(R.id.category_grid);
            categoryNameTv.setText(getCategoryName());
            // A favourite click redraws every section, not just this one.
            adapter = new PageAdapter(mContext, new PageAdapter.OnFavoriteClick() {
                @Override
                public void onFavClick() {
                    refreshCategoryView();
                }
            });
            for (int i = 0; i < placeList.size(); i++) {
                adapter.add(placeList.get(i));
            }
            // An empty section gets no adapter, so its grid shows nothing.
            if (!adapter.isEmpty()) {
                gridView.setAdapter(adapter);
            }

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle info = new Bundle();
                    info.putString("province", province);
                    PlaceListItem pl = adapter.getItem(position);
                    info.putString("id", pl.getId());
                    info.putString("name", pl.getName());
                    info.putString("address", pl.getAddress());
                    info.putString("lat", pl.getLat());
                    info.putString("lon", pl.getLon());
                    PlaceDetailFragment placeDetailFragment = PlaceDetailFragment.newInstance(info);

                    // The detail screen replaces R.id.mapSwitchFragment in the parent fragment's
                    // manager and is put on the back stack, while this fragment is only hidden.
                    FragmentTransaction fragTran = getParentFragment().getFragmentManager().beginTransaction();
                    fragTran.hide(ProvincePOIFragment.this);
                    fragTran.replace(R.id.mapSwitchFragment, placeDetailFragment, "detail");
                    fragTran.addToBackStack("detail");
                    fragTran.commit();

                    // Records the new fragment under key 3 of provinceListFragmentStack when that
                    // holds two entries, and otherwise under key 2 of mapviewFragmentStack.
                    if (ProvinceSelectFragment.provinceListFragmentStack.size() == 2) {
                        ProvinceSelectFragment.provinceListFragmentStack.put(3, placeDetailFragment);
                    } else {
                        ProvinceSelectFragment.mapviewFragmentStack.put(2, placeDetailFragment);
                    }

                }
            });
            moreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle info = new Bundle();
                    info.putString("title", categoryName);
                    info.putString("catid", categoryID);
                    info.putString("stateid", stateID);
                    info.putBoolean("selectmode", true);

                    // The same values go into static fields of ProvinceSelectFragment as well as
                    // into the arguments Bundle.
                    ProvinceSelectFragment.categoryName = categoryName;
                    ProvinceSelectFragment.categoryID = categoryID;
                    ProvinceSelectFragment.stateID = stateID;

                    MorePOIFragment morePOIFragment = MorePOIFragment.newInstance(info);
                    FragmentTransaction fragTran = getParentFragment().getFragmentManager().beginTransaction();
                    fragTran.hide(ProvincePOIFragment.this);
                    fragTran.replace(R.id.mapSwitchFragment, morePOIFragment, "more");
                    fragTran.addToBackStack("more");
                    fragTran.commit();

                    if (ProvinceSelectFragment.provinceListFragmentStack.size() == 2) {
                        ProvinceSelectFragment.provinceListFragmentStack.put(3, morePOIFragment);
                    } else {
                        ProvinceSelectFragment.mapviewFragmentStack.put(2, morePOIFragment);
                    }

                }
            });
            return itemView;
        }

        public String getCategoryName() {
            return categoryName;
        }
    }

    /**
     * Handles the Filter result (USE_FILTER with RESULT_OK). It turns the screen into search mode,
     * wires the search field and back button, stores filterKey and reloads POIs with the chosen
     * keyword.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == USE_FILTER && resultCode == Activity.RESULT_OK) {
            final FragmentTabHost tabhost = MainActivity.tabHost;
            tabhost.getTabWidget().setVisibility(View.GONE);
            // filterBtn must already have been set, either by onCreateView outside search mode or
            // by the back button below.
            filterBtn.setVisibility(View.INVISIBLE);
            final EditText searchField = MainActivity.setShowSearchField(true);
            RelativeLayout backBtn;
            // Any focus change, gained or lost, hides the keyboard.
            searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    hideKeyboard(v);
                }
            });

            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        category = String.valueOf(v.getText());
                        loading();
                        loadPOI();
                        handled = true;
                    }
                    return handled;
                }
            });

            // Back leaves search mode: it hides the search field, shows the tabs and reloads with
            // no keyword. It then puts back a filter button that launches Filter for a result, and
            // a back button.
            backBtn = MainActivity.setShowBackBtn(true);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MainActivity.setShowSearchField(false);
                    FragmentTabHost tabHost = MainActivity.tabHost;
                    tabHost.getTabWidget().setVisibility(View.VISIBLE);
                    category = "";
                    loading();
                    loadPOI();

                    filterBtn = MainActivity.setShowFilterBtn(true);
                    filterBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            flag_loading = false;
                            Intent intent = new Intent(mContext, Filter.class);
                            intent.putExtra("filterKey", filterKey);
                            startActivityForResult(intent, USE_FILTER);
                        }
                    });
                    // The back button installed after that one dispatches a full back key press
                    // (down, then up) to the activity.
                    RelativeLayout backBtn = MainActivity.setShowBackBtn(true);
                    backBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity.setShowBackBtn(false);
                            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                                    KeyEvent.KEYCODE_BACK));
                            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                                    KeyEvent.KEYCODE_BACK));
                        }
                    });

                }
            });

            // Missing "filterKey" gives 0. The "category" extra must be present, since equals is
            // called on it.
            filterKey = data.getIntExtra("filterKey", 0);

            String intentCategory = data.getStringExtra("category");
            if (intentCategory.equals("")) {
                category = "";
                loading();
            } else {
                category = intentCategory;
                searchField.setText(intentCategory);
                loading();
            }

            // loadPOI keeps this keyword only while MainActivity.isSearch is true; otherwise it
            // clears it first.
            loadPOI();
        }
    }

    /**
     * Handles the location permission request. Only the first result, for fine location, is
     * checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getCurrentlocation();
                } else {
                    // Denied: the filter button is hidden and loading stops, with no POIs loaded.
                    MainActivity.setShowFilterBtn(false);
                    loadFinish();
                }
        }
    }

    /**
     * Receives nothing useful, since every callback is empty; it is only passed to
     * requestLocationUpdates. onDestroy removes the updates through this same reference.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    /**
     * Hides the keyboard using the window token of the view given.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Uses the activity's focused view, and does nothing when no view has focus.
     */
    public void hideKeyboardV2() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for garbage collection on each resume. System.gc is only a hint to the runtime.
        System.gc();
    }

    /**
     * Runs a POI search for cate from outside this fragment. loadPOI keeps the keyword only while
     * MainActivity.isSearch is true.
     */
    public void search(String cate){
        category = cate;
        loading();
        loadPOI();
    }

}
