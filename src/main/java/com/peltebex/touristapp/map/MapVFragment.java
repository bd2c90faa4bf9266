/*
 * Shows a province map in one of two engines and pins nearby places on whichever one is live: an
 * online map from the Mapbox SDK, or an offline mapsforge map drawn from a downloaded map file.
 * onCreateView builds the view once per attach (the static root guards this), works out a starting
 * position, and calls renderMapOnline or renderMapOffline. renderMapOffline always calls
 * loadPOIListForPin, and renderMapOnline does so once a location permission is held; the
 * Foursquare explore response fills the static fourSquarePlaceList and goes to pinPOI when online
 * or pinPOIOffline when offline. In privilege mode a second list, privilegeListItems, is fetched
 * by loadNearMeList and drawn by renderOnlineMarker or renderOfflineMarker. The isOffline and
 * isOnline flags decide which engine each method touches, and DownloadFileAsyncTask writes the map
 * file to the same path that getMapFile later opens.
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
import com.mapbox.mapboxsdk.constants.MyBearingTracking;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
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
 * Expects an arguments Bundle with stateid, imagetop, selectmode, isoffline, province, thumnail,
 * privilege, url and filename, and optionally lat and lon as strings. onCreate and onCreateView
 * call getArguments() with no null check, so the fragment must be created with a Bundle. Missing
 * boolean keys read as false.
 */
public class MapVFragment extends Fragment {

    //Lat Lng Bangkok
    private static final double BKK_LAT = 13.762320;
    private static final double BKK_LON = 100.568428;
    /**
     * Step in degrees by which renderOnlineMarker shifts a privilege pin that lands exactly on an
     * earlier one. 0.0003 degrees of latitude is roughly 33 m, so nudged pins stay next to their
     * true spot.
     */
    private static final double moveDistance = 0.0003;
    /**
     * String.format in loadNearMeList fills this with the language code, the latitude and the
     * longitude, in that order. All three use %s, so the doubles appear in Double.toString form,
     * for example 13.76232 and 100.568428.
     */
    private static final String GET_NEARME_API = "http://nearme-api.example/Contents/nearme?catagory_id=4626&ln=%s&offset=0&limit=50&lat=%s&lng=%s&radius=5";
    /**
     * Static, so every instance shares it. Each loadPOIListForPin call replaces it with a new
     * empty list before its request is sent. pinPOI, pinPOIOffline and both info-window adapters
     * read whatever it holds at that moment, which can be the empty list while a response is still
     * pending.
     */
    public static List<FourSquarePlaceListItem> fourSquarePlaceList;
    // Picasso holds a Target only weakly: each pin's Target stays here until its icon has come.
    private final List<Target> iconTargets = new ArrayList<>();

    /**
     * Delay in ms before each "Loading..." dialog is dismissed. The dialogs close on this timer,
     * not when a request completes, so a slow response can still be adding pins after the dialog
     * is gone.
     */
    private static final int FREEZ_RENDERMAP_TIME = 3000;
    /**
     * The two request codes that onRequestPermissionsResult tells apart: the location request lets
     * pin loading continue, and the storage request starts the map download.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1000;
    private static final int REQUEST_STORAGE_ASK_PERMISSIONS = 1011;
    /**
     * Request code used only by the filter button created in onActivityResult's back-button
     * handler. Only a RESULT_OK reply carrying this code applies a new filter.
     */
    private static final int USE_FILTER = 999;

    /**
     * Both formats take the token, its v value, offset and limit in that order. The first ends
     * with a latitude,longitude pair and the second with a place name. loadPOIListForPin appends
     * &query= after either.
     */
    private static final String GET_POI_URL_USE_LL = "https://api.foursquare.com/v2/venues/explore?oauth_token=%s&v=%s&venuePhotos=1&locale=en&offset=%d&limit=%d&ll=%s,%s";
    private static final String GET_POI_URL_USE_NEAR = "https://api.foursquare.com/v2/venues/explore?oauth_token=%s&v=%s&venuePhotos=1&locale=en&offset=%d&limit=%d&near=%s";

    static final String TAG = "MapVFragment";
    /**
     * Static, so the inflated view outlives a single instance. onCreateView builds and wires the
     * UI only while root is null, and onDetach clears it so the next attach rebuilds everything.
     */
    public static View root;
    private org.mapsforge.map.android.view.MapView mapView;
    private MapView mapBoxView;
    /**
     * The appstate preferences: they hold the language read by loadNearMeList and a per-province
     * "offline" string that renderMapOffline writes.
     */
    private SharedPreferences pref;
    private RelativeLayout relativeLayout;
    /**
     * isOffline and isOnline say which engine is live; renderMapOnline and renderMapOffline set
     * them together. dowloadfinished only becomes true in renderMapOffline, and it is what lets
     * the receiver and gotoCurrentLocation touch mapView. currentMarkerAdded tells
     * showCurrentLocation that a position marker sits at layer index 1. firstTime holds back the
     * no-location toast until a render path clears it.
     */
    private boolean isOffline, isOnline, askLoadOffline, dowloadfinished = false, currentMarkerAdded = false, firstTime = true;
    private Context context;
    /**
     * mapFile is the name, inside the app's files directory, that getMapFile opens. It equals
     * mapFileName, which is the name the download writes to. prefix and suffix keep the last venue
     * photo parts that were parsed.
     */
    private String mapFile, mapURL, mapFileName, stateID, prefix, suffix;
    /**
     * downloadUri is parsed from the url argument. destinationUri only wraps the absolute path
     * files-dir/filename, and its toString() is used directly as a file path by the download and
     * by the failure cleanup.
     */
    private Uri downloadUri, destinationUri;
    private ProgressDialog progressDialog;
    private TileCache tileCache;
    private TileRendererLayer tileRendererLayer;
    private MapDataStore mapDataStore;
    /**
     * Last known position. onCreateView seeds it from arguments or fallbacks, and the broadcast
     * receiver and Mapbox location fixes overwrite it. loadNearMeList and the online branch of
     * gotoCurrentLocation use it as their point.
     */
    private double lon, lat;
    private double mapSize;
    private DBHelper mydb;
    /**
     * Per-province booleans keyed by province name. An entry is true only after a complete
     * download, either directly or after the thumbnail step in select mode. The download button
     * and dialogSelectMap both read it.
     */
    private SharedPreferences offline;
    private NetworkConnection connection;
    /**
     * Only the name is always set. The center is set only when lat and lon arguments arrive, and
     * it is the camera target of both render paths and the coordinates saved in the city row.
     */
    private Province prov;
    private Button currentBtn;
    private boolean serviceState = false;
    private String imageTop;
    private String thumnail;
    private String showProvince;
    private String saveStateID;
    private boolean saveState = false;
    private boolean isPrivilegeMode;
    private ImageView downloadBtn;
    /**
     * Screen width in pixels, measured once in onCreateView. loadPOIListForPin uses it to size
     * venue photo URLs.
     */
    private int width;
    /**
     * Read from the selectmode argument. After a successful download, true saves a city row and a
     * thumbnail before leaving; false renders the offline map in place.
     */
    Boolean isSelectMapMode = true;

    /**
     * Created on the main thread together with the fragment, so runnables the download tasks post
     * here run on the UI thread, in the order they were posted.
     */
    private Handler h = new Handler();

    private boolean isFromMainPoiDetailFragment2=false;

    /**
     * Positions already taken in the current renderOnlineMarker pass. It is cleared at the start
     * of each pass and searched by isInLatLonList.
     */
    List<LatLng> markerLatLonList = new ArrayList<LatLng>();
    /**
     * Maps privilege title to id and is rebuilt on each renderOnlineMarker pass. A later item with
     * the same title overwrites the earlier entry.
     */
    HashMap<String, String> mapItemIDMarkerID;

    /**
     * Each loadNearMeList response appends to this list and nothing here clears it.
     * renderMapOnline fetches only while the list is empty; otherwise it redraws from it.
     */
    public List<PrivilegeListItem> privilegeListItems;
    private AppUtils appUtils;
    Handler handle = new Handler();
    /**
     * Page size and start of the explore request. Nothing in this class changes them, so each load
     * asks for the first 30 venues.
     */
    int limit = 30;
    int offset = 0;
    boolean flag_loading = false;
    int filterKey = 0;
    String category = "";
    Button filterBtn;
    /**
     * Read pairwise with vOauthToken at tokenIndex, so the two arrays must keep the same length
     * and order.
     */
    String[] oauthToken = {"YOUR_FOURSQUARE_OAUTH_TOKEN_1", "YOUR_FOURSQUARE_OAUTH_TOKEN_2",
            "YOUR_FOURSQUARE_OAUTH_TOKEN_3","YOUR_FOURSQUARE_OAUTH_TOKEN_4",
            "YOUR_FOURSQUARE_OAUTH_TOKEN_5","YOUR_FOURSQUARE_OAUTH_TOKEN_6"};
    String[] vOauthToken = {"20160905", "20160902", "20160930","20160930","20160930","20160930"};
    /**
     * tokenIndex moves forward on each auth failure and wraps from the last entry to 0.
     * errorLimitCount only ever grows, so over the fragment's life at most oauthToken.length (six)
     * auth-failure retries are made.
     */
    int tokenIndex = 0;
    int errorLimitCount = 0;

    Bitmap b1;
    Bitmap bm;
    /**
     * Holds the Mapbox center and zoom written in onStop. onCreate creates it empty, so before the
     * first onStop every getDouble returns 0.0 and containsKey("lat") is false.
     */
    Bundle mapSaveState;

    /**
     * fromOnPause is set in onPause and cleared again during onResume's offline restore.
     */
    private boolean fromOnPause = false;
    private boolean isFromMainPoiDetailFragment = false;

    //Receives location updates broadcast by MainActivity
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The extras are optional. Without them the fields keep their old values, but the
            // marker refresh below still happens.
            if (bundle != null) {
                lat = bundle.getDouble("lat");
                lon = bundle.getDouble("lon");
                serviceState = bundle.getBoolean("serviceState");
            }
            // Only renderMapOffline sets dowloadfinished, so this guard stops showCurrentLocation,
            // which works on the offline mapView, from running before that view exists.
            // showCurrentLocation then reads MainActivity's static position, not the lat and lon
            // stored just above.
            if (dowloadfinished) {
                showCurrentLocation();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mapsforge graphic factory has to exist before any mapsforge MapView, bitmap
        // conversion or TileRendererLayer is created later in this fragment.
        AndroidGraphicFactory.createInstance(getActivity().getApplication());
        Log.i("profile", "onCreate");

        // A new bundle per instance, so camera state saved in onStop only carries over while this
        // same instance rebuilds its view.
        mapSaveState = new Bundle();

        context = getActivity().getApplicationContext();
        askLoadOffline = false;
        isOffline = false;
        isOnline = false;
        // Every argument is read without a containsKey check, so missing strings come back as
        // null.
        stateID = getArguments().getString("stateid");
        imageTop = getArguments().getString("imagetop");
        isSelectMapMode = getArguments().getBoolean("selectmode");
        isOffline = getArguments().getBoolean("isoffline");
        privilegeListItems = new ArrayList<>();
        connection = new NetworkConnection(context, getActivity());
        mydb = new DBHelper(context);
        // Both preference files are opened through the application context, so their values are
        // shared with the rest of the app.
        pref = getActivity().getApplication().getSharedPreferences("appstate", Context.MODE_PRIVATE);
        offline = getActivity().getApplication().getSharedPreferences("offline", Context.MODE_PRIVATE);
        appUtils = new AppUtils(context, getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        if (root == null) {
            // The whole block that follows, including listeners and the first render, runs only on
            // this inflation. While root is non-null a later onCreateView returns the existing
            // view untouched.
            root = inflater.inflate(R.layout.mapdisplay_layout, container, false);
            FragmentTabHost tabHost = MainActivity.tabHost;
            tabHost.getTabWidget().setVisibility(View.VISIBLE);
            Log.i("map", "onCreateView");
            System.gc();
            //Get Width for download image
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
                // MainActivity.isSearch chooses the toolbar mode. Outside search, the filter
                // button starts Filter with startActivity, so no result comes back here. Inside
                // search, the search field's IME search action reloads pins for the typed text.
                if (!MainActivity.isSearch) {
                    filterBtn = MainActivity.setShowFilterBtn(true);
                    filterBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            flag_loading = false;
                            Intent intent = new Intent(context, Filter.class);
                            // Set before Filter starts, so the next time the view is built here it
                            // takes the search branch.
                            MainActivity.isSearch = true;
                            startActivity(intent);
                        }
                    });
                } else {
                    MapSearchActivity.searchField.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                                if (connection.isConnectingToInternet()) {
                                    // The typed text becomes the shared category that
                                    // loadPOIListForPin URL-encodes into &query=.
                                    ProvincePOIFragment.category = String.valueOf(v.getText());
                                    final ProgressDialog loadDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
                                    loadDialog.setCancelable(false);
                                    loadDialog.show();
                                    // Existing Mapbox pins are removed first. The new request adds
                                    // markers when its response arrives, and the dialog closes
                                    // after FREEZ_RENDERMAP_TIME whether or not that has happened.
                                    mapBoxView.removeAllAnnotations();
                                    loadPOIListForPin();
                                    handle.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadDialog.dismiss();
                                        }
                                    }, FREEZ_RENDERMAP_TIME);
                                    hideKeyboardV2();

                                } else {
                                    Toast.makeText(context, "Please connect internet.", Toast.LENGTH_LONG).show();
                                }

                                // Returning true consumes the search action so the keyboard's
                                // default handling does not run as well.
                                return true;
                            }
                            return false;
                        }
                    });
                }

            //Show wait for load POI before render map
            relativeLayout = (RelativeLayout) root.findViewById(R.id.mapdisplayLayout);
            // This dialog covers map setup. The posted runnable runs after onCreateView has
            // returned, and by then currentBtn below has been assigned.
            final ProgressDialog loadDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
            loadDialog.setCancelable(false);
            loadDialog.show();
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // For the user's current province the camera moves to the device position; for
                    // any other province the locate button is hidden instead.
                    if (ProvincePOIFragment.isCurrentProvince) {
                        gotoCurrentLocation();
                    } else {
                        currentBtn.setVisibility(View.INVISIBLE);
                    }
                    loadDialog.dismiss();
                }
            }, FREEZ_RENDERMAP_TIME);

            mapBoxView = (MapView) root.findViewById(R.id.mapboxview);
            mapBoxView.setAccessToken(getResources().getString(R.string.accessToken));
            // The Mapbox view needs its own onCreate before any camera call. Its onResume,
            // onPause, onStop, onSaveInstanceState, onLowMemory and onDestroy are forwarded from
            // this fragment's matching methods.
            mapBoxView.onCreate(savedInstanceState);
            //get current Map State
            if (mapSaveState != null) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(mapSaveState.getDouble("lat"), mapSaveState.getDouble("lon")))
                        .zoom(Math.round(mapSaveState.getDouble("zoom")))
                        .build();
                mapBoxView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

            currentBtn = (Button) root.findViewById(R.id.current);
            downloadBtn = (ImageView) root.findViewById(R.id.downloadmap_btn);

            // The GPS provider must be enabled. If it is off the user gets a toast and the camera
            // stays where it is.
            currentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Toast.makeText(context, "Please enable GPS service. ", Toast.LENGTH_SHORT).show();
                    } else {
                        gotoCurrentLocation();
                    }
                }
            });

            showProvince = getArguments().getString("province");
            thumnail = getArguments().getString("thumnail");
            prov = new Province();
            prov.setNAME(showProvince);
            // Arguments carry lat and lon as strings. Only this branch sets the province center
            // that renderMapOnline and renderMapOffline move to.
            if(getArguments().containsKey("lat")){
                lat = Double.parseDouble(getArguments().getString("lat"));
                lon = Double.parseDouble(getArguments().getString("lon"));
                prov.setCENTER(new LatLng(lat, lon));
            }else{
                // Without position arguments: if the location service is not running, use the
                // Mapbox fix, or the fallback constants when there is none; if it is running, use
                // MainActivity's static position.
                if(!serviceState){
                    if(mapBoxView.getMyLocation() != null){
                        lat = mapBoxView.getMyLocation().getLatitude();
                        lon = mapBoxView.getMyLocation().getLongitude();
                    }else{
                        lat = BKK_LAT;
                        lon = BKK_LON;
                    }
                }else{
                    lat = MainActivity.lat;
                    lon = MainActivity.lon;
                }
            }


            if (isOffline) {
                isOnline = false;
            }

            // Privilege mode overrides the isoffline argument and always uses the online engine.
            isPrivilegeMode = getArguments().getBoolean("privilege");
            if (isPrivilegeMode) {
                isOnline = true;
                isOffline = false;
            }

            mapURL = getArguments().getString("url");
            mapFileName = getArguments().getString("filename");
            downloadUri = Uri.parse(mapURL);
            // The download destination and the file getMapFile later opens are the same path: the
            // files directory plus the filename argument.
            destinationUri = Uri.parse(getActivity().getApplication().getFilesDir() + "/" + mapFileName);
            mapFile = mapFileName;

            // Outside privilege mode the isoffline argument chooses the engine, and a province
            // whose offline flag is already set hides the download button.
            if (!isPrivilegeMode) {
                if (askLoadOffline) {
                    if (MainActivity.getMainCurrentTab() == 1 && MapViewFragment.getCurrentTab() == 1) {//Open from MapView
                        dialogSelectMap();
                    }
                } else {
                    if (isOffline) {
                        renderMapOffline();

                    } else {
                        renderMapOnline();

                    }
                }

                // The offline flag is written only after a completed download, so a failed or
                // cancelled download keeps the button visible.
                boolean hasMap = offline.getBoolean(prov.getNAME(), false);
                if (hasMap) {
                    downloadBtn.setVisibility(View.INVISIBLE);
                }
            } else {
                renderMapOnline();
                downloadBtn.setVisibility(View.INVISIBLE);
            }

            // The button only opens a confirmation dialog. That dialog checks or requests storage
            // permission before any download begins.
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showAskDownloadDialog();
                }
            });
            Log.i("test3", "before pinPOI");

        }

        return root;
    }


    private void setup() {
    }

    /**
     * Adds one Mapbox marker per entry of fourSquarePlaceList. An entry without a category icon
     * gets a plain red pin at once; every other entry gets its icon composited onto the pin when
     * Picasso delivers it, so those markers can appear in download order rather than list order.
     * The list is captured as places at the start, so every marker belongs to the list that
     * existed when the call began, even if a new load replaces the static field meanwhile. The
     * call ends by installing the info-window adapter for all markers.
     */
    private void pinPOI() {
        Log.i(TAG, "in pinPOI");
        final List<FourSquarePlaceListItem> places = fourSquarePlaceList;
        if (places == null) {
            Log.i(TAG, "in if");
        } else {
            Log.i(TAG, "in else");


            for (int i = 0; i < places.size(); i++) {
                Log.i(TAG, "in for : " + i);
                // Each Target captures its own list position so its callback can read the matching
                // place later.
                final int finalI = i;
                Target target = new Target() {
                    // Returns a new bitmap the size and config of bmp1 with bmp2 drawn on top, 8
                    // dp from the top-left corner. At density 3.0 the offset is 24 px, so a 75 px
                    // icon on a 120 by 165 px pin covers x and y from 24 to 99.
                    public Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {

                        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
                        Canvas canvas = new Canvas(bmOverlay);
                        Resources r = getResources();
                        int pxDistanceWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
                        int pxDistanceHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
                        canvas.drawBitmap(bmp1, new Matrix(), null);
                        canvas.drawBitmap(bmp2, pxDistanceWidth, pxDistanceHeight, null);

                        return bmOverlay;
                    }

                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Removing the target first releases the strong reference kept in
                        // iconTargets, whatever happens next.
                        iconTargets.remove(this);
                        Log.i(TAG, "in onBitmapLoaded");
                        // The map was left before the icon came.
                        if (!isAdded()) return;

                        Resources r = getResources();
                        // applyDimension multiplies by the display density and the cast truncates.
                        // At density 2.625, 40 dp gives 105 px, 55 dp gives 144 px (from 144.375)
                        // and 25 dp gives 65 px (from 65.625).
                        int px40dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics());
                        int px55dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, r.getDisplayMetrics());
                        int px25dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, r.getDisplayMetrics());

                        LayoutInflater inflater2 = LayoutInflater.from(getActivity());
                        RelativeLayout markerLayout = (RelativeLayout) inflater2.inflate(R.layout.marker, null);
                        ImageView iconIv = (ImageView) markerLayout.findViewById(R.id.markerIcon);
                        iconIv.setImageBitmap(bitmap);
                        // A fresh red pin is decoded for every icon. The pin is scaled to 40 by 55
                        // dp and the category icon to 25 by 25 dp, both without filtering, before
                        // overlay places the icon inside the pin.
                        Bitmap bb = BitmapFactory.decodeResource(getResources(), R.drawable.marker_red);
                        bb = Bitmap.createScaledBitmap(bb, px40dp, px55dp, false);

                        Bitmap bitmapb = Bitmap.createScaledBitmap(bitmap, px25dp, px25dp, false);
                        Bitmap bms = overlay(bb, bitmapb);
                        final IconFactory iconFactory = IconFactory.getInstance(getActivity());
                        Drawable d = new BitmapDrawable(getResources(), bms);
                        final Icon icon = iconFactory.fromDrawable(d);
                        // Coordinates are stored as strings. A value that is not a number throws
                        // NumberFormatException here, inside the Picasso callback.
                        double getLat = Double.parseDouble(places.get(finalI).getLat());
                        double getLng = Double.parseDouble(places.get(finalI).getLng());
                        Log.i(TAG, "Lat: " + getLat + " Lng: " + getLng);


                        final double finalGetLat = getLat;
                        final double finalGetLng = getLng;
                        // addMarker is posted to the main-thread handler. The marker title is the
                        // place name, and that title is the only key the info-window adapter has
                        // for finding the place again.
                        handle.post(new Runnable() {
                            @Override
                            public void run() {
                                mapBoxView.addMarker(new MarkerOptions()
                                        .position(new LatLng(finalGetLat, finalGetLng))
                                        .icon(icon)
                                        .title(places.get(finalI).getName()));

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

                Log.i(TAG, "in before Picasso" + places.get(i).getCategoryIcon());
                // An empty icon URL means the venue had no category. The plain pin is then built
                // and added right away, without any download.
                if (places.get(i).getCategoryIcon().isEmpty()) {


                    Resources r = getResources();
                    //Scale Image with Scaling
                    int px40dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics());
                    int px55dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, r.getDisplayMetrics());
                    //marker option for else case
                    Bitmap bb = BitmapFactory.decodeResource(getResources(), R.drawable.marker_red);
                    bb = Bitmap.createScaledBitmap(bb,  px40dp, px55dp, false);
                    double getLat = Double.parseDouble(places.get(finalI).getLat());
                    double getLng = Double.parseDouble(places.get(finalI).getLng());
                    IconFactory iconFactory = IconFactory.getInstance(getActivity());
                    Drawable d = new BitmapDrawable(getResources(), bb);
                    Icon icon = iconFactory.fromDrawable(d);
                    mapBoxView.addMarker(new MarkerOptions()
                            .position(new LatLng(getLat, getLng))
                            .icon(icon)
                            .title(places.get(finalI).getName()));

                } else {
                    // The target is stored before Picasso starts, because Picasso keeps it only
                    // weakly and could otherwise lose it before the icon arrives.
                    iconTargets.add(target);
                    Picasso.with(getContext()).load(places.get(i).getCategoryIcon()).into(target);
                }

            }
        }

        // One adapter serves every marker on the Mapbox map, privilege markers included. A later
        // call here or in renderOnlineMarker replaces it.
        mapBoxView.setInfoWindowAdapter(new MapView.InfoWindowAdapter() {
            @Nullable
            @Override
            public View getInfoWindow(@NonNull Marker marker) {
                View v = LayoutInflater.from(context).inflate(R.layout.info_mapbox, null);
                TextView title = (TextView) v.findViewById(R.id.info_title);
                ImageView go = (ImageView) v.findViewById(R.id.info_goto);
                ImageView thum = (ImageView) v.findViewById(R.id.info_map_image);
                TextView sub = (TextView) v.findViewById(R.id.info_sub);

                title.setText(marker.getTitle());

                // A marker is matched to a place by title alone, ignoring case, and the first
                // match wins: places named "Cafe" and "CAFE" both open the first one. With no
                // match fItem stays null and only the no-image drawable is shown.
                String id = marker.getTitle() + "";
                List<FourSquarePlaceListItem> places = fourSquarePlaceList;
                Log.i("test4", "marker.getTitle():" + marker.getTitle());
                FourSquarePlaceListItem fItem = null;
                for (int i = 0; i < places.size(); i++) {
                    String name = places.get(i).getName() + "";
                    Log.i("test4", "Name: " + name);
                    Log.i("test4", "id: " + id);
                    Log.i("test4", "name.equals(id): " + name.equals(id));
                    Log.i("test4", "name==(id): " + (name == id));
                    if (name.equalsIgnoreCase(id)) {
                        fItem = places.get(i);
                        break;
                    }
                }

                if (fItem != null) {

                    // Only places with a photo get the address line. The photo URL was sized from
                    // the screen width when the list was parsed.
                    if (!fItem.getImageUrl().isEmpty()) {
                        Picasso.with(context).load(fItem.getImageUrl()).
                                error(R.drawable.no_image_page_holder).
                                placeholder(R.drawable.loading_map).
                                resize(250, 90).
                                into(thum);
                        sub.setText(fItem.getFormattedAddress());
                    } else {
                        Picasso.with(context).load(R.drawable.no_image_page_holder).
                                resize(250, 90).
                                into(thum);

                    }
                } else {

                    Picasso.with(context).load(R.drawable.no_image_page_holder).
                            resize(250, 90).
                            into(thum);
                }

                final FourSquarePlaceListItem finalFItem = fItem;
                go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), MapPoiDetail.class);
                        intent.putExtra("id", finalFItem.getId());
                        intent.putExtra("name", finalFItem.getName());
                        intent.putExtra("address", finalFItem.getAddress());
                        intent.putExtra("crossStreet", finalFItem.getCrossStreet());
                        intent.putExtra("lat", finalFItem.getLat());
                        intent.putExtra("lng", finalFItem.getLng());
                        intent.putExtra("city", finalFItem.getCity());
                        intent.putExtra("state", finalFItem.getState());
                        intent.putExtra("postalCode", finalFItem.getPostalCode());
                        intent.putExtra("phone", finalFItem.getPhone());
                        intent.putExtra("url", finalFItem.getUrl());
                        intent.putExtra("rating", finalFItem.getRating());
                        intent.putExtra("prefix", finalFItem.getPrefix());
                        intent.putExtra("suffix", finalFItem.getSuffix());
                        intent.putExtra("officeHours", finalFItem.getOfficeHours());
                        intent.putExtra("category", finalFItem.getCategory());
                        intent.putExtra("categoryIcon", finalFItem.getCategoryIcon());
                        intent.putExtra("formattedAddress", finalFItem.getFormattedAddress());
                        Log.i("test", "fourSquarePlaceList2.get(position).getId(): " + finalFItem.getId());
                        //Get Width for download image
                        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int width = size.x;
                        // The detail screen's header photo is requested at the screen width by
                        // half of it; a 1080 px wide screen gives prefix + "1080x540" + suffix.
                        intent.putExtra("imageUrl", finalFItem.getPrefix() + width + "x" + (width / 2) + finalFItem.getSuffix());
                        // The current toolbar title goes along so the detail screen can show it.
                        intent.putExtra("title2", MainActivity.title.getText());
                        startActivity(intent);

                    }

                });
                return v;
            }

        });

    }

    /**
     * Draws v into a new ARGB_8888 bitmap sized from its layout params, so those must be positive
     * pixel sizes; MATCH_PARENT and WRAP_CONTENT are negative constants and make createBitmap
     * throw. The layout call keeps the view's current bounds, so it draws at its present size.
     */
    public static Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }

    /**
     * Connects and reads on the calling thread, so it must not run on the main thread, where
     * Android throws NetworkOnMainThreadException. BitmapFactory returns null for data it cannot
     * decode.
     */
    public static Drawable drawableFromUrl(String url) throws IOException {
        Bitmap x;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.connect();
        InputStream input = connection.getInputStream();

        x = BitmapFactory.decodeStream(input);
        return new BitmapDrawable(x);
    }

    /**
     * Asks the near-me service for up to 50 privilege entries around the current position, appends
     * each to privilegeListItems and then draws the whole list with renderOnlineMarker. A Mapbox
     * fix, when one exists, first replaces the stored lat and lon.
     */
    private void loadNearMeList() {
        String language = pref.getString("language", "en");
        // The service is sent cn where the app stores zh. matches requires the whole string to be
        // zh, so a value such as zh-TW is passed on unchanged.
        if (language.matches("zh")) {
            language = "cn";
        }

        if (mapBoxView.getMyLocation() != null) {
            lat = mapBoxView.getMyLocation().getLatitude();
            lon = mapBoxView.getMyLocation().getLongitude();
        }

        // Unlike the other loading dialogs this one can be cancelled by the user, and both the
        // success and the error listener dismiss it.
        final ProgressDialog loadDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
        loadDialog.setCancelable(true);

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
                                // Any other code adds nothing and draws nothing. A JSONException
                                // partway through keeps the items already appended but skips
                                // renderOnlineMarker.
                                int code = response.getInt("code");
                                if (code == 200) {
                                    JSONArray data = response.getJSONArray("data");
                                    Log.i("json", data.length() + "");
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject dataTmp = data.getJSONObject(i);

                                        String id = dataTmp.getString("id");
                                        String title = dataTmp.getString("title");
                                        // thumbnail_hilight is preferred, and an empty value falls
                                        // back to thumbnail2.
                                        String thumUrl = dataTmp.getString("thumbnail_hilight");
                                        String img = dataTmp.getString("thumbnail3");
                                        if (thumUrl.length() == 0) {
                                            thumUrl = dataTmp.getString("thumbnail2");
                                        }
                                        // Only the first privilege's title is kept; with no
                                        // privileges the name is an empty string.
                                        JSONArray item = dataTmp.getJSONObject("privileges").getJSONArray("item");
                                        String privilegeName = "";
                                        if (item.length() > 0) {
                                            JSONObject itemObj = item.getJSONObject(0);
                                            privilegeName = itemObj.getString("title");
                                        }
                                        // The first map point of the first location gives the
                                        // position. Without one the item keeps 0.0, 0.0, which
                                        // renderOfflineMarker skips but renderOnlineMarker still
                                        // pins.
                                        JSONObject locationObj = dataTmp.getJSONObject("loc_map");
                                        JSONArray locate = locationObj.getJSONArray("item");
                                        // These locals shadow the fields lat and lon, so parsing
                                        // never moves the fragment's stored position.
                                        double lat = 0.0;
                                        double lon = 0.0;
                                        String address = "";
                                        if (locate.length() > 0) {
                                            JSONObject locaItem = locate.getJSONObject(0);
                                            JSONArray map = locaItem.getJSONArray("map");
                                            if (map.length() > 0) {
                                                JSONObject latlon = map.getJSONObject(0);
                                                lon = latlon.getDouble("lon");
                                                lat = latlon.getDouble("lat");
                                            }

                                        }
                                        // The address is always passed as an empty string.
                                        // renderOfflineMarker later shows it through
                                        // Html.fromHtml.
                                        PrivilegeListItem privilegeItem = new PrivilegeListItem(id, title, thumUrl, img, privilegeName, lat, lon, address);
                                        privilegeListItems.add(privilegeItem);
                                    }
                                    renderOnlineMarker();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.i("retor", "Fail");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Every Volley error, HTTP or network, is reported to the user as missing
                    // connectivity.
                    loadDialog.dismiss();
                    Toast.makeText(context, "Please connect internet.", Toast.LENGTH_LONG).show();
                }
            });
            VolleySingleton.getInstance(context).addToRequestQueue(jsonRequest);

    }

    /**
     * Centers whichever map is live on the best position available. The offline branch needs
     * dowloadfinished, because mapView only exists after renderMapOffline. It tries, in order,
     * MainActivity's static fix, the position last received by the broadcast receiver, then the
     * Mapbox fix. The online branch refreshes lat and lon from the Mapbox fix when there is one,
     * otherwise keeps the stored values, and always moves the camera at zoom 12. With neither flag
     * set nothing happens.
     */
    private void gotoCurrentLocation() {
        if (isOffline && dowloadfinished) {
            if (MainActivity.serviceState) { //use Lat,Lon from MainActiviy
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

        } else if (isOnline) {
            if (mapBoxView.getMyLocation() != null) {
                lat = mapBoxView.getMyLocation().getLatitude();
                lon = mapBoxView.getMyLocation().getLongitude();
            } else {
                if (!firstTime) {
                    Toast.makeText(context, "Location is not available", Toast.LENGTH_SHORT).show();
                }
            }

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(lat, lon))
                    .zoom(12)
                    .build();
            mapBoxView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

    }

    private void showDialog(String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Lets the user choose the engine for this province. The positive button reads Offline Map
     * when the offline flag is set and Download otherwise, and does that. A download with no
     * connectivity shows the network dialog instead. Online Map clears isOffline and
     * askLoadOffline before rendering online, and cancelling does nothing.
     */
    private void dialogSelectMap() {
        String text;
        if (offline.getBoolean(prov.getNAME(), false)) {
            text = "Offline Map";
        } else {
            text = "Download";
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle("Map")
                .setMessage(String.format("Do you like to use offline map or online for %s?", showProvince))
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        if (!offline.getBoolean(prov.getNAME(), false)) { //Map Not Exist
                            if (connection.isConnectingToInternet()) {

                                new DownloadFileAsyncTask().execute(downloadUri.toString());
                            } else {
                                connection.alertNetworkDialog();
                            }
                        } else { //Map Exist
                            renderMapOffline();
                        }
                    }
                })
                .setNegativeButton("Online Map", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        isOffline = false;
                        askLoadOffline = false;
                        renderMapOnline();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Switches to, or starts, the Mapbox map. A live mapsforge view is destroyed and removed
     * first, and the download button is shown only outside search and for provinces with no stored
     * offline map. The camera moves to the province center, or to the fallback center in privilege
     * mode, at zoom 10, but only when no camera state was saved. Pins load only when a location
     * permission is already held; otherwise the permission is requested and
     * onRequestPermissionsResult carries on.
     */
    private void renderMapOnline() {

        Log.i("test15", "showProvince : " + showProvince);

        // mapView is only created by renderMapOffline, hence the null check. destroyAll releases
        // its layers before the view leaves the layout.
        if (isOffline) {
            if(mapView != null){
                mapView.destroyAll();
                relativeLayout.removeView(mapView);
            }
        }

        //Show Download button according to state
        if (!offline.getBoolean(prov.getNAME(), false)) {
            downloadBtn.setVisibility(View.VISIBLE);
            if (MainActivity.isSearch) {
                downloadBtn.setVisibility(View.GONE);
            }
        } else {
            downloadBtn.setVisibility(View.GONE);
        }

        initOnlineMapView();
        isOffline = false;
        // In privilege mode isOnline was already set in onCreateView, so it is left as it is here.
        if (!isPrivilegeMode) {
            isOnline = true;
        }
        askLoadOffline = false;

        // The style is set on every online render, including after a switch back from the offline
        // engine.
        mapBoxView.setStyleUrl("mapbox://styles/mapbox/streets-v8");
        if (isPrivilegeMode) {
            if ((mapSaveState == null) || !mapSaveState.containsKey("lat")) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(BKK_LAT, BKK_LON))
                        .zoom(10)
                        .build();
                mapBoxView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

        } else {
            if (mapSaveState == null || !mapSaveState.containsKey("lat")) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(prov.getCENTER())
                        .zoom(10)
                        .build();
                mapBoxView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }

        // Show location if permission granted.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is requested only when neither the fine nor the coarse location
            // permission is granted, so holding just the coarse one is enough for the granted
            // branch. requestPermissions exists only from Android 6.0; on older versions nothing
            // is asked and no pins load in this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            // My-location drawing and compass bearing are switched on only here, after a
            // permission check has passed.
            mapBoxView.setMyLocationEnabled(true);
            mapBoxView.setMyBearingTrackingMode(MyBearingTracking.COMPASS);
            if (isPrivilegeMode) {
                // Only the first privilege-mode render moves the camera to the device position,
                // because firstTime is cleared right after.
                if (firstTime) {
                    gotoCurrentLocation();
                    firstTime = false;
                }
                // The near-me list is fetched only once. Later renders redraw from the items
                // already in privilegeListItems.
                if (privilegeListItems.isEmpty()) {
                    loadNearMeList();
                } else {
                    renderOnlineMarker();
                }

            }
            loadPOIListForPin();
            // Returning false leaves every touch to the Mapbox view's own gesture handling.
            mapBoxView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

        }
    }

    /**
     * Builds a venue-explore request for the current place and category. On meta code 200 it
     * parses each venue into a FourSquarePlaceListItem, collects them in fourSquarePlaceList and
     * pins them on the live engine: pinPOI when isOnline, pinPOIOffline otherwise. Without
     * connectivity nothing happens and no message is shown. An auth failure moves to the next
     * token and retries, and every other error is only logged.
     */
    private void loadPOIListForPin() {

        Log.i(TAG, "In loadPOI");
        if (connection.isConnectingToInternet()) {
            Log.i(TAG, "In if");
            // The shared list is replaced before the request goes out, so until the response
            // arrives every reader sees an empty list.
            fourSquarePlaceList = new ArrayList<FourSquarePlaceListItem>();

            String UrlToUse;

            // For the user's current province the search uses coordinates, from the Mapbox fix or
            // else from ProvincePOIFragment's stored point. For any other province it searches by
            // the name that checkSpecificProvinceName returns.
            if (ProvincePOIFragment.isCurrentProvince) {
                double latLoad;
                double lonLoad;
                if (mapBoxView.getMyLocation() != null) {
                    latLoad = mapBoxView.getMyLocation().getLatitude();
                    lonLoad = mapBoxView.getMyLocation().getLongitude();
                } else {
                    latLoad = ProvincePOIFragment.latForCheck;
                    lonLoad = ProvincePOIFragment.lngForCheck;
                }

                // With tokenIndex 0, offset 0, limit 30 and a point at 13.76232, 100.568428, the
                // URL ends in offset=0&limit=30&ll=13.76232,100.568428.
                UrlToUse = String.format(GET_POI_URL_USE_LL, oauthToken[tokenIndex], vOauthToken[tokenIndex], offset, limit, latLoad, lonLoad);

            } else {
                UrlToUse = String.format(GET_POI_URL_USE_NEAR, oauthToken[tokenIndex], vOauthToken[tokenIndex], offset, limit, ProvincePOIFragment.checkSpecificProvinceName(showProvince));
            }

            // URLEncoder turns spaces into plus signs, so the category night market is sent as
            // query=night+market.
            String encryptedCategory = "";
            try {
                encryptedCategory = URLEncoder.encode(ProvincePOIFragment.category, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            UrlToUse = UrlToUse + "&query=" + encryptedCategory;
            Log.i(TAG, "UrlToUse: " + UrlToUse.replace(oauthToken[tokenIndex], "***"));
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, UrlToUse, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.i("test", "In onResponse");

                    try {

                        String status = response.getJSONObject("meta").getString("code");
                        // matches needs the whole code string to be exactly 200.
                        if (status.matches("200")) {
                            Log.i("test", "In if (status.matches(\"200\")");

                            // Only the items of the first group are read.
                            JSONArray data = response.getJSONObject("response").getJSONArray("groups").getJSONObject(0).getJSONArray("items");


                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                FourSquarePlaceListItem fourSquarePlaceListItem = new FourSquarePlaceListItem();


                                // address, city, crossStreet, id and postalCode are optional. lat,
                                // lng, name, photos, contact and categories are read with get
                                // calls, so a venue missing any of them throws JSONException and
                                // ends the loop: earlier venues stay in the list, but nothing is
                                // pinned.
                                if (obj.getJSONObject("venue").getJSONObject("location").has("address")) {
                                    fourSquarePlaceListItem.setAddress(obj.getJSONObject("venue").getJSONObject("location").getString("address"));
                                }
                                if (obj.getJSONObject("venue").getJSONObject("location").has("city")) {
                                    Log.i("test", "obj.getJSONObject(\"venue\").getJSONObject(\"location\").getString(\"city\"): " +obj.getJSONObject("venue").getJSONObject("location").getString("city"));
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
                                // The state comes from ProvincePOIFragment.province2, not from the
                                // venue, so every venue in one response gets the same state.
                                fourSquarePlaceListItem.setState(ProvincePOIFragment.province2);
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
                                        // The photo is requested at the screen width by that width
                                        // times 0.3811881188, truncated. A 1080 px screen gives
                                        // 1080x411, from 411.68.
                                        String imageSize = width + "x" + (int) (width * .3811881188);
                                        fourSquarePlaceListItem.setImageUrl(prefix + imageSize + suffix);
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
                                    JSONObject icon = obj.getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getJSONObject("icon");
                                    String iconPrefix = icon.getString("prefix");
                                    String iconSuffix = icon.getString("suffix");
                                    // Category icons are requested at size 120 by joining prefix,
                                    // "120" and suffix.
                                    fourSquarePlaceListItem.setCategoryIcon(iconPrefix + "120" + iconSuffix);
                                }

                                // formattedAddress joins the non-empty parts in order, each
                                // followed by a space. Address "12 Main Rd", no cross street, city
                                // "Chiang Mai" and state "North" give "12 Main Rd Chiang Mai North
                                // " before the postal code step.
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

                            // An empty result still reaches the pinning step. Online, that step
                            // only installs the info-window adapter; offline, it adds nothing.
                            if(fourSquarePlaceList.size() == 0){
                                Toast.makeText(context, "No content available", Toast.LENGTH_LONG).show();
                            }
                            if (isOnline) {
                                pinPOI();
                                handle.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pinPOI();
                                    }
                                }, 1500);

                            } else {
                                // make marker to Offline Map
                                pinPOIOffline();
                            }


                        } else {
                            Log.i(TAG, "In else (status.matches(\"200\")");
                            appUtils.showDialog("The Application", "Sorry, have some problem on the server. Please try again");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i(TAG, "In onErrorResponse");
                    // Retries only when the error's string form is exactly the Volley auth-failure
                    // class name and fewer than oauthToken.length retries have happened so far.
                    // tokenIndex goes 0, 1, up to 5, then wraps to 0. Each retry calls this method
                    // again, which resets the list and sends a new request with the next token.
                    if (String.valueOf(error).equals("com.android.volley.AuthFailureError") && errorLimitCount < oauthToken.length) {
                        if(tokenIndex == (oauthToken.length -1)){
                            tokenIndex = 0;
                        }else{
                            tokenIndex++;
                        }
                        errorLimitCount ++;
                        loadPOIListForPin();
                    }

                }
            });
            VolleySingleton.getInstance(context).addToRequestQueue(jsonReq);
        }

    }



    private void initOnlineMapView() {
        mapBoxView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates a mapsforge view and adds it to the layout; renderMapOnline removes it again when
     * switching back.
     */
    private void initOfflineMapView() {
        mapView = new org.mapsforge.map.android.view.MapView(getActivity());
        relativeLayout.addView(mapView);
    }

    /**
     * Switches to the mapsforge engine. It hides the Mapbox view, builds a tile cache and a
     * TileRendererLayer over the map file from getMapFile, styles it with the bundled mapstyle.xml
     * theme and centers on the province at zoom 13. It then draws privilege items as offline
     * markers, places the position marker and requests Foursquare venues, whose response goes to
     * pinPOIOffline because isOnline is now false. The map file is expected at getMapFile's path,
     * where DownloadFileAsyncTask writes it.
     */
    private void renderMapOffline() {

        initOfflineMapView();
        if (isOnline) {
            mapBoxView.destroyDrawingCache();
            mapBoxView.setVisibility(View.GONE);
        }

        // Records that the province was shown offline in the appstate preferences. This is
        // separate from the download flag kept in the offline preferences.
        pref.edit().putString(prov.getNAME(), "offline").commit();
        isOffline = true;
        isOnline = false;
        askLoadOffline = false;
        mapView.setVisibility(View.VISIBLE);
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        mapView.setBuiltInZoomControls(false);
        mapView.getMapZoomControls().setZoomLevelMax((byte) 20);


        // create a tile cache of suitable size
        tileCache = AndroidUtil.createTileCache(getActivity().getApplication(), "mapcache",
                mapView.getModel().displayModel.getTileSize(), 1f,
                mapView.getModel().frameBufferModel.getOverdrawFactor());


        // Opens the file named by the filename argument in the files directory, the same path the
        // download wrote to.
        mapDataStore = new MapFile(getMapFile());
        tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore,
                mapView.getModel().mapViewPosition, true, true, AndroidGraphicFactory.INSTANCE);

        //Copy Theme From Assets to File Device
        try {
            // mapsforge's ExternalRenderTheme reads from a file, not from an asset, so the theme
            // is copied from assets into the files directory on every offline render, overwriting
            // the earlier copy.
            InputStream file = getActivity().getApplication().getAssets().open("mapstyle.xml");
            String fileName = "mapstyle.xml";
            File destinationFile = new File(getActivity().getApplication().getFilesDir() + "/" + fileName);
            BufferedOutputStream buffer = new BufferedOutputStream(new FileOutputStream(destinationFile));

            byte[] byt = new byte[1024];
            long l = 0;
            int i;
            while ((i = file.read(byt)) != -1) {
                buffer.write(byt, 0, i);
                l += i;
            }
            buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Get Theme from File Device
        File styleFile = new File(getActivity().getApplication().getFilesDir(), "mapstyle.xml");
        try {
            // If the copy failed and the file is missing, the FileNotFoundException is only
            // logged.
            tileRendererLayer.setXmlRenderTheme(new ExternalRenderTheme(styleFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The renderer is the first layer added to the new view, so it sits at index 0 and
        // showCurrentLocation can put the position marker at index 1.
        mapView.getLayerManager().getLayers().add(tileRendererLayer);

        Double lat = prov.getCENTER().getLatitude();
        Double lon = prov.getCENTER().getLongitude();

        // The province center must be set here; the view opens at zoom 13 and cannot zoom in past
        // 18.
        mapView.getModel().mapViewPosition.setCenter(new LatLong(lat, lon));
        mapView.getModel().mapViewPosition.setZoomLevel((byte) 13);
        mapView.getModel().mapViewPosition.setZoomLevelMax((byte) 18);
        if (isPrivilegeMode) {
            renderOfflineMarker();
        }

        showCurrentLocation();
        // On the first render dowloadfinished is set before the POI request, so
        // gotoCurrentLocation and the receiver may use mapView from then on. The final assignment
        // sets it on every later render as well.
        if (firstTime) {
            dowloadfinished = true;
            firstTime = false;
        }

        //Find Nearby POI for Offline Map
        loadPOIListForPin();

        dowloadfinished = true;
    }


    /**
     * Puts the device marker on the offline map at MainActivity's static position, but only when
     * MainActivity reports the location service as running. It copies that state into serviceState
     * and otherwise does nothing. The marker lives at layer index 1, just above the tile renderer
     * at index 0.
     */
    private void showCurrentLocation() {
        Log.i("location", "update");

        serviceState = MainActivity.serviceState;
        if (serviceState) {
            //Get Drawable From Res Layout
            Drawable drawableCur = ContextCompat.getDrawable(getContext(), R.drawable.my_location);
            // The drawable becomes a mapsforge bitmap, and the Marker gets zero horizontal and
            // vertical offsets, so the image is centered on the point.
            org.mapsforge.core.graphics.Bitmap point = AndroidGraphicFactory.convertToBitmap(drawableCur);

            //Create Marker
            org.mapsforge.map.layer.overlay.Marker current = new org.mapsforge.map.layer.overlay.Marker(new LatLong(MainActivity.lat, MainActivity.lon), point, 0, 0);


            //Remove Old Current Marker
            if (currentMarkerAdded) {
                // A marker added since the last onPause is removed from index 1 first, so repeated
                // updates move one marker instead of stacking new ones.
                if (mapView.getLayerManager().getLayers().size() > 1) {
                    mapView.getLayerManager().getLayers().remove(1);
                }
            }
            // On an empty layer list index 1 would be out of range, so the marker goes in only
            // once the renderer is present. currentMarkerAdded is set either way.
            if (mapView.getLayerManager().getLayers().size() > 0) {
                mapView.getLayerManager().getLayers().add(1, current);
            }
            currentMarkerAdded = true;
        }
    }

    /**
     * Adds a tappable InfoMarker for each venue in fourSquarePlaceList to the offline map,
     * skipping venues with an empty latitude or longitude string; all of them share one pin
     * bitmap. Tapping a pin replaces any open info box with a new one at the top of the layout.
     * The box's go button closes it and opens MapPoiDetail for that venue. A null list adds
     * nothing.
     */
    private void pinPOIOffline() {

        List<FourSquarePlaceListItem> places = fourSquarePlaceList;
        //Get Drawable From Res Layout
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.pin);
        org.mapsforge.core.graphics.Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);

        if (places != null) {
            // Array slots of skipped venues stay null and are not added to the layers.
            final InfoMarker[] marker = new InfoMarker[places.size()];
            for (int i = 0; i < marker.length; i++) {
                final FourSquarePlaceListItem item = places.get(i);
                if (!item.getLat().equals("") && !item.getLng().equals("")) {
                    marker[i] = new InfoMarker(new LatLong(Double.parseDouble(item.getLat()), Double.parseDouble(item.getLng())),
                            bitmap, 0, 0, item.getId(), new InfoMarker.OnTabMarker() {
                        @Override
                        public void OnClick(String id) {

                            //Remove previous Old Box
                            if (oldInfoOffline != null) {
                                relativeLayout.removeView(oldInfoOffline);
                            }


                            //Inflate Layout Info Offline
                            LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.info_mapbox_offline, null, false);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            layout.setLayoutParams(params);
                            // setMinimumHeight takes pixels, so the box is at least 80 px tall
                            // whatever the density.
                            layout.setMinimumHeight(80);

                            TextView textView = (TextView) layout.findViewById(R.id.info_title);
                            TextView address = (TextView) layout.findViewById(R.id.info_sub);
                            ImageView image = (ImageView) layout.findViewById(R.id.info_map_image);
                            textView.setText(item.getName());

                            address.setText(item.getRating());

                            if (item != null) {

                                if (!item.getImageUrl().isEmpty()) {
                                    Picasso.with(context).load(item.getImageUrl()).
                                            error(R.drawable.no_image_page_holder).
                                            placeholder(R.drawable.placeholder_land).
                                            resize(250, 90).
                                            into(image);
                                    address.setText(item.getFormattedAddress());
                                } else {

                                    Picasso.with(context).load(R.drawable.no_image_page_holder).
                                            resize(250, 90).
                                            into(image);
                                    address.setText(item.getFormattedAddress());

                                }

                            } else {

                                Picasso.with(context).load(R.drawable.no_image_page_holder).
                                        resize(250, 90).
                                        into(image);

                            }

                            ImageView gotoBtn = (ImageView) layout.findViewById(R.id.info_goto);
                            gotoBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (oldInfoOffline != null) {
                                        relativeLayout.removeView(oldInfoOffline);
                                    }
                                    Intent intent = new Intent(getContext(), MapPoiDetail.class);
                                    intent.putExtra("id", item.getId());
                                    intent.putExtra("name", item.getName());
                                    intent.putExtra("address", item.getAddress());
                                    intent.putExtra("crossStreet", item.getCrossStreet());
                                    intent.putExtra("lat", item.getLat());
                                    intent.putExtra("lng", item.getLng());
                                    intent.putExtra("city", item.getCity());
                                    intent.putExtra("state", item.getState());
                                    intent.putExtra("postalCode", item.getPostalCode());
                                    intent.putExtra("phone", item.getPhone());
                                    intent.putExtra("url", item.getUrl());
                                    intent.putExtra("rating", item.getRating());
                                    intent.putExtra("prefix", item.getPrefix());
                                    intent.putExtra("suffix", item.getSuffix());
                                    intent.putExtra("officeHours", item.getOfficeHours());
                                    intent.putExtra("category", item.getCategory());
                                    intent.putExtra("categoryIcon", item.getCategoryIcon());
                                    intent.putExtra("formattedAddress", item.getFormattedAddress());
                                    Log.i("test", "fourSquarePlaceList2.get(position).getId(): " + item.getId());
                                    //Get Width for download image
                                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                                    Display display = wm.getDefaultDisplay();
                                    Point size = new Point();
                                    display.getSize(size);
                                    int width = size.x;
                                    // Same sizing as the online info window: the screen width by
                                    // half of it, for example 720x360 on a 720 px wide screen.
                                    intent.putExtra("imageUrl", item.getPrefix() + width + "x" + (width / 2) + item.getSuffix());
                                    intent.putExtra("title2",MainActivity.title.getText());
                                    startActivity(intent);
                                }
                            });

                            // The box is recorded before it is added, so the next tap or go press
                            // can find and remove it.
                            oldInfoOffline = layout;
                            relativeLayout.addView(layout);
                        }
                    });
                }
                if (marker[i] != null) {
                    //Add Updated Pin to mapview
                    mapView.getLayerManager().getLayers().add(marker[i]);
                }
            }
        }
    }

    /**
     * The info box most recently added by a pinPOIOffline tap, or null. Only those tap and go
     * handlers read and replace it, so at most one such box is open at a time.
     */
    LinearLayout oldInfoOffline;

    /**
     * Adds an InfoMarker to the offline map for each privilege item whose latitude and longitude
     * are both non-zero. An item with either coordinate exactly 0.0, which is what loadNearMeList
     * stores when no location came back, gets no marker. A tap adds an info box with the title and
     * address, and its button shows PrivilegeDetailFragment in place of this fragment.
     */
    private void renderOfflineMarker() {

        //Get Drawable From Res Layout
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.pin);
        org.mapsforge.core.graphics.Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);

        final InfoMarker[] marker = new InfoMarker[privilegeListItems.size()];
        for (int i = 0; i < marker.length; i++) {
            final PrivilegeListItem item = privilegeListItems.get(i);
            if ((item.getLat() != 0.0) && (item.getLon() != 0.0)) {
                marker[i] = new InfoMarker(new LatLong(item.getLat(), item.getLon()), bitmap, 0, 0, item.getId(), new InfoMarker.OnTabMarker() {
                    @Override
                    public void OnClick(String id) {

                        relativeLayout.removeView(relativeLayout.getChildAt(4));

                        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.mapinfobox, null, false);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layout.setLayoutParams(params);
                        layout.setMinimumHeight(80);


                        TrueTextView textView = (TrueTextView) layout.findViewById(R.id.place_info_title);
                        TrueTextView address = (TrueTextView) layout.findViewById(R.id.place_info_address);
                        textView.setText(item.getTitle());
                        // The address is parsed as HTML, so markup in it is rendered rather than
                        // shown as text.
                        address.setText(Html.fromHtml(item.getAddress()));

                        Button gotoBtn = (Button) layout.findViewById(R.id.place_info_goto);
                        gotoBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle arg = new Bundle();
                                arg.putString("id", item.getId());

                                // saveStateID remembers which privilege was opened from the map.
                                saveStateID = item.getId();
                                // The transaction uses the parent fragment's manager, so this
                                // fragment must be nested inside another. It is hidden, the detail
                                // replaces the content of priSwitchFragment, and the back-stack
                                // entry brings the map back on back.
                                FragmentTransaction fragTran = getParentFragment().getFragmentManager().beginTransaction();

                                PrivilegeDetailFragment fragment2 = new PrivilegeDetailFragment();
                                fragment2.setArguments(arg);
                                fragTran.hide(MapVFragment.this);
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


    /**
     * Puts one Mapbox marker per privilege item, titled with the item's title, after nudging any
     * item whose position equals an earlier marker's until it is free; it also rebuilds the
     * title-to-id map. The nudge writes the new coordinates back into the item, so a later pass
     * starts from the moved position. It ends by installing an info-window adapter that looks up
     * Foursquare places by marker title, replacing the one pinPOI set.
     */
    private void renderOnlineMarker() {
        markerLatLonList.clear();
        mapItemIDMarkerID = new HashMap<String, String>();

        for (int i = 0; i < privilegeListItems.size(); i++) {
            final PrivilegeListItem item = privilegeListItems.get(i);
            int j = 0;
            int k = 1;
            // Each collision moves the item one step, cycling j through north, south, west and
            // east by k times moveDistance and raising k after every fourth step. The moves add
            // up, so a south step roughly undoes the north step before it. For an item at an
            // already taken 13.0, 100.0, the first try is 13.0003, 100.0; if that is taken too,
            // the next tries are about 13.0, 100.0 and then 13.0, 99.9997.
            while (isInLatLonList(item.getLat(), item.getLon())) {//position collide
                switch (j) {
                    case 0:
                        item.setLat(item.getLat() + (k * moveDistance));
                        break;
                    case 1:
                        item.setLat(item.getLat() - (k * moveDistance));
                        break;
                    case 2:
                        item.setLon(item.getLon() - (k * moveDistance));
                        break;
                    case 3:
                        item.setLon(item.getLon() + (k * moveDistance));
                        break;
                    default:
                        break;
                }
                j++;
                if (j == 4) {
                    j = 0;
                    k++;
                }


            }
            // The final free position is recorded before the marker is added, so later items in
            // this pass avoid it.
            markerLatLonList.add(new LatLng(item.getLat(), item.getLon()));
            MarkerOptions marker = new MarkerOptions();
            marker.position(new LatLng(item.getLat(), item.getLon()));
            marker.title(item.getTitle());
            mapBoxView.addMarker(marker);
            mapItemIDMarkerID.put(item.getTitle(), item.getId());

        }

        mapBoxView.setInfoWindowAdapter(new MapView.InfoWindowAdapter() {
            @Nullable
            @Override
            public View getInfoWindow(@NonNull Marker marker) {
                View v = LayoutInflater.from(context).inflate(R.layout.info_mapbox, null);
                TextView title = (TextView) v.findViewById(R.id.info_title);
                ImageView go = (ImageView) v.findViewById(R.id.info_goto);
                ImageView thum = (ImageView) v.findViewById(R.id.info_map_image);
                TextView sub = (TextView) v.findViewById(R.id.info_sub);

                title.setText(marker.getTitle());

                // Matching is by title against venue names. A privilege marker finds a place only
                // if some venue happens to have the same name; otherwise the placeholder image is
                // shown and no rating line appears.
                String id = marker.getTitle() + "";
                List<FourSquarePlaceListItem> places = fourSquarePlaceList;
                Log.i("test4", "marker.getTitle():" + marker.getTitle());
                FourSquarePlaceListItem fItem = null;
                for (int i = 0; i < places.size(); i++) {
                    String name = places.get(i).getName() + "";
                    Log.i("test4", "Name: " + name);
                    Log.i("test4", "id: " + id);
                    Log.i("test4", "name.equals(id): " + name.equals(id));
                    Log.i("test4", "name==(id): " + (name == id));
                    if (name.equalsIgnoreCase(id)) {
                        fItem = places.get(i);
                        break;
                    }
                }

                if (fItem != null) {

                    if (!fItem.getImageUrl().isEmpty()) {
                        Picasso.with(context).load(fItem.getImageUrl()).
                                resize(250, 90).
                                into(thum);
                    } else {

                        Picasso.with(context).load(R.drawable.placeholder_land).
                                resize(250, 90).
                                into(thum);
                    }
                    // Rating is either the venue's rating string or the "No rating" text set
                    // during parsing.
                    sub.setText("Rating: " + fItem.getRating());

                } else {

                    Picasso.with(context).load(R.drawable.placeholder_land).
                            resize(250, 90).
                            into(thum);
                }

                final FourSquarePlaceListItem finalFItem = fItem;
                go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A privilege pin has no place behind it.
                        if (finalFItem == null) return;
                        Intent intent = new Intent(getContext(), MapPoiDetail.class);
                        intent.putExtra("address", finalFItem.getAddress());
                        intent.putExtra("city", finalFItem.getCity());
                        intent.putExtra("crossStreet", finalFItem.getCrossStreet());
                        intent.putExtra("id", finalFItem.getId());
                        Log.i(TAG, "fourSquarePlaceList3.get(position).getId(): " + finalFItem.getId());
                        //Get Width for download image
                        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int width = size.x;
                        intent.putExtra("imageUrl", finalFItem.getPrefix() + width + "x" + (width / 2) + finalFItem.getSuffix());
                        intent.putExtra("lat", finalFItem.getLat());
                        intent.putExtra("lng", finalFItem.getLng());
                        intent.putExtra("name", finalFItem.getName());
                        intent.putExtra("state", finalFItem.getState());
                        intent.putExtra("url", finalFItem.getUrl());
                        intent.putExtra("phone", finalFItem.getPhone());
                        intent.putExtra("rating", finalFItem.getRating());
                        intent.putExtra("formattedAddress", finalFItem.getFormattedAddress());
                        intent.putExtra("title2",MainActivity.title.getText());
                        startActivity(intent);

                    }

                });
                return v;
            }

        });
    }

    /**
     * Linear scan with exact double equality, so only identical coordinates collide; points
     * 0.00001 apart count as distinct. A full renderOnlineMarker pass is quadratic in the number
     * of items.
     */
    private boolean isInLatLonList(double lat, double lon) {
        for (int i = 0; i < markerLatLonList.size(); i++) {
            LatLng mark = markerLatLonList.get(i);
            if (lat == mark.getLatitude() && lon == mark.getLongitude()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same directory and name as destinationUri, so it opens the file that DownloadFileAsyncTask
     * wrote.
     */
    private File getMapFile() {
        File file = new File(getActivity().getApplication().getFilesDir(), mapFile);
        return file;
    }

    /**
     * Pairs with onResume: the receiver registered there is removed here, and the offline camera
     * is stored in the arguments Bundle under curlat, curlon and zoom for onResume to read back.
     * saveState tells onResume there is something to restore. currentMarkerAdded is cleared, so
     * the next showCurrentLocation inserts its marker without removing index 1 first.
     */
    @Override
    public void onPause() {
        fromOnPause = true;
        super.onPause();

        //stop map when pause
        if (mapBoxView != null) {
            mapBoxView.onPause();
        }

        Log.i("map", "onPause");
        getActivity().unregisterReceiver(receiver);
        if (isOffline) {
            Double lat = mapView.getModel().mapViewPosition.getCenter().latitude;
            Double lon = mapView.getModel().mapViewPosition.getCenter().longitude;
            // The fragment keeps the same arguments Bundle, so values put here are still there
            // when onResume reads them.
            getArguments().putDouble("curlat", lat);
            getArguments().putDouble("curlon", lon);
            getArguments().putByte("zoom", mapView.getModel().mapViewPosition.getZoomLevel());

        }

        saveState = true;

        if (isOffline) {
        }
        currentMarkerAdded = false;
    }

    /**
     * Registers the location receiver for the action string MainActivity broadcasts. Then it
     * either restores the offline camera saved by onPause or, online, pins fourSquarePlaceList
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mapBoxView != null) {
            mapBoxView.onResume();
        }

        Log.i("map", "onResume");
        getActivity().registerReceiver(receiver, new IntentFilter("com.peltebex.touristapp.MainActivity"));
        System.gc();

        if (isOffline) {

            if (saveState) {
                System.gc();
                if(Filter.outOfFilter || fromOnPause){
                    if(isFromMainPoiDetailFragment2){
                        isFromMainPoiDetailFragment2 = false;
                    }else{
                        Filter.outOfFilter = false;
                        fromOnPause = false;
                    }

                }

                // Restores the center and zoom saved by onPause. Bundle getters return 0 for
                // missing keys, so a resume with no offline save would center on 0.0, 0.0.
                mapView.getModel().mapViewPosition.setCenter(new LatLong(getArguments().getDouble("curlat"), getArguments().getDouble("curlon")));
                mapView.getModel().mapViewPosition.setZoomLevel(getArguments().getByte("zoom"));
            }


        }else{
            if (isOnline) {
                if (saveState) {
                    // Online, the markers are rebuilt from the shared list, which
                    // loadPOIListForPin may have replaced in the meantime.
                    pinPOI();
                }
            }
        }

    }

    /**
     * Stores the Mapbox center and zoom in mapSaveState. onCreateView and renderMapOnline consult
     * it the next time this instance builds its view.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i("map", "onStop");
        if(mapBoxView != null) {
            mapBoxView.onStop();
            mapSaveState.putDouble("lat", mapBoxView.getCenterCoordinate().getLatitude());
            mapSaveState.putDouble("lon", mapBoxView.getCenterCoordinate().getLongitude());
            mapSaveState.putDouble("zoom", mapBoxView.getZoom());
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapBoxView != null) {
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

    /**
     * Releases both engines. The Mapbox view gets its onDestroy and the reference is dropped. For
     * offline, the renderer layer is taken off the map before it and its tile cache are destroyed.
     * Finally the graphic factory's resource cache is cleared and saveState is reset.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mapBoxView != null) {
            mapBoxView.onDestroy();
            mapBoxView.destroyDrawingCache();
            mapBoxView = null;

        }

        Log.i("mapbox", "Map Destroy");


        Log.i("profile", "destroy");
        if (isOffline) {

            if (mapView != null) {
                mapView.getLayerManager().getLayers().remove(tileRendererLayer);
                tileRendererLayer.onDestroy();
                tileCache.destroy();
            }

        }
        AndroidGraphicFactory.clearResourceMemoryCache();
        saveState = false;


    }

    /**
     * grantResults[0] is the answer for the first permission asked: storage for the download, or
     * fine location for the pins. Denying location hides the filter button instead of loading
     * pins.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_ASK_PERMISSIONS) {
            int grantResult = grantResults[0];
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                new DownloadFileAsyncTask().execute(downloadUri.toString());
            }
        } else if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            int grantResult = grantResults[0];
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                loadPOIListForPin();
            } else {
                MainActivity.setShowFilterBtn(false);
            }
        }
    }

    /**
     * Streams the map at the URL given to execute into destinationUri's path and publishes a
     * percentage that a horizontal progress dialog shows. All dialog work is posted through h, and
     * onPreExecute posts before any progress can be published, so the dialog exists before the
     * first setProgress touches it. Cancelling the dialog cancels the task, and the copy loop
     * checks isCancelled between chunks.
     */
    class DownloadFileAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            h.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMax(100);
                    progressDialog.setMessage("Downloading offline map");
                    progressDialog.setTitle("The Application");
                    progressDialog.setIcon(R.drawable.appicon);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
                    progressDialog.show();
                }
            });


        }

        @Override
        protected String doInBackground(String... mapurl) {

            int count;
            try {
                URL url = new URL(mapurl[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getContentLength returns -1 when the server sends no length; the percentage
                // below divides by this value.
                final int lenghtOfFile = conection.getContentLength();

                conection.getHeaderField("content-length");

                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                OutputStream output = null;
                // A task already cancelled at this point opens no output file; only the input
                // stream is closed.
                if (!isCancelled()) {
                    output = new FileOutputStream(destinationUri.toString());
                    byte data[] = new byte[1024];

                    double total = 0;
                    while ((count = input.read(data)) != -1) {
                        // Cancellation is checked between 1 KB chunks. The partly written file is
                        // flushed, closed and left on disk.
                        if(isCancelled()){
                            output.flush();
                            output.close();
                            input.close();
                            return null;
                        }

                        total += count;
                        Log.i("loadmap", "Total : " + total);
                        // total is a double, so this is not integer division: 2,048,000 of
                        // 8,192,000 bytes gives 25.
                        publishProgress("" + Math.round((total / lenghtOfFile) * 100));

                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                    return null;
                }
                if(output != null){
                    output.flush();
                    output.close();
                }
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A non-null return value is what onPostExecute treats as a failed download.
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
        protected void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);
            Log.i("mapbox", "onProgress : " + values[0]);
            h.post(new Runnable() {
                @Override
                public void run() {
                    // Values are published as decimal strings and parsed back into ints here.
                    progressDialog.setProgress(Integer.parseInt(values[0]));
                }
            });

        }

        /**
         * s is null after a complete download and holds the error after an IOException. This does
         * not run after cancel(true), because AsyncTask calls onCancelled instead. In select mode
         * the city row is written here, and the "downloaded" flag is set later by storeImage.
         */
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

            // The city row stores the province center as strings. The progress dialog stays open
            // until storeImage has finished.
            if (isSelectMapMode) {//Add New City to DB
                mydb.insertCity(stateID, showProvince, mapURL, mapFileName, imageTop, thumnail, String.valueOf(prov.getCENTER().getLatitude()), String.valueOf(prov.getCENTER().getLongitude()));
                new storeImage().execute();
            } else {
                progressDialog.dismiss();
                // Outside select mode the flag is set at once and the same screen switches to the
                // offline map.
                offline.edit().putBoolean(prov.getNAME(), true).commit();
                renderMapOffline();
            }
        }
    }

    /**
     * Asks before downloading. Without storage permission the request goes out, and
     * onRequestPermissionsResult starts the download if it is granted.
     */
    private void showAskDownloadDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle("The Application")
                .setMessage("Download offline map?")
                .setCancelable(true)
                .setIcon(R.drawable.appicon)
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_ASK_PERMISSIONS);
                        } else {
                            new DownloadFileAsyncTask().execute(downloadUri.toString());
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Writes the bitmap as PNG to the file getOutputMediaFile names. The quality value 90 is
     * ignored, since PNG is lossless. A failure to open or write the file is only logged.
     */
    private void storeImage(Bitmap image, String city) {
        File pictureFile = getOutputMediaFile(city);
        if (pictureFile == null) {
            Log.d("image",
                    "Error creating media file, check storage permissions: ");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.i("image", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.i("image", "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * The file is named after the province, so saving the same province again overwrites the
     * earlier image.
     */
    private File getOutputMediaFile(String name) {

        File mediaFile = new File(context.getFilesDir() + "/" + name);
        return mediaFile;
    }

    /**
     * Applies a Filter result. The tab bar and filter button are hidden, and a search field
     * appears with the text Filter returned. The search action, a new back button and finally the
     * returned category each clear the Mapbox pins and run loadPOIListForPin again. The back
     * button removes the search UI, clears the category, reloads, shows a filter button that
     * starts Filter for a result, and rebinds itself to send a system back press. Only a RESULT_OK
     * reply with USE_FILTER is handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.gc();
        if (requestCode == USE_FILTER && resultCode == Activity.RESULT_OK) {
            FragmentTabHost tabHost = MainActivity.tabHost;
            tabHost.getTabWidget().setVisibility(View.GONE);

            //hide filter button
            filterBtn.setVisibility(View.INVISIBLE);

            //set showSearch field
            EditText searchField = MainActivity.setShowSearchField(true);
            searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Runs both when the field gains focus and when it loses it, so the keyboard
                    // is hidden on every focus change.
                    hideKeyboard(v);
                }
            });
            // The result Intent must be present, since the search text and the filter values are
            // read from it.
            searchField.setText(data.getStringExtra("searchFieldText"));

            searchField.setOnEditorActionListener(new EditText.OnEditorActionListener() {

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

            //Show BackButton
            RelativeLayout backBtn = MainActivity.setShowBackBtn(true);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //disable search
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

                    filterBtn = MainActivity.setShowFilterBtn(true);
                    filterBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            flag_loading = false;
                            Intent intent = new Intent(context, Filter.class);
                            intent.putExtra("filterKey", ProvincePOIFragment.filterKey);
                            // This button starts Filter for a result under USE_FILTER, so its
                            // reply comes back to this method.
                            startActivityForResult(intent, USE_FILTER);
                        }
                    });

                    RelativeLayout backBtn = MainActivity.setShowBackBtn(true);
                    backBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity.setShowBackBtn(false);
                            // A down event followed by an up event makes one full back press for
                            // the activity.
                            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                        }
                    });
                }
            });
            // The filter key and category become shared state in ProvincePOIFragment:
            // loadPOIListForPin reads the category, and the filter key is passed back to Filter
            // next time.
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
        // Only when some view has focus
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Runs after a select-mode download. It fetches the thumnail image with Glide on the
     * background thread, blocking on get(), and saves it under the province name. Afterwards, on
     * the main thread, it dismisses the download dialog, raises ProvinceListFragment's onPopStack
     * and leaves the screen with a back press.
     */
    class storeImage extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... params) {
            try {
                Bitmap theBitmap = Glide.with(context).
                        load(thumnail).
                        asBitmap().
                        into(-1, -1).
                        get();
                storeImage(theBitmap, showProvince);
            } catch (final ExecutionException e) {
                e.printStackTrace();
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            h.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });

            // In select mode the per-province "offline" flag becomes true here. The download
            // button and dialogSelectMap read that flag, so it only flips after both the file
            // download and the thumbnail step have finished.
            offline.edit().putBoolean(prov.getNAME(), true).commit();

            //Pop All Province List Stack
            ProvinceListFragment.onPopStack = true;
            getActivity().onBackPressed();
        }
    }


    /**
     * Tears down what outlives the view: mapsforge's resource cache, its view and the static root.
     * Clearing root makes the next onCreateView inflate again and rerun all the setup.
     */
    @Override
    public void onDetach() {
        AndroidGraphicFactory.clearResourceMemoryCache();
        if(mapView != null){
            mapView.destroy();
        }
        root = null;
        super.onDetach();
    }
}
