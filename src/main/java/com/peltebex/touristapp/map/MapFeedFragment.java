/*
 * Shows one province's places as a paged grid under a header image, fetching JSON pages with
 * Volley and opening a detail fragment when a place is tapped. onCreate builds the adapter and
 * network helper once. onCreateView reads the arguments, wires the listeners, and either fetches
 * or reattaches the items the adapter already holds. Reaching the end of the grid asks
 * initDataVolley for the next page. loadingMore is set when a fetch starts and cleared when a page
 * is added or the request fails, which keeps a second request from starting while one is pending.
 */
package com.peltebex.touristapp.map;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.province.PageAdapter;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.VolleySingleton;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFeedFragment extends Fragment {
    /**
     * Static, so every instance and the static accessors share whatever value the last
     * onCreateView or request handler wrote.
     */
    public static String province;
    public static String STATE_ID;
    private LinearLayout directionBtn;
    private GridViewWithHeaderAndFooter gridView;
    private LatLng mLocation;
    private List<PlaceListItem> list;
    private PageAdapter adapter;
    private Context mContext;
    private ProgressBar spinner;
    public static final String POSITION_KEY = "MAPDISPLAY";
    private int indexlist;
    private int position;
    private String imageTopUrl;
    private RequestQueue queue;
    /**
     * The first %s takes STATE_ID and the second takes the page number; each request sends
     * limit=26.
     */
    String url = "http://places-api.example/poi/api/contents/places/?state_id=%s&lang=en&order_by=updated_date&limit=26&page=%s&format=json";

    /**
     * pager and perPage pick the page of list that loadDatatoAdapter copies.
     */
    private int pager = 0;
    private int perPage = 50;
    private boolean loadMoreStatus = false;
    boolean loadingMore = false;
    boolean stopLoadingData = false;

    /**
     * This is the next page to request, starting at 1; onScroll increments it before comparing it
     * with maxPages.
     */
    int loadPage = 1;
    /**
     * This is the first visible grid position, recorded on every scroll and restored after a page
     * arrives, because setting the adapter again puts the grid back at its top.
     */
    int lastPosition = 0;
    /**
     * This is the page count from the latest ok response, and it stays 0 until one arrives.
     */
    private int maxPages;
    NetworkConnection connection;
    boolean selectMode;
    LinearLayout retry;

    public static String getProvince() {
        return province;
    }

    public static void setProvince(String p) {
        province = p;
    }

    public static MapFeedFragment newInstance(Bundle info) {
        MapFeedFragment feedFragment = new MapFeedFragment();
        feedFragment.setArguments(info);
        return feedFragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        list = new ArrayList<>();
        queue = Volley.newRequestQueue(getActivity());

        // The adapter is built here rather than in onCreateView, so its items outlive the view
        // when the view is destroyed and rebuilt, as happens when the detail fragment is popped
        // from the back stack.
        adapter = new PageAdapter(getActivity(), null);
        connection = new NetworkConnection(getActivity().getApplicationContext(), getActivity());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        position = getArguments().getInt(POSITION_KEY);
        province = getArguments().getString("province");
        selectMode = getArguments().getBoolean("selectmode");
        View root = inflater.inflate(R.layout.map_feed_fragment, container, false);
        gridView = (GridViewWithHeaderAndFooter) root.findViewById(R.id.placegridview);
        spinner = (ProgressBar) root.findViewById(R.id.spin_progressbar);
        retry = (LinearLayout) root.findViewById(R.id.mapfeed_retry);

        STATE_ID = getArguments().getString("stateid");
        imageTopUrl = getArguments().getString("imagetop");

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_gridview, null);
        ImageView imgTop = (ImageView) headerView.findViewById(R.id.imgHeaderGrid);
        Picasso.with(mContext)
                .load(imageTopUrl)
                .into(imgTop);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry always requests page 1, whatever loadPage has reached.
                initDataVolley(1);
            }
        });
        gridView.addHeaderView(headerView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

                Bundle info = new Bundle();
                info.putString("province", province);
                PlaceListItem pl = adapter.getItem(pos);
                info.putString("id", pl.getId());
                info.putString("name", pl.getName());
                info.putString("address", pl.getAddress());
                info.putString("lat", pl.getLat());
                info.putString("lon", pl.getLon());
                PlaceDetailFragment placeDetailFragment = PlaceDetailFragment.newInstance(info);
                // The transaction uses the parent fragment's manager, so this fragment must be
                // nested. It hides this grid, puts the detail fragment into mapSwitchFragment and
                // adds the step to the back stack, so Back returns to the grid.
                FragmentTransaction fragTran = getParentFragment().getFragmentManager().beginTransaction();
                fragTran.hide(MapFeedFragment.this);
                fragTran.replace(R.id.mapSwitchFragment, placeDetailFragment, "detail");
                fragTran.addToBackStack("detail");
                fragTran.commit();
                // The detail fragment is also recorded in ProvinceSelectFragment's stack for the
                // current mode, under key 3 in select mode and key 2 otherwise.
                if (selectMode) {
                    ProvinceSelectFragment.provinceListFragmentStack.put(3, placeDetailFragment);
                } else {
                    ProvinceSelectFragment.mapviewFragmentStack.put(2, placeDetailFragment);

                }
            }
        });
        // An empty adapter means nothing has loaded yet, so a fetch starts; otherwise the view was
        // rebuilt and the loaded items are reattached without a request.
        if (adapter.isEmpty()) {
            initDataVolley(loadPage);
        } else {
            gridView.setAdapter(adapter);

        }

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //Just put empty here
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, with the first visible item at 20, 6 items visible and 26 in total,
                // 20 + 6 equals 26, so the grid is at its end and the next page may be requested.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                if (lastInScreen == totalItemCount) {
                    if (!loadingMore && !stopLoadingData) {
                        // loadPage is raised before the bound check, so once it passes maxPages it
                        // keeps growing on every end-of-grid scroll and no further request is
                        // sent.
                        loadPage++;
                        if (loadPage <= maxPages) {

                            initDataVolley(loadPage);
                        }
                    }
                }
                lastPosition = gridView.getFirstVisiblePosition();
            }
        });

        return root;
    }


    private void initDataVolley(int page) {
        retry.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.VISIBLE);
        // The flag is set before the connection check, so onScroll starts no further fetch until a
        // handler clears it.
        loadingMore = true;
        if (connection.isConnectingToInternet()) {
            // Chonburi is switched to Pattaya while the request runs and switched back by the
            // success handler; the URL itself is built from STATE_ID and the page, not from
            // province.
            if (province.matches("Chonburi")) {
                province = "Pattaya";
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, String.format(url, STATE_ID, page),
                    new Response.Listener<JSONObject>() {
                        public void onResponse(JSONObject response) {
                            spinner.setVisibility(View.INVISIBLE);
                            if (province.matches("Pattaya")) {
                                province = "Chonburi";
                            }
                            try {
                                String status = response.getString("status");
                                if (status.matches("ok")) {
                                    // maxPages is refreshed from every ok response, so the scroll
                                    // bound follows the server's latest count.
                                    maxPages = response.getInt("pages");
                                    JSONArray datas = response.getJSONArray("datas");
                                    PlaceListItem[] placeplist = new PlaceListItem[datas.length()];
                                    for (int i = 0; i < datas.length(); i++) {
                                        placeplist[i] = new PlaceListItem();
                                        JSONObject place = datas.getJSONObject(i);
                                        // The id arrives as an int and is stored as text. A
                                        // missing key or a wrong type throws JSONException, which
                                        // ends the loop, so places added before the bad entry stay
                                        // in the adapter.
                                        String id = String.valueOf(place.getInt("id"));
                                        String title = place.getString("title");
                                        String photos = place.getString("thumbnail");
                                        JSONObject location = place.getJSONObject("loc");
                                        String address = location.getString("address");
                                        JSONObject latlon = location.getJSONObject("map");
                                        String lat = latlon.getString("lat");
                                        String lon = latlon.getString("lng");
                                        placeplist[i].setId(id);
                                        placeplist[i].setName(title);
                                        placeplist[i].setImg(photos);
                                        placeplist[i].setLat(lat);
                                        placeplist[i].setLon(lon);
                                        placeplist[i].setAddress(address);
                                        adapter.add(placeplist[i]);
                                        adapter.notifyDataSetChanged();

                                    }
                                    // Setting the adapter again moves the grid back to its top,
                                    // which is why lastPosition is restored right after.
                                    gridView.setAdapter(adapter);
                                    loadingMore = false;
                                    if (lastPosition > 0) {
                                        gridView.setSelection(lastPosition);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.i("retor", "Fail");
                            }

                        }
                    }, new Response.ErrorListener() {

                public void onErrorResponse(VolleyError error) {
                    // As offline: a dialog over shown rows, else the retry button.
                    spinner.setVisibility(View.INVISIBLE);
                    loadingMore = false;
                    if (!adapter.isEmpty()) {
                        connection.alertNetworkDialog();
                    } else {
                        retry.setVisibility(View.VISIBLE);
                    }
                }
            });
            // The request goes to the shared VolleySingleton queue, not to the queue built in
            // onCreate.
            VolleySingleton.getInstance(getActivity()).addToRequestQueue(jsonRequest);
        } else {
            spinner.setVisibility(View.INVISIBLE);
            if (!adapter.isEmpty()) {
                connection.alertNetworkDialog();
            } else {
                retry.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies page number pager of perPage items from list into the adapter. With pager 0 and
     * perPage 50 that is indices 0 through 49, so list must hold at least (pager + 1) * perPage
     * items or get throws.
     */
    private void loadDatatoAdapter() {
        for (int index = 0 + (perPage * pager); index < perPage + (perPage * pager); index++) {
            adapter.add(list.get(index));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
