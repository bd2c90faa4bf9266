/*
 * Fetches a list of provinces from a remote API into an indexable list. Tapping a province records
 * the choice in ProvinceSelectFragment.saveCity and opens MapViewFragment in its place.
 * loadMapMenu fills MapList and name in the same order, so a list position indexes both. The
 * adapter survives view recreation: onCreateView loads only while no adapter exists, and otherwise
 * reattaches the old one. A retry panel appears when the device is offline or the request fails,
 * and tapping it reloads once a connection exists.
 */
package com.peltebex.touristapp.map;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.province.ProvincePOIFragment;
import com.peltebex.touristapp.utils.DBHelper;
import com.peltebex.touristapp.utils.IndexableListView;
import com.peltebex.touristapp.utils.NetworkConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapProvinceListFragment extends Fragment {
    private IndexableListView listView;
    Context mContext;
    Resources resources;
    /**
     * Filled in step with name, one entry per response item, so index i in either refers to the
     * same province.
     */
    List<MyMapListItem> MapList;
    ProvinceListAdapter adapter;
    List<String> name;
    DBHelper mydb;
    GestureDetector mGesture;
    private ArrayList<String> mItems;
    LinkedHashMap<String, Integer> mapIndex;
    /**
     * Asks for the first page of up to 100 states, ordered by title ascending. Provinces beyond
     * that page are never requested.
     */
    private static final String GET_URL="http://poi-api.example/poi/api/contents/states/?country_id=52&lang=en&order_by=title&order=asc&limit=100&page=1&format=json";
    View root;
    RequestQueue queue;
    private LinearLayout retryLoad;
    NetworkConnection connection;
    private String stateid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        resources = getActivity().getResources();
        // A request queue owned by this fragment instance, separate from the VolleySingleton queue
        // used elsewhere.
        queue = Volley.newRequestQueue(mContext);
        mydb = new DBHelper(mContext);
        MapList = new ArrayList<MyMapListItem>();
        connection = new NetworkConnection(mContext,getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.mapprovince_list, container, false);
        listView = (IndexableListView) root.findViewById(R.id.prov_listview);
        retryLoad = (LinearLayout) root.findViewById(R.id.A_to_Z_retry);
        listView.setFastScrollEnabled(true);
        // The panel is hidden and a reload started only when a connection exists. Otherwise the
        // panel stays visible.
        retryLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(connection.isConnectingToInternet()) {
                    retryLoad.setVisibility(View.INVISIBLE);
                    loadMapMenu();
                }else retryLoad.setVisibility(View.VISIBLE);

            }
        });



        // A null adapter means no successful load for this instance yet. When the view is rebuilt,
        // for example on returning from the back stack, the existing adapter is reattached without
        // a new request.
        if(adapter == null) {
            if(connection.isConnectingToInternet()) loadMapMenu();
            else retryLoad.setVisibility(View.VISIBLE);
        }else{
            listView.setAdapter(adapter);
            if(name.size()!=0)
            {}

        }


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into MapList because the adapter was filled from
                // MapList in the same order.
                MyMapListItem item = MapList.get(position);// you have the listview index directly now
                // Resets the static filter state of ProvincePOIFragment, so the next province's
                // POI list starts with no filter key and no category.
                ProvincePOIFragment.filterKey = 0;
                ProvincePOIFragment.category = "";
                openMapViewFragment(item.getCityName(),item.getStateID(),item.getOfflineLink(),item.getMapName(),item.getImageTop(),item.getThumnailImage(),item.getLat(),item.getLon());
            }
        });
        return root;
    }

    private void loadMapMenu() {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, GET_URL,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Clears the old entries first, so a retry after a partial or earlier load
                        // does not duplicate rows.
                        MapList.clear();
                        if (adapter != null) {
                            adapter.clear();
                        }

                        try {
                            String stats = response.getString("status");
                            // The status must be exactly "ok". Any other value leaves the list
                            // cleared and shows no retry panel.
                            if (stats.matches("ok")) {
                                JSONArray datas = response.getJSONArray("datas");

                                name = new ArrayList<String>();

                                for (int i = 0; i < datas.length(); i++) {
                                    JSONObject map = datas.getJSONObject(i);
                                    String id = map.getString("id");
                                    String city = map.getString("city");
                                    String img = map.getString("thumbnail_full");
                                    JSONObject download = map.getJSONObject("download_map");
                                    // download_map carries one value under "ios" and one under
                                    // "android". Only the android link feeds the offline map name.
                                    String mapboxid = download.getString("ios");
                                    String offlinelink = download.getString("android");
                                    String imageTop = map.getString("thumbnail2_full");
                                    String thumnail = map.getString("thumbnail2");

                                    JSONObject loc = map.getJSONObject("loc");
                                    String lat = loc.getString("lat");
                                    String lon = loc.getString("lng");



                                    HashMap<String, String> item = new HashMap<>();
                                    // The map name is the last path segment of the link. For
                                    // example, "a/b/c.zip" gives "c.zip", and a link without "/"
                                    // is kept whole.
                                    String[] splitLink = offlinelink.split("/");
                                    String mapName = splitLink[splitLink.length-1];

                                    item.put("id", id);
                                    item.put("city", city);
                                    item.put("img", img);
                                    item.put("mapboxid", mapboxid);
                                    item.put("offlinelink", offlinelink);
                                    item.put("mapname", mapName);
                                    item.put("stateid", id);
                                    item.put("imagetop", imageTop);
                                    item.put("lat", lat);
                                    item.put("lon", lon);


                                    // Every entry gets the fixed country string "Thailand".
                                    MapList.add(new MyMapListItem(thumnail, city, "Thailand", id, offlinelink,mapName,imageTop,lat,lon));

                                    name.add(city);

                                }


                                // The adapter is created and attached only after the loop
                                // finishes. If any entry throws JSONException, the new items are
                                // not shown.
                                adapter = new ProvinceListAdapter(mContext, name);
                                adapter.addAll(MapList);
                                listView.setAdapter(adapter);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request only logs and shows the retry panel, leaving any
                        // earlier MapList contents as they were.
                        Log.i("MapProvinceListFragment","Response error : " + error);
                        retryLoad.setVisibility(View.VISIBLE);
                    }
                }
        );

        // Adding request to request queue
        queue.add(jsonRequest);
    }



    /**
     * Passes the chosen province to MapViewFragment through the bundle. It also copies the same
     * values into the static ProvinceSelectFragment.saveCity, where other screens can read the
     * current selection.
     */
    private void openMapViewFragment(String Province, final String stateID,final String url,final String filename,final String imageTop,final String thum,final String lat,final String lon) {
        FragmentTransaction fragTran = getParentFragment().getFragmentManager().beginTransaction();
        Bundle bundle = new  Bundle();
        bundle.putString("province", Province);
        bundle.putString("stateid",stateID);
        bundle.putString("url", url);
        bundle.putString("filename", filename);
        bundle.putString("imagetop",imageTop);
        // Opens the map on tab 1 in select mode.
        bundle.putInt("tab", 1);
        bundle.putString("thumnail", thum);
        bundle.putBoolean("selectmode", true);
        bundle.putString("lat",lat);
        bundle.putString("lon",lon);

        MapViewFragment fragment2 = MapViewFragment.newInstance(bundle);
        ProvinceSelectFragment.saveCity.setProvince(Province);
        ProvinceSelectFragment.saveCity.setStateid(stateID);
        ProvinceSelectFragment.saveCity.setMapUrl(url);
        ProvinceSelectFragment.saveCity.setMapFileName(filename);
        ProvinceSelectFragment.saveCity.setImageTop(imageTop);
        ProvinceSelectFragment.saveCity.setLat(lat);
        ProvinceSelectFragment.saveCity.setLon(lon);


        // The province lists (this fragment's parent, which lives in the manager of this
        // transaction) are hidden and the map replaces the mapSwitchFragment container. The "mapview"
        // back-stack entry makes Back return to the list.
        fragTran.hide(getParentFragment());
        fragTran.replace(R.id.mapSwitchFragment, fragment2, "mapview");
        fragTran.addToBackStack("mapview");
        fragTran.commit();
        // commit only schedules the transaction, so the fragment is stored under key 2 before it
        // is necessarily attached.
        ProvinceSelectFragment.provinceListFragmentStack.put(2,fragment2);

    }
}
