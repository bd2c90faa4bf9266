/*
 * Runs the profile tab: login state with avatar and name, a language toggle, the device phone
 * number with balance, last-active date and package list, and rows that open child fragments or an
 * activity. onCreateView binds the views, applies the login state, re-shows a child fragment
 * recorded in the static profileStack, wires the listeners and ends with loadPhoneNumberFromAPI. A
 * number found there feeds loadBalanceAndDate, which first draws cached values through setOldData
 * and may then call loadListPackage. Each step caches its results under SharedPreference string
 * keys such as phoneNumber, isPostpaid and firstTimeGetNumber, and later steps read those keys to
 * decide what to show. Avatar changes pass through camera, gallery and crop results and are saved
 * to a file named after the uid.
 */
package com.peltebex.touristapp.profile;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.profile.listitem.PackageListItem;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.VolleySingleton;
import com.peltebex.touristapp.utils.SharedPreference;
import com.peltebex.touristapp.utils.TrueTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its static fields (v, profileStack, saveState, buyPackageFragment, firstTimeProfile,
 * isOpenWebView) are shared by every instance, so a recreated fragment sees what earlier instances
 * recorded. The instance fields that hold views are assigned in onCreateView and only point at
 * live views after that method has run. Network callbacks and dialogs touch those view fields
 * directly, so they assume the views from the latest onCreateView are still attached when a
 * response arrives.
 */
public class ProfileFragment extends Fragment {

    /**
     * Static root view of the profile layout. Each row handler and each restore branch sets it to
     * null when a child fragment replaces this one. setProfileStateLogin calls invalidate on it,
     * so that method has to run while v still holds the freshly inflated layout.
     */
    private static View v = null;
    public static final String GET_PHONE_NUMBER_URL = "http://profile-api.example/api/phone.php";
    public static final String GET_BALANCE_AND_DATE = "http://profile-api-dev.example/backend/api/profile/balance/%s";
    public static final String GET_LIST_PACKAGE = "http://profile-api-dev.example/backend/api/package/index/%s";
    RequestQueue queue;
    private NetworkConnection connection;
    private static final int LOGIN = 9;
    private FragmentActivity contextUpdate;
    Resources res;
    /**
     * This class never assigns it; it only logs it and reads it in onResume, where the value
     * "about", together with isOpenWebView, makes the about fragment open again.
     */
    public static String saveState = "";
    /**
     * Only key 1 is ever used. Each row handler overwrites key 1 with the fragment it just opened,
     * and onCreateView reads key 1 back to reopen that child whenever the map is non-empty. In
     * effect it remembers the last opened child for as long as the process lives.
     */
    public static SparseArray<Fragment> profileStack = new SparseArray<Fragment>(); //serve purpose as stack
    private TrueTextView nameTextView;
    private Button loginBtn;
    private RelativeLayout cameraBtn;
    private RelativeLayout  hotlineRow;
    private RelativeLayout transportationRow;
    private RelativeLayout buyPackage;
    private RelativeLayout trueHotlineRow;
    private RelativeLayout trueWifiRow;
    private RelativeLayout trueShopRow;
    private RelativeLayout aboutRow;
    private RelativeLayout vipagentRow;
    private Button enBtn;
    private Button cnBtn;
    private Button logoutBtn;
    private CircleImageView imageView;
    /**
     * Public and static, so one buy-package fragment is created lazily and then reused by every
     * later ProfileFragment instance and visible to other classes.
     */
    public static BuyPackageFragment buyPackageFragment;
    private TrueServNoFragment trueServNoFragment;
    private TransportationFragment transportationFragment;
    private HotlineFragment hotlineFragment;
    private AboutFragment aboutFragment;
    private ConnectTrueWifiFragment connectTrueWifiFragment;
    private Context mContext;
    private String language;
    private SharedPreferences pref;
    /**
     * The three request codes route results in onActivityResult: CAMERA_CAPTURE from takePhoto,
     * RESULT_LOAD_IMAGE from selectImage, IMG_CROP from performCrop. They must stay distinct from
     * each other so each result reaches the right branch.
     */
    private static final int CAMERA_CAPTURE = 10;
    private static final int RESULT_LOAD_IMAGE = 11;
    private static final int IMG_CROP = 12;
    private TextView profileName;
    private TrueTextView profileNumber;
    private ImageView cameraPic;
    private boolean firstTime = true;
    /**
     * Static, so the server message shown when the balance request fails appears at most once per
     * process, even across new ProfileFragment instances; the first failure flips it to false
     * before showing the dialog.
     */
    private static boolean firstTimeProfile = true;
    boolean isLogged;

    private String phoneNumber;
    private String URLLoadListPackageToUse;
    TrueTextView balanceTextview, dateTextview;
    LinearLayout profilePackageLayout;
    LinearLayout profilePackageDetailLayout;
    LinearLayout profilePackageDetailLayout2;
    TrueTextView viewAllPackageTextview;
    TrueTextView hidePackageTextview;
    TrueTextView showServiceRatesTextview;
    TrueTextView profileHideTermsTextview;
    TrueTextView otherServiceRateHead;
    TrueTextView profileTermsHead;
    TrueTextView otherServiceRateBody;
    TrueTextView profileTermsBody;
    LinearLayout serviceRateBodyLayout;
    LinearLayout serviceRateLayout;
    ProgressDialog loadDialog;
    /**
     * Created during construction, so it is bound to the looper of the thread that builds the
     * fragment; its only use is the delayed re-enable of the language buttons.
     */
    Handler handle = new Handler();
    private JSONArray packageJSONArray;
    ImageView reloadNumberImageview;
    /**
     * Static flag checked in onResume together with saveState; onResume clears it after reopening
     * the about fragment so that reopening happens once per flag set.
     */
    public static boolean isOpenWebView = false;


    /**
     * Stores the given bundle as the fragment arguments; the row handlers pass null to the child
     * factories, while this class never reads its own arguments.
     */
    public static ProfileFragment newInstance(Bundle b) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for preferences, resources, system services, Picasso and
        // Toasts. Dialogs are built with the activity (contextUpdate or getActivity) instead,
        // because an AlertDialog needs an activity window and theme.
        mContext = getActivity().getApplicationContext();
        // The "appstate" file holds login data (uid, display_name, image, logged and the rest) and
        // the chosen "language"; other flags go through the SharedPreference helper with its own
        // keys.
        pref = mContext.getSharedPreferences("appstate", Context.MODE_PRIVATE);
        res = mContext.getResources();
        Log.i("profile", "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contextUpdate = getActivity();
        // Shared Volley queue; every request in this class is added here, and Volley delivers the
        // listener callbacks on the main thread, which is why they can change views directly.
        queue = VolleySingleton.getInstance(mContext).getRequestQueue();
        connection = new NetworkConnection(mContext, getActivity());
        v = inflater.inflate(R.layout.profile, container, false);
        profileName = (TextView) this.v.findViewById(R.id.profile_name);
        profileNumber = (TrueTextView) this.v.findViewById(R.id.profile_phone_number);
        balanceTextview = (TrueTextView) this.v.findViewById(R.id.balance_textview);
        dateTextview = (TrueTextView) this.v.findViewById(R.id.date_textview);
        profilePackageLayout = (LinearLayout) this.v.findViewById(R.id.profile_package_layout);
        profilePackageDetailLayout = (LinearLayout) this.v.findViewById(R.id.profile_package_detail_layout);
        profilePackageDetailLayout2 = (LinearLayout) this.v.findViewById(R.id.profile_package_detail_layout2);
        viewAllPackageTextview = (TrueTextView) this.v.findViewById(R.id.view_all_package_texview);
        hidePackageTextview = (TrueTextView) this.v.findViewById(R.id.hide_package_texview);
        showServiceRatesTextview = (TrueTextView) this.v.findViewById(R.id.show_service_rates_texview);
        profileHideTermsTextview = (TrueTextView) this.v.findViewById(R.id.profile_hide_terms_texview);
        otherServiceRateHead = (TrueTextView) this.v.findViewById(R.id.other_service_rates_head);
        profileTermsHead = (TrueTextView) this.v.findViewById(R.id.profile_terms_head);
        otherServiceRateBody = (TrueTextView) this.v.findViewById(R.id.other_service_rates_body);
        profileTermsBody = (TrueTextView) this.v.findViewById(R.id.profile_terms_body);
        serviceRateBodyLayout = (LinearLayout) this.v.findViewById(R.id.service_rate_body_layout);
        serviceRateLayout = (LinearLayout) this.v.findViewById(R.id.service_rate_layout);

        enBtn = (Button) this.v.findViewById(R.id.profile_en_btn);
        cnBtn = (Button) this.v.findViewById(R.id.profile_cn_btn);
        // Both language buttons start disabled and non-clickable, and the posted runnable restores
        // them after 2000 ms, so taps in the first two seconds after the view is built are
        // ignored.
        enBtn.setEnabled(false);
        enBtn.setClickable(false);
        cnBtn.setEnabled(false);
        cnBtn.setClickable(false);

        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                enBtn.setEnabled(true);
                enBtn.setClickable(true);
                cnBtn.setEnabled(true);
                cnBtn.setClickable(true);
            }
        }, 2000);

        logoutBtn = (Button) this.v.findViewById(R.id.logout_btn);
        hotlineRow = (RelativeLayout) this.v.findViewById(R.id.hotline);
        trueHotlineRow = (RelativeLayout) this.v.findViewById(R.id.truemove_hotline);
        buyPackage = (RelativeLayout) this.v.findViewById(R.id.buy_package);
        trueWifiRow = (RelativeLayout) this.v.findViewById(R.id.truewifi);
        transportationRow = (RelativeLayout) this.v.findViewById(R.id.transportation);
        trueShopRow = (RelativeLayout) this.v.findViewById(R.id.trueshop);
        aboutRow = (RelativeLayout) this.v.findViewById(R.id.about);
        imageView = (CircleImageView)this.v.findViewById(R.id.profile_image);
        nameTextView = (TrueTextView)this.v.findViewById(R.id.profile_username);
        cameraBtn = (RelativeLayout)this.v.findViewById(R.id.profile_changeimg);
        loginBtn = (Button)this.v.findViewById(R.id.profile_login_btn);
        cameraPic = (ImageView) this.v.findViewById(R.id.camera_btn);
        reloadNumberImageview = (ImageView) this.v.findViewById(R.id.reload_number_imageView);
        Typeface myFont = Typeface.createFromAsset(mContext.getAssets(),"TMedium.ttf");
        enBtn.setTypeface(myFont);
        cnBtn.setTypeface(myFont);
        loginBtn.setTypeface(myFont);
        logoutBtn.setTypeface(myFont);
        // Read once per view creation; later login or logout happens through MainActivity, not by
        // re-reading this value here.
        isLogged = pref.getBoolean("logged", false);
        MainActivity.setTitleBar(res.getString(R.string.profile));
        Log.i("profile", "onCreateView");


        // This must come before the profileStack restore below, because setProfileStateLogin calls
        // v.invalidate() and the restore branches set v to null.
        if(isLogged){
            setProfileStateLogin();
        }else{
            setProfileStateLogout();
        }

        // Reopens the last child recorded under key 1. The tag comparisons use matches, a
        // whole-string regex test, so each branch fires only for an exact tag. The tags checked
        // here must match the tags the row handlers use, for example "hotline" and "buypackage",
        // or the child is not reopened. Each branch hides this fragment, replaces profileContent,
        // adds a back-stack entry of the same name and clears v, as the row handlers do.
        if(profileStack.size()>0) {
            FragmentTransaction fragTran = getFragmentManager().beginTransaction();
            if (profileStack.get(1).getTag().matches("hotline")) {
                fragTran.hide(this);
                fragTran.replace(R.id.profileContent, profileStack.get(1), "hotline");
                fragTran.addToBackStack("hotline");
                fragTran.commit();
                v = null;
            } else if (profileStack.get(1).getTag().matches("trueServNo")) {
                fragTran.hide(this);
                fragTran.replace(R.id.profileContent, profileStack.get(1), "trueServNo");
                fragTran.addToBackStack("trueServNo");
                fragTran.commit();
                v = null;
            }else if(profileStack.get(1).getTag().matches("about")) {
                fragTran.hide(this);
                fragTran.replace(R.id.profileContent, profileStack.get(1), "about");
                fragTran.addToBackStack("about");
                fragTran.commit();
                v = null;
            }else if(profileStack.get(1).getTag().matches("transportation")) {
                fragTran.hide(this);
                fragTran.replace(R.id.profileContent, profileStack.get(1), "transportation");
                fragTran.addToBackStack("transportation");
                fragTran.commit();
                v = null;
            }else if(profileStack.get(1).getTag().matches("buypackage")) {
                fragTran.hide(this);
                fragTran.replace(R.id.profileContent, profileStack.get(1), "buypackage");
                fragTran.addToBackStack("buypackage");
                fragTran.commit();
                v = null;
            }else if(profileStack.get(1).getTag().matches("connectTrueWifi")) {
                fragTran.hide(this);
                fragTran.replace(R.id.profileContent, profileStack.get(1), "connectTrueWifi");
                fragTran.addToBackStack("connectTrueWifi");
                fragTran.commit();
                v = null;
            }
        }
        // A stored "yes" hides the whole package section before any request runs;
        // loadBalanceAndDate sets the flag back to "no" and shows the section when the balance
        // lookup succeeds.
        if(SharedPreference.getPreference(mContext, "isPostpaid").equalsIgnoreCase("yes")){
            profilePackageLayout.setVisibility(View.GONE);
        }
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.loginAccount();
            }
        });

        // Defaults to "en"; any stored value other than exactly "en" highlights the Chinese
        // button.
        language = pref.getString("language", "en");

        if(language.matches("en")){
            setEnBtnEnable();
        }else{
            setCnBtnEnable();
        }

        enBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons become non-clickable at once, so a second tap cannot start another
                // locale change while setLocale restarts the activity.
                enBtn.setClickable(false);
                cnBtn.setClickable(false);
                // The choice is written twice under different keys: "lang" through the
                // SharedPreference helper here, and "language" in the appstate file inside
                // setLocale, which is the key onCreateView reads.
                SharedPreference.setPreference(mContext, "lang", "en");
                language = "en";
                setEnBtnEnable();
                setLocale("en");
            }
        });

        cnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enBtn.setClickable(false);
                cnBtn.setClickable(false);
                SharedPreference.setPreference(mContext, "lang", "zh");
                language = "zh";
                setCnBtnEnable();
                setLocale("zh");
            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutComfirm();
            }
        });

        // Every row that opens a child follows the same steps: create its fragment once, hide this
        // fragment, replace profileContent under a fixed tag, add a back-stack entry with that
        // name, clear v and record the child under key 1 of profileStack so onCreateView can
        // reopen it.
        buyPackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragTran = getFragmentManager().beginTransaction();
                if (buyPackageFragment == null) {
                    buyPackageFragment = BuyPackageFragment.newInstance(null);
                }
                // The "loadBuyPackageBanner" flag is set to "yes" on every tap, before the
                // transaction commits.
                SharedPreference.setPreference(mContext, "loadBuyPackageBanner", "yes");
                fragTran.hide(ProfileFragment.this);
                fragTran.replace(R.id.profileContent, buyPackageFragment, "buypackage");
                fragTran.addToBackStack("buypackage");
                fragTran.commit();
                ProfileFragment.v = null;
                profileStack.put(1, buyPackageFragment);
            }
        });

        trueWifiRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragTran = getFragmentManager().beginTransaction();
                if (connectTrueWifiFragment == null) {
                    connectTrueWifiFragment = ConnectTrueWifiFragment.newInstance(null);
                }

                fragTran.hide(ProfileFragment.this);
                fragTran.replace(R.id.profileContent, connectTrueWifiFragment, "connectTrueWifi");
                fragTran.addToBackStack("connectTrueWifi");
                fragTran.commit();
                ProfileFragment.v = null;
                profileStack.put(1, connectTrueWifiFragment);
            }

        });

        transportationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragTran = getFragmentManager().beginTransaction();
                if (transportationFragment == null) {
                    transportationFragment = TransportationFragment.newInstance(null);
                }

                fragTran.hide(ProfileFragment.this);
                fragTran.replace(R.id.profileContent, transportationFragment, "transportation");
                fragTran.addToBackStack("transportation");
                fragTran.commit();
                ProfileFragment.v = null;
                profileStack.put(1, transportationFragment);

            }
        });

        // Before starting the activity it checks two things in order: the GPS provider first, then
        // the internet connection. Only when both pass is the intent started; otherwise one dialog
        // explains what is missing.
        trueShopRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, TrueShopCoffeeActivity.class);

                LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
                // Only the GPS provider is checked, so a device that has only network location
                // enabled still gets the prompt; the positive button opens the system location
                // settings.
                if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                    AlertDialog.Builder builder =  new AlertDialog.Builder(contextUpdate);
                    builder.setMessage(Html.fromHtml("<b>" + "Please enable location service." + "</b>"))
                            .setCancelable(false)
                            .setPositiveButton("Go to GPS setting", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int id) {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }else if(!connection.isConnectingToInternet()){
                    AlertDialog.Builder builder =  new AlertDialog.Builder(contextUpdate);
                    builder.setMessage(Html.fromHtml("<b>" + "Please connect internet." + "</b>"))
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }else{
                    startActivity(intent);
                }
            }
        });

        trueHotlineRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hotline fragment's static isHotline flag is set to false here and to true by
                // the hotline row, in both cases before the transaction commits.
                HotlineFragment.isHotline = false;
                FragmentTransaction fragTran = getFragmentManager().beginTransaction();
                if(trueServNoFragment==null){
                    trueServNoFragment = TrueServNoFragment.newInstance(null);
                }
                fragTran.hide(ProfileFragment.this);
                fragTran.replace(R.id.profileContent, trueServNoFragment,"trueServNo" );
                fragTran.addToBackStack("trueServNo");
                fragTran.commit();
                ProfileFragment.v = null;
                profileStack.put(1, trueServNoFragment);
            }
        });

        hotlineRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HotlineFragment.isHotline = true;

                FragmentTransaction fragTran = getFragmentManager().beginTransaction();

                if(hotlineFragment == null){
                    hotlineFragment = HotlineFragment.newInstance(null);
                }
                fragTran.hide(ProfileFragment.this);
                fragTran.replace(R.id.profileContent, hotlineFragment,"hotline");
                fragTran.addToBackStack("hotline");
                fragTran.commit();
                ProfileFragment.v = null;
                profileStack.put(1, hotlineFragment);
            }
        });

        aboutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragTran = getFragmentManager().beginTransaction();
                if(aboutFragment == null){
                    aboutFragment = AboutFragment.newInstance(null);
                }
                fragTran.hide(ProfileFragment.this);
                fragTran.replace(R.id.profileContent, aboutFragment,"about");
                fragTran.addToBackStack("about");
                fragTran.commit();
                ProfileFragment.v = null;
                profileStack.put(1, aboutFragment);
            }
        });

        Log.i("profile", "saveState : "+saveState);

        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImageSource();
            }
        });

        // These two listeners toggle the extra packages: "view all" shows
        // profilePackageDetailLayout2 and the hide link, and the hide link reverses it, so only
        // one of the two links is visible at a time.
        viewAllPackageTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewAllPackageTextview.setVisibility(View.GONE);
                profilePackageDetailLayout2.setVisibility(View.VISIBLE);
                hidePackageTextview.setVisibility(View.VISIBLE);
            }
        });

        hidePackageTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewAllPackageTextview.setVisibility(View.VISIBLE);
                profilePackageDetailLayout2.setVisibility(View.GONE);
                hidePackageTextview.setVisibility(View.GONE);
            }
        });

        // Same pattern for the terms and service-rate body: the show link and the hide link swap
        // visibility, and serviceRateBodyLayout follows them.
        showServiceRatesTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServiceRatesTextview.setVisibility(View.GONE);
                serviceRateBodyLayout.setVisibility(View.VISIBLE);
                profileHideTermsTextview.setVisibility(View.VISIBLE);
            }
        });

        profileHideTermsTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServiceRatesTextview.setVisibility(View.VISIBLE);
                serviceRateBodyLayout.setVisibility(View.GONE);
                profileHideTermsTextview.setVisibility(View.GONE);
            }
        });

        // Manual refresh of the phone number. It first clears firstTimeGetNumber so the prompt
        // dialog may appear again, then branches: on Wi-Fi with no stored number it shows the
        // prompt; on Wi-Fi with a stored number it refreshes balance and packages; off Wi-Fi it
        // calls reloadNumber, which asks the phone-number endpoint.
        reloadNumberImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreference.setPreference(mContext, "firstTimeGetNumber", "");
                ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // On Wi-Fi the phone-number endpoint is not called at all; the only way forward
                // there is a number already cached under "phoneNumber".
                if(mWifi.isConnected()){
                    if(SharedPreference.getPreference(mContext, "phoneNumber").equals("")){
                        AlertDialog.Builder builder =  new AlertDialog.Builder(getContext());
                        builder.setMessage("Please connect your mobile phone with TrueMove-H 3G/4G network to get phone number.")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, final int id) {
                                        // Pressing OK stores "notFirstTime", and while that value
                                        // is stored the automatic paths do not show this prompt
                                        // again; manual taps reset it to "".
                                        SharedPreference.setPreference(mContext, "firstTimeGetNumber", "notFirstTime");
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        ((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                        // Tapping the number text is wired to retry through reloadNumber, after
                        // clearing firstTimeGetNumber so the prompt can show again.
                        profileNumber.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SharedPreference.setPreference(mContext, "firstTimeGetNumber", "");
                                reloadNumber();
                            }
                        });
                        if(SharedPreference.getPreference(mContext, "phoneNumber").equals("")){
                            profileNumber.setText("Get phone number");
                        }

                    }else {
                        // Clearing firstTimeGetNumber here also makes loadBalanceAndDate request
                        // the package list once the balance call succeeds.
                        SharedPreference.setPreference(mContext, "firstTimeGetNumber", "");
                        loadBalanceAndDate();
                    }
                }else{
                    SharedPreference.setPreference(mContext, "firstTimeGetNumber", "");
                    reloadNumber();
                }
            }
        });

        // All action buttons in the main activity title bar are hidden while this tab is showing.
        MainActivity.setShowFilterBtn(false);
        MainActivity.setShowEditBtn(false);
        MainActivity.setShowNewCancelBtn(false);
        MainActivity.setShowAddBtn(false);
        MainActivity.setShowBackBtn(false);
        // Starts the number lookup on every view creation; with a cached number this goes straight
        // to the balance request.
        loadPhoneNumberFromAPI();

        return v;
    }

    /**
     * Retries the number lookup on request. It needs an internet connection, as reported by
     * NetworkConnection. On Wi-Fi it can only prompt the user, because the number endpoint is only
     * called when Wi-Fi is off. Off Wi-Fi it sends one GET to the phone-number URL from resources.
     * Every failure path re-arms the tap on the number text so the user can try again.
     */
    private void reloadNumber() {

        if(connection.isConnectingToInternet()){

            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if(mWifi.isConnected()){

                // The prompt appears only when no number is cached and the prompt has not been
                // acknowledged. It also marks the line as postpaid, which hides the package
                // section in this and later views.
                if(SharedPreference.getPreference(mContext, "firstTimeGetNumber").equals("") && SharedPreference.getPreference(mContext, "phoneNumber").equals("")){
                    SharedPreference.setPreference(mContext, "isPostpaid", "yes");
                    AlertDialog.Builder builder =  new AlertDialog.Builder(getContext());
                    builder.setMessage("Please connect your mobile phone with TrueMove-H 3G/4G network to get phone number.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int id) {
                                    SharedPreference.setPreference(mContext, "firstTimeGetNumber", "notFirstTime");
                                }
                            });
                    AlertDialog alert = builder.create();

                    alert.show();
                    ((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                    profileNumber.setText("Get phone number");
                    profilePackageLayout.setVisibility(View.GONE);
                }

                profileNumber.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreference.setPreference(mContext, "firstTimeGetNumber", "");
                        reloadNumber();
                    }
                });

            }else{
                // On success the msisdn is cached unformatted under "phoneNumber" before being
                // formatted for display, so later calls use the raw form with substring offsets
                // starting at 2.
                JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, getResources().getString(R.string.url_for_get_phone_number),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // matches is a whole-string regex test, so only a status of
                                    // exactly "yes" counts as success; anything else, including
                                    // "Yes", takes the else branch.
                                    if (response.getString("status").matches("yes")) {
                                        String phoneNumber = response.getString("msisdn");
                                        SharedPreference.setPreference(mContext, "phoneNumber", phoneNumber);
                                        Log.i("test", "phoneNumber: " + phoneNumber);
                                        // The stored value is assumed to be at least seven
                                        // characters long, or substring throws. For example,
                                        // "66812345678" becomes "(+66)81-234-5678": characters
                                        // 2–3, then 4–6, then the rest.
                                        phoneNumber = "(+66)" + phoneNumber.substring(2, 4) + "-" + phoneNumber.substring(4, 7) + "-" + phoneNumber.substring(7);
                                        profileNumber.setText(phoneNumber);

                                        loadBalanceAndDate();

                                    } else {

                                        profileNumber.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                SharedPreference.setPreference(mContext, "firstTimeGetNumber", "");
                                                reloadNumber();
                                            }
                                        });
                                        // The placeholder text, the hidden package section and the
                                        // postpaid mark are applied only when no earlier number is
                                        // cached, so a failed retry keeps a number found before.
                                        if(SharedPreference.getPreference(mContext, "phoneNumber").equals("")){
                                            profileNumber.setText("Get phone number");
                                            profilePackageLayout.setVisibility(View.GONE);
                                            SharedPreference.setPreference(mContext, "isPostpaid", "yes");
                                        }

                                        // The prompt shows only while firstTimeGetNumber is still
                                        // "", which the reload paths reset before calling this
                                        // method.
                                        if(SharedPreference.getPreference(mContext, "firstTimeGetNumber").equals("")) {
                                            AlertDialog.Builder builder =  new AlertDialog.Builder(contextUpdate);
                                            builder.setMessage("Please connect your mobile phone with TrueMove-H 3G/4G network to get phone number.")
                                                    .setCancelable(false)
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, final int id) {
                                                            SharedPreference.setPreference(mContext, "firstTimeGetNumber", "notFirstTime");

                                                        }
                                                    });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e("login", "JSON Fail");
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                profileNumber.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SharedPreference.setPreference(mContext, "firstTimeGetNumber", "");
                                        reloadNumber();
                                    }
                                });
                                if(SharedPreference.getPreference(mContext, "phoneNumber").equals("")){
                                    profileNumber.setText("Get phone number");
                                }

                                Log.i("profile", "Response error : "+error.getMessage());

                                // Only an exact TimeoutError with no network response gets a
                                // dialog. Subclasses and every other error, such as server or
                                // parse errors, are only logged.
                                if ((error.networkResponse == null) && (error.getClass().equals(TimeoutError.class))) {
                                    AlertDialog.Builder builder =  new AlertDialog.Builder(contextUpdate);
                                    builder.setMessage("Connection time out. Please try again.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, final int id) {
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        });

                int socketTimeout = 30000;//30 seconds
                // A 30 s socket timeout with zero retries, so each tap makes exactly one attempt;
                // the backoff multiplier has no effect when no retry happens.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonRequest.setRetryPolicy(policy);

                queue.add(jsonRequest);
            }

        }else{

            // Offline: the dialog shows and a tap on the number retries. This tap handler calls
            // reloadNumber without resetting firstTimeGetNumber.
            AlertDialog.Builder builder =  new AlertDialog.Builder(contextUpdate);
            builder.setMessage("Please connect internet.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            profileNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadNumber();
                }
            });
            if(SharedPreference.getPreference(mContext, "phoneNumber").equals("")){
                profileNumber.setText("Get phone number");
            }

        }

    }

    /**
     * Draws the cached balance, date, terms, service rates and package rows from SharedPreference,
     * so the screen fills in before the network answers. It also sets URLLoadListPackageToUse from
     * the cached number, which loadListPackage later reads.
     */
    private void setOldData() {

        phoneNumber = SharedPreference.getPreference(mContext, "phoneNumber");
        // loadListPackage has no URL of its own, so any path that calls it must pass through here
        // first; loadBalanceAndDate guarantees this by calling setOldData before sending its
        // request.
        URLLoadListPackageToUse = String.format(getResources().getString(R.string.url_for_get_list_package), phoneNumber);
        String lastActive = SharedPreference.getPreference(mContext, "lastActive");

        // The cached value is sliced by position and assumes a leading yyyy-MM-dd: year from
        // characters 0–3, month from 5–6, day from 8–9, shown as dd/MM/yyyy. It needs at least ten
        // characters, and the raw server text "null" is skipped.
        if(!(lastActive.isEmpty()) && !lastActive.equalsIgnoreCase("null")){
            String lastActiveDay = lastActive.substring(8, 10);
            String lastActiveMonth = lastActive.substring(5, 7);
            String lastActiveYear = lastActive.substring(0, 4);
            dateTextview.setText(lastActiveDay+"/"+lastActiveMonth+"/"+lastActiveYear);
        }

        String balance = SharedPreference.getPreference(mContext, "balance");
        // An empty cache leaves the value at 0 and shows "฿ 0.00". A cached "12.5" is shown as "฿
        // 12.50" by the two-decimal format below; a value that is not a number makes parseDouble
        // throw.
        Double balanceD = Double.valueOf(0);
        if(!(balance.isEmpty())){
            balanceD = Double.parseDouble(balance);
            DecimalFormat df = new DecimalFormat("#.####");
            df.setRoundingMode(RoundingMode.CEILING);
        }
        balanceTextview.setText("฿ "+String.format("%.2f", balanceD));
        // Both package containers are emptied before rows are rebuilt, so repeated calls do not
        // pile up duplicate rows.
        profilePackageDetailLayout.removeAllViews();
        profilePackageDetailLayout2.removeAllViews();

        try {
            packageJSONArray = new JSONArray();
            String term = SharedPreference.getPreference(mContext, "profileTerm");
            String service_rate = SharedPreference.getPreference(mContext, "profileServiceRate");
            profileTermsBody.setText(term);
            otherServiceRateBody.setText(service_rate);
            serviceRateLayout.setVisibility(View.VISIBLE);

            // The whole terms/rates block is hidden only when both cached texts are empty; each
            // head/body pair is hidden separately when its own text is empty.
            if(term.isEmpty() && service_rate.isEmpty()){
                serviceRateLayout.setVisibility(View.GONE);
            }

            if(term.isEmpty()){
                profileTermsHead.setVisibility(View.GONE);
                profileTermsBody.setVisibility(View.GONE);
            }

            if(service_rate.isEmpty()){
                otherServiceRateHead.setVisibility(View.GONE);
                otherServiceRateBody.setVisibility(View.GONE);
            }

            // The list cache holds the JSON written by loadListPackage. If nothing is cached, the
            // stored value is empty, so the JSONArray constructor throws JSONException and the
            // catch ends rendering. In that case no rows are added and the postpaid check at the
            // end of the try is skipped.
            JSONArray packageList = new JSONArray(SharedPreference.getPreference(mContext, "packageListJSONArray"));

            for (int i=0; i<packageList.length(); i++){
                JSONObject item = packageList.getJSONObject(i);
                String packageCode = item.getString("package_code");
                String packageName = item.getString("package_name");
                String expiryDate = item.getString("expiry_date");
                View convertView = LayoutInflater.from(mContext).inflate(R.layout.profile_package_layout_item, null, false);

                TrueTextView packageTitle = (TrueTextView) convertView.findViewById(R.id.profile_package_title);
                TrueTextView packageDetail = (TrueTextView) convertView.findViewById(R.id.profile_package_detail);
                TrueTextView packageExpiryDate = (TrueTextView) convertView.findViewById(R.id.package_expiry_date);
                packageTitle.setText("Package : "+packageName);
                packageDetail.setText("Package Detail");
                packageExpiryDate.setText(parseDateToddMMyyyy(expiryDate));
                // The first package goes into the container that is always visible, and its name
                // and expiry are also stored under "packageName" and "expiryDate". Later packages
                // go into the collapsible second container. With three packages: one row up top
                // and two behind "view all".
                if(i==0){
                    profilePackageDetailLayout.addView(convertView);
                    SharedPreference.setPreference(mContext, "packageName", packageName);
                    SharedPreference.setPreference(mContext, "expiryDate", expiryDate);
                }else{
                    profilePackageDetailLayout2.addView(convertView);
                }

            }

            if(profilePackageDetailLayout.getChildCount() == 0){
                profilePackageDetailLayout.setVisibility(View.GONE);
            }
            // "View all" is revealed only when hidden packages exist and the hide link is not
            // already showing, so an expanded list stays expanded after a redraw.
            if(profilePackageDetailLayout2.getChildCount() > 0){
                if(hidePackageTextview.getVisibility() != View.VISIBLE){
                    viewAllPackageTextview.setVisibility(View.VISIBLE);
                }
            }
            // The section becomes visible here only when the flag is exactly "no", as
            // loadBalanceAndDate records on a successful balance call.
            if(SharedPreference.getPreference(mContext, "isPostpaid").equalsIgnoreCase("no")){
                profilePackageLayout.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("login", "JSON Fail");

        }

    }

    /**
     * Shows cached data at once, then, if online, fetches balance and last-active date for the
     * cached number with a single 30 s attempt. Success marks the line as prepaid ("isPostpaid" =
     * "no"), updates and caches the values, and may refresh the package list. A non-"yes" status
     * marks it postpaid, hides the package section and shows the server message once per process.
     */
    private void loadBalanceAndDate(){

        // Must come first: besides drawing the cache it computes URLLoadListPackageToUse, which
        // loadListPackage uses if this request succeeds.
        setOldData();
        String URLToUse = String.format(getResources().getString(R.string.url_for_get_balance_and_date), SharedPreference.getPreference(mContext, "phoneNumber"));
        Log.i("profile", "URLToUse: " + URLToUse);
        // With no connection nothing else happens and the cached values drawn by setOldData stay
        // on screen.
        if(connection.isConnectingToInternet()) {

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, URLToUse,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("profile", "YES1 ");
                            try {
                                if (response.getString("status").matches("yes")) {
                                    Log.i("profile", "YES1!!!!! ");
                                    SharedPreference.setPreference(mContext, "isPostpaid", "no");
                                    profilePackageLayout.setVisibility(View.VISIBLE);
                                    String balance = response.getString("balance");
                                    String lastActive = response.getString("last_active");
                                    // The raw value is cached even when it is the text "null", and
                                    // setOldData skips that value when it redraws.
                                    SharedPreference.setPreference(mContext, "lastActive" , lastActive);
                                    if(!lastActive.equalsIgnoreCase("null") && !(lastActive.isEmpty())){
                                        String lastActiveDay = lastActive.substring(8, 10);
                                        String lastActiveMonth = lastActive.substring(5, 7);
                                        String lastActiveYear = lastActive.substring(0, 4);
                                        SharedPreference.setPreference(mContext, "lastActiveDay", lastActiveDay);
                                        SharedPreference.setPreference(mContext, "lastActiveMonth", lastActiveMonth);
                                        SharedPreference.setPreference(mContext, "lastActiveYear", lastActiveYear);
                                        dateTextview.setText(lastActiveDay+"/"+lastActiveMonth+"/"+lastActiveYear);
                                    }

                                    // The balance is cached only when it is real text. A "null"
                                    // response keeps the previous cached balance, both on screen
                                    // and in storage.
                                    if(!balance.equalsIgnoreCase("null") && !(balance.isEmpty())){
                                        Double balanceD = Double.parseDouble(balance);
                                        balanceTextview.setText("฿ "+String.format("%.2f", balanceD));
                                        SharedPreference.setPreference(mContext, "balance", balance);
                                    }

                                    // Two separate triggers can each load the package list: a
                                    // pending "reloadPackageList" = "yes" flag, which is reset to
                                    // "no" here, and an empty firstTimeGetNumber. If both hold,
                                    // two requests go out, but each response clears the containers
                                    // first, so only one set of rows remains.
                                    if(SharedPreference.getPreference(mContext, "reloadPackageList").equalsIgnoreCase("yes")){
                                        SharedPreference.setPreference(mContext, "reloadPackageList", "no");
                                        loadListPackage();
                                    }
                                    if(SharedPreference.getPreference(mContext, "firstTimeGetNumber").equalsIgnoreCase("")){
                                        loadListPackage();
                                    }

                                } else {

                                    Log.i("profile", "NOOOOOOOOOO!!!!!! ");
                                    SharedPreference.setPreference(mContext, "isPostpaid", "yes");
                                    profilePackageLayout.setVisibility(View.GONE);
                                    String message = response.getString("message");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(contextUpdate);
                                    builder.setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, final int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    // The dialog is always built, but it is shown only while the
                                    // static firstTimeProfile is true, and that flag is flipped
                                    // before showing, so later failures stay silent.
                                    if(firstTimeProfile) {
                                        firstTimeProfile = false;
                                        alert.show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("login", "JSON Fail");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i("profile", "Response error : "+error.getMessage());

                            if ((error.networkResponse == null) && (error.getClass().equals(TimeoutError.class))) {
                                AlertDialog.Builder builder =  new AlertDialog.Builder(contextUpdate);
                                builder.setMessage("Connection time out. Please try again.")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, final int id) {
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    });

            int socketTimeout = 30000;//30 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonRequest.setRetryPolicy(policy);

            queue.add(jsonRequest);
        }
    }

    /**
     * Fetches terms, service rates and the package list from URLLoadListPackageToUse, which must
     * already be set by setOldData. It redraws the package rows and caches everything for the next
     * setOldData. It uses the same single 30 s attempt as the other requests.
     */
    private void loadListPackage(){

        Log.i("profile", "URLLoadListPackageToUse: "+URLLoadListPackageToUse);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, URLLoadListPackageToUse,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("profile", "YES2 ");
                        // The containers are cleared before the status is checked, so a non-"yes"
                        // response leaves them empty. In that case the first container is hidden
                        // and the section shown, with no rows.
                        profilePackageDetailLayout.removeAllViews();
                        profilePackageDetailLayout2.removeAllViews();
                        try {
                            if (response.getString("status").matches("yes")) {
                                Log.i("profile", "YES2!!!!! ");
                                packageJSONArray = new JSONArray();
                                String term = response.getString("term");
                                String service_rate = response.getString("service_rate");
                                SharedPreference.setPreference(mContext, "profileTerm", term);
                                SharedPreference.setPreference(mContext, "profileServiceRate", service_rate);
                                profileTermsBody.setText(term);
                                otherServiceRateBody.setText(service_rate);
                                serviceRateLayout.setVisibility(View.VISIBLE);

                                // Unlike setOldData, this check also treats the text "null" as
                                // missing. Both parts are shown again when present, so visibility
                                // hidden by an earlier response is restored.
                                if((term.isEmpty() || (term.equals("null"))) && (service_rate.isEmpty() || (service_rate.equals("null")))){
                                    serviceRateLayout.setVisibility(View.GONE);
                                }else{
                                    serviceRateLayout.setVisibility(View.VISIBLE);
                                }

                                if((term.isEmpty()) || (term.equals("null"))){
                                    profileTermsHead.setVisibility(View.GONE);
                                    profileTermsBody.setVisibility(View.GONE);
                                }else {
                                    profileTermsHead.setVisibility(View.VISIBLE);
                                    profileTermsBody.setVisibility(View.VISIBLE);
                                }

                                if((service_rate.isEmpty()) || service_rate.equals("null")){
                                    otherServiceRateHead.setVisibility(View.GONE);
                                    otherServiceRateBody.setVisibility(View.GONE);
                                }else {
                                    otherServiceRateHead.setVisibility(View.VISIBLE);
                                    otherServiceRateBody.setVisibility(View.VISIBLE);
                                }

                                // A missing "package_list" key, or an item without one of the
                                // three fields, throws JSONException. The catch then stops the
                                // loop, leaving the rows added so far, and neither caches the list
                                // nor runs the visibility updates after it.
                                JSONArray packageList = response.getJSONArray("package_list");

                                for (int i=0; i<packageList.length(); i++){
                                    JSONObject item = packageList.getJSONObject(i);
                                    String packageCode = item.getString("package_code");
                                    String packageName = item.getString("package_name");
                                    String expiryDate = item.getString("expiry_date");
                                    View convertView = LayoutInflater.from(mContext).inflate(R.layout.profile_package_layout_item, null, false);
                                    TrueTextView packageTitle = (TrueTextView) convertView.findViewById(R.id.profile_package_title);
                                    TrueTextView packageDetail = (TrueTextView) convertView.findViewById(R.id.profile_package_detail);
                                    TrueTextView packageExpiryDate = (TrueTextView) convertView.findViewById(R.id.package_expiry_date);
                                    packageTitle.setText("Package : "+packageName);
                                    packageDetail.setText("Package Detail");
                                    packageExpiryDate.setText(parseDateToddMMyyyy(expiryDate));
                                    if(i==0){
                                        profilePackageDetailLayout.addView(convertView);
                                        SharedPreference.setPreference(mContext, "packageName", packageName);
                                        SharedPreference.setPreference(mContext, "expiryDate", expiryDate);
                                    }else{
                                        profilePackageDetailLayout2.addView(convertView);
                                    }

                                    // Each package is also turned into a JSON object for the
                                    // cache. setOldData reads the cache back with getString on
                                    // "package_code", "package_name" and "expiry_date", so these
                                    // objects must carry those keys or the redraw stops in its
                                    // catch.
                                    PackageListItem packageListItem = new PackageListItem();
                                    packageListItem.setExpiry_date(expiryDate);
                                    packageListItem.setPackage_code(packageCode);
                                    packageListItem.setPackage_name(packageName);
                                    packageJSONArray.put(packageListItem.toJSONObject());

                                }

                                // The cache is replaced only after every item has parsed, so a
                                // failure mid-list keeps the previous cached list.
                                SharedPreference.setPreference(mContext, "packageListJSONArray", packageJSONArray.toString());

                            }

                            if(profilePackageDetailLayout.getChildCount() == 0){
                                profilePackageDetailLayout.setVisibility(View.GONE);
                            }else{
                                profilePackageDetailLayout.setVisibility(View.VISIBLE);
                            }

                            if(profilePackageDetailLayout2.getChildCount() > 0){
                                if(hidePackageTextview.getVisibility() != View.VISIBLE){
                                    viewAllPackageTextview.setVisibility(View.VISIBLE);
                                }
                            }
                            // The section is shown after any parsed response, even one whose
                            // status was not "yes".
                            profilePackageLayout.setVisibility(View.VISIBLE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("login", "JSON Fail");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("profile", "Response error : "+error.getMessage());

                        if ((error.networkResponse == null) && (error.getClass().equals(TimeoutError.class))) {
                            AlertDialog.Builder builder =  new AlertDialog.Builder(contextUpdate);
                            builder.setMessage("Connection time out. Please try again.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, final int id) {
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });

        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);

        queue.add(jsonRequest);
    }

    /**
     * Finds the phone number by collapsing the package extras, then taking the first source that
     * gives a value: the cached number, then the SIM line number, then loadPhoneNumberFromAPI.
     * Whenever a number is found it is cached without a plus sign and loadBalanceAndDate runs.
     * From API 23 on, reading the SIM needs READ_PHONE_STATE, so it may request that permission
     * instead.
     */
    private void loadPhoneNumber(){
        profilePackageDetailLayout2.setVisibility(View.GONE);
        hidePackageTextview.setVisibility(View.GONE);

        if(!(SharedPreference.getPreference(mContext, "phoneNumber").isEmpty())){
            String phoneNumber = SharedPreference.getPreference(mContext, "phoneNumber");
            Log.i("test", "phoneNumber: "+phoneNumber);
            phoneNumber = "(+66)"+phoneNumber.substring(2, 4)+"-"+phoneNumber.substring(4,7)+"-"+phoneNumber.substring(7);

            profileNumber.setText(phoneNumber);
            loadBalanceAndDate();
        }else {

            // API 22 and lower grant permissions at install time, so the SIM line number is read
            // without a runtime check.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

                TelephonyManager tMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String mPhoneNumber = tMgr.getLine1Number();
                // Read below as +66..., whatever form the SIM gives.
                if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) mPhoneNumber = "+" + AppUtils.countryCodeNumber(mPhoneNumber);
                // A null or empty line number, which some SIMs give, falls back to the network
                // lookup.
                if (mPhoneNumber == null) {
                    loadPhoneNumberFromAPI();
                } else if (mPhoneNumber.isEmpty()) {
                    loadPhoneNumberFromAPI();
                } else {
                    String phoneNumber = mPhoneNumber;
                    // Here the value starts with a plus, so the offsets are one higher than for
                    // the cached form. For example, "+66812345678" gives "(+66)81-234-5678" from
                    // characters 3–4, 5–7 and 8 on. A value shorter than eight characters makes
                    // substring throw.
                    phoneNumber = "(+66)" + phoneNumber.substring(3, 5) + "-" + phoneNumber.substring(5, 8) + "-" + phoneNumber.substring(8);

                    profileNumber.setText(phoneNumber);

                    // The plus sign is dropped before caching, so the stored form matches the
                    // msisdn form from the endpoint, such as "66812345678", and the offset-2
                    // formatting elsewhere works for both.
                    mPhoneNumber = mPhoneNumber.substring(1);
                    SharedPreference.setPreference(mContext, "phoneNumber", mPhoneNumber);
                    loadBalanceAndDate();
                }
            } else {
                int hasReadPhonePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
                if (hasReadPhonePermission != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is the case handled in onRequestPermissionsResult; the number
                    // is not read in this call when the permission is missing.
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                } else {
                    TelephonyManager tMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    String mPhoneNumber = tMgr.getLine1Number();
                    // Read below as +66..., whatever form the SIM gives.
                    if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) mPhoneNumber = "+" + AppUtils.countryCodeNumber(mPhoneNumber);

                    if (mPhoneNumber == null) {
                        loadPhoneNumberFromAPI();
                    } else if (mPhoneNumber.isEmpty()) {
                        loadPhoneNumberFromAPI();
                    } else {
                        String phoneNumber = mPhoneNumber;
                        phoneNumber = "(+66)" + phoneNumber.substring(3, 5) + "-" + phoneNumber.substring(5, 8) + "-" + phoneNumber.substring(8);

                        profileNumber.setText(phoneNumber);

                        mPhoneNumber = mPhoneNumber.substring(1);
                        SharedPreference.setPreference(mContext, "phoneNumber", mPhoneNumber);
                        loadBalanceAndDate();
                    }
                }
            }
        }
    }

    /**
     * Resolves the number shown on the profile, in this order: a cached number is formatted and
     * used at once; online over Wi-Fi the user is only prompted; online over another network the
     * phone-number endpoint is asked; offline a placeholder is shown. Each failure path arms a tap
     * on the number text that retries through reloadNumber.
     */
    private void loadPhoneNumberFromAPI() {
        if(!(SharedPreference.getPreference(mContext, "phoneNumber").isEmpty())){
            String phoneNumber = SharedPreference.getPreference(mContext, "phoneNumber");
            Log.i("test", "phoneNumber: "+phoneNumber);
            phoneNumber = "(+66)"+phoneNumber.substring(2, 4)+"-"+phoneNumber.substring(4,7)+"-"+phoneNumber.substring(7);
            profileNumber.setText(phoneNumber);
            loadBalanceAndDate();
        }else {
            if(connection.isConnectingToInternet()) {

                ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if(mWifi.isConnected()){

                    // Prompts only when no number is cached and the prompt was never acknowledged.
                    // The postpaid mark and the hidden package section persist until a successful
                    // balance call sets the flag back to "no".
                    if(SharedPreference.getPreference(mContext, "firstTimeGetNumber").equals("") && SharedPreference.getPreference(mContext, "phoneNumber").equals("")){
                        SharedPreference.setPreference(mContext, "isPostpaid", "yes");
                            AlertDialog.Builder builder =  new AlertDialog.Builder(getContext());
                            builder.setMessage("Please connect your mobile phone with TrueMove-H 3G/4G network to get phone number.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, final int id) {
                                            SharedPreference.setPreference(mContext, "firstTimeGetNumber", "notFirstTime");
                                        }
                                    });
                        AlertDialog alert = builder.create();

                        alert.show();
                        ((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                        profileNumber.setText("Get phone number");
                        profilePackageLayout.setVisibility(View.GONE);
                    }

                    profileNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreference.setPreference(mContext, "firstTimeGetNumber", "");
                            reloadNumber();
                        }
                    });

                }else{

                    JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, getResources().getString(R.string.url_for_get_phone_number),
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // A missing "status" or "msisdn" key throws JSONException,
                                        // which is only logged, so the number text keeps whatever
                                        // it showed before.
                                        String status = response.getString("status");
                                        if (response.getString("status").matches("yes")) {
                                            String phoneNumber = response.getString("msisdn");
                                            SharedPreference.setPreference(mContext, "phoneNumber", phoneNumber);
                                            Log.i("test", "phoneNumber: "+phoneNumber);
                                            // Same offsets as the cached form: "66812345678" is
                                            // shown as "(+66)81-234-5678".
                                            phoneNumber = "(+66)"+phoneNumber.substring(2, 4)+"-"+phoneNumber.substring(4,7)+"-"+phoneNumber.substring(7);
                                            profileNumber.setText(phoneNumber);

                                            loadBalanceAndDate();

                                        } else {
                                            profileNumber.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    SharedPreference.setPreference(mContext, "firstTimeGetNumber", "");
                                                    reloadNumber();
                                                }
                                            });
                                            if(SharedPreference.getPreference(mContext, "phoneNumber").equals("")){
                                                profileNumber.setText("Get phone number");
                                                profilePackageLayout.setVisibility(View.GONE);
                                                SharedPreference.setPreference(mContext, "isPostpaid", "yes");
                                            }
                                            if(SharedPreference.getPreference(mContext, "firstTimeGetNumber").equals("")) {
                                                AlertDialog.Builder builder =  new AlertDialog.Builder(contextUpdate);
                                                builder.setMessage("Please connect your mobile phone with TrueMove-H 3G/4G network to get phone number.")
                                                        .setCancelable(false)
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, final int id) {
                                                                SharedPreference.setPreference(mContext, "firstTimeGetNumber", "notFirstTime");

                                                            }
                                                        });
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }

                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.e("login", "JSON Fail");
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                // Unlike reloadNumber, this error path shows no timeout dialog; it
                                // only re-arms the retry tap, shows the placeholder when no number
                                // is cached, and logs.
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    profileNumber.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            SharedPreference.setPreference(mContext, "firstTimeGetNumber", "");
                                            reloadNumber();
                                        }
                                    });

                                    if(SharedPreference.getPreference(mContext, "phoneNumber").equals("")){
                                        profileNumber.setText("Get phone number");
                                    }

                                    Log.i("profile", "Response error : "+error.getMessage());
                                }
                            });

                    int socketTimeout = 30000;//30 seconds
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                    jsonRequest.setRetryPolicy(policy);

                    queue.add(jsonRequest);
                }

            }else{
                // When offline and no balance was ever cached, the empty package section is
                // hidden; a cached balance keeps it visible with the old data.
                if(SharedPreference.getPreference(mContext, "balance").equals("")){
                    profilePackageLayout.setVisibility(View.GONE);
                }

                // the dialog is built but not shown here
                AlertDialog.Builder builder =  new AlertDialog.Builder(contextUpdate);
                builder.setMessage("Please connect internet.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int id) {
                            }
                        });
                AlertDialog alert = builder.create();

                // This offline retry handler calls reloadNumber without clearing
                // firstTimeGetNumber, so an acknowledged prompt stays suppressed.
                profileNumber.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reloadNumber();
                    }
                });
                if(SharedPreference.getPreference(mContext, "phoneNumber").equals("")){
                    profileNumber.setText("Get phone number");
                }
            }
        }
    }

    /**
     * Handles the READ_PHONE_STATE request from loadPhoneNumber (request code 1). Only a denial
     * changes the screen, by writing a hint into the number text; the number is not read again
     * from here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    // permission denied
                    profileNumber.setText("Enable the permission to show your phone number.");
                }
                return;
            }
    }

    /**
     * Marks English as selected: the left toggle gets the selected background and theme text
     * color, and the right toggle the unselected pair; setCnBtnEnable is its mirror image.
     */
    private void setEnBtnEnable() {
        enBtn.setBackgroundResource(R.drawable.togglebtn_left_selected);
        cnBtn.setBackgroundResource(R.drawable.togglebtn_right);
        enBtn.setTextColor(mContext.getResources().getColor(R.color.colorThemeText));
        cnBtn.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
    }

    private void setCnBtnEnable() {
        enBtn.setBackgroundResource(R.drawable.togglebtn_left);
        cnBtn.setBackgroundResource(R.drawable.togglebtn_right_selected);
        enBtn.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        cnBtn.setTextColor(mContext.getResources().getColor(R.color.colorThemeText));
    }

    /**
     * Stores the language, switches the resource locale, then restarts MainActivity with a
     * "startpage" extra and finishes the current activity, so every view is rebuilt with strings
     * in the new language.
     */
    public void setLocale(String lang) {
        // commit writes synchronously, so the value is on disk before the activity is finished and
        // the new one reads it.
        pref.edit().putString("language", lang).commit();
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        // The configuration is changed on the resources from getResources, through which
        // onCreateView's res and the title-bar string below are also resolved.
        res.updateConfiguration(conf, dm);
        Intent refresh = new Intent(mContext, MainActivity.class);
        refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        refresh.putExtra("startpage", 5);
        MainActivity.setTitleBar(res.getString(R.string.profile));
        startActivity(refresh);
        // Finishing after startActivity keeps only the restarted MainActivity in the task, instead
        // of the old one with the previous locale on top of it.
        getActivity().finish();
    }

    /**
     * Asks for confirmation before logging out; only the positive button calls
     * MainActivity.logoutAccount, and cancelling just dismisses the dialog.
     */
    private void logoutComfirm() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle("The Application");
        alertBuilder.setMessage("Are you sure you want to Log out ?")
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("Log Out",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.logoutAccount();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Offers two avatar sources in a list dialog. The item index maps to the action in list order:
     * 0 starts the camera and 1 opens the gallery picker.
     */
    private void selectImageSource() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        final ArrayList<String> imgSource = new ArrayList<String>();
        imgSource.add(String.valueOf("Take a Photo"));
        imgSource.add(String.valueOf("Choose From Gallery"));
        ArrayAdapter<String> ad = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, imgSource) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row keeps the default layout but forces black text, whatever color the
                // dialog theme would use.
                TextView textview = (TextView) super.getView(position, convertView, parent);
                textview.setTextColor(Color.BLACK);
                return textview;
            }
        };
        builderSingle.setAdapter(ad,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                takePhoto();
                                break;
                            case 1:
                                selectImage();
                                break;
                            default:
                                break;
                        }
                    }
                });
        builderSingle.show();
    }

    /**
     * Starts the system camera for CAMERA_CAPTURE; if no app can handle the capture intent, a
     * Toast replaces the picker.
     */
    private void takePhoto() {
        try {
            //use standard intent to capture an image
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //we will handle the returned data in onActivityResult
            startActivityForResult(captureIntent, CAMERA_CAPTURE);
        } catch (ActivityNotFoundException anfe) {
            //display an error message
            String errorMessage = "Your device doesn't support capturing image!";
            Toast toast = Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Opens a chooser for any image content; the chosen item returns with RESULT_LOAD_IMAGE and is
     * then cropped.
     */
    private void selectImage() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(i, "Select Picture"), RESULT_LOAD_IMAGE);
    }

    /**
     * Routes results by request code. Each branch needs RESULT_OK and non-null data, so a
     * cancelled pick, capture or crop leaves the avatar unchanged. Gallery and camera URIs go on
     * to cropping; a crop result, or a camera thumbnail, is shown in the avatar and saved through
     * storeImage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImg = data.getData();
            performCrop(selectedImg);
        } else if (requestCode == IMG_CROP && resultCode == Activity.RESULT_OK && data != null) {
            // The cropper returns the bitmap in the "data" extra because performCrop asks for
            // return-data; it is shown at once and saved.
            Bitmap thePic = data.getExtras().getParcelable("data");
            imageView.setImageBitmap(thePic);
            storeImage(thePic);
        } else if (requestCode == CAMERA_CAPTURE && resultCode == Activity.RESULT_OK && data != null) {
            Uri pic = data.getData();
            if (pic == null) {
                // The camera gave only its thumbnail: it is kept as it is.
                Bitmap thePic = data.getExtras().getParcelable("data");
                imageView.setImageBitmap(thePic);
                storeImage(thePic);
            } else {
                performCrop(pic);
            }
        }
    }

    /**
     * Shows the logged-in state: logout button, camera overlay and the saved display name. The
     * avatar comes from the file storeImage wrote under the uid if that file exists, otherwise
     * from the stored "image" URL. If neither exists, the avatar stays as the layout set it.
     */
    public void setProfileStateLogin(){
        logoutBtn.setEnabled(true);
        logoutBtn.setVisibility(View.VISIBLE);
        loginBtn.setVisibility(View.GONE);
        cameraPic.setVisibility(View.VISIBLE);
        cameraBtn.setEnabled(true);

        String uid = pref.getString("uid", "");
        // The path matches getOutputMediaFile, so a picture saved by storeImage wins over the URL
        // the next time this runs.
        File imgFile = new File(getActivity().getApplication().getFilesDir() + "/" +uid);

        if(imgFile.exists()){
            Picasso.with(mContext).load(imgFile).into(imageView);
        }else{
            String IMG_URL = pref.getString("image", "");
            if(!IMG_URL.matches("")) {
                Picasso.with(mContext).load(IMG_URL).into(imageView);
            }
        }

        String name = pref.getString("display_name", "");
        nameTextView.setVisibility(View.VISIBLE);
        nameTextView.setText(name);

        nameTextView.invalidate();
        imageView.invalidate();
        v.invalidate();


    }

    /**
     * Clears every stored login field with a separate commit (uid, name, email, image, token and
     * three booleans), then switches the views to the logged-out look. Avatar changes are disabled
     * by turning off the camera button.
     */
    public void setProfileStateLogout(){

        pref.edit().putString("uid", "").commit();
        pref.edit().putString("display_name", "").commit();
        pref.edit().putString("email", "").commit();
        pref.edit().putString("image", "").commit();
        pref.edit().putString("access_token", "").commit();
        pref.edit().putBoolean("logged", false).commit();
        pref.edit().putBoolean("simcheck", false).commit();
        pref.edit().putBoolean("addmember", false).commit();

        logoutBtn.setEnabled(false);
        logoutBtn.setVisibility(View.GONE);
        loginBtn.setEnabled(true);
        loginBtn.setVisibility(View.VISIBLE);

        nameTextView.setText("Your number");
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.avatar));
        cameraPic.setVisibility(View.INVISIBLE);
        cameraBtn.setEnabled(false);



    }

    /**
     * Sends the image to the "com.android.camera.action.CROP" intent for a square 80 × 80 crop
     * with the bitmap returned inline. If no app handles that action, a Toast appears and the
     * picture is not applied.
     */
    private void performCrop(Uri image) {
        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            cropIntent.setDataAndType(image, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", true);
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 80);
            cropIntent.putExtra("outputY", 80);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, IMG_CROP);
        } catch (ActivityNotFoundException anfe) {
            //display an error message
            String errorMessage = "Your device doesn't support the crop action!";
            Toast toast = Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    /**
     * Writes the bitmap to the uid-named file in internal storage, replacing any earlier avatar
     * for that user; write errors are only logged.
     */
    private void storeImage(Bitmap image) {
        File pictureFile = getOutputMediaFile();
        if (pictureFile == null) {
            Log.d("image",
                    "Error creating media file, check storage permissions: ");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // PNG is lossless, so the quality value 90 is ignored by compress.
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.i("image", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.i("image", "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * The file lives directly in the app's internal files directory and is named after the stored
     * uid, so each logged-in user keeps one avatar file.
     */
    private File getOutputMediaFile() {


        String userID = pref.getString("uid", "");
        File mediaFile = new File(getActivity().getApplication().getFilesDir() + "/" +userID);
        return mediaFile;
    }

    /**
     * Reopens the about fragment when saveState is "about" and isOpenWebView is set, then clears
     * isOpenWebView so later resumes do not reopen it again. It also sends a profile analytics
     * event on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(saveState.matches("about")) {
            if(isOpenWebView) {
                FragmentTransaction fragTran = getFragmentManager().beginTransaction();
                if (aboutFragment == null) {
                    aboutFragment = new AboutFragment();
                }
                fragTran.hide(this);
                fragTran.replace(R.id.profileContent, aboutFragment, "about");
                fragTran.addToBackStack("about");
                fragTran.commit();
                v = null;
                isOpenWebView = false;
            }
        }

        AnalyticsApplication.sendGaProfile("","Android", "A", "");

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("profile", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" value into the day, the full month name and the four-digit
     * year, using the default locale. A value that does not start with that pattern is logged and
     * null is returned.
     */
    public String parseDateToddMMyyyy(String time) {
        String inputPattern = "yyyy-MM-dd HH:mm:ss";
        String outputPattern = "dd MMMM yyyy";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

        String str = null;

        try {
            Date date = inputFormat.parse(time);
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

}
