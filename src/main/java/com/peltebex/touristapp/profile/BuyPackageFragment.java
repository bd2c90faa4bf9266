/*
 * Shows a list of purchasable packages under a rotating banner header and runs the checks that
 * come before buying one. On create or refresh, loadAllContent rebuilds the list header
 * (setHeaderView, which may fetch banners) and then fetches packages with loadPackage, which binds
 * them through loadItemView. Tapping a package starts a chain in which each step starts the next
 * from its success callback: checkAllConditions, checkPhoneNumber, checkTouristSim, checkBalance,
 * intentToNextActivity. A ProgressDialog stays up through the chain, and each ending branch
 * dismisses it. The steps pass the phone number and balance to each other through SharedPreference
 * keys, and a RESULT_OK from the detail screen sets a flag that makes onResume pop this fragment.
 */
package com.peltebex.touristapp.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.profile.adapter.PackageAdapter;
import com.peltebex.touristapp.profile.listitem.PackageBannerItem;
import com.peltebex.touristapp.profile.listitem.PackageItem;
import com.peltebex.touristapp.utils.CustomSliderView;
import com.peltebex.touristapp.utils.DescriptionAnimation;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.SharedPreference;
import com.peltebex.touristapp.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for every banner slide, so onSliderClick must map the slider's
 * current position back onto packageBannerItemList.
 */
public class BuyPackageFragment extends Fragment implements BaseSliderView.OnSliderClickListener{

    /**
     * Screen width in pixels, set in setHeaderView and used to size the banner views.
     */
    int width;
    ProgressDialog loadDialog;
    SwipeRefreshLayout buyPackageSwiperefresh;
    ProgressBar spinner;
    /**
     * Static, so it is shared across instances and outlives this fragment; each successful package
     * load replaces it, and the purchase chain indexes into it by list position minus one.
     */
    public static List<PackageItem> packageItemList;
    ListView packageListview;
    public static final String PACKAGE_URL = "http://touristapp.example/content/api/contents/packages/";
    public static final String BANNER_URL = "http://touristapp.example/content/api/contents/advertising/";
    /**
     * Per-fragment queue for package and purchase-check requests; banner requests go through
     * VolleySingleton instead.
     */
    RequestQueue queue;
    /**
     * Holds the application context, not the activity, so anything needing an activity window
     * (dialogs, ProgressDialog) uses getActivity() instead.
     */
    Context mContext;
    LinearLayout retry;
    /**
     * The phone number and the query "?page=package" are appended to this in checkTouristSim.
     */
    public static final String CHECK_TOURIST_SIM_URL = "https://touristapp.example/backend/api/profile/index/";
    /**
     * The %s is filled with the stored phone number in checkBalance.
     */
    public static final String GET_BALANCE_AND_DATE = "https://touristapp.example/backend/api/profile/balance/%s";
    /**
     * The header currently attached to the list, kept so the next setHeaderView can remove it
     * before adding a new one.
     */
    private View oldHeader;

    Handler handle = new Handler();
    List<PackageBannerItem> packageBannerItemList;
    SliderLayout sliderShow;
    private RelativeLayout adsBannerLayout;
    ImageView noPackageIv;
    int imageHeight;
    /**
     * Request code shared by both detail activities started from intentToNextActivity;
     * onActivityResult matches on it.
     */
    private int BUY_PACKAGE_RESULT_KEY = 2000;

    /**
     * Standard factory that attaches the given arguments bundle to a new instance.
     */
    public static BuyPackageFragment newInstance(Bundle args) {

        BuyPackageFragment buyPackageFragment = new BuyPackageFragment();
        buyPackageFragment.setArguments(args);

        return buyPackageFragment;
    }

    /**
     * Created in onCreate, so it is available to every later callback, including the refresh
     * listener.
     */
    NetworkConnection connection;
    /**
     * Creates the request queue and connectivity helper once per fragment instance, before
     * onCreateView needs them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        queue = Volley.newRequestQueue(mContext);
        connection = new NetworkConnection(mContext, getActivity());
    }

    /**
     * Builds the view, wires refresh, retry and back controls, sets the title bar according to the
     * active main tab, and starts the first load.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContext = getActivity().getApplicationContext();
        FragmentTabHost tabHost = MainActivity.tabHost;
        View v = inflater.inflate(R.layout.buy_package_fragment,container,false);
        packageListview = (ListView) v.findViewById(R.id.packageListview);
        spinner = (ProgressBar) v.findViewById(R.id.privilege_spin);
        retry = (LinearLayout) v.findViewById(R.id.privilege_retry);
        buyPackageSwiperefresh = (SwipeRefreshLayout) v.findViewById(R.id.buy_package_swiperefresh);
        noPackageIv = (ImageView) v.findViewById(R.id.no_package_iv);
        // Pull-to-refresh clears the adapter so the old rows vanish while reloading; without a
        // connection it stops the indicator and only shows a toast.
        buyPackageSwiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(connection.isConnectingToInternet()){
                    packageListview.setAdapter(null);
                    loadAllContent();
                }else {
                    buyPackageSwiperefresh.setRefreshing(false);
                    Toast.makeText(mContext, "Please connect internet.", Toast.LENGTH_LONG).show();
                }

            }
        });

        // The spinner is shown before the first load; loadPackage hides it on any response, on an
        // error, or when offline.
        spinner.setVisibility(View.VISIBLE);

        // The retry row re-runs the full load, header included.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.setVisibility(View.VISIBLE);
                loadAllContent();
            }
        });

        //set Title bar
        RelativeLayout backBtn = MainActivity.setShowBackBtn(true);
        // The back button turns itself off and sends a synthetic back key press, down then up, so
        // the activity handles it like the hardware back key.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setShowBackBtn(false);
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        // On tab 0 this screen is shown as the home tab, so the title is home, the back button is
        // hidden and the tab bar stays visible; on any other tab it gets its own title and the tab
        // bar is hidden.
        if(MainActivity.getMainCurrentTab() == 0){
            MainActivity.setTitleBar(getResources().getString(R.string.home));
            MainActivity.setShowBackBtn(false);
            tabHost.getTabWidget().setVisibility(View.VISIBLE);
        }else {
            MainActivity.setTitleBar(getResources().getString(R.string.buy_package));
            tabHost.getTabWidget().setVisibility(View.GONE);
        }

        // Built once and reused for every purchase attempt; non-cancelable, so only code in the
        // check chain can close it.
        loadDialog = new ProgressDialog(getActivity());
        loadDialog.setMessage("Please wait...");
        loadDialog.setCancelable(false);

        // Runs after the list view and swipe layout are bound, since both header and package
        // loading touch them.
        loadAllContent();


        return v;
    }

    /**
     * Header first, then packages: the header must be attached before loadItemView sets the
     * adapter.
     */
    private void loadAllContent(){
        setHeaderView();
        loadPackage();
    }

    /**
     * Set by onActivityResult and consumed once in onResume.
     */
    boolean success = false;
    /**
     * Inflates a fresh header each call, sizes its banner views to the screen width, configures
     * the slider, may request banner data, and swaps the header into the list.
     */
    private void setHeaderView() {

        // Reads the full display width so the banners scale with the device.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;

        // The image is 0.325 of the width; for a 1080 px screen that is (int) 351.0 = 351 px high.
        imageHeight = (int) (width*0.325);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, imageHeight);

        //add height to listview headView
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        // No parent is passed, so the layout's root params are not applied; widths and heights are
        // set by hand below.
        View header = mInflater.inflate(R.layout.package_header, null, false);
        ImageView imageView = (ImageView) header.findViewById(R.id.packageBanner2);
        adsBannerLayout = (RelativeLayout) header.findViewById(R.id.ads_banner_layout);
        adsBannerLayout.getLayoutParams().width = width;
        // The ads area uses a taller ratio; for width 1080 this is (int) 411.68 = 411 px.
        adsBannerLayout.getLayoutParams().height = (int) (width*0.3811881188118812);
        imageView.setLayoutParams(layoutParams);


        // The slider field is reassigned to this new header's slider, so a banner response that
        // arrives later fills whichever header is current at that time.
        sliderShow = (SliderLayout) header.findViewById(R.id.package_slider);
        PagerIndicator pagerIndicator = (PagerIndicator) header.findViewById(R.id.package_custom_indicator);
        sliderShow.setCustomIndicator(pagerIndicator);
        // Default of 6 s per slide until a banner response replaces it.
        sliderShow.setDuration(6000);
        sliderShow.setPresetTransformer(SliderLayout.Transformer.Default);
        sliderShow.setCustomAnimation(new DescriptionAnimation());

        //Get content for headerview
        if (connection.isConnectingToInternet()) {
            // The preference acts as a gate: it is set to no before the request and back to yes
            // only after an "ok" response, so at most one banner request runs at a time; if the
            // request fails or status is not ok the flag stays no and later calls skip the banner
            // request.
            if(SharedPreference.getPreference(mContext,"loadBuyPackageBanner").equals("yes")){
                SharedPreference.setPreference(mContext, "loadBuyPackageBanner", "no");
                loadContentForHeader();
            }
        }

        // Removes the previous header so the list always has exactly one; the count check covers
        // the first call, when oldHeader is still null.
        if (packageListview.getHeaderViewsCount() > 0)
            packageListview.removeHeaderView(oldHeader);
        oldHeader = header;

        // Added as non-selectable, yet it still takes list position 0, which is why package clicks
        // use position minus one.
        packageListview.addHeaderView(oldHeader, null, false);
    }

    /**
     * Fetches banner data, builds one slide per entry with this fragment as click listener, and
     * hides the ads area when there are none.
     */
    private void loadContentForHeader() {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, getResources().getString(R.string.url_for_banner_ads),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Process the JSON
                        try {
                            // A missing status or weight key throws JSONException and skips all
                            // slides, leaving the loading flag at no.
                            String checkStatus = response.getString("status");

                            // Weight is read as seconds and applied before the status check, so
                            // even a non-ok response changes the slide time; weight 5 gives 5000
                            // ms.
                            int weightTime = response.getInt("weight");
                            sliderShow.setDuration(weightTime*1000);
                            // Compared ignoring case here, unlike the package and profile checks,
                            // which need an exact match.
                            if (checkStatus.equalsIgnoreCase("ok")) {

                                // Rebuilt on each successful response; onSliderClick indexes into
                                // it by slider position, so its order must match the order slides
                                // are added.
                                packageBannerItemList = new ArrayList<>();
                                JSONArray data = response.getJSONArray("datas");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject dataTmp = data.getJSONObject(i);
                                    int id = dataTmp.getInt("id");
                                    String title = dataTmp.getString("title");
                                    String type = dataTmp.getString("type");
                                    String pageType = dataTmp.getString("page_type");
                                    String thumbnail = dataTmp.getString("thumbnail");
                                    String link_url = dataTmp.getString("link_url");
                                    // The server's weight is not stored per banner; it was used
                                    // above as the slide duration.
                                    String weight = "";
                                    String start_date = dataTmp.getString("start_date");
                                    String end_date = dataTmp.getString("end_date");
                                    String status = dataTmp.getString("status");
                                    String created_date = dataTmp.getString("created_date");
                                    String updated_date = dataTmp.getString("updated_date");

                                    PackageBannerItem packageBannerItem = new PackageBannerItem(id, title, type, pageType, thumbnail, link_url, weight, start_date, end_date, status, created_date, updated_date);
                                    packageBannerItemList.add(packageBannerItem);

                                    //create Slider
                                    CustomSliderView textSliderView = new CustomSliderView(mContext);
                                    // The slide image is the entry's thumbnail, read back from the
                                    // list at the same index i just added.
                                    textSliderView
                                            .image(packageBannerItemList.get(i).getThumbnail())
                                            .setOnSliderClickListener(BuyPackageFragment.this);

                                    sliderShow.addSlider(textSliderView);
                                }

                                // With one banner the duration becomes Integer.MAX_VALUE ms, so
                                // the slider effectively never auto-advances.
                                if (packageBannerItemList.size() == 1) {
                                    sliderShow.setDuration(Integer.MAX_VALUE);
                                }

                                // An ok response with an empty datas array hides the whole ads
                                // area.
                                if (packageBannerItemList.size() == 0) {
                                    adsBannerLayout.setVisibility(View.GONE);
                                }

                                // Reopens the gate so the next setHeaderView call loads the
                                // banners again.
                                SharedPreference.setPreference(mContext, "loadBuyPackageBanner", "yes");

                            }
                        } catch (JSONException e) {
                            // On parse failure slides already added stay in place, but the list is
                            // cut short and the flag stays no.
                            e.printStackTrace();
                            Log.i("retor", "Fail");

                        }



                    }
                }, new Response.ErrorListener() {
            // Banner errors are ignored, so the header keeps whatever it showed and the loading
            // flag stays no.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Caching is turned off so each load asks the server again.
        jsonRequest.setShouldCache(false);
        VolleySingleton.getInstance(mContext).addToRequestQueue(jsonRequest);
    }

    /**
     * Fetches the package list when online, rebuilds packageItemList and binds it; offline it
     * shows the retry row at once.
     */
    private void loadPackage(){

        if (connection.isConnectingToInternet()) {
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, getResources().getString(R.string.url_for_package),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Process the JSON
                            spinner.setVisibility(View.INVISIBLE);
                            // Any successful HTTP response hides both spinner and retry, even one
                            // whose status is not ok.
                            retry.setVisibility(View.INVISIBLE);
                            try {
                                // String.matches is a full regex match, so status must be exactly
                                // "ok" in lower case; any other value leaves the list and adapter
                                // unchanged.
                                if (response.getString("status").matches("ok")) {
                                    JSONArray datas = response.getJSONArray("datas");
                                    // Replaced only once the status is ok; a getString on a
                                    // missing key throws and stops the loop, leaving the list
                                    // partly filled and unbound.
                                    packageItemList = new ArrayList<>();
                                    for (int i = 0; i < datas.length(); i++) {
                                        JSONObject menu = datas.getJSONObject(i);
                                        // The id is read as an int and stored as a string, so a
                                        // non-numeric id throws JSONException.
                                        String id = String.valueOf(menu.getInt("id"));
                                        String title = menu.getString("title");
                                        String title_cn = menu.getString("title_cn");
                                        String description = menu.getString("description");
                                        String description_cn = menu.getString("description_cn");
                                        String thumbnail = menu.getString("thumbnail");
                                        String thumbnail_cn = menu.getString("thumbnail_cn");
                                        String type = menu.getString("type");
                                        String detail = menu.getString("detail");
                                        String detail_cn = menu.getString("detail_cn");
                                        String term = menu.getString("term");
                                        String term_cn = menu.getString("term_cn");
                                        String pack_code = menu.getString("pack_code");
                                        String price = menu.getString("price");
                                        String ussd = menu.getString("ussd");
                                        String status = menu.getString("status");
                                        String created_date = menu.getString("created_date");
                                        String updated_date = menu.getString("updated_date");

                                        packageItemList.add(new PackageItem(
                                                id,
                                                title,
                                                title_cn,
                                                description,
                                                description_cn,
                                                thumbnail,
                                                thumbnail_cn,
                                                type,
                                                detail,
                                                detail_cn,
                                                term,
                                                term_cn,
                                                pack_code,
                                                price,
                                                ussd,
                                                status,
                                                created_date,
                                                updated_date));

                                    }

                                    // An ok response with zero packages shows the empty image; the
                                    // list is still bound, with only the header in it.
                                    if(packageItemList.size() == 0){
                                        noPackageIv.setVisibility(View.VISIBLE);
                                    }else {
                                        noPackageIv.setVisibility(View.GONE);
                                    }

                                    // Binds after the loop so the adapter gets the finished list.
                                    loadItemView();

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("login", "JSON Fail");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Network or HTTP failure stops the refresh indicator and offers retry in
                    // place of the spinner.
                    Log.i("home", "Response error : " + error.getMessage());
                    buyPackageSwiperefresh.setRefreshing(false);
                    spinner.setVisibility(View.INVISIBLE);
                    retry.setVisibility(View.VISIBLE);

                }
            });
            // 30 s timeout with zero retries, so a slow server fails once with a TimeoutError
            // instead of being retried.
            int socketTimeout = 30000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonRequest.setShouldCache(false);
            jsonRequest.setRetryPolicy(policy);
            // Sent on this fragment's own queue rather than the singleton.
            queue.add(jsonRequest);

        }else {
            // Offline: no request; the retry row lets the user try again once connected.
            retry.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Creates the adapter over packageItemList, wires item clicks to the purchase checks, and ends
     * any pull-to-refresh.
     */
    private void loadItemView() {
        // The adapter is built over the static list; a later reload builds a new list and a new
        // adapter.
        final PackageAdapter packageAdapter = new PackageAdapter(mContext, R.layout.package_listitem_layout, packageItemList);
        packageListview.setAdapter(packageAdapter);
        // Positions include the header at 0, so the first package is position 1; that raw position
        // is passed along and each later step subtracts one.
        packageListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is shown here and must be dismissed by whichever branch of the chain
                // ends the attempt.
                loadDialog.show();
                checkAllConditions(position);
            }
        });
        // Ends the pull-to-refresh started by the swipe listener, once the new rows are bound.
        buyPackageSwiperefresh.setRefreshing(false);
    }

    /**
     * First gate of the purchase chain: with a connection it moves on to the phone-number step,
     * otherwise it drops the loader and shows a blocking alert.
     */
    private void checkAllConditions(int finalPosition) {
        // Connectivity is checked again by the next step, so this branch matters only for the
        // offline alert.
        if (connection.isConnectingToInternet()) {
            checkPhoneNumber(finalPosition);
        } else {

            // Dismissed before the alert, because both are modal and the loader cannot be canceled
            // by the user.
            loadDialog.dismiss();
            //Alert - Check connect internet <MUST>
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Add the buttons
            builder.setMessage("Please connect internet.").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            loadDialog.dismiss();
                        }
                    });
            // Create the AlertDialog
            AlertDialog alert = builder.create();
            //alert showing
            alert.show();
        }
    }

    /**
     * Gets the phone number: on mobile data it asks the server and saves the returned msisdn; on
     * Wi-Fi it relies on a number saved by an earlier mobile-data check.
     */
    private void checkPhoneNumber(final int finalPosition) {
        // Repeats the connectivity check so this step also guards itself when called directly.
        if (connection.isConnectingToInternet()) {
            // Check if on WiFi.
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reads Wi-Fi state through ConnectivityManager; the branch below depends on whether
            // Wi-Fi is connected.
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Only a connected Wi-Fi network counts; on mobile data the server call below is used.
            boolean isWifiConn = wifi.isConnected();

            //not WIFI
            if (isWifiConn == false) {
                // Ask the server for this phone's number.
                JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, getResources().getString(R.string.url_for_get_phone_number),
                        new Response.Listener<JSONObject>() {
                            // The server can answer this request only over the mobile connection,
                            // which is why it is made only when Wi-Fi is off.
                            @Override
                            public void onResponse(JSONObject response) {
                                // Process the JSON
                                try {
                                    // Exact match on "yes"; anything else is treated as the phone
                                    // not being reachable and shows the network alert.
                                    if (response.getString("status").matches("yes")) {
                                        String phoneNumber = response.getString("msisdn");
                                        // Saved so that later Wi-Fi sessions and the next two
                                        // steps can read it.
                                        SharedPreference.setPreference(mContext, "phoneNumber", phoneNumber);
                                        Log.i("test", "phoneNumber: " + phoneNumber);
                                        // Next step; the loader stays up.
                                        checkTouristSim(finalPosition);
                                    }else {
                                        // Ends the attempt: the loader is dismissed before the
                                        // alert appears.
                                        loadDialog.dismiss();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        // Add the buttons
                                        builder.setMessage("Please connect your mobile phone with TrueMove-H 3G/4G network.").setCancelable(false)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        loadDialog.dismiss();
                                                    }
                                                });
                                        // Create the AlertDialog
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }


                                } catch (JSONException e) {
                                    loadDialog.dismiss();
                                    e.printStackTrace();
                                    Log.e("login", "JSON Fail");
                                }

                            }
                        }, new Response.ErrorListener() {
                    // Always dismisses the loader; only a timeout without any network response
                    // shows an alert, so other errors end silently.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        loadDialog.dismiss();
                        Log.i("privilegeDetail", "Response error : " + error.getMessage());
                        // A null networkResponse means no HTTP reply reached the client, for
                        // example a timeout.
                        if (error.networkResponse == null) {
                            // Exact class comparison, so subclasses of TimeoutError would not
                            // match.
                            if (error.getClass().equals(TimeoutError.class)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // Add the buttons
                                builder.setMessage("Connection time out. Please try again.").setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }
                });

                // Same 30 s, no-retry policy as the package request.
                int socketTimeout = 30000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonRequest.setRetryPolicy(policy);
                queue.add(jsonRequest);

            } else {
                // On WiFi: use the stored number if there is one.
                if (!SharedPreference.getPreference(mContext, "phoneNumber").isEmpty()) {
                    // On Wi-Fi with a saved number from an earlier session, skip the server lookup
                    // and go straight to the SIM check.
                    checkTouristSim(finalPosition);
                } else {
                    // No saved number and on Wi-Fi: the number cannot be obtained, so the attempt
                    // ends with the network alert.
                    loadDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Add the buttons
                    builder.setMessage("Please connect your mobile phone with TrueMove-H 3G/4G network.").setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    loadDialog.dismiss();
                                }
                            });
                    // Create the AlertDialog
                    AlertDialog alert = builder.create();
                    alert.show();
                    // The message view exists only after show(), so the centering must come after
                    // it.
                    TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);
                }
            }
        } else {

            // Offline at this step: ends the attempt with the loader dismissed first.
            loadDialog.dismiss();

            //Alert - Check connect internet <MUST>
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Add the buttons
            builder.setMessage("Connect to the internet to get your number.").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            loadDialog.dismiss();
                        }
                    });
            // Create the AlertDialog
            AlertDialog alert = builder.create();
            //alert showing
            alert.show();
        }
    }

    /**
     * Asks the profile service whether the saved number belongs to an eligible SIM for the package
     * page; "yes" moves on to the balance check, otherwise the server's message is shown.
     */
    private void checkTouristSim(final int finalPosition) {
        // For a saved number N the URL becomes CHECK_TOURIST_SIM_URL + N + "?page=package".
        String URLToUse = CHECK_TOURIST_SIM_URL + SharedPreference.getPreference(mContext, "phoneNumber")+"?page=package";
        Log.i("privilegeDetail", "URLToUse : " + URLToUse);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, URLToUse,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response may arrive after the fragment is detached; with no activity
                        // there is nothing to show a dialog on, so it returns at once.
                        if (getActivity() == null) return;
                        // Process the JSON
                        try {
                            // Exact "yes" is required; the loader stays up on this path because
                            // checkBalance continues the attempt.
                            if (response.getString("status").matches("yes")) {
                                // Passes the raw list position along unchanged.
                                checkBalance(finalPosition);
                            } else {

                                // Rejected: the loader is dismissed and the message key from the
                                // response is shown; a missing message key lands in the catch
                                // below.
                                loadDialog.dismiss();
                                String message = response.getString("message");

                                //input dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // Add the buttons
                                builder.setMessage(message).setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                loadDialog.dismiss();
                                            }
                                        });
                                // Create the AlertDialog
                                AlertDialog alert = builder.create();
                                alert.show();

                            }
                        } catch (JSONException e) {
                            loadDialog.dismiss();
                            e.printStackTrace();
                            Log.e("login", "JSON Fail");
                        }
                    }
                }, new Response.ErrorListener() {
            // Timeouts get a retry hint; every other failure, including HTTP error replies, gets a
            // generic connection message.
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed before the detach check so the loader closes even if no dialog can be
                // shown.
                loadDialog.dismiss();
                // Without an activity neither alert can be built.
                if (getActivity() == null) return;
                Log.i("privilegeDetail", "error.getMessage() : " + error.getMessage());
                // Both conditions are needed for the timeout text; a TimeoutError that has a
                // network response takes the generic branch.
                if(error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Add the buttons
                    builder.setMessage("Connection time out. Please try again.").setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }else {
                    //input dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Add the buttons
                    builder.setMessage("Connection error. Please check your internet connection.").setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    loadDialog.dismiss();
                                }
                            });
                    // Create the AlertDialog
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // 30 s, no retries, on the fragment's own queue like the other checks.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);
        queue.add(jsonRequest);
    }

    /**
     * Fetches balance and last-active date for the saved number, stores them in preferences, and
     * on "yes" hands off to intentToNextActivity.
     */
    private void checkBalance(final int finalPosition) {
        // Parsed here from the selected package (position minus one for the header); a non-numeric
        // price throws NumberFormatException before any request is made.
        double price = Double.parseDouble(packageItemList.get(finalPosition - 1).getPrice());
        // The saved number fills the %s in GET_BALANCE_AND_DATE.
        String URLToUse = String.format(GET_BALANCE_AND_DATE, SharedPreference.getPreference(mContext, "phoneNumber"));
        Log.i("BuyPackFragment", "URLToUse: " + URLToUse);
        // Offline at this point means no request and no dialog change.
        if (connection.isConnectingToInternet()) {
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, URLToUse,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Skips all processing if the fragment has been detached while
                            // waiting.
                            if (getActivity() == null) return;
                            Log.i("BuyPackFragment", "YES1 ");
                            // Process the JSON
                            try {
                                // Only an exact "yes" saves the balance; any other status shows
                                // the server's message.
                                if (response.getString("status").matches("yes")) {
                                    Log.i("BuyPackFragment", "YES1!!!!! ");
                                    String balance = response.getString("balance");
                                    String lastActive = response.getString("last_active");
                                    // Assumes a value shaped YYYY-MM-DD...: chars 0-3 are the
                                    // year, 5-6 the month and 8-9 the day; a value under 10 chars
                                    // throws StringIndexOutOfBoundsException, which the
                                    // JSONException catch does not handle.
                                    String lastActiveDay = lastActive.substring(8, 10);
                                    String lastActiveMonth = lastActive.substring(5, 7);
                                    String lastActiveYear = lastActive.substring(0, 4);

                                    // These preferences are how the next step, and possibly other
                                    // screens, get the balance and date; intentToNextActivity
                                    // reads balance back from here.
                                    SharedPreference.setPreference(mContext, "balance", balance);
                                    SharedPreference.setPreference(mContext, "lastActive", lastActive);
                                    SharedPreference.setPreference(mContext, "lastActiveDay", lastActiveDay);
                                    SharedPreference.setPreference(mContext, "lastActiveMonth", lastActiveMonth);
                                    SharedPreference.setPreference(mContext, "lastActiveYear", lastActiveYear);

                                    // Moves on only after all five values are saved.
                                    intentToNextActivity(finalPosition);

                                } else {
                                    // Rejected by the server: the loader is dismissed before the
                                    // message alert.
                                    loadDialog.dismiss();
                                    Log.i("profile", "NOOOOOOOOOO!!!!!! ");
                                    String message = response.getString("message");

                                    //input dialog
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    // Add the buttons
                                    builder.setMessage(message).setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    loadDialog.dismiss();
                                                }
                                            });
                                    // Create the AlertDialog
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            } catch (JSONException e) {
                                loadDialog.dismiss();
                                e.printStackTrace();
                                Log.e("BuyPackFragment", "JSON Fail");
                            }

                        }
                    }, new Response.ErrorListener() {
                // Dismisses the loader first; only a timeout with no network response shows an
                // alert, and other errors end without one.
                public void onErrorResponse(VolleyError error) {
                    loadDialog.dismiss();
                    if (getActivity() == null) return;
                    Log.i("BuyPackFragment", "Response error : " + error.getMessage());
                    // Null networkResponse means no HTTP reply reached the client.
                    if(error.networkResponse == null) {
                        if (error.getClass().equals(TimeoutError.class)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Add the buttons
                            builder.setMessage("Connection time out. Please try again.").setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            });
            // Same 30 s, no-retry policy as the other steps.
            int socketTimeout = 30000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonRequest.setRetryPolicy(policy);
            queue.add(jsonRequest);
        }
    }

    /**
     * Last step: compares the saved balance with the package price and either opens
     * EnoughPackageDetail or asks the user about a second detail activity.
     */
    private void intentToNextActivity(final int finalPosition) {
        // The chain's loader ends here, before either the activity or the dialog appears.
        loadDialog.dismiss();
        String balance = SharedPreference.getPreference(mContext, "balance");
        // Every extra is read from packageItemList at position minus one, the same index used by
        // checkBalance.
        Intent intent = new Intent(mContext, EnoughPackageDetail.class);
        intent.putExtra("id", packageItemList.get(finalPosition - 1).getId());
        intent.putExtra("title", packageItemList.get(finalPosition - 1).getTitle());
        intent.putExtra("description", packageItemList.get(finalPosition - 1).getDescription());
        intent.putExtra("thumbnail", packageItemList.get(finalPosition - 1).getThumbnail());
        intent.putExtra("type", packageItemList.get(finalPosition - 1).getType());
        intent.putExtra("detail", packageItemList.get(finalPosition - 1).getDetail());
        intent.putExtra("term", packageItemList.get(finalPosition - 1).getTerm());
        intent.putExtra("term_cn", packageItemList.get(finalPosition - 1).getTerm_cn());
        intent.putExtra("pack_code", packageItemList.get(finalPosition - 1).getPack_code());
        intent.putExtra("price", packageItemList.get(finalPosition - 1).getPrice());
        intent.putExtra("ussd", packageItemList.get(finalPosition - 1).getUssd());
        intent.putExtra("status", packageItemList.get(finalPosition - 1).getStatus());
        intent.putExtra("created_date", packageItemList.get(finalPosition - 1).getCreated_date());
        intent.putExtra("updated_date", packageItemList.get(finalPosition - 1).getUpdated_date());

        // Built up front but shown only when the balance is missing or not above the price.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Your credit is not enough")
                .setMessage("Please Top Up your SIM card to buy this package.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    // OK opens the second detail activity with the same extras and the same
                    // request code, so either screen can report success to onActivityResult.
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mContext, PackageDetailSevenEleven.class);

                        intent.putExtra("id", packageItemList.get(finalPosition - 1).getId());
                        intent.putExtra("title", packageItemList.get(finalPosition - 1).getTitle());
                        intent.putExtra("description", packageItemList.get(finalPosition - 1).getDescription());
                        intent.putExtra("thumbnail", packageItemList.get(finalPosition - 1).getThumbnail());
                        intent.putExtra("type", packageItemList.get(finalPosition - 1).getType());
                        intent.putExtra("detail", packageItemList.get(finalPosition - 1).getDetail());
                        intent.putExtra("term", packageItemList.get(finalPosition - 1).getTerm());
                        intent.putExtra("term_cn", packageItemList.get(finalPosition - 1).getTerm_cn());
                        intent.putExtra("pack_code", packageItemList.get(finalPosition - 1).getPack_code());
                        intent.putExtra("price", packageItemList.get(finalPosition - 1).getPrice());
                        intent.putExtra("ussd", packageItemList.get(finalPosition - 1).getUssd());
                        intent.putExtra("status", packageItemList.get(finalPosition - 1).getStatus());
                        intent.putExtra("created_date", packageItemList.get(finalPosition - 1).getCreated_date());
                        intent.putExtra("updated_date", packageItemList.get(finalPosition - 1).getUpdated_date());
                        // Started from the fragment so the result returns to this fragment's
                        // onActivityResult.
                        startActivityForResult(intent, BUY_PACKAGE_RESULT_KEY);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    // Cancel only closes the dialog; the user stays on the list.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.appicon);

        // An empty saved balance skips the comparison and goes to the dialog.
        if (!balance.isEmpty()) {
            Double balanceD = Double.parseDouble(balance);
            Double priceD = Double.parseDouble(packageItemList.get(finalPosition - 1).getPrice());
            // Strictly greater: balance 100 with price 100 shows the dialog, while 100.5 with
            // price 100 opens the detail activity.
            if (balanceD > priceD) {
                startActivityForResult(intent, BUY_PACKAGE_RESULT_KEY);
            } else {
                // Balance not above the price.
                builder.show();
            }
        } else {
            // No saved balance.
            builder.show();
        }

    }

    /**
     * Request code constant for permission requests.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1000;
    /**
     * Passes the result to the base class only, with no handling of its own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Uses the slider's current position, not the clicked slider, as the index into
     * packageBannerItemList, so both must stay in the order the slides were added.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {
        //on ads click
        int index = sliderShow.getCurrentPosition();

        // Sends an analytics event carrying the clicked banner's id before acting on the click.
        AnalyticsApplication.sendGaBanner("BuyPackage", "Android", "D", packageBannerItemList.get(index).getId());

        Log.i("test", "index : " + index);
        Log.i("test", "packageBannerItemList.get(index).getType() : " + packageBannerItemList.get(index).getType());
        Log.i("test", "packageBannerItemList.get(index).getType().equals(\"browser\") : " + packageBannerItemList.get(index).getType().equals("browser"));
        Log.i("test", "packageBannerItemList.get(index).getLink_url() : " + packageBannerItemList.get(index).getLink_url());

        // Type "browser" opens link_url with ACTION_VIEW in whatever app handles the URL.
        if (packageBannerItemList.get(index).getType().equals("browser")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(packageBannerItemList.get(index).getLink_url()));
            startActivity(browserIntent);
        } else {
            // Any other type routes by page_type; values other than the two cases do nothing.
            switch (packageBannerItemList.get(index).getPage_type()) {
                // Switches the main activity to tab 2 and makes the tab bar visible again, since
                // this screen may have hidden it.
                case "privilege":
                    MainActivity.setMainCurrentTab(2);
                    FragmentTabHost tabHost = MainActivity.tabHost;
                    tabHost.getTabWidget().setVisibility(View.VISIBLE);
                    break;
                // This screen already shows packages, so nothing happens.
                case "package":

                    break;
            }
        }
    }

    /**
     * Sends a screen-view event on every resume, then pops the screen if a purchase just
     * succeeded.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The last argument is an empty label.
        AnalyticsApplication.sendGaProfile("BuyPackage", "Android", "B","");

        // Reset before popping so the back press happens only once per successful purchase.
        if (success) {
            success = false;
            MainActivity.setShowBackBtn(false);
            // Same synthetic back key pair as the back button, so the activity leaves this screen.
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }


    }

    /**
     * A result for BUY_PACKAGE_RESULT_KEY with RESULT_OK only raises the flag; onResume, which
     * follows, does the navigation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results or other request codes leave the flag unchanged.
        if (requestCode == BUY_PACKAGE_RESULT_KEY && resultCode == Activity.RESULT_OK) {
            success = true;
        }
    }

    /**
     * Saves only what the base class saves.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
