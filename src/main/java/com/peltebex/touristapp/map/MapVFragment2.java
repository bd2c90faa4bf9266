/*
 * Shows a province map, drawn online by a Mapbox view or offline by a Mapsforge view over a
 * downloaded map file, and pins places from the Foursquare explore API plus, in privilege mode,
 * near-me items. onCreateView inflates the static root once per attach and calls renderMapOnline
 * or renderMapOffline. Each of these ends in loadPOIListForPin, whose response fills the static
 * fourSquarePlaceList and hands it to pinPOI or pinPOIOffline, chosen by isOnline. Info windows
 * find a tapped marker's place again by its title. DownloadFileAsyncTask stores the map file, then
 * either records the city with its thumbnail or switches to offline rendering.
 */
package com.peltebex.touristapp.map;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.privilege.PrivilegeDetailFragment;
import com.peltebex.touristapp.privilege.PrivilegeViewFragment;
import com.peltebex.touristapp.privilege.listitem.PrivilegeListItem;
import com.peltebex.touristapp.province.Province;
import com.peltebex.touristapp.province.ProvincePOIFragment;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.DBHelper;
import com.peltebex.touristapp.utils.InfoMarker;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.TrueTextView;
import com.peltebex.touristapp.utils.VolleySingleton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;

/**
 * The `{@link MapVFragment2}` using Mapbox web service and Offline map for displaying maps
 *
 */

public class MapVFragment2 extends Fragment {

    /**
     * Format arguments in order: language code, latitude, longitude. Each %s of a double prints
     * Double.toString, for example 13.76232, so the device locale cannot turn the decimal point
     * into a comma. The query itself fixes the category, asks for at most 50 items from offset 0
     * and uses a radius of 5.
     */
    private static final String GET_NEARME_API = "https://content.example/Contents/nearme?catagory_id=4626&ln=%s&offset=0&limit=50&lat=%s&lng=%s&radius=5";

    /**
     * Format arguments in order: OAuth token, the version value paired with that token, offset,
     * limit, then the place name after near=. loadPOIListForPin appends &query= with the encoded
     * category after formatting, so the query never passes through String.format.
     */
    private static final String GET_POI_URL_USE_NEAR =
            "https://api.foursquare.com/v2/venues/explore?oauth_token=%s" +
                    "&v=%s" +
                    "&venuePhotos=1" +
                    "&locale=en" +
                    "&offset=%d" +
                    "&limit=%d" +
                    "&near=%s";
// near: province name

    private static final String GET_POI_URL_USE_LL =
            "https://api.foursquare.com/v2/venues/explore?oauth_token=%s" +
                    "&v=%s" +
                    "&venuePhotos=1" +
                    "&locale=en" +
                    "&offset=%d" +
                    "&limit=%d" +
                    "&ll=%s,%s";
// ll: lat, lng


    private static final double BKK_LAT = 13.76232;
    /**
     * Together with the latitude above, this is the fallback point onCreateView uses when no
     * argument, service or Mapbox location gives one. renderMapOnline also centres privilege mode
     * here at zoom 10 when no camera position was saved.
     */
    private static final double BKK_LON = 100.568428;
    /**
     * Request code that onActivityResult checks. Only the filter button wired inside
     * onActivityResult launches Filter with it; the button wired in onCreateView uses
     * startActivity and brings no result back.
     */
    private static final int USE_FILTER = 999;
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1000;
    /**
     * Step in degrees that renderOnlineMarker adds to or takes from a coordinate when a privilege
     * marker would sit exactly on a point already used; the step is multiplied by the round
     * number, 1, 2, 3 and so on.
     */
    private static final double moveDistance = 0.0003;
    private static final int REQUEST_STORAGE_ASK_PERMISSIONS = 1011;
    static final String TAG = "MapVFragment";
    /**
     * Shared by every instance. loadPOIListForPin replaces it with a fresh empty list before each
     * request and fills it in the response; both pin methods and both info window adapters read
     * it, so this list is the only link from a marker back to its place.
     */
    public static List<FourSquarePlaceListItem> fourSquarePlaceList;
    // Picasso holds a Target only weakly: each pin's Target stays here until its icon has come.
    private final List<Target> iconTargets = new ArrayList<>();
    // ** Frame Layout of fragment container **
    // Use for inflate another view to fragment
    public static View root;
    /**
     * Milliseconds the loading dialogs stay up after a reload starts. Half of it, 1500 ms, is the
     * delay of the second pinPOI pass in loadPOIListForPin's response.
     */
    private static final int FREEZ_RENDERMAP_TIME = 3000;

    private Context context;
    private MapDataStore mapDataStore;
    private TileRendererLayer tileRendererLayer;
    /**
     * Mapsforge view, null until renderMapOffline creates it and adds it to relativeLayout;
     * renderMapOnline and onDetach are the places that tear it down.
     */
    private org.mapsforge.map.android.view.MapView mapView;
    //download variable
    private Button currentBtn;
    /**
     * True until the first automatic location move. While true, gotoCurrentLocation shows no toast
     * when no location is known, so the opening jump fails silently and only later button presses
     * report it.
     */
    private boolean firstTime = true;
    private MapView mapBoxView;
    /**
     * Whether a location service runs, as last reported by the broadcast receiver;
     * showCurrentLocation overwrites it from MainActivity.serviceState before use.
     */
    private boolean serviceState = false;
    /**
     * Current or fallback coordinates. The receiver, the lat and lon arguments, the fallback point
     * and the Mapbox location all write them; gotoCurrentLocation, loadNearMeList and the offline
     * receiver path read them.
     */
    private double lat, lon;
    private TileCache tileCache;
    private String mapURL;
    private String mapFileName;
    /**
     * Source of the offline map file, parsed from the url argument; DownloadFileAsyncTask is
     * started with its string form.
     */
    private Uri downloadUri;
    /**
     * Parsed from a plain path under the app's files directory, so its toString is that path; the
     * download writes the file there and deletes it again when the download fails.
     */
    private Uri destinationUri;
    /**
     * Same name as the download target, so getMapFile resolves the very file DownloadFileAsyncTask
     * wrote.
     */
    private String mapFile;
    private AppUtils appUtils;
    /**
     * Holds the shown province name and, only when the arguments carry lat and lon, its centre.
     * Offline rendering and the non-privilege online camera read that centre, and the offline
     * preferences are keyed by its name.
     */
    private Province prov;
    private DBHelper mydb;
    /**
     * Passed with the province data to insertCity after a download in select-map mode.
     */
    private String stateID;
    private String showProvince;
    /**
     * Set by renderMapOffline once the Mapsforge layers exist. The receiver and
     * gotoCurrentLocation touch the offline map only while it is true.
     */
    private boolean dowloadfinished = false;
    private String imageTop;
    /**
     * Tells showCurrentLocation that layer index 1 holds this fragment's location marker and must
     * be removed before a new one is inserted; onPause clears it.
     */
    private boolean currentMarkerAdded = false;
    /**
     * The appstate preferences: the language read by loadNearMeList, and the string offline
     * written under the province name when the offline map is shown.
     */
    private SharedPreferences pref;
    private String prefix;
    private String suffix;
    /**
     * Preferences keyed by province name whose boolean says the offline map for that province has
     * been downloaded. It decides whether the download button shows and which label the map choice
     * dialog offers.
     */
    private SharedPreferences offline;
    private NetworkConnection connection;
    private ImageView downloadBtn;
    /**
     * Thumbnail URL from the arguments; after a select-map download storeImage fetches it and
     * saves it under the province name.
     */
    private String thumnail;
    private boolean askLoadOffline;
    /**
     * Which map draws: renderMapOffline sets isOffline and clears isOnline, renderMapOnline clears
     * isOffline and sets isOnline unless in privilege mode, where onCreateView has already set
     * isOnline.
     */
    private boolean isOffline;
    private boolean isOnline;
    /**
     * Offline place markers from the last pinPOIOffline call, removed from the Mapsforge layers
     * before the next set goes in; slots for places without coordinates stay null.
     */
    InfoMarker[] markerTmp;
    private String saveStateID;
    /**
     * From the privilege argument. It forces the online map, hides the download button and makes
     * renderMapOnline load near-me items in addition to the Foursquare places.
     */
    private boolean isPrivilegeMode;
    /**
     * Near-me items, appended by loadNearMeList and drawn by renderOnlineMarker or
     * renderOfflineMarker; renderMapOnline fetches only while it is empty and otherwise redraws
     * what it holds.
     */
    public List<PrivilegeListItem> privilegeListItems;
    /**
     * Built by the field initializer, so it posts to the looper of the thread that created the
     * fragment. Its FIFO queue keeps the dialog creation posted in onPreExecute ahead of every
     * progress update posted later.
     */
    private Handler h = new Handler();
    private ProgressDialog progressDialog;


    /**
     * Mapbox camera lat, lon and zoom, recorded in onStop and read back when the Mapbox view is
     * set up or the camera is first placed.
     */
    Bundle mapSaveState;
    /**
     * True after onPause and false after onDestroy; onResume restores the offline position or
     * repins the online places only when it is set.
     */
    private boolean saveState = false;

    Button filterBtn;
    private double mapSize;
    /**
     * Screen width in pixels, measured once in onCreateView; venue image URLs built while parsing
     * request this width.
     */
    private int width;
    /**
     * Container of both maps. The Mapsforge view and the offline info boxes are added to and
     * removed from it.
     */
    private RelativeLayout relativeLayout;
    Bitmap bm, b1;
    /**
     * From the selectmode argument. After a successful download it chooses between recording the
     * city and going back, or showing the map offline at once.
     */
    Boolean isSelectMapMode = true;
    /**
     * The info box last shown by a pinPOIOffline marker, removed before another is added so at
     * most one of those boxes is on screen.
     */
    LinearLayout oldInfoOffline;

    /**
     * Main-thread handler for the delayed dialog dismissals, the delayed second pin pass and the
     * marker additions from Picasso callbacks.
     */
    Handler handle = new Handler();
    /**
     * Positions already taken by privilege markers in the current renderOnlineMarker run;
     * isInLatLonList checks each new point against it.
     */
    List<LatLng> markerLatLonList = new ArrayList<>();
    /**
     * Marker title to privilege item id, rebuilt by each renderOnlineMarker call; a later item
     * with the same title replaces the earlier id.
     */
    HashMap<String, String> mapItemIDMarkerID;


    /**
     * Paging values put into the explore URL: up to 30 places starting at offset 0.
     */
    int limit = 30;
    int offset = 0;
    boolean flag_loading = false;
    int filterKey = 0;
    String category = "";


    /**
     * OAuth tokens for the explore API, tried in turn. tokenIndex picks the one in use and the
     * error listener in loadPOIListForPin moves to the next after an authentication failure.
     */
    String[] oauthToken = {
            "YOUR_FOURSQUARE_OAUTH_TOKEN_1",
            "YOUR_FOURSQUARE_OAUTH_TOKEN_2",
            "YOUR_FOURSQUARE_OAUTH_TOKEN_3",
            "YOUR_FOURSQUARE_OAUTH_TOKEN_4",
            "YOUR_FOURSQUARE_OAUTH_TOKEN_5",
            "YOUR_FOURSQUARE_OAUTH_TOKEN_6"
    };

    /**
     * Values for the v parameter, matched to oauthToken by index, so both arrays must keep the
     * same length and order.
     */
    String[] vOauthToken = {
            "20160905",
            "20160902",
            "20160930",
            "20160930",
            "20160930",
            "20160930"
    };
    /**
     * Index into both token arrays; it wraps from the last entry back to 0.
     */
    int tokenIndex = 0;
    /**
     * Authentication retries made so far. Once it reaches the token count no further retry is
     * made, and it is never reset, so one fragment instance retries at most six times in its life.
     */
    int errorLimitCount = 0;
    /**
     * Set in onPause; onResume clears it together with Filter.outOfFilter.
     */
    private boolean fromOnPause = false;
    private boolean isFromMainPoiDetailFragment = false;
    private boolean isFromMainPoiDetailFragment2 = false;

    // Receives location updates and refreshes the current location marker
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras keeps the previous values; inside a present bundle a
            // missing key reads as 0 or false.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                lat = bundle.getDouble("lat");
                lon = bundle.getDouble("lon");
                serviceState = bundle.getBoolean("serviceState");
            }
            // showCurrentLocation draws on the Mapsforge view, which exists only after
            // renderMapOffline has set this flag, so online maps ignore location broadcasts here.
            if (dowloadfinished) {
                showCurrentLocation();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapsforge needs its graphic factory before any of its views or bitmaps are made, so this
        // runs first, ahead of renderMapOffline and showCurrentLocation.
        AndroidGraphicFactory.createInstance(getActivity().getApplication());
        Log.i("profile", "onCreate");
        mapSaveState = new Bundle();
        context = getActivity().getApplicationContext();
        askLoadOffline = false;
        isOffline = false;
        isOnline = false;
        // The fragment requires arguments; absent keys read as null for stateid and imagetop and
        // false for selectmode and isoffline.
        stateID = getArguments().getString("stateid");
        imageTop = getArguments().getString("imagetop");
        isSelectMapMode = getArguments().getBoolean("selectmode");
        isOffline = getArguments().getBoolean("isoffline");
        privilegeListItems = new ArrayList<PrivilegeListItem>();
        connection = new NetworkConnection(context, getActivity());
        mydb = new DBHelper(context);
        pref = getActivity().getApplication().getSharedPreferences("appstate", Context.MODE_PRIVATE);
        offline = getActivity().getApplication().getSharedPreferences("offline", Context.MODE_PRIVATE);

        appUtils = new AppUtils(context, getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Outside search mode the shared filter button opens the Filter activity; in search mode
        // the search field of MapSearchActivity gets the submit handler instead.
        if (!MainActivity.isSearch) {
            filterBtn = MainActivity.setShowFilterBtn(true);
            filterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flag_loading = false;
                    Intent i = new Intent(context, Filter.class);
                    // Marking search mode before starting Filter makes the next onCreateView wire
                    // the search field rather than this button.
                    MainActivity.isSearch = true;
                    startActivity(i);
                }

            });

        } else {
            MapSearchActivity.searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the search action is consumed; any other editor action returns false so
                    // the field keeps its default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        if (connection.isConnectingToInternet()) {
                            // The typed text becomes the shared category that loadPOIListForPin
                            // URL-encodes into the request.
                            ProvincePOIFragment.category = String.valueOf(v.getText());
                            final ProgressDialog loadDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
                            loadDialog.setCancelable(false);
                            loadDialog.show();
                            // Old pins are cleared before the reload so the new list is not drawn
                            // over them.
                            mapBoxView.removeAllAnnotations();
                            loadPOIListForPin();
                            handle.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadDialog.dismiss();
                                }
                            }, FREEZ_RENDERMAP_TIME);

                            hideKeyboardV2();

                            // ga tracker for search
                            AnalyticsApplication.sendGaSearch(MapViewFragment.province + "-" + (ProvincePOIFragment.category), "Android", "B", "");

                        } else {
                            Toast.makeText(context, "Please connect internet.", Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }


        // root is static and only reset in onDetach, so the full setup below runs once per attach;
        // later calls reuse the inflated view, keep the map state and only reload the places.
        if (root == null) {
            // Inflate the layout for this fragment
            root = inflater.inflate(R.layout.mapdisplay_layout, container, false);

            FragmentTabHost Tabhost = MainActivity.tabHost;
            Tabhost.getTabWidget().setVisibility(View.VISIBLE);
            Log.i("map", "onCreateView");
            System.gc();


            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            relativeLayout = (RelativeLayout) root.findViewById(R.id.mapdisplayLayout);
            final ProgressDialog loadDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
            loadDialog.setCancelable(false);
            loadDialog.show();
            // After 3000 ms a current-province map jumps to the device location; any other
            // province hides the location button instead.
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ProvincePOIFragment.isCurrentProvince == true) {
                        gotoCurrentLocation();
                    } else {
                        currentBtn.setVisibility(View.INVISIBLE);
                    }

                    loadDialog.dismiss();
                }
            }, FREEZ_RENDERMAP_TIME);

            // SDK
            mapBoxView = (MapView) root.findViewById(R.id.mapboxview);
            // The access token comes from resources and must be set before the view's onCreate.
            mapBoxView.setAccessToken(getResources().getString(R.string.accessToken));
            mapBoxView.onCreate(savedInstanceState);

            // mapSaveState is never null here because onCreate creates it; with no keys stored the
            // getDouble calls return 0, so on a fresh fragment this targets 0,0 at zoom 0 until
            // renderMapOnline places the camera.
            if (mapSaveState != null) {

                CameraPosition where = new CameraPosition.Builder()
                        .target(new LatLng(mapSaveState.getDouble("lat"), mapSaveState.getDouble("lon"))) // Sets the new camera position
                        .zoom(Math.round(mapSaveState.getDouble("zoom"))) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder
                mapBoxView.moveCamera(CameraUpdateFactory.newCameraPosition(where));
            }


            currentBtn = (Button) root.findViewById(R.id.current);
            downloadBtn = (ImageView) root.findViewById(R.id.downloadmap_btn);
            currentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The location button works only with the GPS provider enabled; otherwise it
                    // just shows a toast.
                    final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Toast.makeText(context, "Please enable GPS service. ", Toast.LENGTH_SHORT).show();
                    } else {
                        gotoCurrentLocation();
                    }
                }
            });


            //download
            showProvince = getArguments().getString("province");
            thumnail = getArguments().getString("thumnail");
            prov = new Province();
            prov.setNAME(showProvince);
            // Explicit lat and lon arguments arrive as strings and also become the province
            // centre. Without them the start point is the Mapbox location or the fallback point,
            // or MainActivity's coordinates when the receiver has reported a running service.
            if (getArguments().containsKey("lat")) {
                this.lat = Double.parseDouble(getArguments().getString("lat"));
                this.lon = Double.parseDouble(getArguments().getString("lon"));
                prov.setCENTER(new LatLng(lat, lon));
            } else {
                if (serviceState == false) {
                    if (mapBoxView.getMyLocation() != null) {
                        this.lat = mapBoxView.getMyLocation().getLatitude();
                        this.lon = mapBoxView.getMyLocation().getLongitude();

                    } else {
                        lat = BKK_LAT;
                        lon = BKK_LON;
                    }
                } else {
                    lat = MainActivity.lat;
                    lon = MainActivity.lon;
                }
            }
            if (isOffline == true) {
                isOnline = false;
            }

            // Privilege mode overrides the isoffline argument and forces the online map.
            isPrivilegeMode = getArguments().getBoolean("privilege");
            if (isPrivilegeMode) {
                isOnline = true;
                isOffline = false;
            }

            mapURL = getArguments().getString("url");
            mapFileName = getArguments().getString("filename");
            // Both URIs are fixed here, before any dialog or permission result can start
            // DownloadFileAsyncTask with them.
            downloadUri = Uri.parse(mapURL);
            destinationUri = Uri.parse(getActivity().getApplication().getFilesDir() + "/" + mapFileName);
            mapFile = mapFileName;

            // ** Check is privilege instance , load online map mode ** //
            if (isPrivilegeMode == false) {
                // The map choice dialog opens only when both MainActivity's current tab and
                // MapViewFragment's current tab are index 1.
                if (askLoadOffline == true) {
                    // show dialog to select online or offline map for render

                    if (MainActivity.getMainCurrentTab() == 1 && MapViewFragment.getCurrentTab() == 1) {
                        dialogSelectMap();
                    }


                } else if (isOffline == true) {
                    renderMapOffline();
                } else {
                    renderMapOnline();
                }

                // A map already stored for this province needs no download button.
                boolean hasMap = offline.getBoolean(prov.getNAME(), false);
                if (hasMap == true) {
                    downloadBtn.setVisibility(View.INVISIBLE);
                }
            } else {
                // render online map mode
                renderMapOnline();
                downloadBtn.setVisibility(View.INVISIBLE);
            }


            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAskDownloadDialog();

                }
            });
            Log.i("test3", "before pinPOI");
        } else {
            // Reused root: only the delayed location step and a fresh place load run, the map
            // views keep the state they had.
            final ProgressDialog loadDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
            loadDialog.setCancelable(false);
            loadDialog.show();
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ProvincePOIFragment.isCurrentProvince == true) {
                        gotoCurrentLocation();
                    } else {
                        currentBtn.setVisibility(View.INVISIBLE);
                    }

                    loadDialog.dismiss();
                }
            }, FREEZ_RENDERMAP_TIME);
            loadPOIListForPin();
        }
        return root;
    }


    private void setup() {
    }

    private void pinPOI() {
        Log.i(TAG, "in pinPOI");
        if (fourSquarePlaceList == null) {
            Log.i(TAG, "in if");
        } else {
            Log.i(TAG, "in else");
            // The list is captured once, so every Picasso callback indexes the same list even
            // after a later load replaces the static field.
            final List<FourSquarePlaceListItem> placeList = fourSquarePlaceList;
            for (int i = 0; i < placeList.size(); i++) {
                Log.i(TAG, "in for : " + i);
                final int finalI = i;
                // Picasso delivers the category icon here. The icon is drawn onto the red pin and
                // the marker added only when it arrives, so icon pins appear after the plain pins
                // added synchronously below.
                Target target = new Target() {
                    // Draws bmp2 over a copy of bmp1 at an 8 dp inset from the top-left corner;
                    // the result keeps bmp1's size and config, for example a 40 by 55 dp pin with
                    // a 25 dp icon spanning 8 to 33 dp.
                    public Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
                        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
                        Canvas canvas = new Canvas(bmOverlay);
                        Resources r = getResources();
                        int pxDistanceWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics()); //px
                        int pxDistanceHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics()); //px

                        canvas.drawBitmap(bmp1, new Matrix(), null);
                        canvas.drawBitmap(bmp2, pxDistanceWidth, pxDistanceHeight, null);
                        return bmOverlay;
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The strong reference is dropped first, so the target can be collected
                        // even when the fragment has already gone.
                        iconTargets.remove(this);
                        Log.i(TAG, "in onBitmapLoaded");
                        // The map was left before the icon came.
                        if (!isAdded()) return;
                        // Pin 40 by 55 dp and icon 25 dp square, converted with the display
                        // density; at density 2 they become 80 by 110 and 50 by 50 pixels.
                        Resources r = getResources();
                        int px40dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics()); //px
                        int px55dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, r.getDisplayMetrics()); //px
                        int px25dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, r.getDisplayMetrics()); //px

                        LayoutInflater inflater2 = LayoutInflater.from(getActivity());
                        RelativeLayout view2 = (RelativeLayout) inflater2.inflate(R.layout.marker, null);

                        final ImageView iconIv = (ImageView) view2.findViewById(R.id.markerIcon);
                        iconIv.setImageBitmap(bitmap);
                        Bitmap bb = BitmapFactory.decodeResource(getResources(), R.drawable.marker_red);
                        bb = Bitmap.createScaledBitmap(bb, px40dp, px55dp, false);

                        Bitmap bitmapb = Bitmap.createScaledBitmap(bitmap, px25dp, px25dp, false);

                        Bitmap bms = overlay(bb, bitmapb);

                        final IconFactory iconFactory = IconFactory.getInstance(getActivity());
                        Drawable d = new BitmapDrawable(getResources(), bms);
                        final Icon icon = iconFactory.fromDrawable(d);

                        final double getLat = Double.parseDouble(placeList.get(finalI).getLat());
                        final double getLng = Double.parseDouble(placeList.get(finalI).getLng());
                        Log.i(TAG, "Lat: " + getLat + " Lng: " + getLng);
                        // The marker title is the place name. Both info window adapters find the
                        // place again by comparing names, so places sharing a name all show the
                        // first one's details.
                        handle.post(new Runnable() {
                            @Override
                            public void run() {
                                mapBoxView.addMarker(new MarkerOptions()
                                        .position(new LatLng(getLat, getLng))
                                        .icon(icon)
                                        .title(placeList.get(finalI).getName()));
                            }
                        });
                        Log.i(TAG, "after add marker");
                        System.gc();
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        iconTargets.remove(this);
                        Log.i("test11", "onBitmapFailed");

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }


                };

                Log.i(TAG, "in before Picasso" + placeList.get(i).getCategoryIcon());
                // Places without a category icon get the bare red pin at once, with no download.
                if (placeList.get(i).getCategoryIcon().isEmpty()) {
                    Resources r = getResources();
                    int px40dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics()); //px
                    int px55dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, r.getDisplayMetrics()); //px
                    Bitmap bb = BitmapFactory.decodeResource(getResources(), R.drawable.marker_red);
                    bb = Bitmap.createScaledBitmap(bb, px40dp, px55dp, false);

                    double getLat = Double.parseDouble(placeList.get(i).getLat());
                    double getLng = Double.parseDouble(placeList.get(i).getLng());
                    final IconFactory iconFactory = IconFactory.getInstance(getActivity());
                    Drawable d = new BitmapDrawable(getResources(), bb);
                    Icon icon = iconFactory.fromDrawable(d);
                    mapBoxView.addMarker(new MarkerOptions()
                            .position(new LatLng(getLat, getLng))
                            .icon(icon)
                            .title(placeList.get(i).getName()));
                } else {
                    iconTargets.add(target);
                    Picasso.with(getContext())
                            .load(placeList.get(i).getCategoryIcon())
                            .into(target);
                }

            }
        }


        // Replaces any adapter set earlier, including the one renderOnlineMarker installs;
        // whichever method runs last decides what info windows show.
        mapBoxView.setInfoWindowAdapter(new MapView.InfoWindowAdapter() {

            @Nullable
            @Override
            public View getInfoWindow(@NonNull final Marker marker) {
                View v = LayoutInflater.from(context).inflate(R.layout.info_mapbox, null);
                final TextView title = (TextView) v.findViewById(R.id.info_title);
                final ImageView go = (ImageView) v.findViewById(R.id.info_goto);
                ImageView thum = (ImageView) v.findViewById(R.id.info_map_image);
                TextView sub = (TextView) v.findViewById(R.id.info_sub);

                title.setText(marker.getTitle());
                // The title is matched against place names ignoring case, and the search stops at
                // the first hit.
                String id = String.valueOf(marker.getTitle());
                List<FourSquarePlaceListItem> placeList = fourSquarePlaceList;

                Log.i("test4", "marker.getTitle():" + marker.getTitle());
                FourSquarePlaceListItem fItem = null;
                for (int i = 0; i < placeList.size(); i++) {
                    String name = String.valueOf(placeList.get(i).getName());
                    Log.i("test4", "Name: " + name);
                    Log.i("test4", "id: " + id);
                    Log.i("test4", "name.equals(id): " + name.equals(id));
                    Log.i("test4", "name==(id): " + String.valueOf(name == id));
                    if ((name).equalsIgnoreCase(id)) {

                        fItem = placeList.get(i);
                        break;

                    }
                }
                // A matched place with a photo fills the window with its photo and formatted
                // address; otherwise only the placeholder image is loaded and the subtitle keeps
                // its inflated text.
                if (fItem!=null &&!fItem.getImageUrl().isEmpty()) {
                    Picasso.with(context)
                            .load(fItem.getImageUrl())
                            .error(R.drawable.no_image_page_holder)
                                .placeholder(R.drawable.loading_map)
                            .resize(250, 90)
                            .into(thum);
                    sub.setText(fItem.getFormattedAddress());
                }else {
                    Picasso.with(context)
                        .load(R.drawable.no_image_page_holder)
                        .resize(250, 90)
                        .into(thum);

                }

                final FourSquarePlaceListItem finalFItem = fItem;
                go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent i = new Intent(getContext(), MapPoiDetail.class);
                        i.putExtra("id", finalFItem.getId());
                        i.putExtra("name", finalFItem.getName());
                        i.putExtra("address", finalFItem.getAddress());
                        i.putExtra("crossStreet", finalFItem.getCrossStreet());
                        i.putExtra("lat", finalFItem.getLat());
                        i.putExtra("lng", finalFItem.getLng());
                        i.putExtra("city", finalFItem.getCity());
                        i.putExtra("state", finalFItem.getState());
                        i.putExtra("postalCode", finalFItem.getPostalCode());
                        i.putExtra("phone", finalFItem.getPhone());
                        i.putExtra("url", finalFItem.getUrl());
                        i.putExtra("rating", finalFItem.getRating());
                        i.putExtra("prefix", finalFItem.getPrefix());
                        i.putExtra("suffix", finalFItem.getSuffix());
                        i.putExtra("officeHours", finalFItem.getOfficeHours());
                        i.putExtra("category", finalFItem.getCategory());
                        i.putExtra("categoryIcon", finalFItem.getCategoryIcon());
                        i.putExtra("formattedAddress", finalFItem.getFormattedAddress());
                        Log.i("test", "fourSquarePlaceList2.get(position).getId(): " + finalFItem.getId());


                        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int width = size.x;

                        // The detail image is requested at screen width by half of it; a 1080 px
                        // wide screen gives prefix + 1080x540 + suffix, and integer division drops
                        // any half pixel on odd widths.
                        i.putExtra("imageUrl", finalFItem.getPrefix() + width + "x" + width / 2 + finalFItem.getSuffix());
                        // title2 carries the text currently in MainActivity's title view to the
                        // detail screen.
                        i.putExtra("title2", MainActivity.title.getText());
                        startActivity(i);
                    }
                });

                return v;
            }
        });
    }

    /**
     * Renders v into a new ARGB bitmap sized from its layout params, so both must be positive
     * pixel sizes; MATCH_PARENT and WRAP_CONTENT are negative constants that Bitmap.createBitmap
     * rejects.
     */
    public static Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap( v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }

    /**
     * Opens the connection and decodes on the calling thread, so it has to be called off the main
     * thread; BitmapFactory.decodeStream returns null for data it cannot decode.
     */
    public static Drawable drawableFromUrl(String url) throws IOException {
        Bitmap x;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.connect();
        InputStream input = connection.getInputStream();

        x = BitmapFactory.decodeStream(input);
        return new BitmapDrawable(x);
    }

    private void loadNearMeList() {
        // The API expects cn for Chinese; matches tests the whole string, so only the exact value
        // zh is mapped.
        String language = pref.getString("language", "en");
        if (language.matches("zh")) {
            language = "cn";

        }

        // A live Mapbox location replaces the stored coordinates and stays in the fields for later
        // use.
        if (mapBoxView.getMyLocation() != null) {

            lat = mapBoxView.getMyLocation().getLatitude();
            lon = mapBoxView.getMyLocation().getLongitude();
        }
        final ProgressDialog loadDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
        loadDialog.setCancelable(true);
        // The dialog is always created but shown only while the privilege view is on tab 1; a
        // response dismisses it in either case.
        if (PrivilegeViewFragment.currentTab == 1) {
            loadDialog.show();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                String.format(GET_NEARME_API, language, lat, lon),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        loadDialog.dismiss();
                        try {

                            int code = response.getInt("code");
                            // Only code 200 is parsed; any other code leaves the list as it was
                            // and draws nothing.
                            if (code == 200) {
                                JSONArray data = response.getJSONArray("data");
                                Log.i("json", data.length() + "");
                                for (int i = 0; i < data.length(); i++) {

                                    JSONObject dataTmp = data.getJSONObject(i);
                                    String id = dataTmp.getString("id");
                                    String title = dataTmp.getString("title");
                                    String thumUrl = dataTmp.getString("thumbnail_hilight");
                                    String img = dataTmp.getString("thumbnail3");

                                    if (thumUrl.length() == 0) {
                                        thumUrl = dataTmp.getString("thumbnail2");
                                    }

                                    // ****** for parse privilege title *** ///
                                    JSONObject privi = dataTmp.getJSONObject("privileges");
                                    JSONArray item = privi.getJSONArray("item");
                                    String privilegeName = "";

                                    // Only the first privilege's title is kept; an empty privilege
                                    // array leaves the name empty.
                                    if (item.length() > 0) {
                                        JSONObject itemObj = item.getJSONObject(0);
                                        privilegeName = itemObj.getString("title");
                                    }


                                    // ******* parse lat, lon
                                    JSONObject locationObj = dataTmp.getJSONObject("loc_map");
                                    JSONArray locate = locationObj.getJSONArray("item");
                                    // Coordinates default to 0. renderOfflineMarker skips items
                                    // whose latitude or longitude is 0, so items without a
                                    // location get no offline pin.
                                    double lat = 0;
                                    double lon = 0;
                                    // Address stays empty here; the offline info box passes it
                                    // through Html.fromHtml and shows blank text.
                                    String address = "";
                                    if (locate.length() > 0) {
                                        JSONObject locaItem = locate.getJSONObject(0);
                                        JSONArray map = locaItem.getJSONArray("map");
                                        // Only the first location and its first map entry are
                                        // used; an empty map array leaves 0, 0.
                                        if (map.length() > 0) {
                                            JSONObject latlon = map.getJSONObject(0);
                                            lon = latlon.getDouble("lon");
                                            lat = latlon.getDouble("lat");
                                        }
                                    }
                                        // create object for render to map maker [ marker-marker]
                                    PrivilegeListItem privilegeItem = new PrivilegeListItem(id, title, thumUrl, img, privilegeName, lat, lon, address);
                                    // Items are appended to the existing list, and
                                    // renderOnlineMarker draws the whole list once after the loop
                                    // rather than per item.
                                    privilegeListItems.add(privilegeItem);

                                }
                                // render markers to Map
                                renderOnlineMarker();


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i("retor", "Fail");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        VolleySingleton.getInstance(context).addToRequestQueue(jsonRequest);
    }

    private void gotoCurrentLocation() {

        // Offline needs dowloadfinished because only then does mapView hold a positioned map.
        // Sources are tried in order: MainActivity's service position, the coordinates the
        // receiver stored, the Mapbox location, else a toast unless this is the first automatic
        // call.
        if (isOffline == true && dowloadfinished == true) {

            if (MainActivity.serviceState) {
                double lat = MainActivity.getLat();
                double lon = MainActivity.getLon();
                mapView.getModel().mapViewPosition.setCenter(new LatLong(lat, lon));
            } else if (serviceState) {

                mapView.getModel().mapViewPosition.setCenter(new LatLong(lat, lon));
            } else {

                if (mapBoxView != null && mapBoxView.getMyLocation() != null) {
                    double lat = mapBoxView.getMyLocation().getLatitude();
                    double lon = mapBoxView.getMyLocation().getLongitude();
                    mapView.getModel().mapViewPosition.setCenter(new LatLong(lat, lon));
                } else {
                    if (!firstTime) {
                        Toast.makeText(context, "Location is not available!", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        } else if (isOnline == true) {  // isOnline true

            // Without a Mapbox fix the camera still moves, to whatever lat and lon already hold,
            // such as the arguments or the fallback point.
            if (mapBoxView.getMyLocation() != null) {
                this.lat = mapBoxView.getMyLocation().getLatitude();
                this.lon = mapBoxView.getMyLocation().getLongitude();
            } else {
                if (!firstTime) {
                    Toast.makeText(context, "Location is not available", Toast.LENGTH_SHORT).show();
                }
            }
            CameraPosition where = new CameraPosition.Builder()
                    .target(new LatLng(this.lat, this.lon)) // Sets the new camera position
                    .zoom(12) // Sets the zoom
                    .build(); // Creates a CameraPosition from the builder
            mapBoxView.moveCamera(CameraUpdateFactory.newCameraPosition(where));

        } // isOnline
    }

    /**
     * Plain information alert whose only button closes it.
     */
    private void showDialog(String title, String message){
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });
        android.support.v7.app.AlertDialog alert = alertBuilder.create();
        alert.show();


    }

    // *********  loadOfflineMap
    private void dialogSelectMap() {
        String text = "Download";

        // The positive button reads Download until the offline preference for this province is
        // true, then Offline Map.
        boolean hasMap = offline.getBoolean(prov.getNAME(), false);
        if (hasMap == true) {
            text = "Offline Map";
        }
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        alertBuilder.setTitle("Map")
                .setMessage(String.format("Do you like to use offline map or online for %s?", showProvince))
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The preference is read again at click time instead of reusing the value
                        // that chose the label.
                        boolean hasMap = offline.getBoolean(prov.getNAME(), false);
                        if (hasMap == false) {  // have map already?
                            // not have then not try call offline mode

                            if (connection.isConnectingToInternet()) {
                                // Without a stored map the positive choice downloads it first;
                                // offline rendering then follows in the task's onPostExecute when
                                // select-map mode is off.
                                new DownloadFileAsyncTask().execute(downloadUri.toString());

                            } else {
                                connection.alertNetworkDialog();
                            }

                        } else {
                            // already!!
                            // call render map offline mode here
                            renderMapOffline();
                        }

                    }
                })
                .setNegativeButton("Online Map", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // call render map online mode
                        isOffline = false;
                        askLoadOffline = false;
                        renderMapOnline();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        android.support.v7.app.AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    private void renderMapOnline() {
        Log.i("test15", "showProvince : " + showProvince);

        // Coming from offline tears down the Mapsforge view and removes it from the layout before
        // the Mapbox view is shown.
        if (isOffline == true) {
            if (mapView != null) {
                mapView.destroyAll();
                relativeLayout.removeView(mapView);
            }
        }
        boolean hasMap = offline.getBoolean(prov.getNAME(), false);
        // The download button shows only when no offline map is stored and the screen is not in
        // search mode.
        if (hasMap == false) {
            downloadBtn.setVisibility(View.VISIBLE);
            if (MainActivity.isSearch) {
                downloadBtn.setVisibility(View.GONE);
            }
        } else {
            downloadBtn.setVisibility(View.GONE);
        }

        initOnlineMapView();
        isOffline = false;
        if (isPrivilegeMode == false)
            isOnline = true;
        askLoadOffline = false;
        mapBoxView.setStyleUrl("mapbox://styles/mapbox/streets-v8");

        // move camera unless a saved position exists
        if (isPrivilegeMode) {

            // The empty branch lets a saved camera position win; otherwise privilege mode starts
            // at the fallback point and a province at its centre, both at zoom 10.
            if (mapSaveState != null && mapSaveState.containsKey("lat")) {
            } else {

                CameraPosition where = new CameraPosition.Builder()
                        .target(new LatLng(BKK_LAT, BKK_LON)) // Sets the new camera position
                        .zoom(10) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder
                mapBoxView.moveCamera(CameraUpdateFactory.newCameraPosition(where));
            }
        } else {
            if (mapSaveState != null && mapSaveState.containsKey("lat")) {
            } else {
                CameraPosition where = new CameraPosition.Builder()
                        .target(prov.getCENTER()) // Sets the new camera position
                        .zoom(10) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder
                mapBoxView.moveCamera(CameraUpdateFactory.newCameraPosition(where));
            }
        }


        // Location features need fine or coarse permission. With neither granted the request goes
        // out on API 23 and up, and the place load waits for onRequestPermissionsResult; below API
        // 23 nothing further happens here.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
            }

        } else {
            mapBoxView.setMyLocationEnabled(true);
            mapBoxView.setMyBearingTrackingMode(4);
            if (isPrivilegeMode) {

                // In privilege mode the first run jumps to the device location once, then near-me
                // items are fetched only if none are held yet, otherwise the held ones are drawn
                // again.
                if (firstTime) {

                    gotoCurrentLocation();
                    firstTime = false;
                }

                if (privilegeListItems.isEmpty())
                    loadNearMeList();
                else {
                    renderOnlineMarker();
                }
            }
            loadPOIListForPin();
            // The listener returns false, so every touch still reaches the map's own gestures.
            mapBoxView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

        } // else
    }

    public void loadPOIListForPin() {
        Log.i(TAG, "In loadPOI");
        // Without a connection nothing happens: no request, no message, and the previous place
        // list stays.
        if (connection.isConnectingToInternet()) {
            Log.i(TAG, "In if");
            // The static list is replaced before the request is sent, so until the response
            // arrives every reader, including open info windows, sees an empty list.
            fourSquarePlaceList = new ArrayList<FourSquarePlaceListItem>();

            // *********
            String UrlToUse;
            // A current-province search centres on the Mapbox fix or, without one, on the
            // coordinates ProvincePOIFragment stored; any other province is searched by name
            // through near.
            if (ProvincePOIFragment.isCurrentProvince) {

                double latLoad, lonLoad;
                if (mapBoxView.getMyLocation() != null) {
                    latLoad = mapBoxView.getMyLocation().getLatitude();
                    lonLoad = mapBoxView.getMyLocation().getLongitude();
                } else {
                    latLoad = ProvincePOIFragment.latForCheck;
                    lonLoad = ProvincePOIFragment.lngForCheck;
                }


                UrlToUse = String.format(GET_POI_URL_USE_LL,
                        oauthToken[tokenIndex], vOauthToken[tokenIndex], offset, limit, latLoad, lonLoad);
            } else {

                UrlToUse = String.format(GET_POI_URL_USE_NEAR,
                        oauthToken[tokenIndex], vOauthToken[tokenIndex], offset, limit, ProvincePOIFragment.checkSpecificProvinceName(showProvince));

            }

            // URLEncoder turns the category into a query value, for example a space becomes +; an
            // empty category yields &query= with nothing after it. UTF-8 is always supported by
            // the Java platform, so the catch does not fire in practice.
            String encryptedCategory = "";
            try {
                encryptedCategory = URLEncoder.encode(ProvincePOIFragment.category, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            UrlToUse += "&query=" + encryptedCategory;

            Log.i(TAG, "UrlToUse: " + UrlToUse.replace(oauthToken[tokenIndex], "***"));
            // *********

            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, UrlToUse,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("test", "In onResponse");

                            try {
                                // meta.code is read as a string and matches is a whole-string
                                // test, so only exactly 200 passes.
                                String status = response.getJSONObject("meta").getString("code");
                                if (status.matches("200")) {
                                    Log.i("test", "In if (status.matches(\"200\")");


                                    // Only the first group's items are read; a response without
                                    // groups throws and ends in the catch below.
                                    JSONArray data = response.getJSONObject("response")
                                            .getJSONArray("groups")
                                            .getJSONObject(0)
                                            .getJSONArray("items");

                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject obj = data.getJSONObject(i);
                                        FourSquarePlaceListItem fourSquarePlaceListItem = new FourSquarePlaceListItem();

                                        // Optional fields are copied only when present. lat, lng
                                        // and name are read unconditionally, so a venue lacking
                                        // one throws, which ends the loop with the earlier places
                                        // in the list but nothing pinned.
                                        if (obj.getJSONObject("venue").getJSONObject("location").has("address")) {
                                            fourSquarePlaceListItem.setAddress(obj.getJSONObject("venue")
                                                    .getJSONObject("location")
                                                    .getString("address"));
                                        }
                                        if (obj.getJSONObject("venue").getJSONObject("location").has("city")) {
                                            Log.i("test", "obj.getJSONObject(\"venue\").getJSONObject(\"location\").getString(\"city\"): " + obj.getJSONObject("venue").getJSONObject("location").getString("city"));
                                            fourSquarePlaceListItem.setCity(obj.getJSONObject("venue")
                                                    .getJSONObject("location")
                                                    .getString("city"));
                                        }
                                        if (obj.getJSONObject("venue").getJSONObject("location").has("crossStreet")) {
                                            fourSquarePlaceListItem.setCrossStreet(obj.getJSONObject("venue")
                                                    .getJSONObject("location")
                                                    .getString("crossStreet"));
                                        }
                                        if (obj.getJSONObject("venue").has("id")) {
                                            fourSquarePlaceListItem.setId(obj.getJSONObject("venue").getString("id"));
                                        }
                                        fourSquarePlaceListItem.setLat(obj.getJSONObject("venue")
                                                .getJSONObject("location")
                                                .getString("lat"));
                                        fourSquarePlaceListItem.setLng(obj.getJSONObject("venue")
                                                .getJSONObject("location")
                                                .getString("lng"));
                                        fourSquarePlaceListItem.setName(obj.getJSONObject("venue").getString("name"));

                                        fourSquarePlaceListItem.setState(ProvincePOIFragment.province2);

                                        if (obj.getJSONObject("venue").getJSONObject("location").has("postalCode")) {
                                            fourSquarePlaceListItem.setPostalCode(obj.getJSONObject("venue")
                                                    .getJSONObject("location")
                                                    .getString("postalCode"));
                                        }

                                        // **** Image Prefix & Suffix::
                                        JSONArray photosGroups = obj.getJSONObject("venue")
                                                .getJSONObject("photos")
                                                .getJSONArray("groups");


                                        // Only the first photo of the first photo group is used.
                                        if (photosGroups.length() > 0) {

                                            JSONArray photosItems = photosGroups.getJSONObject(0).getJSONArray("items");
                                            if (photosItems.length() > 0) {
                                                JSONObject tmpForImageURL = photosItems.getJSONObject(0);
                                                prefix = tmpForImageURL.getString("prefix");
                                                suffix = tmpForImageURL.getString("suffix");

                                                fourSquarePlaceListItem.setPrefix(prefix);
                                                fourSquarePlaceListItem.setSuffix(suffix);
                                                // The image height is the width times a fixed
                                                // factor, truncated by the int cast: a width of 1000
                                                // gives 1000x381.
                                                String imageSize = width + "x" + ((int) (width * 0.3811881188));
                                                fourSquarePlaceListItem.setImageUrl(
                                                        prefix + imageSize + suffix
                                                );

                                                Log.i(TAG, "obj.getString(\"name\"): " + obj.getJSONObject("venue").getString("name"));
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
                                            // The icon URL is the first category's prefix, the
                                            // literal 120, then its suffix; pinPOI treats an empty
                                            // categoryIcon as having no icon.
                                            JSONObject icon = obj.getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getJSONObject("icon");
                                            String iconPrefix = icon.getString("prefix");
                                            String iconSuffix = icon.getString("suffix");
                                            fourSquarePlaceListItem.setCategoryIcon(iconPrefix + "120" + iconSuffix);
                                        }
                                        // Non-empty parts are joined with trailing spaces, and the
                                        // postal code is added under the same non-empty-state test
                                        // as the state: address A, no cross street, city C, state
                                        // S and postal code P give A C S P.
                                        String formattedAddress = "";
                                        if (!fourSquarePlaceListItem.getAddress().equals("")) {
                                            formattedAddress += fourSquarePlaceListItem.getAddress() + " ";
                                        }
                                        if (!fourSquarePlaceListItem.getCrossStreet().equals("")) {
                                            formattedAddress += fourSquarePlaceListItem.getCrossStreet() + " ";
                                        }
                                        if (!fourSquarePlaceListItem.getCity().equals("")) {
                                            formattedAddress += fourSquarePlaceListItem.getCity() + " ";
                                        }
                                        if (!fourSquarePlaceListItem.getState().equals("")) {
                                            formattedAddress += fourSquarePlaceListItem.getState() + " ";
                                        }
                                        if (!fourSquarePlaceListItem.getState().equals("")) {
                                            formattedAddress += fourSquarePlaceListItem.getPostalCode();
                                        }
                                        Log.i("test6", "formattedAddress: " + formattedAddress);
                                        fourSquarePlaceListItem.setFormattedAddress(formattedAddress);
                                        Log.i("test6", "fourSquarePlaceListItem.getFormattedAddress(): " + fourSquarePlaceListItem.getFormattedAddress());

                                        fourSquarePlaceList.add(fourSquarePlaceListItem);
                                    }
                                    Log.i(TAG, "fourSquarePlaceList.size(): " + fourSquarePlaceList.size());

                                    // An empty result still goes on to pinning, which clears the
                                    // old pins and adds none.
                                    if (fourSquarePlaceList.size() == 0) {
                                        Toast.makeText(context, "No content available", Toast.LENGTH_LONG).show();
                                    }

                                    // pin for each POI
                                    if (isOnline == true) {
                                        mapBoxView.removeAllAnnotations();
                                        pinPOI();
                                        handle.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                pinPOI();

                                            }
                                        }, (long) (FREEZ_RENDERMAP_TIME / 2));

                                    } else {
                                        pinPOIOffline();
                                    }

                                } else {
                                    // If API returns a code other than 200, then show pop up with error msg
                                    Log.i(TAG, "In else (status.matches(\"200\")");
                                    String  ttl = "The Application";
                                    String msg = "Sorry, have some problem on the server. Please try again";
                                    appUtils.showDialog(ttl, msg);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i(TAG, "In onErrorResponse");
                            // Rotate to the next token on auth failure
                            if (String.valueOf(error).equals("com.android.volley.AuthFailureError")) {

                                // Throwable.toString is the class name alone only when the error
                                // has no message, so only a message-less auth failure rotates.
                                // Starting at index 0, six such failures in a row use indices 1,
                                // 2, 3, 4, 5 and 0 in turn, then retries stop.
                                if (errorLimitCount < oauthToken.length) {
                                    if (tokenIndex == oauthToken.length - 1) {
                                        tokenIndex = 0;
                                    } else {
                                        tokenIndex++;
                                    }
                                    errorLimitCount++;
                                    loadPOIListForPin();
                                }
                            }
                        }
                    }


            );
            VolleySingleton.getInstance(context).addToRequestQueue(jsonReq);
        }
    }

    private void initOnlineMapView() {
        mapBoxView.setVisibility(View.VISIBLE);

    }

    private void initOfflineMapView() {
        mapView = new org.mapsforge.map.android.view.MapView(getActivity());
        relativeLayout.addView(mapView);
    }

    // *************
    private void renderMapOffline() {

        // The Mapsforge view must exist before its model, tile cache and layer are set up below,
        // so it is created first.
        initOfflineMapView();

        if (isOnline == true) {
            mapBoxView.destroyDrawingCache();
            mapBoxView.setVisibility(View.GONE);
        }

        // Records in the appstate preferences that this province was last shown offline; this
        // string is separate from the boolean in the offline preferences.
        pref.edit().putString(prov.getNAME(), "offline").commit();
        isOffline = true;
        isOnline = false;
        askLoadOffline = false;
        mapView.setVisibility(View.VISIBLE);
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        mapView.setBuiltInZoomControls(false);
        // The zoom controls allow up to 20, while the map position set further down is capped at
        // 18.
        mapView.getMapZoomControls().setZoomLevelMax((byte) 20);

        // Tile cache named mapcache, sized from the display's tile size with a screen ratio of 1
        // and the frame buffer's overdraw factor.
        tileCache = AndroidUtil.createTileCache(getActivity().getApplication(), "mapcache",
                mapView.getModel().displayModel.getTileSize(), 1.0f,
                mapView.getModel().frameBufferModel.getOverdrawFactor());

        // The reader opens the file getMapFile resolves, so the map must already have been
        // downloaded under that name.
        mapDataStore = new MapFile(getMapFile());
        tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore,
                mapView.getModel().mapViewPosition, true, true, AndroidGraphicFactory.INSTANCE);

        // copy the render theme from assets to internal storage
        try {
            // The render theme is copied from assets into the files directory on every call,
            // overwriting the old copy, since ExternalRenderTheme reads from a File.
            String fileName = "mapstyle.xml";
            InputStream file = getActivity().getApplication().getAssets().open(fileName);
            File destinationFile = new File(getActivity().getApplication().getFilesDir() + "/" + fileName);
            BufferedOutputStream buffer = new BufferedOutputStream(new FileOutputStream(destinationFile));
            byte[] byt = new byte[1024];
            int i = 0;
            long l = 0;
            while ((i = file.read(byt)) != -1) {
                buffer.write(byt, 0, i);
                l += i;
            }
            buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File styleFile = new File(getActivity().getApplication().getFilesDir(), "mapstyle.xml");
        try {
            // A missing style file is only logged.
            tileRendererLayer.setXmlRenderTheme(new ExternalRenderTheme(styleFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        mapView.getLayerManager().getLayers().add(tileRendererLayer);
        // Starts at the province centre at zoom 13, which requires prov to have a centre from the
        // lat and lon arguments.
        Double lat = prov.getCENTER().getLatitude();
        Double lon = prov.getCENTER().getLongitude();
        mapView.getModel().mapViewPosition.setCenter(new LatLong(lat, lon));
        mapView.getModel().mapViewPosition.setZoomLevel((byte) 13);
        mapView.getModel().mapViewPosition.setZoomLevelMax((byte) 18);


        if (isPrivilegeMode)
            renderOfflineMarker();


        // The location marker is placed here directly, before dowloadfinished lets the receiver
        // take over later updates.
        showCurrentLocation();
        if (firstTime) {
            dowloadfinished = true;
            firstTime = false;
        }

        // Places load last; with isOnline now false the response pins them through pinPOIOffline.
        loadPOIListForPin();
        dowloadfinished = true;

    }

    private void showCurrentLocation() {
        Log.i("location", "update");
        // The service flag comes from MainActivity, overriding what the receiver stored; without a
        // running service nothing is drawn.
        serviceState = MainActivity.serviceState;
        if (serviceState == true) {
            Drawable drawableCur = ContextCompat.getDrawable(getContext(), R.drawable.my_location);
            org.mapsforge.core.graphics.Bitmap point = AndroidGraphicFactory.convertToBitmap(drawableCur);
            org.mapsforge.map.layer.overlay.Marker current = new org.mapsforge.map.layer.overlay.Marker(
                    new LatLong(MainActivity.lat, MainActivity.lon), point, 0, 0);
            // Layer 0 is the tile layer, so the location marker lives at index 1: the old one is
            // removed only when this fragment added it, and a new one is inserted only when at
            // least one layer exists.
            if (currentMarkerAdded && mapView.getLayerManager().getLayers().size() > 1) {
                mapView.getLayerManager().getLayers().remove(1);
            }
            if (mapView.getLayerManager().getLayers().size() > 0) {
                mapView.getLayerManager().getLayers().add(1, current);
            }
            currentMarkerAdded = true;
        }
    }

    private void pinPOIOffline() {
        List<FourSquarePlaceListItem>    fourSquarePlaceList2 = fourSquarePlaceList;
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.pin);
        org.mapsforge.core.graphics.Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
        // Markers from the previous call are removed first, so each load replaces the offline pins
        // instead of adding to them.
        if (markerTmp != null) {
            for (int i = 0; i < markerTmp.length; i++) {
                mapView.getLayerManager().getLayers().remove(markerTmp[i]);
            }
        }
        if (fourSquarePlaceList2 != null) {
            InfoMarker[] marker = new InfoMarker[fourSquarePlaceList2.size()];
            for (int i = 0; i < marker.length; i++) {
                final FourSquarePlaceListItem item = fourSquarePlaceList2.get(i);
                // Places with an empty lat or lng string get no marker and leave a null slot in
                // the array.
                if (!item.getLat().equals("") && !item.getLng().equals("")) {
                    marker[i] = new InfoMarker(
                            new LatLong(
                                    Double.parseDouble(item.getLat()),
                                    Double.parseDouble(item.getLng())
                            ), bitmap, 0, 0, item.getId(),
                            new InfoMarker.OnTabMarker() {
                                @Override
                                public void OnClick(String id) {
                                    // Only one box stays: the previous one is removed before the
                                    // new one is added and remembered.
                                    if (oldInfoOffline != null) {
                                        relativeLayout.removeView(oldInfoOffline);
                                    }
                                    final LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.info_mapbox_offline, null, false);
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                    layout.setLayoutParams(params);
                                    // The minimum height is in pixels.
                                    layout.setMinimumHeight(80);
                                    TextView textView = (TextView) layout.findViewById(R.id.info_title);
                                    TextView address = (TextView) layout.findViewById(R.id.info_sub);
                                    ImageView icon = (ImageView) layout.findViewById(R.id.info_map_image);
                                    textView.setText(item.getName());
                                    // The rating is set first and then replaced by the formatted
                                    // address in both image branches.
                                    address.setText(item.getRating());
                                    if (item != null) {

                                        if (!item.getImageUrl().isEmpty()) {

                                            Picasso.with(context).load(item.getImageUrl())
                                                    .error(R.drawable.no_image_page_holder)
                                                    .placeholder(R.drawable.placeholder_land)
                                                    .resize(250, 90)
                                                    .into(icon);
                                            address.setText(item.getFormattedAddress());
                                        } else {
                                            Picasso.with(context).load(R.drawable.no_image_page_holder)
                                                    .resize(250, 90)
                                                    .into(icon);
                                            address.setText(item.getFormattedAddress());

                                        }
                                    } else {
                                        Picasso.with(context).load(R.drawable.no_image_page_holder)
                                                .resize(250, 90)
                                                .into(icon);

                                    }

                                    ImageView gotoBtn = (ImageView) layout.findViewById(R.id.info_goto);
                                    gotoBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Leaving for the detail screen also removes the open
                                            // info box.
                                            if (oldInfoOffline != null) {
                                                relativeLayout.removeView(oldInfoOffline);
                                            }
                                            Intent i = new Intent(getContext(), MapPoiDetail.class);
                                            i.putExtra("id", item.getId());
                                            i.putExtra("name", item.getName());
                                            i.putExtra("address", item.getAddress());
                                            i.putExtra("crossStreet", item.getCrossStreet());
                                            i.putExtra("lat", item.getLat());
                                            i.putExtra("lng", item.getLng());
                                            i.putExtra("city", item.getCity());
                                            i.putExtra("state", item.getState());
                                            i.putExtra("postalCode", item.getPostalCode());
                                            i.putExtra("phone", item.getPhone());
                                            i.putExtra("url", item.getUrl());
                                            i.putExtra("rating", item.getRating());
                                            i.putExtra("prefix", item.getPrefix());
                                            i.putExtra("suffix", item.getSuffix());
                                            i.putExtra("officeHours", item.getOfficeHours());
                                            i.putExtra("category", item.getCategory());
                                            i.putExtra("categoryIcon", item.getCategoryIcon());
                                            i.putExtra("formattedAddress", item.getFormattedAddress());
                                            Log.i("test", "fourSquarePlaceList2.get(position).getId(): " + item.getId());


                                            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                                            Display display = wm.getDefaultDisplay();
                                            Point size = new Point();
                                            display.getSize(size);
                                            int width = size.x;

                                            i.putExtra("imageUrl", item.getPrefix() + width + "x" + width / 2 + item.getSuffix());

                                            i.putExtra("title2", MainActivity.title.getText());
                                            startActivity(i);
                                        }
                                    });
                                    oldInfoOffline = layout;
                                    relativeLayout.addView(layout);

                                }
                            });
                }
                if (marker[i] != null) {
                    mapView.getLayerManager().getLayers().add(marker[i]);
                }
            }
            markerTmp = marker;
        }
    }

    private void renderOfflineMarker() {
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.pin);
        org.mapsforge.core.graphics.Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
        final InfoMarker[] marker = new InfoMarker[privilegeListItems.size()];
        for (int i = 0; i < marker.length; i++) {
            final PrivilegeListItem item = privilegeListItems.get(i);
            // Items still at the 0 default from loadNearMeList are skipped.
            if (item.getLat() != 0 && item.getLon() != 0) {
                marker[i] = new InfoMarker(
                        new LatLong(item.getLat(), item.getLon()),
                        bitmap, 0, 0, item.getId(),
                        new InfoMarker.OnTabMarker() {
                            @Override
                            public void OnClick(String id) {
                                // The view at child index 4 is removed as the previous info box,
                                // so this relies on how many children the layout holds before any
                                // box is added.
                                relativeLayout.removeView(relativeLayout.getChildAt(4));
                                LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.mapinfobox, null, false);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                layout.setLayoutParams(params);
                                layout.setMinimumHeight(80);
                                TrueTextView title = (TrueTextView) layout.findViewById(R.id.place_info_title);
                                TrueTextView textView = (TrueTextView) layout.findViewById(R.id.place_info_address);
                                title.setText(item.getTitle());
                                // The address is rendered as HTML.
                                textView.setText(Html.fromHtml(item.getAddress()));
                                Button gotoBtn = (Button) layout.findViewById(R.id.place_info_goto);
                                gotoBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Bundle arg = new Bundle();
                                        arg.putString("id", item.getId());
                                        saveStateID = item.getId();
                                        // The detail opens in the parent fragment's manager,
                                        // replacing the priSwitchFragment container and hiding
                                        // this map; the mappridetail back-stack entry lets Back
                                        // return here.
                                        FragmentTransaction fragTran = getParentFragment().getFragmentManager().beginTransaction();
                                        Fragment fragment2 = new PrivilegeDetailFragment();
                                        fragment2.setArguments(arg);
                                        fragTran.hide(MapVFragment2.this);
                                        fragTran.replace(R.id.priSwitchFragment, fragment2, "mappridetail");
                                        fragTran.addToBackStack("mappridetail");
                                        fragTran.commit();
                                    }
                                });
                                relativeLayout.addView(layout);
                            }
                        });
            }
            if (marker[i] != null) {
                mapView.getLayerManager().getLayers().add(marker[i]);
            }
        }
    }

    private void renderOnlineMarker() {
        // Positions are collected anew each call, so only markers of this call are checked for
        // overlap.
        markerLatLonList.clear();
        mapItemIDMarkerID = new HashMap<>();



        for (int i = 0; i < privilegeListItems.size(); i++) {
            PrivilegeListItem item = privilegeListItems.get(i);

            // shift overlapping markers around the original point, widening each round
            int status = 0;
            int countMarker = 1;
            // Each case acts on the already-moved point: case 0 adds n steps to lat and case 1
            // takes the same n away, case 2 takes n from lon and case 3 adds them back, then n
            // grows. From 13.0, 100.0 the tries are lat 13.0003, the original, lon 99.9997, the
            // original, then lat 13.0006, and so on until a point is free; the result is written
            // back into the item.
            while (isInLatLonList(item.getLat(), item.getLon())){
                switch (status) {
                    case 0:
                        item.setLat(item.getLat()+(moveDistance*countMarker));
                        break;
                    case 1:
                        item.setLat(item.getLat()-(moveDistance*countMarker));
                        break;
                    case 2:
                        item.setLon(item.getLon()-(moveDistance*countMarker));
                        break;
                    case 3:
                        item.setLon(item.getLon() + (moveDistance * countMarker));
                        break;
                }
                status++;
                if(status==4){
                    status = 0;
                    countMarker++;
                }
            }

            markerLatLonList.add(new LatLng(item.getLat(), item.getLon()));
            com.mapbox.mapboxsdk.annotations.MarkerOptions marker = new com.mapbox.mapboxsdk.annotations.MarkerOptions();
            marker.position(new LatLng(item.getLat(), item.getLon()));
            marker.title(item.getTitle());
            mapBoxView.addMarker(marker);
            mapItemIDMarkerID.put(item.getTitle(), item.getId());
        }


        // This adapter looks places up in fourSquarePlaceList by title, so a privilege marker
        // whose title matches no place shows only the placeholder image.
        mapBoxView.setInfoWindowAdapter(new MapView.InfoWindowAdapter() {

            @Nullable
            @Override
            public View getInfoWindow(@NonNull final Marker marker) {
                View v = LayoutInflater.from(context).inflate(R.layout.info_mapbox, null);
                TextView title = (TextView) v.findViewById(R.id.info_title);
                ImageView go = (ImageView) v.findViewById(R.id.info_goto);
                ImageView thum = (ImageView) v.findViewById(R.id.info_map_image);
                TextView sub = (TextView) v.findViewById(R.id.info_sub);

                title.setText(marker.getTitle());
                String id = String.valueOf(marker.getTitle());
                List<FourSquarePlaceListItem> placeList = fourSquarePlaceList;

                Log.i("test4", "marker.getTitle():" + marker.getTitle());
                FourSquarePlaceListItem fItem = null;
                for (int i = 0; i < placeList.size(); i++) {
                    String name = String.valueOf(placeList.get(i).getName());
                    Log.i("test4", "Name: " + name);
                    Log.i("test4", "id: " + id);
                    Log.i("test4", "name.equals(id): " + name.equals(id));
                    Log.i("test4", "name==(id): " + String.valueOf(name == id));
                    if ((name).equalsIgnoreCase(id)) {

                        fItem = placeList.get(i);
                        break;

                    }
                }
                if (fItem != null) {
                    if (!fItem.getImageUrl().isEmpty()) {
                        Picasso.with(context)
                                .load(fItem.getImageUrl())
                                .resize(250, 90)
                                .into(thum);
                    } else {
                        Picasso.with(context)
                                .load(R.drawable.placeholder_land)
                                .resize(250, 90)
                                .into(thum);
                    }

                    // The subtitle shows the rating, whereas pinPOI's adapter shows the formatted
                    // address.
                    sub.setText("Rating: " + fItem.getRating());
                } else {
                    Picasso.with(context)
                            .load(R.drawable.placeholder_land)
                            .resize(250, 90)
                            .into(thum);

                }

                final FourSquarePlaceListItem finalFItem = fItem;
                go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A privilege pin has no place behind it.
                        if (finalFItem == null) return;

                        Intent i = new Intent(getContext(), MapPoiDetail.class);
                        i.putExtra("address", finalFItem.getAddress());
                        i.putExtra("city", finalFItem.getCity());
                        i.putExtra("crossStreet", finalFItem.getCrossStreet());
                        i.putExtra("id", finalFItem.getId());
                        Log.i(TAG, "fourSquarePlaceList3.get(position).getId(): " + finalFItem.getId());

                        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int width = size.x;

                        i.putExtra("imageUrl", finalFItem.getPrefix() + width + "x" + width / 2 + finalFItem.getSuffix());
                        i.putExtra("lat", finalFItem.getLat());
                        i.putExtra("lng", finalFItem.getLng());
                        i.putExtra("name", finalFItem.getName());
                        i.putExtra("state", finalFItem.getState());
                        i.putExtra("url", finalFItem.getUrl());
                        i.putExtra("phone", finalFItem.getPhone());
                        i.putExtra("rating", finalFItem.getRating());
                        i.putExtra("formattedAddress", finalFItem.getFormattedAddress());


                        i.putExtra("title2", MainActivity.title.getText());

                        startActivity(i);
                    }
                });


                return v;
            }
        });

    }

    private boolean isInLatLonList(double lat, double lon) {
        for (int i = 0; i < markerLatLonList.size(); i++) {
            LatLng mark = markerLatLonList.get(i);
            // Exact double comparison: only points equal in both coordinates count as taken, so
            // markers 0.00001 degrees apart stay where they are.
            if (lat == mark.getLatitude() && lon == mark.getLongitude()) {
                return true;
            }
        }
        return false;
    }

    private File getMapFile() {
        File file = new File(getActivity().getApplication().getFilesDir(), mapFile);
        return file;
    }
    // *****  END loadOfflineMap

    @Override
    public void onPause() {
        // Set before anything else so onResume knows it follows a pause.
        fromOnPause = true;
        super.onPause();
        if (mapBoxView != null) {
            mapBoxView.onPause();
        }

        Log.i("map", "onPause");

        // Pairs with the registration in onResume, so the receiver is active only while the
        // fragment is resumed.
        getActivity().unregisterReceiver(receiver);

        // The offline centre and zoom go into the arguments bundle, which lives as long as the
        // fragment, and onResume reads them back from there.
        if (isOffline == true) {
            Double lat = mapView.getModel().mapViewPosition.getCenter().latitude;
            Double lon = mapView.getModel().mapViewPosition.getCenter().longitude;
            getArguments().putDouble("curlat", lat);
            getArguments().putDouble("curlon", lon);
            getArguments().putByte("zoom", mapView.getModel().mapViewPosition.getZoomLevel());

        }

        saveState = true;

        if (isOffline == true) {
        }
        // The next showCurrentLocation therefore inserts at index 1 without first removing a
        // layer.
        currentMarkerAdded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapBoxView != null) {
            mapBoxView.onResume();
        }
        Log.i("map", "onResume");
        // Listens for broadcasts whose action is MainActivity's class name; their lat, lon and
        // serviceState extras feed the receiver.
        getActivity().registerReceiver(receiver, new IntentFilter(MainActivity.class.getName()));
        System.gc();

        // After a pause, the offline map gets its saved position back, while an online map redraws
        // the places.
        if (isOffline == true) {
            if (saveState) {
                System.gc();
                if (Filter.outOfFilter || fromOnPause) {
                    if (isFromMainPoiDetailFragment2) {
                        isFromMainPoiDetailFragment2 = false;
                    } else {
                        Filter.outOfFilter = false;
                        fromOnPause = false;
                    }
                }

                // restore saved position
                mapView.getModel().mapViewPosition.setCenter(new LatLong(getArguments().getDouble("curlat"), getArguments().getDouble("curlon")));
                mapView.getModel().mapViewPosition.setZoomLevel(getArguments().getByte("zoom"));
            }
        } else if (isOnline == true) { // if is online (default )

            if (saveState) {
                pinPOI();
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        Log.i("map", "onStop");
        if (mapBoxView != null) {
            mapBoxView.onStop();

            // Centre and zoom are captured while the Mapbox view still exists, for onCreateView
            // and renderMapOnline to reuse.
            mapSaveState.putDouble("lat", mapBoxView.getCenterCoordinate().getLatitude());

            mapSaveState.putDouble("lon", mapBoxView.getCenterCoordinate().getLongitude());

            mapSaveState.putDouble("zoom", mapBoxView.getZoom());

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapBoxView != null) {
            // Mapbox stores its own state in the same bundle; the fragment adds nothing of its
            // own.
            mapBoxView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        if (mapBoxView != null) {
            mapBoxView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapBoxView != null) {
            mapBoxView.onDestroy();
            mapBoxView.destroyDrawingCache();
            // Nulling the field makes the null checks in the other lifecycle methods skip the
            // Mapbox calls.
            mapBoxView = null;
        }

        Log.i("mapbox", "Map Destroy");
        Log.i("profile", "destroy");
        // Offline resources are released in reverse order of creation: the layer leaves the layer
        // list, then the layer and its tile cache are destroyed.
        if (isOffline == true) {
            if (mapView != null) {
                mapView.getLayerManager().getLayers().remove(tileRendererLayer);
                tileRendererLayer.onDestroy();
                tileCache.destroy();
            }
        }
        saveState = false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_STORAGE_ASK_PERMISSIONS) {
            // Only the first result is checked; an empty array, as after an interrupted request,
            // counts as denied.
            int grantResult = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
            if (grantResult == PackageManager.PERMISSION_GRANTED)
                new DownloadFileAsyncTask().execute(downloadUri.toString());
        } else if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            int grantResult = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
            // A granted location permission loads the places but does not turn on the Mapbox
            // location layer; a denial hides the filter button.
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                loadPOIListForPin();
            } else {
                MainActivity.setShowFilterBtn(false);
            }
        }

    }

    /**
     * Downloads the map file to destinationUri behind a horizontal progress dialog; the result is
     * null on success or cancellation and the exception text after an I/O error.
     */
    class DownloadFileAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dialog creation is posted to the handler; progress updates are posted to the same
            // handler, so they queue behind it and always find the dialog built.
            h.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMax(100);
                    progressDialog.setMessage("Downloading offline map");
                    progressDialog.setTitle("The Application");
                    progressDialog.setIcon(R.drawable.appicon);
                    progressDialog.setProgressStyle(
                            ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog cancels the task with interruption;
                            // doInBackground checks isCancelled before opening the output and
                            // between reads.
                            DownloadFileAsyncTask.this.cancel(true);
                        }
                    });
                    progressDialog.show();
                }
            });
        }

        @Override
        protected String doInBackground(String... mapurl) {
            try {
                URL url = new URL(mapurl[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // The length comes from this first connection, while the bytes come from a second
                // stream that openStream opens; getContentLength is -1 when the server sends no
                // length.
                int lenghtOfFile = conection.getContentLength();
                conection.getHeaderField("content-length");
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = null;
                if (!isCancelled())
                    output = new FileOutputStream(destinationUri.toString());
                else {
                    input.close();
                    return null;

                }
                byte data[] = new byte[1024];

                double total = 0;
                int count = 0;
                while ((count = input.read(data)) != -1) {
                    // A cancellation seen between reads flushes and closes both streams and
                    // returns null.
                    if (isCancelled()) {
                        output.flush();
                        output.close();
                        input.close();
                        return null;
                    }
                    total += count;
                    Log.i("loadmap", "Total : " + total);
                    // Progress is the rounded percentage of bytes read so far: 512 KiB of a 2 MiB
                    // file publishes 25.
                    publishProgress("" + Math.round((total / lenghtOfFile) * 100));
                    output.write(data, 0, count);
                }
                // flush and close the streams
                output.flush();
                output.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
                // The exception text is the failure signal onPostExecute checks for.
                return e.toString();
            }

            return null;
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            this.cancel(true);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            Log.i("mapbox", "onProgress : " + values[0]);

            h.post(new Runnable() {
                @Override
                public void run() {
                    // Progress travels as a String, so it is parsed back to an int for the dialog.
                    progressDialog.setProgress(Integer.parseInt(values[0]));
                }
            });
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                // The download failed: no city, no offline flag and no partial file.
                new File(destinationUri.toString()).delete();
                progressDialog.dismiss();
                Toast.makeText(getContext(), "Cannot download the map. Please try again.", Toast.LENGTH_LONG).show();
                return;
            }
            // In select-map mode the city row is stored and the thumbnail saved, with the dialog
            // left open until storeImage finishes; otherwise the offline flag is set and the map
            // is shown offline right away.
            if (isSelectMapMode) {
                mydb.insertCity(stateID, showProvince, mapURL, mapFileName, imageTop, thumnail, prov.getCENTER().getLatitude() + "", prov.getCENTER().getLongitude() + "");
                new storeImage().execute();
            } else {
                progressDialog.dismiss();
                MapVFragment2.this.offline.edit().putBoolean(prov.getNAME(), true).commit();
                renderMapOffline();
            }


        }
    }

    /**
     * Fetches the province thumbnail with Glide on the background thread and stores it under the
     * province name, then marks the province downloaded and leaves this screen with a back press.
     */
    class storeImage extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // get blocks this background thread until Glide has the bitmap; an interruption or
                // a failed load is only logged and no file is written.
                Bitmap theBitmap = Glide.
                        with(context).
                        load(thumnail).
                        asBitmap().
                        into(-1, -1).
                        get();
                storeImage(theBitmap, showProvince);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            h.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
            // The offline flag is set whether or not the thumbnail was saved.
            MapVFragment2.this.offline.edit().putBoolean(prov.getNAME(), true).commit();
            ProvinceListFragment.onPopStack = true;
            getActivity().onBackPressed();
        }
    }

    // ***************
    //showAskDownloadDialog
    private void showAskDownloadDialog() {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        alertBuilder.setTitle("The Application")
                .setMessage("Download offline map?")
                .setCancelable(true)
                .setIcon(R.drawable.appicon)
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Writing to external storage must be granted first; when it is not,
                        // onRequestPermissionsResult starts the download once the grant arrives.
                        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_ASK_PERMISSIONS);
                        } else {
                            // :: ---->> start DOWNLOAD
                            new DownloadFileAsyncTask().execute(downloadUri.toString());
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }


                });
        android.support.v7.app.AlertDialog alert = alertBuilder.create();

        alert.show();
    }

    //*************
    //storeImage
    private void storeImage(Bitmap image, String city) {
        // The file is named after the province in the app's files directory.
        File pictureFile = getOutputMediaFile(city);
        if (pictureFile == null) {
            Log.d("image", "Error creating media file, check storage permissions: ");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.i("image", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.i("image", "Error accessing file: " + e.getMessage());
        }
    }

    private File getOutputMediaFile(String pictureName) {
        File mediaFile = new File(context.getFilesDir() + "/" + pictureName);
        return mediaFile;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.gc();
        // Runs only for the USE_FILTER request with RESULT_OK: the tab bar and filter button give
        // way to the search field, the back button restores them, and the chosen category is
        // loaded.
        if (requestCode == USE_FILTER && resultCode == Activity.RESULT_OK) {

            FragmentTabHost tabHost = MainActivity.tabHost;
            tabHost.getTabWidget().setVisibility(View.GONE);
            filterBtn.setVisibility(View.INVISIBLE);
            EditText searchField = MainActivity.setShowSearchField(true);
            searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    hideKeyboard(v);


                }
            });
            searchField.setText(data.getStringExtra("searchFieldText"));
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        if (connection.isConnectingToInternet()) {
                            ProvincePOIFragment.category = String.valueOf(v.getText());
                            final ProgressDialog loadDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
                            loadDialog.setCancelable(false);
                            loadDialog.show();
                            mapBoxView.removeAllAnnotations();
                            loadPOIListForPin();
                            handle.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadDialog.dismiss();
                                }
                            }, FREEZ_RENDERMAP_TIME);
                        } else {
                            Toast.makeText(context, "Please connect internet.", Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                    return false;
                }
            });

            RelativeLayout backBtn = MainActivity.setShowBackBtn(true);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.setShowSearchField(false);
                    FragmentTabHost tabHost = MainActivity.tabHost;
                    tabHost.getTabWidget().setVisibility(View.VISIBLE);

                    if (connection.isConnectingToInternet()) {
                        ProvincePOIFragment.category = "";
                        final ProgressDialog loadDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
                        loadDialog.setCancelable(false);
                        loadDialog.show();
                        mapBoxView.removeAllAnnotations();
                        loadPOIListForPin();
                        handle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadDialog.dismiss();
                            }
                        }, FREEZ_RENDERMAP_TIME);
                    } else {
                        Toast.makeText(context, "Please connect internet.", Toast.LENGTH_LONG).show();
                    }

                    // The filter button wired here launches Filter for a result with the current
                    // filterKey, so its answer comes back to this method.
                    filterBtn = MainActivity.setShowFilterBtn(true);
                    filterBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            flag_loading = false;
                            Intent i = new Intent(context, Filter.class);
                            i.putExtra("filterKey", ProvincePOIFragment.filterKey);
                            startActivityForResult(i, USE_FILTER);
                        }

                    });
                    // The back button now acts as plain back: it hides itself and dispatches a
                    // back key press and release to the activity.
                    RelativeLayout backBtn = MainActivity.setShowBackBtn(true);
                    backBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity.setShowBackBtn(false);
                            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                        }
                    });
                }
            });

            // filterKey falls back to 0 when the extra is missing; the category is stored as
            // given, and an empty one clears the query.
            ProvincePOIFragment.filterKey = data.getIntExtra("filterKey", 0);
            String intentCategory = data.getStringExtra("category");
            if (intentCategory.equals("")) {
                ProvincePOIFragment.category = "";
            } else {
                ProvincePOIFragment.category = intentCategory;
            }
            if (connection.isConnectingToInternet()) {
                final ProgressDialog loadDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
                loadDialog.setCancelable(false);
                loadDialog.show();
                mapBoxView.removeAllAnnotations();
                loadPOIListForPin();
                handle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadDialog.dismiss();
                    }
                }, FREEZ_RENDERMAP_TIME);
            } else {
                Toast.makeText(context, "Please connect internet.", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void hideKeyboardV2() {
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onDetach() {
        // Bitmaps cached by the Mapsforge graphic factory are released together with the view.
        AndroidGraphicFactory.clearResourceMemoryCache();
        if (mapView != null) {
            mapView.destroy();
        }
        // Clearing the static root makes the next onCreateView inflate and set up a fresh view.
        root = null;
        super.onDetach();
    }

}
