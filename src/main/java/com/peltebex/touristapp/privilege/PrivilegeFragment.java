/*
 * Shows the privilege screen: a slider of highlighted offers, one section per sub category with at
 * most two offers each, and a box with the user's coupon count from the local database. On first
 * display with a network, loadHighlight and loadCategoryListView send their requests at the same
 * time. The category response starts loadPrivilege, which requests the sub categories one at a
 * time and then calls getPrivilegeList to add the section views and update the coupon box. Parsed
 * offers and highlights go into the static PrivilegeData, which onCreateView reuses to rebuild the
 * screen without new requests when it already holds offers. Taps on slides, offers, the coupon box
 * and the more buttons replace the parent's priSwitchFragment container and record the new
 * fragment in PrivilegeViewFragment.privilegeStack under key 1.
 */
package com.peltebex.touristapp.privilege;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.privilege.adapter.PrivilegeAdapter;
import com.peltebex.touristapp.privilege.listitem.HighLightItem;
import com.peltebex.touristapp.privilege.listitem.PrivilegeListItem;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.CustomSliderView;
import com.peltebex.touristapp.utils.DBHelper;
import com.peltebex.touristapp.utils.DescriptionAnimation;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.TrueTextView;
import com.peltebex.touristapp.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivilegeFragment extends Fragment implements BaseSliderView.OnSliderClickListener {
    /**
     * The %s is the language code worked out in onCreateView, e.g. "en", or "cn" for a stored
     * "zh".
     */
    private static final String GET_CATEGORY_URL = "http://touristapp.example/Contents/listcategory?ln=%s";
    private static final String GET_HIGHLIGHT = "http://touristapp.example/Contents/hilight?ln=%s&offset=0&limit=99";
    // category_id is "<group id>|<sub category id>"
    private static final String GET_PRIVILEGE = "http://touristapp.example/Contents/listprivilege2?ln=%s&category_id=%s|%s&offset=0&limit=99";

    /**
     * Static, so every instance shares it; onCreate replaces it with a new PrivilegeData, and
     * loadHighlight and loadPrivilege append to it.
     */
    static PrivilegeData privilegeData;
    public List<PrivilegeListItem> privilegeListItems;
    /**
     * The first two offers of the category being parsed; each response makes a new list, which is
     * handed to a PrivilegeItem.
     */
    private List<PrivilegeListItem> priListItems;
    /**
     * Sections in the order their category responses arrived; emptied again when the category list
     * arrives.
     */
    private List<PrivilegeItem> categoryItems;
    /**
     * Set from the sub_category array; the loadPrivilege chain ends when the index reaches this
     * count.
     */
    private int categoryNum;
    private Integer[] categoryID;
    DBHelper mydb;
    /**
     * Maps a sub category id, as a string, to its section heading.
     */
    private HashMap<String, String> categoryTitle;
    Context mContext;
    Application application;
    AppUtils appUtils;
    NetworkConnection connection;
    SharedPreferences pref;
    LinearLayout contentView, couponBox;
    TrueTextView couponBoxText;
    ScrollView scrollView;
    ContentLoadingProgressBar spinner;
    SliderLayout sliderShow;
    LinearLayout retryBtn;
    PrivilegeAdapter adapter;
    /**
     * groupCat is data.id from the category response, used in every privilege URL and passed on as
     * appid to MorePrivilegeFragment.
     */
    String language, uid, groupCat;
    /**
     * Id of the offer last tapped in either adapter.
     */
    String saveStateID;
    /**
     * Static flag, changed only through setSaveState.
     */
    public static boolean saveState = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context, not the activity, backs the requests, the database and the
        // inflation of section views.
        mContext = getActivity().getApplicationContext();
        application = getActivity().getApplication();
        connection = new NetworkConnection(mContext, getActivity());
        appUtils = new AppUtils(mContext, getActivity());
        mydb = new DBHelper(mContext);
        // The "appstate" preferences supply the uid and language read in onCreateView and
        // getUserCoupon.
        pref = mContext.getSharedPreferences("appstate", Context.MODE_PRIVATE);

        privilegeData = new PrivilegeData();
        categoryItems = new ArrayList<>();
        categoryTitle = new HashMap<>();
        // Keys must equal the string form of the ids in categoryID, since loadPrivilege looks up
        // categoryID[index].toString(); an id not listed gives a null heading. The names are fixed
        // here and do not depend on language.
        categoryTitle.put("4628", "Dining");
        categoryTitle.put("4627", "Shopping");
        categoryTitle.put("4629", "Enjoy");
        categoryTitle.put("4630", "Hot Deals");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Empty string when no user is stored.
        uid = pref.getString("uid", "");
        View v = inflater.inflate(R.layout.privilage, container, false);
        contentView = (LinearLayout) v.findViewById(R.id.privilege_contentview);
        retryBtn = (LinearLayout) v.findViewById(R.id.pri_retry);
        language = pref.getString("language", "en");
        // the server expects "cn" for Chinese
        if(language.matches("zh")) {
            language = "cn";
        }
        scrollView = (ScrollView) v.findViewById(R.id.privilege_scroll);
        // Scrolls back to the top each time the view is created.
        scrollView.pageScroll(ScrollView.FOCUS_UP);
        spinner = (ContentLoadingProgressBar) v.findViewById(R.id.privilege_spin);
        sliderShow = (SliderLayout) v.findViewById(R.id.privilege_slider);
        sliderShow.setCustomIndicator((PagerIndicator) v.findViewById(R.id.custom_indicator));
        // Each slide stays 6000 ms before the slider moves on.
        sliderShow.setDuration(6000);
        sliderShow.setPresetTransformer(12);
        sliderShow.setCustomAnimation(new DescriptionAnimation());
        couponBox = (LinearLayout) v.findViewById(R.id.couponbox);
        couponBoxText = (TrueTextView) v.findViewById(R.id.couponbox_text);
        // Hidden until getUserCoupon finds at least one coupon.
        couponBox.setVisibility(View.GONE);
        couponBox.setOnClickListener(couponClickListener);

        // Built only once per fragment instance, so it survives view recreation; its taps open the
        // detail with showbranch true, unlike the section grids.
        if (adapter == null) {
            adapter = new PrivilegeAdapter(mContext, new PrivilegeAdapter.OnItemClick() {
                @Override
                public void onClick(String id, String img) {
                    Bundle arg = new Bundle();
                    arg.putString("id", id);
                    arg.putBoolean("showbranch", true);
                    arg.putString("image", img);
                    saveStateID = id;
                    FragmentTransaction fragTran = getParentFragment().getFragmentManager().beginTransaction();
                    PrivilegeDetailFragment fragment2 = PrivilegeDetailFragment.newInstance(arg);
                    fragment2.setArguments(arg);
                    fragTran.replace(R.id.priSwitchFragment, fragment2, "pridetail");
                    fragTran.addToBackStack("pridetail");
                    fragTran.commit();

                    // Records the detail under key 1 of the parent's stack, as every navigation in
                    // this class does.
                    PrivilegeViewFragment.privilegeStack.put(1, fragment2);
                }
            });
        }

        if (connection.isConnectingToInternet()) {
            // An empty offer cache means nothing has been parsed yet, so both requests go out;
            // they run independently and each fills its own part when it answers.
            if (privilegeData.getPrivilegeListItems().size() == 0) {
                loadHighlight();
                loadCategoryListView();
            } else {
                // data already loaded: rebuild the views from the cached data
                spinner.setVisibility(View.INVISIBLE);
                // Slides are rebuilt in the order of the cached highlights, keeping the index
                // alignment that onSliderClick relies on.
                for (int i = 0; i < privilegeData.getHighLightItems().size(); i++) {
                    HighLightItem item = privilegeData.getHighLightItems().get(i);
                    CustomSliderView textSliderView = new CustomSliderView(mContext);
                    textSliderView.setSubText(item.getPrivilegeTitle());
                    textSliderView.description(item.getTitle()).image(item.getImgURL()).setOnSliderClickListener(this);
                    sliderShow.addSlider(textSliderView);
                }
                // Reuses this instance's categoryItems; no request is sent.
                getPrivilegeList();
            }
        } else {
            // Offline: nothing is requested and only the retry state is shown.
            showRetry();
        }
        return v;
    }

    private void loadCategoryListView() {
        if (connection.isConnectingToInternet()) {

            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, String.format(GET_CATEGORY_URL, language),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Anything other than exactly "ok" shows a dialog and stops
                                // without requesting any privileges.
                                if (response.getString("status").matches("ok")) {
                                    JSONObject data = response.getJSONObject("data");
                                    JSONArray subcat = data.getJSONArray("sub_category");
                                    groupCat = data.getString("id");
                                    categoryNum = subcat.length();
                                    // A fresh array and section list, so a repeated category load
                                    // does not mix in ids or sections from an earlier one.
                                    categoryID = new Integer[categoryNum];
                                    categoryItems = new ArrayList<PrivilegeItem>();
                                    for (int i = 0; i < categoryNum; i++) {
                                        JSONObject obj = subcat.getJSONObject(i);
                                        // E.g. sub_category [{"id":4628},{"id":4627}] gives
                                        // categoryID {4628, 4627} and categoryNum 2.
                                        categoryID[i] = obj.getInt("id");
                                    }
                                    // Starts the chain at index 0; loadPrivilege reads
                                    // categoryID[index], so this needs at least one sub category.
                                    loadPrivilege(0);

                                } else {
                                    appUtils.showDialog("The Application", "Sorry, have some problem on our server. Please try again");
                                }

                            } catch (JSONException e) {
                                // A parse error is only printed, and no privilege request is sent.
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or server error switches the screen to the retry state.
                    showRetry();
                }
            });
            VolleySingleton.getInstance(mContext).addToRequestQueue(jsonReq);
        } else {
            // Offline at this point: only the retry button is shown.
            retryBtn.setVisibility(View.VISIBLE);
        }
    }

    private void loadHighlight() {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, String.format(GET_HIGHLIGHT, language), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // This endpoint reports success as "code" 200, while the category endpoint
                    // uses "status".
                    int code = response.getInt("code");

                    if (code == 200) {
                        JSONArray data = response.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject dataTmp = data.getJSONObject(i);
                            String id = dataTmp.getString("id");
                            String title = dataTmp.getString("title");
                            String thumUrl = dataTmp.getString("thumbnail_hilight");
                            JSONObject privilege = dataTmp.getJSONObject("privileges");
                            JSONArray item = privilege.getJSONArray("item");
                            // Highlights without any privilege item are skipped both in the cache
                            // and in the slider, so the two stay the same length and order.
                            if (item.length() > 0) {
                                JSONObject itemObj = item.getJSONObject(0);
                                String privilegeName = itemObj.getString("title");

                                HighLightItem highLightItem = new HighLightItem();
                                highLightItem.setId(id);
                                highLightItem.setTitle(title);
                                highLightItem.setImgURL(thumUrl);
                                highLightItem.setPrivilegeTitle(privilegeName);
                                // Appended; earlier highlights in the cache stay.
                                privilegeData.getHighLightItems().add(highLightItem);

                                CustomSliderView textSliderView = new CustomSliderView(mContext);
                                textSliderView.setSubText(highLightItem.getPrivilegeTitle());
                                textSliderView.description(highLightItem.getTitle())
                                        .image(highLightItem.getImgURL()).setOnSliderClickListener(PrivilegeFragment.this);
                                sliderShow.addSlider(textSliderView);
                            }
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure ends the loop; entries handled before it remain in the cache
                    // and the slider.
                    Log.i("retor", "Fail");
                }
            }
        }, new Response.ErrorListener() {
            // On error no slide is added; the category loading is not affected.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        VolleySingleton.getInstance(mContext).addToRequestQueue(jsonRequest);

    }

    private void getPrivilegeList() {
        // Hides the spinner before the sections are appended.
        loadFinish();
        for (int i = 0; i < categoryItems.size(); i++) {
            // Each getViewItem call inflates a new view, which is appended after whatever
            // contentView already holds.
            contentView.addView(categoryItems.get(i).getViewItem());
        }

        // The coupon count is refreshed after the content is shown.
        getUserCoupon();
    }

    // Loads the categories one after another, then shows them all
    private void loadPrivilege(final int index) {
        // E.g. language "en", groupCat "7" and categoryID[0] = 4628 give
        // ...ln=en&category_id=7|4628&offset=0&limit=99.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, String.format(GET_PRIVILEGE,language,groupCat,categoryID[index]), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Clears the adapter held by the fragment; the sections use their own adapters.
                adapter.clear();
                spinner.setVisibility(View.INVISIBLE);
                try {
                    int code = response.getInt("code");

                    if (code == 200) {
                        priListItems = new ArrayList<>();
                        JSONArray data = response.getJSONArray("data");
                        Log.i("json", data.length() + "");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject dataTmp = data.getJSONObject(i);
                            String id = dataTmp.getString("id");
                            String title = dataTmp.getString("title");
                            String thumUrl = dataTmp.getString("thumbnail3");

                            // An empty thumbnail3 falls back to thumbnail2.
                            if(thumUrl.length() == 0){
                                thumUrl = dataTmp.getString("thumbnail2");
                            }

                            JSONObject privilege = dataTmp.getJSONObject("privileges");
                            String privilegeName ;
                            JSONArray item = privilege.getJSONArray("item");
                            // The first privilege item's title names the offer; with no items the
                            // name is "".
                            if (item.length() > 0) {
                                JSONObject itemObj = item.getJSONObject(0);
                                privilegeName = itemObj.getString("title");
                            } else {
                                privilegeName = "";
                            }
                            JSONObject location = dataTmp.getJSONObject("loc_map");
                            JSONArray locate = location.getJSONArray("item");
                            // Defaults: an offer without location items keeps 0, 0 and an empty
                            // address; one with items but an empty map keeps 0, 0 but gets
                            // displayed_address.
                            double lat =0, lon = 0;
                            String address ="";
                            JSONObject locaItem;
                            if (locate.length() > 0) {
                                locaItem = locate.getJSONObject(0);
                                JSONArray map = locaItem.getJSONArray("map");
                                if (map.length() > 0) {
                                    JSONObject latlon = map.getJSONObject(0);
                                    lon = latlon.getDouble("lon");
                                    lat = latlon.getDouble("lat");
                                }
                                address = locaItem.getString("displayed_address");

                            }
                            PrivilegeListItem privilegeListItem = new PrivilegeListItem(id, title, thumUrl, privilegeName, lat, lon, address);
                            // Every offer goes into the cache, not only the two shown in the
                            // section.
                            privilegeData.getPrivilegeListItems().add(privilegeListItem);

                            // only the first two privileges are shown per category
                            if(priListItems.size() < 2){
                                priListItems.add(privilegeListItem);
                            }
                        }
                        // A category whose data yields no offers gets no section and no heading.
                        if (!priListItems.isEmpty()) {
                            // E.g. categoryID[index] = 4627 gives the heading "Shopping" and catid
                            // "4627".
                            categoryItems.add(new PrivilegeItem(categoryTitle.get(categoryID[index].toString()), String.valueOf(categoryID[index]), priListItems));
                            String s = categoryTitle.get(categoryID);


                        }
                    }
                    // Whatever code this category answered, the next one loads or all are shown.
                    if (index + 1 < categoryNum) {
                        // E.g. with categoryNum 3 the chain runs 0, 1, 2; at index 2, 2 + 1 is not
                        // below 3, so getPrivilegeList runs.
                        loadPrivilege(index + 1);
                    } else {
                        getPrivilegeList();
                    }

                } catch (JSONException e) {
                    // A JSONException from any entry lands here, which only logs, so neither the
                    // next category nor getPrivilegeList runs.
                    e.printStackTrace();
                    Log.i("retor", "Fail");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed category is skipped: the chain goes on.
                if (index + 1 < categoryNum) {
                    loadPrivilege(index + 1);
                } else {
                    getPrivilegeList();
                }
            }
        });
        VolleySingleton.getInstance(mContext).addToRequestQueue(jsonRequest);

    }

    /**
     * A tap on the coupon box opens the coupon list in the same container.
     */
    View.OnClickListener couponClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentTransaction fragTran = getParentFragment().getFragmentManager().beginTransaction();
            CouponListFragment fragment2 = CouponListFragment.newInstance();
            fragTran.replace(R.id.priSwitchFragment, fragment2, "couponlist");
            fragTran.addToBackStack("couponlist");
            fragTran.commit();
            PrivilegeViewFragment.privilegeStack.put(1, fragment2);
        }
    };

    private void getUserCoupon() {
        // The uid is read again, so a login since onCreateView is taken into account.
        uid = pref.getString("uid", "");
        int count = mydb.getAllCouponCount(uid);
        if (count > 0) {
            couponBox.setVisibility(View.VISIBLE);
            // E.g. a count of 3 shows "You have 3 coupon(s)".
            couponBoxText.setText("You have " + count + " coupon(s)");
        } else {
            couponBox.setVisibility(View.GONE);
        }
    }

    private void showRetry() {
        loadFinish();
        // Cancels requests tagged "catrequest" in the shared Volley queue.
        VolleySingleton.getInstance(mContext).getRequestQueue().cancelAll("catrequest");
        retryBtn.setVisibility(View.VISIBLE);
        // The slider and the coupon box are hidden, so the retry button is what remains.
        sliderShow.setVisibility(View.INVISIBLE);
        couponBox.setVisibility(View.INVISIBLE);

    }


    private void loading() {
        spinner.setVisibility(View.VISIBLE);
    }

    private void loadFinish() {
        spinner.setVisibility(View.INVISIBLE);

    }

    /**
     * Static access to the cached offers and highlights.
     */
    public static PrivilegeData getPrivilegeData() {
        return privilegeData;
    }

    public static void setSaveState(boolean detail) {
        saveState = detail;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title bar is set on every resume, including a return from the back stack.
        MainActivity.setTitleBar(getResources().getString(R.string.privilege));
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        // Stops the slider's auto-cycling while the fragment is not visible.
        sliderShow.stopAutoCycle();
        super.onStop();
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {

        Bundle arg = new Bundle();
        // Uses the slider's current position rather than the tapped slide's own data; this works
        // because slides and getHighLightItems are appended in the same order.
        String id = (privilegeData.getHighLightItems().get(sliderShow.getCurrentPosition())).getId();
        arg.putString("id", id);
        // No image argument is passed, unlike offer taps.
        arg.putBoolean("showbranch", true);
        FragmentTransaction fragTran = getParentFragment().getFragmentManager().beginTransaction();
        PrivilegeDetailFragment fragment2 = PrivilegeDetailFragment.newInstance(arg);
        fragTran.replace(R.id.priSwitchFragment, fragment2, "pridetail");
        fragTran.addToBackStack("pridetail");
        fragTran.commit();

        PrivilegeViewFragment.privilegeStack.put(1, fragment2);
    }


    /**
     * One category section: a heading, a grid of its first two offers and a more button.
     */
    private class PrivilegeItem {
        String categoryName;
        String categoryID;
        List<PrivilegeListItem> items;
        View itemView;
        TextView categoryNameTv;
        Button moreBtn;
        GridView gridView;
        PrivilegeAdapter adapter;

        public PrivilegeItem(String categoryName, String categoryID, List<PrivilegeListItem> items) {
            this.categoryName = categoryName;
            this.categoryID = categoryID;
            this.items = items;
        }

        /**
         * Inflates a new view and a new adapter on each call, so a section can be added again
         * after the view is recreated.
         */
        public View getViewItem() {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.category_item_view, null, false);
            categoryNameTv = (TextView) itemView.findViewById(R.id.category_name);
            moreBtn = (Button) itemView.findViewById(R.id.category_more);
            gridView = (GridView) itemView.findViewById(R.id.category_grid);

            categoryNameTv.setText(categoryName);
            // Section taps leave out showbranch, unlike the fragment-level adapter.
            adapter = new PrivilegeAdapter(mContext, new PrivilegeAdapter.OnItemClick() {
                @Override
                public void onClick(String id, String img) {
                    Bundle arg = new Bundle();
                    arg.putString("id", id);
                    arg.putString("image", img);
                    saveStateID = id;
                    FragmentTransaction fragTran = getParentFragment().getFragmentManager().beginTransaction();
                    PrivilegeDetailFragment fragment2 = PrivilegeDetailFragment.newInstance(arg);
                    fragment2.setArguments(arg);
                    fragTran.replace(R.id.priSwitchFragment, fragment2, "pridetail");
                    fragTran.addToBackStack("pridetail");
                    fragTran.commit();
                    PrivilegeViewFragment.privilegeStack.put(1, fragment2);
                }
            });
            for (int i = 0; i < items.size(); i++) {
                adapter.add(items.get(i));
            }
            // loadPrivilege only builds sections from non-empty lists, so the grid gets an adapter
            // for every section it creates.
            if (!adapter.isEmpty()) {
                gridView.setAdapter(adapter);
            }
            moreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle info = new Bundle();
                    info.putString("title", categoryName);
                    // catid is the sub category id and appid the group id, the same pair used in
                    // the privilege URL.
                    info.putString("catid", categoryID);
                    info.putString("appid", groupCat);
                    MorePrivilegeFragment morePriFrag = MorePrivilegeFragment.newInstance(info);
                    FragmentTransaction fragTran = getParentFragment().getFragmentManager().beginTransaction();
                    fragTran.replace(R.id.priSwitchFragment, morePriFrag, "morepri");
                    fragTran.addToBackStack("morepri");
                    fragTran.commit();
                    PrivilegeViewFragment.privilegeStack.put(1, morePriFrag);

                }
            });

            return itemView;
        }
    }

    /**
     * Nothing is written to the bundle; a new instance starts with a new PrivilegeData from
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
