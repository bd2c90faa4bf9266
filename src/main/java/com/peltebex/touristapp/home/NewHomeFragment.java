/*
 * Builds a home screen of Bangkok interest categories with a banner slider header and pop-up
 * announcement dialogs. onCreate sets up the application context, a Volley queue owned by the
 * fragment and a connectivity checker. onCreateView then adds the header through setHeaderView,
 * which may fetch banners in loadContentForHeader, and fills the list through loadInterestContent,
 * setInterestContent and deleteNotSelectedInterest. The public loadContentForAds fetches
 * announcements and shows them as dialogs, with "once" ads remembered by id in shared preferences.
 * The "loadBuyPackageBanner" preference gates the banner fetch: setHeaderView sets it to "no"
 * before fetching, and a successful banner or announcement response sets it back to "yes".
 */
package com.peltebex.touristapp.home;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.announcement.AnnouncementItem;
import com.peltebex.touristapp.home.adapter.NewHomeAdapter;
import com.peltebex.touristapp.home.listitem.NewHomeListItem;
import com.peltebex.touristapp.profile.listitem.PackageBannerItem;
import com.peltebex.touristapp.province.ProvincePOIFragment;
import com.peltebex.touristapp.utils.CustomSliderView;
import com.peltebex.touristapp.utils.DescriptionAnimation;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.SharedPreference;
import com.peltebex.touristapp.utils.TrueTextView;
import com.peltebex.touristapp.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every banner slide. It keeps references to header and list views
 * so the network callbacks can update them after onCreateView has returned.
 */
public class NewHomeFragment extends Fragment implements BaseSliderView.OnSliderClickListener {
    /**
     * Request code used by both the filter button and the choose-interest image; onActivityResult
     * reacts only to this code.
     */
    private static final int USE_FILTER = 999;
    ListView homeListView;
    /**
     * Static, so it is shared by every instance of this fragment. Each loadInterestContent call
     * replaces it with a new list, and the item click handler indexes it with position - 1.
     */
    public static List<NewHomeListItem> newHomeListItemList;
    NewHomeAdapter newHomeAdapter;
    Button filterBtn;
    ProgressDialog loadDialog;
    Context mContext;
    ImageView chooseYourInterestIv;
    public static boolean firstTimeOpenApp = true;
    /**
     * Set to true in onSaveInstanceState and read once by loadContentForAds. That call then skips
     * switching to tab 0 and resets the flag to false.
     */
    public static boolean isOnSaveInstance = false;
    private ProgressBar bannerSpin;
    RequestQueue queue;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment. It is used only to
     * delay revealing the slider by two seconds.
     */
    Handler handle = new Handler();
    RelativeLayout adsBannerLayout;
    /**
     * Filled by setHeaderView from the display width; imageHeight is 0.325 of the width.
     */
    int width, imageHeight;
    NetworkConnection connection;
    /**
     * Static and rebuilt on each successful announcement response. The dialog listeners read it by
     * their captured index, so they see whatever list is current when clicked.
     */
    static List<AnnouncementItem> announcementItemList;
    /**
     * Filled in the same order as the slides are added, so a slider position can be used directly
     * as an index into this list.
     */
    List<PackageBannerItem> homeBannerItemList;
    SliderLayout sliderShow;
    /**
     * Holds one Dialog per announcement, including "once" ads that were never shown, so
     * closeAllAds can dismiss every one of them.
     */
    List<Dialog> homeAdsDialog;
    private PagerIndicator customIndicator;
    TrueTextView mainInterestTextview;

    /**
     * Attaches the arguments with setArguments so they are restored when the system recreates the
     * fragment.
     */
    public static NewHomeFragment newInstance(Bundle args) {
        NewHomeFragment newHomeFragment = new NewHomeFragment();
        newHomeFragment.setArguments(args);
        return newHomeFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context so the queue, the preferences and the inflaters do not hold
        // on to the activity. getActivity() is non-null here because onCreate runs after the
        // fragment is attached.
        mContext = getActivity().getApplicationContext();
        // This private queue serves only loadContentForHeader; loadContentForAds goes through
        // VolleySingleton instead.
        queue = Volley.newRequestQueue(mContext);
        connection = new NetworkConnection(mContext, getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.new_home_fragment, container, false);
        homeListView = (ListView) v.findViewById(R.id.homeListview);
        chooseYourInterestIv = (ImageView) v.findViewById(R.id.choose_your_interest_iv);

        // The progress dialog is created here; the announcement callbacks dismiss it on success,
        // on a bad status, on a parse error and on a network error.
        loadDialog = new ProgressDialog(getActivity());
        loadDialog.setMessage("Please wait...");
        loadDialog.setCancelable(false);

        Runnable headerRunnable = new Runnable() {
            @Override
            public void run() {
                setHeaderView();
            }
        };
        // Runs synchronously on the current thread. setHeaderView must finish first because it
        // adds the list header and assigns mainInterestTextview, which setInterestContent later
        // changes.
        headerRunnable.run();

        // The button is obtained from MainActivity rather than from this layout, and this fragment
        // sets its icon and click listener.
        filterBtn = MainActivity.setShowFilterBtn(true);
        filterBtn.setBackgroundResource(R.drawable.filter_main_icon_3x);
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the interest filter for a result. The answer comes back to
                // onActivityResult under USE_FILTER.
                Thread t = new Thread(){
                    @Override
                    public void run() {
                        Intent intent = new Intent(mContext, InterestFilterActivity.class);
                        startActivityForResult(intent, USE_FILTER);
                    }
                };
                t.start();
            }
        });

        // Builds and filters the category list and sets the adapter, after the header has already
        // been added above.
        loadInterestContent();


        return v;
    }

    /**
     * Public entry point for announcements. Unless state was just saved, it first switches the
     * main tab to 0; it then sends an uncached GET whose listener builds announcementItemList and
     * shows the dialogs.
     */
    public void loadContentForAds() {
        if(!isOnSaveInstance) {
            MainActivity.setMainCurrentTab(0);
        }else
            isOnSaveInstance = false;
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.GET, getResources().getString(R.string.url_for_announcement), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Expects "status" plus a "datas" array whose entries have every key
                            // read below. A missing key throws JSONException, which drops the
                            // whole batch: no dialogs are shown, the flag is left unchanged and
                            // the progress dialog is dismissed.
                            String checkStatus = response.getString("status");
                            if (checkStatus.equalsIgnoreCase("ok")) {
                                // A new list on each "ok" response, so announcements from a
                                // previous call are replaced, not merged.
                                announcementItemList = new ArrayList<>();
                                JSONArray data = response.getJSONArray("datas");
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


                                    AnnouncementItem announcementItem = new AnnouncementItem(id, title, detail, show_type, image, start_date, end_date, btn_status, btn_type, btn_link, status, created_date, updated_date);

                                    announcementItemList.add(announcementItem);
                                }
                                // Shows the dialogs, then sets the banner flag to "yes" so the
                                // next setHeaderView is allowed to fetch banners again.
                                showAdsDialog();
                                SharedPreference.setPreference(mContext, "loadBuyPackageBanner", "yes");
                            } else {
                                loadDialog.dismiss();
                            }
                            loadDialog.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadDialog.dismiss();
                            Log.i("retor", "Fail");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure only dismisses the progress dialog.
                        // announcementItemList keeps whatever an earlier response left in it.
                        loadDialog.dismiss();
                    }
                });
        // Caching is off, so every call goes to the server.
        jsonRequest.setShouldCache(false);
        VolleySingleton.getInstance(mContext).addToRequestQueue(jsonRequest);
    }

    /**
     * Builds one dialog per announcement, in list order, and shows each at once unless it is a
     * "once" ad already stored as seen. The list of dialogs is recreated on every call.
     */
    private void showAdsDialog() {
        homeAdsDialog = new ArrayList<>();
        for (int i = 0; i < announcementItemList.size(); i++) {
            // Copied into a final local so each listener refers to its own announcement rather
            // than to the loop variable.
            final int finalI = i;

            final Dialog openAdsDialog = new Dialog(getActivity());
            View header = LayoutInflater.from(mContext).inflate(R.layout.ads_dialog_layout, null, false);
            ImageView adsIv = (ImageView) header.findViewById(R.id.ads_Iv);
            ImageView closeDialog = (ImageView) header.findViewById(R.id.close_dialog);
            // The close icon is one of the two ways out of a dialog, since setCancelable(false)
            // below disables back and outside touches.
            closeDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Thread t = new Thread(){
                        @Override
                        public void run() {
                            // Closing a "once" ad records its id, so later calls to showAdsDialog
                            // skip it.
                            if (announcementItemList.get(finalI).getShow_type().equalsIgnoreCase("once")) {
                                addOnceTypeAds(finalI);
                            }
                            openAdsDialog.dismiss();
                        }
                    };
                    t.start();
                }
            });

            RelativeLayout layout = (RelativeLayout) header.findViewById(R.id.ads_layout);
            // The cast requires the image's layout parameters in ads_dialog_layout to be
            // margin-capable.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) adsIv.getLayoutParams();
            // For example, with a screenWidth of 1080 the image is 864 pixels wide and (int)(864 ×
            // 1.734375) = 1498 pixels tall.
            layoutParams.width = (int) (MainActivity.screenWidth * 0.8);
            layoutParams.height = (int) (layoutParams.width * 1.734375);
            adsIv.setLayoutParams(layoutParams);

            // Picasso loads the image asynchronously and shows the placeholder drawable if the
            // load fails.
            Picasso.with(mContext).load(announcementItemList.get(i).getImage()).error(R.drawable.no_image_page_holder).into(adsIv);
            adsIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Thread t = new Thread(){
                        @Override
                        public void run() {
                            // Tapping the image also counts as seeing a "once" ad, the same as
                            // closing it.
                            if (announcementItemList.get(finalI).getShow_type().equalsIgnoreCase("once")) {
                                addOnceTypeAds(finalI);
                            }
                            if (announcementItemList.get(finalI).getBtn_type().equalsIgnoreCase("browser")) {
                                String url = announcementItemList.get(finalI).getBtn_link();
                                if (!url.startsWith("http://") && !url.startsWith("https://"))
                                    url = "http://" + url;

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }
                            else {
                                // For other button types, btn_link names a tab: "privilege"
                                // selects tab 2 and "package" selects tab 4. Any value then ends
                                // in closeAllAds, so every dialog closes even when the link
                                // matches no case.
                                switch (announcementItemList.get(finalI).getBtn_link().toLowerCase()) {
                                    case "privilege":
                                        MainActivity.setMainCurrentTab(2);
                                        openAdsDialog.dismiss();
                                        break;
                                    case "package":
                                        MainActivity.setMainCurrentTab(4);
                                        openAdsDialog.dismiss();
                                        break;
                                }
                                closeAllAds();
                            }
                        }
                    };
                    // Run on the main thread: the tab switch and the dialogs touch views.
                    getActivity().runOnUiThread(t);
                }
            });

            // A transparent window background leaves only the inflated layout visible.
            openAdsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            openAdsDialog.setCancelable(false);
            openAdsDialog.setContentView(header);
            Window window = openAdsDialog.getWindow();
            // Sizes the window to its content and centres it, so the 80%-of-screen image decides
            // the dialog's size.
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            // "once" ads are only shown if their id has not been stored as seen yet
            if (announcementItemList.get(finalI).getShow_type().equalsIgnoreCase("once")) {
                // The preference holds a JSON object whose keys are the ids of "once" ads already
                // seen. If the stored text does not parse as a JSON object, the catch leaves this
                // dialog hidden.
                String onceAdsAnnouncement = SharedPreference.getPreference(mContext, "onceAdsAnnouncementJSONObject");
                String id = String.valueOf(announcementItemList.get(finalI).getId());
                try {
                    JSONObject onceAdsAnnouncementJSONObject = new JSONObject(onceAdsAnnouncement);
                    if (!onceAdsAnnouncementJSONObject.has(id)) {
                        openAdsDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                openAdsDialog.show();
            }
            // Added whether or not it was shown, so the indexes of homeAdsDialog match those of
            // announcementItemList.
            homeAdsDialog.add(openAdsDialog);
        }
    }

    /**
     * Read-modify-write of the seen-ads object: announcement id 42 becomes key "42" with the value
     * "1". An id that is already present leaves the preference untouched, and a parse failure
     * stores nothing.
     */
    private void addOnceTypeAds(int i) {
        String onceAdsAnnouncement = SharedPreference.getPreference(mContext, "onceAdsAnnouncementJSONObject");
        String id = String.valueOf(announcementItemList.get(i).getId());
        try {
            JSONObject onceAdsAnnouncementJSONObject = new JSONObject(onceAdsAnnouncement);
            if (!onceAdsAnnouncementJSONObject.has(id)) {
                onceAdsAnnouncementJSONObject.put(id, "1");
                SharedPreference.setPreference(mContext, "onceAdsAnnouncementJSONObject", onceAdsAnnouncementJSONObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses every dialog from the last showAdsDialog call, including ones that were never
     * shown.
     */
    private void closeAllAds(){
        for(int i=0;i<homeAdsDialog.size();i++){
            homeAdsDialog.get(i).dismiss();
        }
    }

    /**
     * Builds the list header and sizes it from the display width. For example, a width of 1080
     * gives imageHeight 351 and a banner area height of (int)(1080 × 0.3811881188118812) = 411.
     */
    private void setHeaderView() {

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        imageHeight = (int) (width * 0.325);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, imageHeight);
        View header = LayoutInflater.from(mContext).inflate(R.layout.package_header, null, false);
        TrueTextView packageTextBanner2 = (TrueTextView) header.findViewById(R.id.packageTextBanner2);
        mainInterestTextview = (TrueTextView) header.findViewById(R.id.main_interest_textview);
        mainInterestTextview.setVisibility(View.VISIBLE);
        packageTextBanner2.setVisibility(View.GONE);
        ImageView imageView = (ImageView) header.findViewById(R.id.packageBanner2);
        bannerSpin = (ProgressBar) header.findViewById(R.id.banner_spin);
        adsBannerLayout = (RelativeLayout) header.findViewById(R.id.ads_banner_layout);
        adsBannerLayout.getLayoutParams().width = width;
        adsBannerLayout.getLayoutParams().height = (int) (width * 0.3811881188118812);

        imageView.setLayoutParams(layoutParams);
        sliderShow = (SliderLayout) header.findViewById(R.id.package_slider);
        // The slider and its indicator stay invisible until the delayed runnable in
        // loadContentForHeader reveals them.
        sliderShow.setVisibility(View.INVISIBLE);
        customIndicator = (PagerIndicator)header.findViewById(R.id.package_custom_indicator);
        customIndicator.setVisibility(View.INVISIBLE);
        sliderShow.setCustomIndicator((PagerIndicator)header.findViewById(R.id.package_custom_indicator));
        // This is the default slide duration in milliseconds; a successful banner response
        // replaces it with the server's "weight".
        sliderShow.setDuration(6000);
        sliderShow.setPresetTransformer(0);
        sliderShow.setCustomAnimation(new DescriptionAnimation());

        // When offline, the banner area is hidden. When online, banners are fetched only if the
        // flag is "yes", and the flag is set to "no" first. It stays "no" after a failed fetch
        // until a banner or announcement success sets it back.
        if (connection.isConnectingToInternet()) {
            if (SharedPreference.getPreference(mContext, "loadBuyPackageBanner").equals("yes")) {
                SharedPreference.setPreference(mContext, "loadBuyPackageBanner", "no");
                Runnable bannerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        loadContentForHeader();
                    }
                };
                bannerRunnable.run();
            }
        } else {
            adsBannerLayout.setVisibility(View.GONE);
        }
        // isSelectable is false and the header takes list position 0, which is why the item click
        // handler subtracts one.
        homeListView.addHeaderView(header, null, false);

    }

    /**
     * Shows the spinner and sends an uncached GET for the banners on the fragment's own queue. A
     * successful response fills homeBannerItemList and the slider in the same order.
     */
    private void loadContentForHeader() {
        bannerSpin.setVisibility(View.VISIBLE);
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.GET, getResources().getString(R.string.url_for_banner_ads), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            String checkStatus = response.getString("status");
                            // "weight" is read before the status check and is in seconds, so a
                            // weight of 5 gives 5000 ms per slide. A missing "weight" throws and
                            // aborts the whole response.
                            int weightTime = response.getInt("weight");
                            sliderShow.setDuration(weightTime * 1000);
                            if (checkStatus.equalsIgnoreCase("ok")) {
                                // Each parsed banner becomes one slide right after it is added to
                                // the list, keeping list index and slide position aligned for
                                // onSliderClick.
                                homeBannerItemList = new ArrayList<>();
                                JSONArray data = response.getJSONArray("datas");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject dataTmp = data.getJSONObject(i);
                                    int id = dataTmp.getInt("id");
                                    String title = dataTmp.getString("title");
                                    String type = dataTmp.getString("type");
                                    String pageType = dataTmp.getString("page_type");
                                    String thumbnail = dataTmp.getString("thumbnail");
                                    String link_url = dataTmp.getString("link_url");
                                    String weight = "";
                                    String start_date = dataTmp.getString("start_date");
                                    String end_date = dataTmp.getString("end_date");
                                    String status = dataTmp.getString("status");
                                    String created_date = dataTmp.getString("created_date");
                                    String updated_date = dataTmp.getString("updated_date");


                                    PackageBannerItem packageBannerItem = new PackageBannerItem(id, title, type, pageType, thumbnail, link_url, weight, start_date, end_date, status, created_date, updated_date);
                                    homeBannerItemList.add(packageBannerItem);

                                    final CustomSliderView textSliderView = new CustomSliderView(mContext);
                                    textSliderView
                                            .image(homeBannerItemList.get(i).getThumbnail())
                                            .setOnSliderClickListener(NewHomeFragment.this);

                                    sliderShow.addSlider(textSliderView);
                                }
                                Log.i("Slider","Slider.count: "+sliderShow.getChildCount());
                                // With no banners at all, the banner area is hidden. The reveal
                                // below still runs after the delay.
                                if (homeBannerItemList.size() == 1) {
                                    // a single banner stays put
                                    sliderShow.setDuration(Integer.MAX_VALUE);
                                } else if(homeBannerItemList.size() > 1) {
                                    sliderShow.setCurrentPosition(1);
                                }else
                                    adsBannerLayout.setVisibility(View.GONE);
                                // Hides the spinner and shows the slider and indicator two seconds
                                // after parsing.
                                handle.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        bannerSpin.setVisibility(View.INVISIBLE);
                                        sliderShow.setVisibility(View.VISIBLE);
                                        customIndicator.setVisibility(View.VISIBLE);
                                    }
                                }, 2000);

                                // Re-arms the flag so the next header build fetches banners again.
                                SharedPreference.setPreference(mContext, "loadBuyPackageBanner", "yes");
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

        // 30-second timeout, no retries
        int socketTimeout = 30000; // 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsonRequest.setRetryPolicy(policy);

        queue.add(jsonRequest);
    }

    /**
     * Rebuilds the nine fixed categories from two parallel arrays, where title[i] pairs with
     * filterKey[i]. The arrays must keep the same length and order, because
     * deleteNotSelectedInterest removes items by these fixed positions.
     */
    private void loadInterestContent() {
        newHomeListItemList = new ArrayList<>();

        String[] title = new String[]{"Art Galleries in Bangkok that should not miss",
                "Places to go for sightseeing in Bangkok",
                "Activities to do in Bangkok", "Top restaurants in Bangkok", "Nightlife, clubs, bars in Bangkok", "Must see temples to visit while in Bangkok", "Top accommodations in Bangkok", "Shops and malls in Bangkok", "Tour guides and travel agents in Bangkok"};
        String[] filterKey = new String[]{"Arts,Entertainment", "Attraction,Sightseeing", "Event", "Food", "Nightlife", "Outdoor,Recreation", "Accommodation", "Shop,Service", "Travel,Transport"};

        for (int i = 0; i < title.length; i++) {
            NewHomeListItem newHomeListItem = new NewHomeListItem("-", title[i], "", filterKey[i]);
            newHomeListItemList.add(newHomeListItem);
        }

        // Applies the saved interest filter and binds the result to the list.
        setInterestContent();
    }

    /**
     * Prunes the list, then binds it through a new adapter each time. An empty result shows the
     * choose-interest image, which opens the filter; otherwise the heading is shown.
     */
    private void setInterestContent() {
        deleteNotSelectedInterest();
        newHomeAdapter = new NewHomeAdapter(getActivity().getApplicationContext(), R.layout.new_home_listitem_layout, newHomeListItemList);
        homeListView.setAdapter(newHomeAdapter);
        if (newHomeListItemList.size() == 0) {
            chooseYourInterestIv.setVisibility(View.VISIBLE);
            mainInterestTextview.setVisibility(View.GONE);
            chooseYourInterestIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Thread t = new Thread(){
                        @Override
                        public void run() {
                            Intent intent = new Intent(mContext, InterestFilterActivity.class);
                            startActivityForResult(intent, USE_FILTER);
                        }
                    };
                    t.start();
                }
            });
        } else {
            chooseYourInterestIv.setVisibility(View.GONE);
            mainInterestTextview.setVisibility(View.VISIBLE);
        }

        // Replaced on every call. Each row opens the top-ten screen for its category, with Bangkok
        // as the province.
        homeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Stored in a static field of ProvincePOIFragment before the activity starts.
                ProvincePOIFragment.province = "Bangkok";
                Intent intent = new Intent(mContext, TopTenActivity.class);
                // position 0 is the list header
                intent.putExtra("category", newHomeListItemList.get(position - 1).getCategory());
                intent.putExtra("interest", newHomeListItemList.get(position - 1).getTitle());
                intent.putExtra("title2", "Bangkok");
                startActivity(intent);

            }
        });

    }

    /**
     * Reads the saved interest choices as booleans and removes unchosen categories by their fixed
     * index. This only works on a freshly built nine-item list. For example, with travel and food
     * off, indices 8 and then 3 are removed, leaving seven items. A missing key throws, which
     * stops the removals that remain.
     */
    private void deleteNotSelectedInterest() {
        String interestFilter = SharedPreference.getPreference(mContext, "interestFilterJSON");
        JSONObject interestFilterJSON;
        try {
            interestFilterJSON = new JSONObject(interestFilter);
            // removed from the last index down so earlier indices stay valid
            if (!interestFilterJSON.getBoolean("travel")) {
                newHomeListItemList.remove(8);
            }
            if (!interestFilterJSON.getBoolean("shop")) {
                newHomeListItemList.remove(7);
            }
            if (!interestFilterJSON.getBoolean("accomodation")) {
                newHomeListItemList.remove(6);
            }
            if (!interestFilterJSON.getBoolean("outdoor")) {
                newHomeListItemList.remove(5);
            }
            if (!interestFilterJSON.getBoolean("nightlife")) {
                newHomeListItemList.remove(4);
            }
            if (!interestFilterJSON.getBoolean("food")) {
                newHomeListItemList.remove(3);
            }
            if (!interestFilterJSON.getBoolean("event")) {
                newHomeListItemList.remove(2);
            }
            if (!interestFilterJSON.getBoolean("attraction")) {
                newHomeListItemList.remove(1);
            }
            if (!interestFilterJSON.getBoolean("art")) {
                newHomeListItemList.remove(0);
            }
            // When reached from setInterestContent, this notifies the adapter from the previous
            // load, if there is one, before the new adapter replaces it.
            if (newHomeAdapter != null) {
                newHomeAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        int index = sliderShow.getCurrentPosition();
        AnalyticsApplication.sendGaBanner("Main", "Android", "D", homeBannerItemList.get(index).getId());

        Log.i("test", "index : " + index);
        Log.i("test", "packageBannerItemList.get(index).getType() : " + homeBannerItemList.get(index).getType());
        Log.i("test", "packageBannerItemList.get(index).getType().equals(\"browser\") : " + homeBannerItemList.get(index).getType().equals("browser"));
        Log.i("test", "packageBannerItemList.get(index).getLink_url() : " + homeBannerItemList.get(index).getLink_url());

        if (homeBannerItemList.get(index).getType().equals("browser")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(homeBannerItemList.get(index).getLink_url()));
            startActivity(browserIntent);
        } else {
            switch (homeBannerItemList.get(index).getPage_type().toLowerCase()){
                case "privilege":
                    MainActivity.setMainCurrentTab(2);
                    FragmentTabHost tabHost = MainActivity.tabHost;
                    tabHost.getTabWidget().setVisibility(View.VISIBLE);
                    break;
                case "package":
                    MainActivity.setMainCurrentTab(4);
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer to the filter request rebuilds the list; a cancelled filter
        // leaves it unchanged.
        if (requestCode == USE_FILTER) {
            if (resultCode == Activity.RESULT_OK) {
                loadInterestContent();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsApplication.sendGaMain("", "Android", "A", "");
        if (newHomeAdapter != null) {
            newHomeAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set before the superclass call so the next loadContentForAds skips its switch to tab 0.
        isOnSaveInstance = true;
        super.onSaveInstanceState(outState);
    }
}
