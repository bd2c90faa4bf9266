/*
 * Builds the app's five-tab main screen and the shared action bar that the tab fragments drive
 * through static fields and helpers. onCreate applies the saved language, seeds default preference
 * values, fills the tab host and, on a first launch, downloads announcements that it shows as ad
 * dialogs. Location reaches the static lat and lon in one of two ways: from the fused provider
 * through GoogleApiClient when Play Services is available, or from TrackerService broadcasts that
 * are only listened for when it is not. onPause stops location updates and clears
 * mRequestingLocationUpdates, onResume or onRestart starts them again, and onStop disconnects the
 * client. LoginService calls back into this activity, which then stores profile fields in the
 * "appstate" preferences and runs any announcement download that was put off.
 */
package com.peltebex.touristapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.squareup.picasso.Picasso;
import com.vellelia.truelifelogin.authentication.LoginService;
import com.vellelia.truelifelogin.interfaces.LoginServiceListener;
import com.peltebex.touristapp.announcement.AnnouncementItem;
import com.peltebex.touristapp.favorite.FavoriteViewFragmet;
import com.peltebex.touristapp.favorite.NewFavoriteContain;
import com.peltebex.touristapp.favorite.NewFavoriteFragment;
import com.peltebex.touristapp.favorite.NewFavoriteListFragment;
import com.peltebex.touristapp.favorite.PlaceFavoriteDetailFragment;
import com.peltebex.touristapp.favorite.PlaceFavoriteFragment;
import com.peltebex.touristapp.home.NewHomeFragment;
import com.peltebex.touristapp.map.MapFragment;
import com.peltebex.touristapp.map.MapPoiDetailFragment;
import com.peltebex.touristapp.map.MapViewFragment;
import com.peltebex.touristapp.map.MorePOIFragment;
import com.peltebex.touristapp.map.PlaceDetailFragment;
import com.peltebex.touristapp.map.ProvinceListFragment;
import com.peltebex.touristapp.map.ProvinceSelectFragment;
import com.peltebex.touristapp.privilege.AllBranchListFragment;
import com.peltebex.touristapp.privilege.CouponListFragment;
import com.peltebex.touristapp.privilege.MorePrivilegeFragment;
import com.peltebex.touristapp.privilege.NewPrivilegeDetail;
import com.peltebex.touristapp.privilege.NewPrivilegeFragment;
import com.peltebex.touristapp.privilege.PrivilegeDetailFragment;
import com.peltebex.touristapp.privilege.PrivilegeViewFragment;
import com.peltebex.touristapp.privilege.RedeemActivity;
import com.peltebex.touristapp.profile.AboutFragment;
import com.peltebex.touristapp.profile.BuyPackageFragment;
import com.peltebex.touristapp.profile.ConnectTrueWifiFragment;
import com.peltebex.touristapp.profile.HotlineFragment;
import com.peltebex.touristapp.profile.ProfileContain;
import com.peltebex.touristapp.profile.ProfileFragment;
import com.peltebex.touristapp.profile.TransportationFragment;
import com.peltebex.touristapp.profile.TrueServNoFragment;
import com.peltebex.touristapp.utils.DBHelper;
import com.peltebex.touristapp.utils.SharedPreference;
import com.peltebex.touristapp.utils.TrackerService;
import com.peltebex.touristapp.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own login listener, Play Services connection callback and location listener, so
 * every one of these results lands on the activity's main-thread callbacks.
 */
public class MainActivity extends ActionBarActivity
        implements LoginServiceListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Bundle key for mRequestingLocationUpdates. onSaveInstanceState writes it and
     * updateValuesFromBundle reads it back.
     */
    private final static String REQUESTING_LOCATION_UPDATES_KEY = "UPDATE_KEY";
    /**
     * Bundle key for mLastLocation. It follows the same save and restore path as the flag above.
     */
    private final static String LOCATION_KEY = "LOCATION";

    /**
     * Request code for the location permission request made by onConnected and
     * startLocationUpdates. onRequestPermissionsResult matches it and retries onConnected.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1000;
    /**
     * onActivityResult checks this code and shows a toast when the user cancels.
     */
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    /**
     * Passed to startResolutionForResult when the location settings check says the user has to
     * change a setting.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1002;
    private static final int REQUEST_CALL_ASK_PERMISSIONS = 1010;
    private PagerIndicator customIndicator;
    private Context mContext;
    private SharedPreferences pref;
    /**
     * Default coordinates that other screens read through getLat and getLon until a real fix
     * arrives. onConnected, onLocationChanged and the broadcast receiver all overwrite them.
     */
    public static double lat = 13.762540;
    public static double lon = 100.567735;
    /**
     * Loaded once in onCreate from the "uid" preference, with "" when no user has logged in yet.
     */
    public static String USER_ID;
    private Intent gpsService;
    /**
     * 1-based number of the tab to open first, taken from the "startpage" extra. It matches the
     * tab ids "1" to "5".
     */
    private int startPage = 1;
    /**
     * 1-based number of the highlighted tab. onTabChanged keeps it current, and returnBackStack
     * uses it to choose which tagged fragments to look for.
     */
    private int currentTab = 1;
    /**
     * Becomes true once a location is known, either from a fused-provider fix or from the
     * "serviceState" extra of a tracker broadcast.
     */
    public static boolean serviceState = false;
    /**
     * True only when the Play Services check in initialGoogleAPI passed. The lifecycle methods use
     * it to pick between fused updates and the tracker broadcast receiver.
     */
    public static boolean gmsService = false;
    public static boolean isSearch = false;
    Resources res;
    ProgressDialog loadDialog;
    /**
     * Static so that fragments can switch tabs through setMainCurrentTab and getMainCurrentTab. It
     * is only set once onCreate has run.
     */
    public static FragmentTabHost tabHost;
    public static TextView title;
    /**
     * Custom action bar view. Every static setShow helper looks up its control in it, so those
     * helpers need onCreate to have run first.
     */
    public static View action;
    private DBHelper mydb;
    private MapFragment mapFragment;
    /**
     * Static so that loginAccount and logoutAccount work without an activity reference. Each
     * onCreate replaces it with a service bound to the newest activity.
     */
    public static LoginService mLoginService;
    public static int screenWidth;
    /**
     * True while a login or registration started from the launch extras is running. It holds back
     * the first announcement download until a login callback clears it.
     */
    public static boolean isInLogin = false;
    /**
     * The launch "action" extra. While it is empty, a successful login also calls
     * ProfileContain.login(); otherwise onLoginSuccess or onCanceled resets it to empty.
     */
    private String startTrueIDAction = "";

    GoogleApiClient mGoogleApiClient;
    FusedLocationProviderApi fusedLocationProviderApi;
    Location mLastLocation;
    LocationRequest mLocationRequest;

    String[] perms = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    int permsRequestCode = 200;

    /**
     * Starts true so the first connection begins periodic updates. stopLocationUpdates clears it,
     * onRestart sets it again, and it is restored from the saved bundle.
     */
    boolean mRequestingLocationUpdates = true;

    // Ads announcement
    private ImageView closeDialog,adsIv;
    private RelativeLayout adsBannerLayout;
    /**
     * Rebuilt by each successful announcement response. The ad dialog listeners look entries up in
     * it by index.
     */
    List<AnnouncementItem> homeBannerItemList;
    private Dialog openAdsDialog;
    /**
     * Holds every dialog built by the latest showAdsDialog, whether or not it was shown, so that
     * closeAllAds can dismiss them all.
     */
    List<Dialog> homeAdsDialog;
    /**
     * Created on the main thread during construction, so the delayed runnable posted in onCreate
     * also runs on the main thread.
     */
    Handler handle = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context serves the preferences, database, Picasso, Volley and the
        // tracker intent. Dialogs and the action bar use the activity itself.
        mContext = getApplicationContext();
        res = mContext.getResources();
        pref = getSharedPreferences("appstate", Context.MODE_PRIVATE);
        USER_ID = pref.getString("uid", "");
        mydb = new DBHelper(mContext);
        // The service is created before the launch extras are read, because loginAccount uses this
        // static field.
        mLoginService = new LoginService(MainActivity.this);
        // Always builds the API client, even when Play Services is missing, so the lifecycle
        // methods can call isConnected on it.
        initialGoogleAPI(savedInstanceState);

        // Only a launch without extras connects the client here. After a launch with extras, the
        // connection waits for onLoginSuccess or onRestart.
        if (this.getIntent().getExtras() != null) {
            if (this.getIntent().getExtras().containsKey("startpage")) {
                startPage = this.getIntent().getIntExtra("startpage", 1);
            }
            if (this.getIntent().getExtras().containsKey("action")) {
                startTrueIDAction = this.getIntent().getExtras().getString("action");
                // matches treats its argument as a regular expression and tests the whole string,
                // so only an action of exactly "login" or "register" starts these flows.
                if (startTrueIDAction.matches("login")) {
                    isInLogin = true;
                    loginAccount();
                }
                else if (startTrueIDAction.matches("register")) {
                    isInLogin = true;
                    mLoginService.register("en");
                }
            }
        }
        else {
            mGoogleApiClient.connect();
        }

        // The saved language, defaulting to "en", is applied before setContentView. The layouts
        // inflated below and res.getString then use that locale.
        String lang = pref.getString("language", "en");
        Locale myLocale = new Locale(lang);
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        setContentView(R.layout.activity_main);

        // Width in pixels of the default display. showAdsDialog uses it to size the ad image.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        Log.i("width", "width : "+screenWidth);

        // Shows the inflated custom view in place of the platform title and home icon, stretched
        // to fill the whole bar.
        ActionBar actionBar = getSupportActionBar();

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.layout_actionbar, null);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);

        // The tracker service starts on every create, whichever location source is used. onStop
        // stops it only on the non-Play-Services path, and onRestart restarts it there.
        gpsService = new Intent(mContext, TrackerService.class);
        startService(gpsService);


        // Runs synchronously through run(), not on another thread. It writes "[]" or "{}" into
        // empty preference slots so later JSON parsing gets valid input. For example,
        // addOnceTypeAds parses "{}" as an empty object.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String newFav = SharedPreference.getPreference(mContext, "newFavorite");

                if(newFav.equals("")) {
                    SharedPreference.setPreference(mContext, "newFavorite", "[]");
                }

                String reloadPackageList = SharedPreference.getPreference(mContext, "reloadPackageList");

                if("".equals(reloadPackageList)) {
                    SharedPreference.setPreference(mContext,"reloadPackageList", "yes");
                }

                String packageListJSONArray = SharedPreference.getPreference(mContext, "packageListJSONArray");

                if("".equals(packageListJSONArray)) {
                    SharedPreference.setPreference(mContext, "packageListJSONArray", "[]");
                }

                String newFreePackJSONObject = SharedPreference.getPreference(mContext,"newFreePackJSONObject");

                if(newFreePackJSONObject.equals("")) {
                    SharedPreference.setPreference(mContext, "newFreePackJSONObject", "{}");
                }

                String onceAdsAnnouncementJSONObject = SharedPreference.getPreference(mContext,"onceAdsAnnouncementJSONObject");

                if(onceAdsAnnouncementJSONObject.equals("")) {
                    SharedPreference.setPreference(mContext, "onceAdsAnnouncementJSONObject", "{}");
                }
            }
        };
        // Executed in place on the main thread, before the tabs are created.
        r.run();

        // Fills in the interest filter when the preference is null or empty. Both branches store
        // the same object, with all nine categories set to true. It then sets loadBuyPackageBanner
        // to "yes" on every create.
        Runnable r2 = new Runnable() {
            @Override
            public void run() {

                String interestFilterJSON = SharedPreference.getPreference(mContext, "interestFilterJSON");

                if (interestFilterJSON == null) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("art", true);
                        object.put("attraction", true);
                        object.put("event", true);
                        object.put("food", true);
                        object.put("nightlife", true);
                        object.put("outdoor", true);
                        object.put("accomodation", true);
                        object.put("shop", true);
                        object.put("travel", true);

                        interestFilterJSON = object.toString();

                        SharedPreference.setPreference(mContext, "interestFilterJSON", interestFilterJSON);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if(interestFilterJSON.equals("")) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("art", true);
                        object.put("attraction", true);
                        object.put("event", true);
                        object.put("food", true);
                        object.put("nightlife", true);
                        object.put("outdoor", true);
                        object.put("accomodation", true);
                        object.put("shop", true);
                        object.put("travel", true);

                        interestFilterJSON = object.toString();

                        SharedPreference.setPreference(mContext, "interestFilterJSON", interestFilterJSON);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                SharedPreference.setPreference(mContext,"loadBuyPackageBanner", "yes");
            }
        };
        r2.run();

        // action and actionBarView are the same custom view. title is found inside it so that
        // setTitleBar can change it later.
        View actionBarView = getSupportActionBar().getCustomView();
        action = getSupportActionBar().getCustomView();
        title = (TextView) actionBarView.findViewById(R.id.title_text);
        // The tab change listener is attached only after the initial tab is selected, so the first
        // title is set here by hand. A startPage outside 1 to 5 keeps the layout's default text.
        switch (startPage){
            case 1 :
                title.setText(res.getString(R.string.home));
                break;
            case 2 :
                title.setText(res.getString(R.string.map));
                break;
            case 3 :
                title.setText(res.getString(R.string.privilege));
                break;
            case 4 :
                title.setText(res.getString(R.string.favorite));
                break;
            case 5 :
                title.setText(res.getString(R.string.profile));
                break;
        }

        mapFragment = new MapFragment();

        // The tab tags are the strings "1" to "5". onTabChanged parses them back into the 1-based
        // numbers that currentTab uses.
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        tabHost.addTab(tabHost.newTabSpec("1").setIndicator(getTabIndicator(tabHost.getContext(), res.getString(R.string.home), R.drawable.main)), NewHomeFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("2").setIndicator(getTabIndicator(tabHost.getContext(), res.getString(R.string.map), R.drawable.map)), MapFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("3").setIndicator(getTabIndicator(tabHost.getContext(), res.getString(R.string.privilege), R.drawable.privilege)), NewPrivilegeFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("4").setIndicator(getTabIndicator(tabHost.getContext(), res.getString(R.string.favorite), R.drawable.favorite)), NewFavoriteContain.class, null);
        tabHost.addTab(tabHost.newTabSpec("5").setIndicator(getTabIndicator(tabHost.getContext(), res.getString(R.string.profile), R.drawable.profile)), ProfileContain.class, null);

        // setCurrentTab takes a 0-based index, so startPage 3 selects index 2. That child of the
        // tab widget gets the selected colour by hand, because the listener is not attached yet.
        tabHost.setCurrentTab(startPage - 1);
        currentTab = startPage;
        tabHost.getTabWidget().getChildAt(currentTab-1).setBackgroundColor(getResources().getColor(R.color.selectTab));
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The tag strings are always "1" to "5", so parseInt cannot fail for these tabs.
                int id = Integer.parseInt(tabId);
                Button filterBtn = (Button) action.findViewById(R.id.filter_btn);
                TextView editBtn = (TextView) action.findViewById(R.id.fav_edit_btn);
                TextView cancelBtn = (TextView) action.findViewById(R.id.fav_cancel_btn);
                switch (id) {
                    case 1:
                        title.setText(res.getString(R.string.home));
                        filterBtn.setVisibility(View.INVISIBLE);
                        editBtn.setVisibility(View.INVISIBLE);
                        cancelBtn.setVisibility(View.INVISIBLE);
                        setShowBackBtn(false);
                        break;
                    case 2:
                        title.setText(res.getString(R.string.map));
                        filterBtn.setVisibility(View.INVISIBLE);
                        editBtn.setVisibility(View.INVISIBLE);
                        cancelBtn.setVisibility(View.INVISIBLE);
                        setShowBackBtn(false);
                        break;
                    case 3:
                        title.setText(res.getString(R.string.privilege));
                        filterBtn.setVisibility(View.INVISIBLE);
                        editBtn.setVisibility(View.INVISIBLE);
                        cancelBtn.setVisibility(View.INVISIBLE);
                        setShowBackBtn(false);
                        break;
                    // The favourites case leaves the edit button as it is, unlike the other tabs.
                    case 4:
                        title.setText(res.getString(R.string.favorite));
                        filterBtn.setVisibility(View.INVISIBLE);
                        cancelBtn.setVisibility(View.INVISIBLE);
                        setShowBackBtn(false);
                        break;
                    case 5:
                        title.setText(res.getString(R.string.profile));
                        filterBtn.setVisibility(View.INVISIBLE);
                        editBtn.setVisibility(View.INVISIBLE);
                        cancelBtn.setVisibility(View.INVISIBLE);
                        setShowBackBtn(false);
                        break;
                }
                // Selecting the current tab again changes no colours. Going from tab 2 to tab 4
                // resets child 1 to colorTab, sets child 3 to selectTab and stores 4.
                if (!(id == currentTab)) {
                    tabHost.getTabWidget().getChildAt(currentTab - 1).setBackgroundColor(getResources().getColor(R.color.colorTab));
                    tabHost.getTabWidget().getChildAt(id - 1).setBackgroundColor(getResources().getColor(R.color.selectTab));
                    currentTab = id;
                }
            }


        });

        EditText editText = (EditText) action.findViewById(R.id.search_field);
        // The font is loaded from the app assets on every create and applied to the action bar
        // search field.
        Typeface myFont = Typeface.createFromAsset(getAssets(), "TMedium.ttf");
        editText.setTypeface(myFont);

        // This static flag stays false for the rest of the process, so recreating the activity
        // does not repeat the home reset or the ad download. confirmExit sets it back to true.
        if(NewHomeFragment.firstTimeOpenApp) {
            NewHomeFragment.firstTimeOpenApp = false;

            // When the launch started a login, the download happens instead in onLoginSuccess,
            // onLoginError or onCanceled, once isInLogin is cleared.
            if(!isInLogin) {
                // After one second it switches to the home tab, unless NewHomeFragment flagged a
                // saved instance. In that case the flag is used up and the tab stays as it is.
                handle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!NewHomeFragment.isOnSaveInstance) {
                            setMainCurrentTab(0);
                        } else {
                            NewHomeFragment.isOnSaveInstance = false;
                        }
                    }
                }, 1000);

                loadContentForAds();
            }
        }
    }


    /**
     * Builds one non-cancellable dialog per announcement. A "once" item is shown only when its id
     * is missing from the onceAdsAnnouncementJSONObject preference, and any other item is always
     * shown. All dialogs are shown at the same time, each stacked on the last, and each one is
     * kept in homeAdsDialog.
     */
    private void showAdsDialog() {

        // Add Array Dialog
        homeAdsDialog = new ArrayList<>();

        for(int i=0; i<homeBannerItemList.size(); i++) {

            // The loop index is copied into a final variable so the click listeners can look up
            // their own announcement later.
            final int finalI = i;
            final Dialog openAdsDialog = new Dialog(MainActivity.this);
            final View header = LayoutInflater.from(mContext).inflate(R.layout.ads_dialog_layout,
                    null, false);

            ImageView adsIv = (ImageView) header.findViewById(R.id.ads_Iv);
            ImageView closeDialog = (ImageView) header.findViewById(R.id.close_dialog);
            closeDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing a "once" ad records its id, so later calls to showAdsDialog skip it.
                    if(homeBannerItemList.get(finalI).getShow_type().equalsIgnoreCase("once")) {
                        addOnceTypeAds(finalI);
                    }
                    openAdsDialog.dismiss();
                }
            });

            RelativeLayout layout =  (RelativeLayout) header.findViewById(R.id.ads_layout);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) adsIv.getLayoutParams();
            // The image is 80% of the screen width, and its height is 1.734375 times that width.
            // For a 1080-pixel screen the width is 864 and the height is (int) 1498.5 = 1498.
            layoutParams.width = (int)(MainActivity.screenWidth * 0.8);
            layoutParams.height = (int)(layoutParams.width * 1.734375);
            adsIv.setLayoutParams(layoutParams);

            // Picasso loads the image asynchronously. It shows the placeholder while loading and
            // the error drawable if the load fails.
            Picasso.with(mContext).load(homeBannerItemList.get(i).getImage()).placeholder(R.drawable.page_holder_inner_announcement_3x).
                    error(R.drawable.no_image_page_holder).into(adsIv);

            adsIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(homeBannerItemList.get(finalI).getShow_type().equalsIgnoreCase("once")) {
                        addOnceTypeAds(finalI);
                    }

                    if( homeBannerItemList.get(finalI).getBtn_type().equalsIgnoreCase("browser")) { //btn_type

                        String url = homeBannerItemList.get(finalI).getBtn_link();

                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url;
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                    else
                    {
                        // Any other button type treats btn_link as a tab name. "privilege" selects
                        // index 2 (tab "3") and "package" selects index 4 (tab "5"). For every
                        // such link, including unknown ones, closeAllAds then dismisses all the ad
                        // dialogs.
                        switch (homeBannerItemList.get(finalI).getBtn_link().toLowerCase()) {
                            case "privilege" :
                                MainActivity.setMainCurrentTab(2);
                                openAdsDialog.dismiss();
                                break;
                            case "package" :
                                MainActivity.setMainCurrentTab(4);
                                openAdsDialog.dismiss();
                                break;
                        }

                        closeAllAds();
                    }
                }
            });

            // A colour drawable with value 0 makes the window background fully transparent, so
            // only the inflated layout is visible.
            openAdsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // Not cancellable, so the back key and outside touches leave the ad open. Only the
            // close icon or the image click dismisses it.
            openAdsDialog.setCancelable(false);
            openAdsDialog.setContentView(header);

            if(homeBannerItemList.get(finalI).getShow_type().equalsIgnoreCase("once")) { //show_type
                String onceAdsAnnouncement = SharedPreference.getPreference(mContext,
                        "onceAdsAnnouncementJSONObject");

                // The numeric id is turned into a string because it is used as a key of the JSON
                // object preference.
                String id = String.valueOf(homeBannerItemList.get(finalI).getId());

                try {
                    JSONObject onceAdsAnnouncementJSONObject = new JSONObject(onceAdsAnnouncement);

                    // If the preference fails to parse, the dialog is not shown, but it is still
                    // added to homeAdsDialog below.
                    if (!onceAdsAnnouncementJSONObject.has(id)) { //Not exist

                        openAdsDialog.show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                openAdsDialog.show();
            }

            // Add Dialog to Array
            homeAdsDialog.add(openAdsDialog);
        }
    }

    /**
     * Dismisses every dialog from the latest showAdsDialog, including ones that were never shown.
     * It is only called from those dialogs' listeners, so homeAdsDialog is already set.
     */
    private void closeAllAds() {

        for(int i=0;i<homeAdsDialog.size();i++) {

            homeAdsDialog.get(i).dismiss();
        }
    }

    /**
     * Records an announcement as seen by adding its id with the value "1" to the stored JSON
     * object. For example, id 42 turns "{}" into {"42":"1"}. An id that is already recorded leaves
     * the preference untouched.
     */
    private void addOnceTypeAds(int finalI) {

        String onceAdsAnnouncement = SharedPreference.getPreference(mContext,
                "onceAdsAnnouncementJSONObject");

        String id = String.valueOf(homeBannerItemList.get(finalI).getId());

            // If the stored text is not valid JSON, the exception is only printed and nothing is
            // recorded.
            try {
                JSONObject onceAdsAnnouncementJSONObject = new JSONObject(onceAdsAnnouncement);

                if (!onceAdsAnnouncementJSONObject.has(id)) { //Not exist

                    onceAdsAnnouncementJSONObject.put(id, "1");

                    SharedPreference.setPreference(mContext, "onceAdsAnnouncementJSONObject",
                            onceAdsAnnouncementJSONObject.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
    }


    /**
     * Requests the announcement list with GET and caching turned off, so every call fetches fresh
     * data. Volley delivers the response on the main thread, where showAdsDialog can build
     * dialogs. An error response does nothing.
     */
    private void loadContentForAds() {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, getResources().
                getString(R.string.url_for_announcement), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String checkStatus = response.getString("status");
                    // Only a "status" equal to "ok", in any letter case, is parsed. Any other
                    // status leaves the previous list and shows no dialogs.
                    if (checkStatus.equalsIgnoreCase("ok")) {

                        homeBannerItemList = new ArrayList<AnnouncementItem>();
                        AnnouncementItem announcementItem;
                        JSONArray data = response.getJSONArray("datas");

                        // Every field is read with a getter that throws when the key is missing.
                        // One incomplete item ends the loop through the catch, so none of the list
                        // is shown.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject dataTmp = data.getJSONObject(i);
                            int id = dataTmp.getInt("id");
                            String title = dataTmp.getString("title");
                            String detail = dataTmp.getString("detail");
                            String show_type = dataTmp.getString("show_type");
                            String image = dataTmp.getString("image");
                            String start_date = dataTmp.getString("start_date");
                            String end_date = dataTmp.getString("end_date");
                            String btn_status = dataTmp.getString("btn_status");
                            String btn_type = dataTmp.getString("btn_type");
                            String btn_link = dataTmp.getString("btn_link");
                            String status = dataTmp.getString("status");
                            String created_date = dataTmp.getString("created_date");
                            String updated_date = dataTmp.getString("updated_date");

                            announcementItem = new AnnouncementItem(id, title, detail, show_type, image,
                                    start_date, end_date, btn_status, btn_type, btn_link,
                                    status, created_date, updated_date);

                            homeBannerItemList.add(announcementItem);
                        }

                        // The list is complete before showAdsDialog reads it by index.
                        showAdsDialog();
                        // Sets the banner flag again after a successful load, as r2 did during
                        // onCreate.
                        SharedPreference.setPreference(mContext,"loadBuyPackageBanner", "yes");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("retor", "Fail");
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        jsonRequest.setShouldCache(false);
        VolleySingleton.getInstance(mContext).addToRequestQueue(jsonRequest);
    }

    /**
     * When Play Services is available, sets gmsService and builds a 30-second balanced-accuracy
     * request. It then asks the settings API whether the device settings can meet it.
     * RESOLUTION_REQUIRED opens the system resolution screen, and any other status code is
     * ignored. The saved flag and last location are then restored.
     */
    private void initialGoogleAPI(Bundle savedInstanceState) {
        // Built even without Play Services, since the lifecycle methods use it either way.
        createGooglePlayService();
        if (isGooglePlayServiceAvailable()) {
            gmsService = true;

            fusedLocationProviderApi = LocationServices.FusedLocationApi;

            createLocationRequest();

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // If the resolution intent cannot be sent, the exception is
                                // dropped and updates run under the current settings.
                                status.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {

                            }
                            break;
                    }
                }
            });

            // Restoring here can turn mRequestingLocationUpdates off before onConnected reads it.
            updateValuesFromBundle(savedInstanceState);
        }
    }

    /**
     * Only SUCCESS counts as available. Any other code, such as a missing or outdated install,
     * leaves gmsService false and location comes from the tracker broadcasts.
     */
    private boolean isGooglePlayServiceAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        return status == ConnectionResult.SUCCESS;
    }

    private void createGooglePlayService() {
        // The null check means the client is built once per activity instance, with the location
        // API and this activity as its callbacks.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(MainActivity.this)
                    .addConnectionCallbacks(MainActivity.this)
                    .addOnConnectionFailedListener(MainActivity.this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Always logs in with "en", through the service created by the most recent onCreate.
     */
    public static void loginAccount() {
        mLoginService.login("en");
    }

    /**
     * The result comes back through onLogoutRespond, which calls ProfileContain.logout().
     */
    public static void logoutAccount() {
        mLoginService.logout();
    }

    /**
     * Inflates a new tablayout view for each tab and fills in that tab's icon and label.
     */
    private View getTabIndicator(Context context, String title, int icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tablayout, null);
        ImageView iv = (ImageView) view.findViewById(R.id.tab_icon);
        iv.setImageResource(icon);
        TextView tv = (TextView) view.findViewById(R.id.tab_text);
        tv.setText(title);
        return view;
    }

    /**
     * Needs onCreate to have set title. Fragments call it to replace the action bar text.
     */
    public static void setTitleBar(String str){
        title.setText(str);
    }

    /**
     * Closes the current tab's inner screen when there is one. Only when nothing was popped does
     * it ask whether to exit the app.
     */
    @Override
    public void onBackPressed() {

        if (returnBackStack(getSupportFragmentManager()) == false) {
            confirmExit();
        }

    }

    // Pops the visible child fragment of the current tab; returns false when nothing was popped.
    private boolean returnBackStack(FragmentManager fm) {
        // getFragments can return null before any fragment has been added, which counts as having
        // nothing to pop.
        List<Fragment> fragments = fm.getFragments();
        if (fragments == null || fragments.size() <= 0) {
            return false;
        } else {
            // Only top-level fragments with child back stack entries are examined. The first
            // visible tagged child that matches the current tab is popped, and the method returns
            // true.
            for (Fragment fragment : fragments) {
                if (fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    if (currentTab == 2) {
                        // On the map tab, the filter button is hidden as soon as a child entry
                        // exists, even if no tagged fragment below turns out to match.
                        Button filterBtn = (Button) action.findViewById(R.id.filter_btn);
                        filterBtn.setVisibility(View.INVISIBLE);
                        MapViewFragment mapViewFragment = (MapViewFragment)fragment.getChildFragmentManager().findFragmentByTag("mapview");
                        if ((mapViewFragment != null) && mapViewFragment.isVisible()) {
                            fragment.getChildFragmentManager().popBackStack();

                            // After popping, delete is called with the current size on the
                            // province-list stack when it is not empty, and otherwise on the
                            // map-view stack.
                            int provinceListFragmentStack = ProvinceSelectFragment.provinceListFragmentStack.size();
                            int mapviewFragmentStack = ProvinceSelectFragment.mapviewFragmentStack.size();
                            if(provinceListFragmentStack > 0) {
                                ProvinceSelectFragment.provinceListFragmentStack.delete(provinceListFragmentStack);
                            }
                            else if(mapviewFragmentStack > 0) {
                                ProvinceSelectFragment.mapviewFragmentStack.delete(mapviewFragmentStack);
                            }
                            return true;
                        }


                        // This case calls delete on the same stacks before popping. popBackStack
                        // is asynchronous in any case, so the pop takes effect later.
                        PlaceDetailFragment placeFragment = (PlaceDetailFragment) fragment.getChildFragmentManager().findFragmentByTag("detail");
                        if ((placeFragment != null) && placeFragment.isVisible()) {
                            int provinceListFragmentStack = ProvinceSelectFragment.provinceListFragmentStack.size();
                            int mapviewFragmentStack = ProvinceSelectFragment.mapviewFragmentStack.size();
                            if(provinceListFragmentStack > 0) {
                                ProvinceSelectFragment.provinceListFragmentStack.delete(provinceListFragmentStack);
                            }
                            else if(mapviewFragmentStack > 0) {
                                ProvinceSelectFragment.mapviewFragmentStack.delete(mapviewFragmentStack);
                            }
                            fragment.getChildFragmentManager().popBackStack();
                            return true;
                        }

                        MapPoiDetailFragment mapPoiDetailFragment = (MapPoiDetailFragment) fragment.getChildFragmentManager().findFragmentByTag("mapPoiDetail");
                        if ((mapPoiDetailFragment != null) && mapPoiDetailFragment.isVisible()) {
                            fragment.getChildFragmentManager().popBackStack();
                            return true;
                        }

                        // The province list hides the back button and calls delete with the
                        // current size without checking that the stack is non-empty.
                        ProvinceListFragment provinceListFragment = (ProvinceListFragment)fragment.getChildFragmentManager().findFragmentByTag("province_list");
                        int provinceListFragmentStack = ProvinceSelectFragment.provinceListFragmentStack.size();
                        if((provinceListFragment != null) && provinceListFragment.isVisible()){
                            setShowBackBtn(false);
                            fragment.getChildFragmentManager().popBackStack();
                            ProvinceSelectFragment.provinceListFragmentStack.delete(provinceListFragmentStack);
                            return true;
                        }

                        MorePOIFragment moreFragment = (MorePOIFragment)fragment.getChildFragmentManager().findFragmentByTag("more");
                        // The sizes are read again because an earlier branch in this pass may
                        // already have returned. This keeps the values used by the "more" case
                        // current.
                        provinceListFragmentStack = ProvinceSelectFragment.provinceListFragmentStack.size();
                        int mapviewFragmentStack = ProvinceSelectFragment.mapviewFragmentStack.size();
                        if((moreFragment != null) && moreFragment.isVisible()){
                            fragment.getChildFragmentManager().popBackStack();

                            if(provinceListFragmentStack > 0) {
                                ProvinceSelectFragment.provinceListFragmentStack.delete(provinceListFragmentStack);
                            }
                            else if(mapviewFragmentStack > 0) {
                                ProvinceSelectFragment.mapviewFragmentStack.delete(mapviewFragmentStack);
                            }
                            return true;
                        }
                    }
                    else if(currentTab == 3) {
                        // On the privilege tab, "pridetail", "couponlist", "branch" and "morepri"
                        // pop and call delete on privilegeStack when it is not empty.
                        // "mappridetail" only pops.
                        PrivilegeDetailFragment priDetailFrag = (PrivilegeDetailFragment) fragment.getChildFragmentManager().findFragmentByTag("pridetail");
                        int privilegeStack = PrivilegeViewFragment.privilegeStack.size();
                        if ((priDetailFrag != null) && priDetailFrag.isVisible()) {
                            fragment.getChildFragmentManager().popBackStack();
                            if(privilegeStack > 0) {
                                PrivilegeViewFragment.privilegeStack.delete(privilegeStack);
                            }
                            return true;
                        }
                        CouponListFragment couponListFragment = (CouponListFragment) fragment.getChildFragmentManager().findFragmentByTag("couponlist");
                        privilegeStack = PrivilegeViewFragment.privilegeStack.size();
                        if ((couponListFragment != null) && couponListFragment.isVisible()) {
                            fragment.getChildFragmentManager().popBackStack();
                            if(privilegeStack > 0) {
                                PrivilegeViewFragment.privilegeStack.delete(privilegeStack);
                            }
                            return true;
                        }
                        PrivilegeDetailFragment privilegeDetailFragment = (PrivilegeDetailFragment) fragment.getChildFragmentManager().findFragmentByTag("mappridetail");
                        privilegeStack = PrivilegeViewFragment.privilegeStack.size();
                        if ((privilegeDetailFragment != null) && privilegeDetailFragment.isVisible()) {
                            fragment.getChildFragmentManager().popBackStack();
                            return true;
                        }

                        AllBranchListFragment branchListFragment = (AllBranchListFragment) fragment.getChildFragmentManager().findFragmentByTag("branch");
                        privilegeStack = PrivilegeViewFragment.privilegeStack.size();
                        if ((branchListFragment != null) && branchListFragment.isVisible()) {
                            fragment.getChildFragmentManager().popBackStack();
                            if(privilegeStack > 0) {
                                PrivilegeViewFragment.privilegeStack.delete(privilegeStack);
                            }
                            return true;
                        }

                        MorePrivilegeFragment morePriFrag = (MorePrivilegeFragment) fragment.getChildFragmentManager().findFragmentByTag("morepri");
                        privilegeStack = PrivilegeViewFragment.privilegeStack.size();
                        if ((morePriFrag != null) && morePriFrag.isVisible()) {
                            fragment.getChildFragmentManager().popBackStack();
                            if(privilegeStack > 0) {
                                PrivilegeViewFragment.privilegeStack.delete(privilegeStack);
                            }
                            return true;
                        }
                    }
                    else if(currentTab == 4) {

                        // Leaving the new-favourite screen clears favoriteStack and hides the
                        // back, edit and cancel buttons. It then restores the Favorite title.
                        NewFavoriteFragment newFavoriteFragment = (NewFavoriteFragment) fragment.getChildFragmentManager().findFragmentByTag("newFavoriteFragment");
                        if ((newFavoriteFragment != null) && newFavoriteFragment.isVisible()) {
                            NewFavoriteListFragment.favoriteStack.clear();
                            fragment.getChildFragmentManager().popBackStack();
                            setShowBackBtn(false);
                            setShowNewEditBtn(false);
                            setShowNewCancelBtn(false);
                            setTitleBar(getResources().getString(R.string.favorite));
                            return true;
                        }

                        PrivilegeDetailFragment priDetailFrag = (PrivilegeDetailFragment) fragment.getChildFragmentManager().findFragmentByTag("favorite");
                        if ((priDetailFrag != null) && priDetailFrag.isVisible()) {
                            fragment.getChildFragmentManager().popBackStack();
                            // The "favorite" detail deletes using the stack's current size, while
                            // the "branch" list below passes the fixed value 2.
                            FavoriteViewFragmet.favoriteStack.delete(FavoriteViewFragmet.favoriteStack.size());
                            return true;
                        }
                        AllBranchListFragment branchListFragment = (AllBranchListFragment) fragment.getChildFragmentManager().findFragmentByTag("branch");
                        if ((branchListFragment != null) && branchListFragment.isVisible()) {
                            fragment.getChildFragmentManager().popBackStack();
                            FavoriteViewFragmet.favoriteStack.delete(2);
                            return true;
                        }
                        PlaceFavoriteFragment plFav = (PlaceFavoriteFragment) fragment.getChildFragmentManager().findFragmentByTag("placefavgrid");
                        if ((plFav != null) && plFav.isVisible()) {
                            fragment.getChildFragmentManager().popBackStack();

                            return true;
                        }
                        // Leaving a place favourite detail shows the edit button again. The grid
                        // is then refreshed if it still has items. If its adapter is empty, the
                        // grid is popped as well, so removing the last favourite goes back past
                        // the grid.
                        PlaceFavoriteDetailFragment placefavdetail = (PlaceFavoriteDetailFragment) fragment.getChildFragmentManager().findFragmentByTag("placefavorite");
                        if ((placefavdetail != null) && placefavdetail.isVisible()) {
                            fragment.getChildFragmentManager().popBackStack();
                            setShowEditBtn(true);
                            PlaceFavoriteFragment placefavFrag = (PlaceFavoriteFragment) fragment.getChildFragmentManager().findFragmentByTag("placefavgrid");
                            if (placefavFrag != null) {
                                if(!placefavFrag.adapter.isEmpty()) {
                                    placefavFrag.refresh();
                                }
                                else {
                                    fragment.getChildFragmentManager().popBackStack();
                                }
                            }
                            return true;
                        }
                    }
                    else if (currentTab == 5) {
                        // On the profile tab, each sub-screen clears profileStack, pops, hides the
                        // back button and restores the Profile title. The package screen also
                        // shows the tab bar again.
                        HotlineFragment hotlineFrag = (HotlineFragment) fragment.getChildFragmentManager().findFragmentByTag("hotline");
                        if ((hotlineFrag != null) && hotlineFrag.isVisible()) {
                            ProfileFragment.profileStack.clear();
                            fragment.getChildFragmentManager().popBackStack();
                            setShowBackBtn(false);
                            setTitleBar(getResources().getString(R.string.profile));
                            return true;
                        }
                        TrueServNoFragment trueServNoFragment = (TrueServNoFragment) fragment.getChildFragmentManager().findFragmentByTag("trueServNo");
                        if ((trueServNoFragment != null) && trueServNoFragment.isVisible()) {
                            ProfileFragment.profileStack.clear();
                            fragment.getChildFragmentManager().popBackStack();
                            setShowBackBtn(false);
                            setTitleBar(getResources().getString(R.string.profile));
                            return true;
                        }
                        AboutFragment aboutFragment = (AboutFragment) fragment.getChildFragmentManager().findFragmentByTag("about");
                        if ((aboutFragment != null) && aboutFragment.isVisible()) {
                            ProfileFragment.profileStack.clear();
                            fragment.getChildFragmentManager().popBackStack();
                            setShowBackBtn(false);
                            setTitleBar(getResources().getString(R.string.profile));
                            return true;
                        }
                        BuyPackageFragment buyPackageFragment = (BuyPackageFragment) fragment.getChildFragmentManager().findFragmentByTag("buypackage");
                        if ((buyPackageFragment != null) && buyPackageFragment.isVisible()) {
                            ProfileFragment.profileStack.clear();
                            fragment.getChildFragmentManager().popBackStack();
                            setTitleBar(getResources().getString(R.string.profile));
                            setShowBackBtn(false);
                            tabHost.getTabWidget().setVisibility(View.VISIBLE);
                            return true;
                        }
                        ConnectTrueWifiFragment connectTrueWifiFragment = (ConnectTrueWifiFragment) fragment.getChildFragmentManager().findFragmentByTag("connectTrueWifi");
                        if ((connectTrueWifiFragment != null) && connectTrueWifiFragment.isVisible()) {
                            ProfileFragment.profileStack.clear();
                            fragment.getChildFragmentManager().popBackStack();
                            setTitleBar(getResources().getString(R.string.profile));
                            setShowBackBtn(false);
                            return true;
                        }
                        TransportationFragment transportationFragment = (TransportationFragment) fragment.getChildFragmentManager().findFragmentByTag("transportation");
                        if ((transportationFragment != null) && transportationFragment.isVisible()) {
                            ProfileFragment.profileStack.clear();
                            fragment.getChildFragmentManager().popBackStack();
                            setTitleBar(getResources().getString(R.string.profile));
                            setShowBackBtn(false);
                            return true;
                        }
                    }
                }
            }
        }
        // Reached when no tab matched or no visible tagged child was found. onBackPressed then
        // shows the exit dialog.
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop disconnected the client and stopped the tracker: reconnect, and let onConnected
        // start the updates again.
        mRequestingLocationUpdates = true;
        mGoogleApiClient.connect();
        // On the non-Play-Services path, restarts the tracker that onStop stopped.
        if(!gmsService) {
            startService(gpsService);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the resume event to the login service, which may be in the middle of a login.
        mLoginService.onResume();

        if(!gmsService) {
            // The receiver listens for the "com.peltebex.touristapp.MainActivity" action only when
            // the tracker is the location source. onPause unregisters it under the same condition.
            registerReceiver(receiver, new IntentFilter("com.peltebex.touristapp.MainActivity"));
        } else if (mGoogleApiClient.isConnected() && !mRequestingLocationUpdates) {
            // onPause stopped the updates and cleared the flag.
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(!gmsService) {
            // The condition must match onResume's. unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            unregisterReceiver(receiver);
        }

        // Stopping also clears mRequestingLocationUpdates: onResume restarts them, or onRestart
        // sets it again before reconnecting.
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    /**
     * Returns the last stored longitude, which stays at the default until a fix or broadcast
     * arrives.
     */
    public static double getLon() {
        return lon;
    }

    /**
     * Returns the last stored latitude, under the same rules as getLon.
     */
    public static double getLat() {
        return lat;
    }

    /**
     * Exit sets firstTimeOpenApp back to true, so the next launch repeats the home-tab reset and
     * the ad download. It also clears isInLogin. Cancel only closes the dialog.
     */
    private void confirmExit() {
        new AlertDialog.Builder(this).setTitle("The Application").setMessage("Do you want to exit?").
                setIcon(R.drawable.appicon).setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewHomeFragment.firstTimeOpenApp = true;
                isInLogin = false;
                finish();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Returns true when either the fine or the coarse location permission has been granted.
     */
    private boolean hasPermission() {

        return ((ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Play Services recovery code is handled here, and only a cancel shows a toast.
        // Every other result, including REQUEST_CHECK_SETTINGS, goes to super.
        switch (requestCode) {
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Google Play Services not avialable.", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Takes a 0-based index (0 home up to 4 profile). The tab change listener then updates the
     * title, buttons and highlight.
     */
    public static void setMainCurrentTab(int i) {
        tabHost.setCurrentTab(i);
    }

    /**
     * Returns the 0-based index, one less than the currentTab field.
     */
    public static int getMainCurrentTab() {return tabHost.getCurrentTab(); }

    /**
     * Toggles the same edit_favorite_btn control as setShowEditBtn, but does not return it.
     */
    public static void setShowTabHost(boolean b){
        Button actionBtn = (Button) MainActivity.action.findViewById(R.id.edit_favorite_btn);
        if(b){
            actionBtn.setVisibility(View.VISIBLE);
        }
        else {
            actionBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the button so the caller can attach its own click handler. INVISIBLE keeps the
     * button's space in the layout, so the action bar does not shift.
     */
    public static Button setShowEditBtn(boolean b){
        Button actionBtn = (Button) MainActivity.action.findViewById(R.id.edit_favorite_btn);
        if(b){
            actionBtn.setVisibility(View.VISIBLE);
        }
        else {
            actionBtn.setVisibility(View.INVISIBLE);
        }
        return actionBtn;
    }

    /**
     * Returns the add button after setting its visibility, so callers can attach a handler.
     */
    public static Button setShowAddBtn(boolean b){
        Button addBtn = (Button) MainActivity.action.findViewById(R.id.add);
        if(b){
            addBtn.setVisibility(View.VISIBLE);
        }
        else {
            addBtn.setVisibility(View.INVISIBLE);
        }
        return addBtn;
    }

    /**
     * The tab change listener hides this button again on every tab switch, and returnBackStack
     * does too on the map tab.
     */
    public static Button setShowFilterBtn(boolean b){
        Button filterBtn = (Button) MainActivity.action.findViewById(R.id.filter_btn);
        if(b){
            filterBtn.setVisibility(View.VISIBLE);
        }
        else {
            filterBtn.setVisibility(View.INVISIBLE);
        }
        return filterBtn;
    }

    /**
     * The back control is a RelativeLayout, not a Button. Callers attach their click handler to
     * the returned view.
     */
    public static RelativeLayout setShowBackBtn(boolean b){
        RelativeLayout backBtn = (RelativeLayout) MainActivity.action.findViewById(R.id.backBtn);
        if(b){
            backBtn.setVisibility(View.VISIBLE);
        }
        else {
            backBtn.setVisibility(View.INVISIBLE);
        }
        return backBtn;
    }

    /**
     * The favourites edit text button. Tab switches hide it on every tab except favourites.
     */
    public static TextView setShowNewEditBtn(boolean b){
        TextView editBtn = (TextView) MainActivity.action.findViewById(R.id.fav_edit_btn);
        if(b){
            editBtn.setVisibility(View.VISIBLE);
        }
        else {
            editBtn.setVisibility(View.INVISIBLE);
        }
        return editBtn;
    }

    /**
     * Shows or hides the favourites cancel button and returns it.
     */
    public static TextView setShowNewCancelBtn(boolean b){
        TextView doneBtn = (TextView) MainActivity.action.findViewById(R.id.fav_cancel_btn);
        if(b){
            doneBtn.setVisibility(View.VISIBLE);
        }
        else {
            doneBtn.setVisibility(View.INVISIBLE);

        }
        return doneBtn;
    }

    /**
     * The search field already has the asset font applied in onCreate.
     */
    public static EditText setShowSearchField(boolean b){
        EditText editText = (EditText) MainActivity.action.findViewById(R.id.search_field);
        if(b){
            editText.setVisibility(View.VISIBLE);
        }
        else {
            editText.setVisibility(View.INVISIBLE);
        }
        return editText;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request code not handled here is ignored.
        switch (requestCode) {
            case REQUEST_CALL_ASK_PERMISSIONS:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Asked by onConnected or startLocationUpdates: read the location now.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && mGoogleApiClient.isConnected()) {
                    // Calls onConnected again with no bundle, which reads the last location and
                    // may start updates now that access is granted.
                    onConnected(null);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Receives the tracker's broadcasts. A bundle missing a key gives that key's default, 0.0 or
     * false, so a broadcast without "lat" sets lat to 0.0.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                lat = bundle.getDouble("lat");
                lon = bundle.getDouble("lon");
                serviceState = bundle.getBoolean("serviceState");
            }
        }
    };

    @Override
    protected void onStop() {
        // The client is disconnected before super.onStop. onRestart reconnects it and sets
        // mRequestingLocationUpdates so updates start again.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();

        if(!gmsService) {
            // On the tracker path the service is stopped while the activity is hidden. onRestart
            // starts it again.
            stopService(gpsService);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These navigation stacks are static and outlive the activity. They are cleared so the
        // next activity starts with empty stacks.
        ProvinceSelectFragment.provinceListFragmentStack.clear();
        ProvinceSelectFragment.mapviewFragmentStack.clear();
        PrivilegeViewFragment.privilegeStack.clear();
    }

    @Override
    public void onLoginSuccess(String profile, int request) {
        Log.i("login", profile);
        if(isInLogin) {
            isInLogin = false;
            loadContentForAds();
        }

        // These flags are written before the profile is parsed, so they are set even when the
        // profile is not valid JSON.
        pref.edit().putBoolean("logged", true).commit();
        pref.edit().putBoolean("visited", true).commit();

        // A redeem attempt that needed a login opens RedeemActivity as soon as the login succeeds,
        // and the flag is cleared first.
        if(NewPrivilegeDetail.mustLogin) {

            NewPrivilegeDetail.mustLogin = false;
            Intent intent = new Intent(this, RedeemActivity.class);
            startActivity(intent);
        }

        try {
            JSONObject response = new JSONObject(profile);

            if (!response.has("error")) {

                if (response.has("uid")) {
                    String uid = response.getString("uid");

                    Log.i("login", "Get profile: UID = " + uid);

                    pref.edit().putString("uid", uid).commit();
                }

                if (response.has("login_account")) {
                    String login_account = response.getString("login_account");

                    Log.i("login", "Get profile: login_account = " + login_account);

                    pref.edit().putString("login_account", login_account).commit();
                }

                if (response.has("display_name")) {

                    String name = response.getString("display_name");

                    Log.i("login", "Get profile: Name = " + name);

                    pref.edit().putString("display_name", name).commit();
                }

                if (response.has("email")) {

                    String email = response.getString("email");

                    Log.i("login", "Get profile: email = " + email);

                    pref.edit().putString("email", email).commit();
                }

                if (response.has("image")) {

                    String img = response.getString("image");

                    Log.i("login", "Get profile: image = " + img);

                    pref.edit().putString("image", img).commit();

                }
                // matches("") is true only for an empty string. A login started from the launch
                // extras skips ProfileContain.login() once and then clears the action, so later
                // logins call it.
                if (startTrueIDAction.matches("")) {
                    ProfileContain.login();
                } else {
                    startTrueIDAction = "";
                }

            }
            // Runs whether or not the profile had an "error" key. It connects the client that a
            // launch with extras did not connect. A profile that fails to parse skips it.
            mGoogleApiClient.connect();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("login", "JSON Fail");
        }


    }

    @Override
    public void onLoginError(String s) {
        // A failed launch-time login still triggers the announcement download that was put off,
        // before the error toast.
        if(isInLogin) {
            isInLogin = false;
            loadContentForAds();
        }
        Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLogoutRespond(boolean b, String s) {
        // Updates the profile container whatever the result flag and message are.
        ProfileContain.logout();
    }

    @Override
    public void onRefreshAccessToken(boolean b) {

    }

    @Override
    public void onCanceled() {
        // Cancelling a launch-time login also triggers the announcement download, and the action
        // is reset so later logins call ProfileContain.login().
        if(isInLogin) {
            isInLogin = false;
            loadContentForAds();
        }
        Toast.makeText(mContext, "On TrueID Cancel", Toast.LENGTH_SHORT).show();
        startTrueIDAction = "";
    }

    @Override
    public void onFindTrueIDApp(boolean b) {

    }



    /**
     * Asks for an update every 30000 ms, and no faster than that, at balanced power accuracy. This
     * gives about one location every 30 seconds.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(30000);
        mLocationRequest.setFastestInterval(30000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Continues only when at least one location permission has been granted. On API 23 and up
        // it asks for both and returns, and onRequestPermissionsResult calls this method again.
        // Below API 23 it simply returns.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
            return;
        }
        // The last location can be null, for example when the device has no fix yet. In that case
        // neither serviceState nor the coordinates change, and periodic updates are not started.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            serviceState = true;

            lat = mLastLocation.getLatitude();
            lon = mLastLocation.getLongitude();

            // Updates start only while the flag is set. onPause clears it, and onRestart and the
            // initial value set it.
            if (mRequestingLocationUpdates) {
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Uses the same permission check as onConnected, so a missing permission triggers a request
     * instead of starting updates.
     */
    protected void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
            return;
        }

        // Uses the API reference set in initialGoogleAPI and delivers fixes to onLocationChanged
        // using the 30-second request.
        fusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix overwrites the static coordinates that other screens read through getLat and
        // getLon.
        mLastLocation = location;
        lat = mLastLocation.getLatitude();
        lon = mLastLocation.getLongitude();
        Log.i("location", "Location Changed");
    }

    /**
     * Clearing the flag tells onResume to restart updates when the client is still connected.
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        mRequestingLocationUpdates = false;
    }

    /**
     * Restores the values written by onSaveInstanceState. A missing key leaves the current value
     * as it is, for example the update flag stays true.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restore whether location updates were requested
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        REQUESTING_LOCATION_UPDATES_KEY);
            }

            // Restore the last known location
            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                mLastLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }
        }
    }

    /**
     * Stores the update flag and the last location, which may be null, under the keys that
     * updateValuesFromBundle reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY,
                mRequestingLocationUpdates);
        savedInstanceState.putParcelable(LOCATION_KEY, mLastLocation);
        super.onSaveInstanceState(savedInstanceState, outPersistentState);
    }
}
