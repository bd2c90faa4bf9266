/*
 * Shows a grid of places for one state, loaded from a web service either as a short highlight
 * shelf or as the places of one category, and opens a detail screen when a place is tapped.
 * onCreateView reads the arguments set by newInstance and picks which request to send. The Volley
 * callback parses the JSON into PlaceListItem objects, appends them to the adapter created in
 * onCreate and attaches that adapter to the grid. The adapter lives as long as the fragment
 * instance, so a recreated view reuses loaded items instead of fetching them again.
 */
package com.peltebex.touristapp.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.province.PageAdapter;
import com.peltebex.touristapp.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MorePOIFragment extends Fragment {
    /**
     * Format arguments, in order: state id, then language. limit=2 and page=1 fetch only the first
     * two highlight entries.
     */
    private static final String GET_HILIGHT_ITEM =
            "http://poi-service.example/poi/api/contents/shelf/?shelf_name=maps-highlight&state_id=%s&lang=%s&limit=2&page=1&format=json";
    /**
     * Format arguments, in order: state id, category id, then language. One page of up to 100
     * places is fetched, ordered by updated date.
     */
    private static final String GET_POI = "http://poi-service.example/poi/api/contents/places/?" +
            "state_id=%s&category_id=%s&lang=%s&order_by=updated_date&limit=100&page=1&format=json";

    Context mContext;

    PageAdapter adapter;
    GridView gridView;
    ContentLoadingProgressBar spinner;
    boolean selectMode;
    private String stateID;
    private String catagoryID;
    private String title;
    /**
     * Language code sent to the service, taken from the saved preference in onCreateView.
     */
    private String language;

    /**
     * Replaced by a new list on each successful response, then appended to the adapter.
     */
    List<PlaceListItem> placeList;
    SharedPreferences pref;

    PageAdapter.OnFavoriteClick favoriteOnClick = new PageAdapter.OnFavoriteClick() {
        @Override
        public void onFavClick() {

        }
    };

    /**
     * Bundles the tapped place's id, name, address and coordinates for PlaceDetailFragment, then
     * swaps it in.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle info = new Bundle();
            PlaceListItem pl = adapter.getItem(position);
            info.putString("id", pl.getId());
            info.putString("name", pl.getName());
            info.putString("address", pl.getAddress());
            info.putString("lat", pl.getLat());
            info.putString("lon", pl.getLon());

            PlaceDetailFragment placeDetailFragment = PlaceDetailFragment.newInstance(info);
            // Uses the parent fragment's child manager, so this fragment must be nested in another
            // fragment; otherwise getParentFragment() returns null. Adding the transaction to the
            // back stack under "detail" lets the back button undo the swap.
            FragmentTransaction fragTran = getParentFragment().getChildFragmentManager().beginTransaction();
            fragTran.hide(MorePOIFragment.this);
            fragTran.replace(R.id.mapSwitchFragment, placeDetailFragment, "detail");
            fragTran.addToBackStack("detail");
            fragTran.commit();

            // If the province list stack holds exactly three entries, the detail fragment is
            // stored there under key 4. In every other case it is stored under key 3 of the map
            // view stack.
            if (ProvinceSelectFragment.provinceListFragmentStack.size() == 3) {
                ProvinceSelectFragment.provinceListFragmentStack.put(4, placeDetailFragment);
            } else {
                ProvinceSelectFragment.mapviewFragmentStack.put(3, placeDetailFragment);
            }

        }
    };

    /**
     * Expected arguments are stateid, catid and title as strings, plus selectmode as a boolean,
     * all read in onCreateView.
     */
    public static MorePOIFragment newInstance(Bundle info) {
        MorePOIFragment moreFrag = new MorePOIFragment();
        moreFrag.setArguments(info);
        return moreFrag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        pref = mContext.getSharedPreferences("appstate", Context.MODE_PRIVATE);
        // The adapter is created here rather than in onCreateView, so it outlives any single view;
        // onCreateView checks whether it already holds items.
        adapter = new PageAdapter(mContext,favoriteOnClick);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.more_poi_layout, container, false);
        gridView = (GridView) root.findViewById(R.id.more_gridview);

        stateID = getArguments().getString("stateid");
        catagoryID = getArguments().getString("catid");
        title = getArguments().getString("title");
        selectMode = getArguments().getBoolean("selectmode");

        MainActivity.setTitleBar(title);
        spinner = (ContentLoadingProgressBar) root.findViewById(R.id.more_loading);

        // Defaults to en, and a stored zh is sent as cn. matches() needs the whole string to fit
        // the pattern, so only exactly "zh" is rewritten.
        language = pref.getString("language", "en");
        if (language.matches("zh"))
            language = "cn";


        // An empty adapter means nothing has loaded yet. A catid of "-1" selects the highlight
        // shelf and any other value a category query. When items are already present, they are
        // shown at once without a request.
        if (adapter.isEmpty()) {
            if (catagoryID.matches("-1"))
                loadHilightItem();
            else
                loadPOIbyCategory();
        } else {
            gridView.setAdapter(adapter);
            spinner.setVisibility(View.GONE);
        }

        gridView.setOnItemClickListener(onItemClickListener);

        return root;
    }

    /**
     * Volley delivers the response on the main thread, so the listener can update views directly.
     */
    private void loadHilightItem() {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                String.format(GET_HILIGHT_ITEM, stateID, language),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The spinner is hidden before parsing, so it also disappears when the
                        // status is not ok or parsing fails.
                        spinner.setVisibility(View.GONE);
                        try {
                            if (!response.getString("status").matches("ok"))
                                return;

                            placeList = new ArrayList<>();
                            // Each entry needs id, title, thumbnail, loc.address, loc.map.lat and
                            // loc.map.lng. Any missing key throws JSONException before addAll
                            // runs, so one bad entry means none of this response's items are
                            // shown.
                            JSONArray data = response.getJSONArray("datas");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject place = data.getJSONObject(i);
                                String id = place.getString("id");
                                String name = place.getString("title");
                                String img = place.getString("thumbnail");
                                JSONObject loc = place.getJSONObject("loc");
                                String address = loc.getString("address");
                                JSONObject map = loc.getJSONObject("map");
                                String lat = map.getString("lat");
                                String lon = map.getString("lng");
                                // The third constructor argument is left null for these items.
                                placeList.add(new PlaceListItem(id, name, null, img, address, lat, lon));
                            }

                            adapter.addAll(placeList);
                            gridView.setAdapter(adapter);
                            gridView.setOnItemClickListener(onItemClickListener);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Runs for any Volley error, including timeouts and server error statuses,
                        // not only lost connectivity.
                        spinner.setVisibility(View.INVISIBLE);
                        Toast.makeText(mContext, "Please connect internet.", Toast.LENGTH_LONG).show();
                    }
                }
        );

        // The tag identifies this request in the shared queue, for example for
        // cancelAll("catrequest").
        jsonRequest.setTag("catrequest");
        VolleySingleton.getInstance(mContext).addToRequestQueue(jsonRequest);
    }

    /**
     * Parses the response the same way as loadHilightItem, but uses the category URL. It does not
     * set the click listener again and relies on the one set in onCreateView.
     */
    private void loadPOIbyCategory() {
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                String.format(GET_POI, stateID, catagoryID, language),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        spinner.setVisibility(View.INVISIBLE);
                        try {
                            if (!response.getString("status").matches("ok"))
                                return;

                            placeList = new ArrayList<>();
                            JSONArray datas = response.getJSONArray("datas");
                            for (int i = 0; i < datas.length(); i++) {
                                JSONObject place = datas.getJSONObject(i);
                                String id = place.getString("id");
                                String name = place.getString("title");
                                String img = place.getString("thumbnail");
                                JSONObject loc = place.getJSONObject("loc");
                                String address = loc.getString("address");
                                JSONObject map = loc.getJSONObject("map");
                                String lat = map.getString("lat");
                                String lon = map.getString("lng");
                                placeList.add(new PlaceListItem(id, name, null, img, address, lat, lon));
                            }

                            // Items are appended to whatever the adapter holds; this only runs
                            // when the adapter was empty.
                            adapter.addAll(placeList);
                            gridView.setAdapter(adapter);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        spinner.setVisibility(View.INVISIBLE);
                        Toast.makeText(mContext, "Please connect internet.", Toast.LENGTH_LONG).show();
                    }
                }
        );

        VolleySingleton.getInstance(mContext).addToRequestQueue(jsonReq);
    }
}
