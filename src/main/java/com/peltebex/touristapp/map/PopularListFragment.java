/*
 * Fetches a list of popular maps from a JSON web service with Volley and shows each one as a page
 * in a ViewPager through PopularPageAdapter. When a page is tapped, it opens a MapViewFragment in
 * place of its parent. When the view is built, an existing adapter is reattached; otherwise the
 * list is loaded if the device is online, or a retry view is shown. The parsed entries live in
 * MapList, which the adapter reads directly. The pager position is kept in the static
 * ProvinceSelectFragment.pagerItem: it is saved in onPause, restored whenever an adapter is
 * attached, and reset to -1 in onDestroy. A "current/total" counter follows the selected page.
 */
package com.peltebex.touristapp.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.province.ProvincePOIFragment;
import com.peltebex.touristapp.utils.DBHelper;
import com.peltebex.touristapp.utils.NetworkConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own page listener only so that onPageSelected can keep the page counter
 * current.
 */
public class PopularListFragment extends Fragment implements ViewPager.OnPageChangeListener{
    private static final String GET_URL = "http://touristapp.example/poi/api/contents/shelf/?shelf_name=maps-popular&lang=en&limit=100&page=1&format=json";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    Context context;
    Resources resources;
    SharedPreferences pref;
    RequestQueue queue;
    PopularPageAdapter adapter;
    List<HashMap<String,String>> cityList;
    /**
     * Holds one string map per downloaded entry, with keys such as "city", "img", "offlinelink"
     * and "mapname". The adapter is given this same list object, so its page count follows the
     * list's contents.
     */
    List<HashMap<String,String>> MapList;
    Button cmBtn;
    Button bkBtn;
    Button pkBtn;
    Button chonBtn;
    ImageView imgCm;
    ImageView imgBkk;
    ImageView imgChon;
    ImageView imgPhu;
    LinearLayout layout;
    String provinceName = "";
    String stateid;
    boolean firstLoad = false;
    DBHelper mydb;
    int pagerItem;
    NetworkConnection connection;
    ViewPager page;
    /**
     * The total number of entries, used as the denominator of the page counter.
     */
    int pageNum;
    TextView pageTv;
    LinearLayout retryLoad;
    ContentLoadingProgressBar spinner;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        resources = getActivity().getResources();
        queue = Volley.newRequestQueue(context);
        mydb = new DBHelper(context);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }


        MapList = new ArrayList<>();


         connection = new NetworkConnection(context,getActivity());



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.popular_select, container, false);
        pref = getActivity().getSharedPreferences("appstate",Context.MODE_PRIVATE);
        page = (ViewPager)root.findViewById(R.id.prov_viewpager);
        spinner = (ContentLoadingProgressBar)root.findViewById(R.id.map_spin);
        pageTv = (TextView)root.findViewById(R.id.map_page);
        retryLoad = (LinearLayout)root.findViewById(R.id.pop_retry);

        // A negative margin of 100 dp draws neighbouring pages 100 dp closer, so they overlap the
        // edges of the current page.
        page.setPageMargin(-dp2px(100));
        retryLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tap retries only when a connection is present; otherwise the spinner stays
                // hidden and the retry view stays up.
                if(connection.isConnectingToInternet()){
                    retryLoad.setVisibility(View.INVISIBLE);

                    loadMapMenu();
                }else{
                    spinner.setVisibility(View.INVISIBLE);
                    retryLoad.setVisibility(View.VISIBLE);
                }
            }
        });


        // The adapter is non-null when this same fragment instance rebuilds its view after an
        // earlier successful load, so the pages are reattached without a new request.
        if(adapter==null){
            if(connection.isConnectingToInternet()){
                loadMapMenu();
            }else{
                spinner.setVisibility(View.INVISIBLE);
                retryLoad.setVisibility(View.VISIBLE);
            }
        }else{
            page.setAdapter(adapter);
            // A value of -1 means no position was saved, so the pager keeps its default first
            // page.
            if(ProvinceSelectFragment.pagerItem!=-1)
                page.setCurrentItem(ProvinceSelectFragment.pagerItem);
            pageNum = adapter.getCount();
            pref.edit().putInt("totalmap",pageNum).commit();
            // The addition runs before the string concatenation. For example, current item 2 with
            // 10 maps gives 2+1 = 3 and then the text "3/10".
            pageTv.setText(page.getCurrentItem()+1+"/"+pageNum);
            pageTv.setVisibility(View.VISIBLE);
        }
        page.addOnPageChangeListener(this);
        return root;
    }
    /**
     * Shows the spinner and sends one GET for the list. Only a response whose status is "ok" fills
     * MapList and builds the pages. A network error or timeout hides the spinner and shows the
     * retry view.
     */
    private void loadMapMenu() {
        Log.i("test","In loadMapmenu");
        spinner.setVisibility(View.VISIBLE);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, GET_URL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                spinner.setVisibility(View.INVISIBLE);
                // The list is cleared before it is refilled, so a retry replaces the earlier
                // entries instead of appending duplicates.
                MapList.clear();
                try {
                    // String.matches is a whole-string regex match, so the status must be exactly
                    // "ok".
                    if (response.getString("status").matches("ok")) {
                        Log.i("test","response.getString(\"status\").matches(\"ok\")");
                        JSONArray datas = response.getJSONArray("datas");
                        pageNum = datas.length();
                        // commit() writes the map total to "totalmap" synchronously before parsing
                        // continues.
                        pref.edit().putInt("totalmap",pageNum).commit();
                        pageTv.setText("1/"+pageNum);
                        pageTv.setVisibility(View.VISIBLE);
                        for(int i = 0 ; i < datas.length() ; i++){
                            JSONObject map = datas.getJSONObject(i);
                            String id = map.getString("id");
                            String city = map.getString("city");
                            String img = map.getString("thumbnail_full");
                            JSONObject download = map.getJSONObject("download_map");
                            // The "ios" and "android" values of download_map are stored under
                            // "mapboxid" and "offlinelink".
                            String mapboxid = download.getString("ios");
                            String offlinelink = download.getString("android");
                            String imageTop = map.getString("thumbnail2_full");
                            String thumnail = map.getString("thumbnail2");
                            JSONObject loc = map.getJSONObject("loc");
                            String lat = loc.getString("lat");
                            String lon = loc.getString("lng");

                            HashMap<String,String> item = new HashMap<String,String >();
                            // The map file name is the last path segment of the offline link. For
                            // example, "files/maps/city.pack" splits into three parts, and the
                            // last one, "city.pack", becomes "mapname".
                            String[] splitLink = offlinelink.split("/");
                            String mapName = splitLink[splitLink.length-1];
                            item.put("id",id);
                            item.put("city",city);
                            item.put("img",img);
                            item.put("mapboxid",mapboxid);
                            item.put("offlinelink",offlinelink);
                            item.put("mapname",mapName);
                            // "stateid" holds the same value as "id".
                            item.put("stateid",id);
                            item.put("imagetop",imageTop);
                            item.put("thumnail",thumnail);
                            item.put("lat",lat);
                            item.put("lon",lon);
                            MapList.add(item);
                        }
                        // The adapter is built only after every entry has been parsed.
                        showMapMenu();
                    }



                } catch (JSONException e) {
                    // A missing key in any entry ends the loop here, so showMapMenu is not
                    // reached, and the entries added before it stay in MapList.
                    e.printStackTrace();

                }

            }
        }, new Response.ErrorListener() {
            // The spinner goes and the retry view comes, as offline.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("PopularListFragment","Response error : "+ error);
                spinner.setVisibility(View.INVISIBLE);
                retryLoad.setVisibility(View.VISIBLE);

            }
        });

        // standard function to code for handling connection timeout error
        int socketTimeout = 30000;//30 seconds
        // The timeout is 30000 ms with 0 retries, so the request is sent once, and a timeout goes
        // to the error listener.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);
        queue.add(jsonRequest);
    }
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    public void showMapMenu(){
        Log.i("test","In showMapMenu");
        // The adapter is created online and clickable. Its callback reads the tapped entry from
        // MapList by position and hands its fields to openMapViewFragment.
        adapter = new PopularPageAdapter(context, MapList,true, new PopularPageAdapter.OnItemClick() {

            public void onClick(int position){//on province selected
                provinceName=MapList.get(position).get("city");
                stateid = MapList.get(position).get("stateid");

                String url = MapList.get(position).get("offlinelink");
                String fileName = MapList.get(position).get("mapname");
                String imageTop = MapList.get(position).get("imagetop");
                String thum = MapList.get(position).get("thumnail");
                String lat = MapList.get(position).get("lat");
                String lon = MapList.get(position).get("lon");
                openMapViewFragment(provinceName,stateid,url,fileName,imageTop,thum,lat,lon);

            }
        },true);
        page.setAdapter(adapter);
        // Restores the page that was saved in onPause, if there is one.
        if(ProvinceSelectFragment.pagerItem!=-1)
            page.setCurrentItem(ProvinceSelectFragment.pagerItem);
    }

    /**
     * Records the chosen map in preferences and in ProvinceSelectFragment.saveCity, then swaps the
     * province lists for a MapViewFragment.
     */
    private void openMapViewFragment(String provinceName,String stateID,String url,String fileName,String imageTop,String thum,String lat,String lon){//go to mapview when province is selected
        pref.edit().putBoolean("selecteProvince",false).commit();



        // The parent's own fragment manager is used so that the transaction can hide the parent
        // itself and place the map view in R.id.mapSwitchFragment.
        FragmentTransaction fragTran = getParentFragment().getFragmentManager().beginTransaction();


        Bundle bundle = new Bundle();
        bundle.putString("province",provinceName);
        bundle.putString("stateid",stateid);
        bundle.putString("url",url);
        bundle.putString("filename",fileName);
        bundle.putString("imagetop",imageTop);
        bundle.putInt("tab",1);
        bundle.putString("thumnail",thum);
        bundle.putBoolean("selectmode",true);
        bundle.putString("lat",lat);
        bundle.putString("lon",lon);
        // this.provinceName is the field, which the click callback set to the same value just
        // before this call.
        pref.edit().putString("province",this.provinceName).commit();

        MapViewFragment fragment = MapViewFragment.newInstance(bundle);
        ProvinceSelectFragment.saveCity.setProvince(this.provinceName);
        ProvinceSelectFragment.saveCity.setStateid(stateID);
        ProvinceSelectFragment.saveCity.setMapUrl(url);
        ProvinceSelectFragment.saveCity.setMapFileName(fileName);
        ProvinceSelectFragment.saveCity.setImageTop(imageTop);
        ProvinceSelectFragment.saveCity.setLat(lat);
        ProvinceSelectFragment.saveCity.setLon(lon);
        // The province lists (this fragment's parent) are hidden and replaced, and the "mapview"
        // back stack entry lets Back bring them back.
        fragTran.hide(getParentFragment());
        fragTran.replace(R.id.mapSwitchFragment, fragment, "mapview");
        fragTran.addToBackStack("mapview");
        fragTran.commit();
        // Resets the static filter state of ProvincePOIFragment to key 0 and an empty category
        // before the map view opens.
        ProvincePOIFragment.filterKey = 0;
        ProvincePOIFragment.category = "";
        // Registers the new map view under key 2 in ProvinceSelectFragment's static fragment map.
        ProvinceSelectFragment.provinceListFragmentStack.put(2,fragment);




    }
    @Override
    public void onResume() {
        super.onResume();
        // When entries are already loaded, for example after the view was rebuilt, the spinner is
        // hidden.
        if(MapList.size()>0){
            spinner.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the visible page so that a rebuilt view or a new adapter can return to it.
        ProvinceSelectFragment.pagerItem = page.getCurrentItem();
    }

    /**
     * Shows an info dialog with a single OK button that dismisses it.
     */
    private void showResponseError(String title,String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.dismiss();
                    }
                }).create();
        alert.show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting -1 means no saved page, so the next new instance starts on the first page.
        ProvinceSelectFragment.pagerItem = -1;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions are zero-based, so position 0 with 12 maps shows "1/12".
        pageTv.setText(position+1+"/"+pageNum);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
