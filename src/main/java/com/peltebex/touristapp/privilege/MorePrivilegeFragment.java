/*
 * Shows a grid of privilege places for one category, fetched as JSON with Volley, and opens a
 * PrivilegeDetailFragment when an item is tapped. onCreate builds the adapter and its click
 * handler once. onCreateView reads the "appid", "catid" and "title" arguments and the language
 * preference, then requests data only while the adapter is empty. Because of that, a view rebuilt
 * from the back stack reuses earlier results without a new request. loadPrivilege turns each entry
 * into a PrivilegeListItem and fills the adapter from Volley's response callback.
 */
package com.peltebex.touristapp.privilege;

import android.content.Context;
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
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.privilege.adapter.PrivilegeAdapter;
import com.peltebex.touristapp.privilege.listitem.PrivilegeListItem;
import com.peltebex.touristapp.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MorePrivilegeFragment extends Fragment {



    /**
     * The placeholders take language, app id and category id in that order, and the two ids share
     * one parameter joined by "|". With "cn", "5" and "12" the query holds ln=cn&category_id=5|12.
     * One request is made with offset 0 and limit 99.
     */
    private static final String GET_PRIVILEGE =  "http://touristapp.example/Contents/listprivilege2?ln=%s&category_id=%s|%s&offset=0&limit=99";

    Context mContext;
    GridView gridView;
    ContentLoadingProgressBar spinner;
    PrivilegeAdapter adapter;


    private List<PrivilegeListItem> priListItems;

    private String appID;
    private String catagoryID;
    private String title;

    SharedPreferences pref;
    private String language;



    public static MorePrivilegeFragment newInstance (Bundle args){
        MorePrivilegeFragment moreFrag = new MorePrivilegeFragment();
        moreFrag.setArguments(args);
        return moreFrag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity().getApplicationContext();
        pref = mContext.getSharedPreferences("appstate", Context.MODE_PRIVATE);

        // The adapter is created in onCreate, not onCreateView, so it outlives view recreation.
        // The isEmpty check in onCreateView depends on this.
        adapter = new PrivilegeAdapter(mContext, new PrivilegeAdapter.OnItemClick() {
            @Override
            public void onClick(String id, String img) {


                Bundle arg = new Bundle();
                arg.putString("id", id);
                arg.putString("image",img);

                // Requires a parent fragment, and always uses the priSwitchFragment container
                // whatever tab is current.
                FragmentTransaction fragTran = getParentFragment().getChildFragmentManager().beginTransaction();
                PrivilegeDetailFragment detailFragment = PrivilegeDetailFragment.newInstance(arg);
                detailFragment.setArguments(arg);


                fragTran.replace(R.id.priSwitchFragment, detailFragment, "pridetail");
                fragTran.addToBackStack("pridetail");
                fragTran.commit();
                // Always stores under key 2 of privilegeStack, replacing any fragment kept there
                // before.
                PrivilegeViewFragment.privilegeStack.put(2, detailFragment);


            }
        });


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.more_poi_layout, container, false);
        gridView = (GridView) root.findViewById(R.id.more_gridview);
        spinner = (ContentLoadingProgressBar) root.findViewById(R.id.more_loading);

        appID = getArguments().getString("appid");
        catagoryID = getArguments().getString("catid");
        title = getArguments().getString("title");
        // The title bar is set again each time the view is created, including on return from the
        // back stack.
        MainActivity.setTitleBar(title);

        // Defaults to "en". matches needs the whole string to equal "zh", which is then sent as
        // "cn", so a value such as "zh-TW" passes through unchanged.
        language = pref.getString("language", "en");
        if (language.matches("zh")) {
            language = "cn";
        }



        // Only the first view creation requests data. Later ones bind the filled adapter and hide
        // the spinner at once. If a load added no items, the adapter stays empty and the next view
        // creation requests again.
        if(adapter.isEmpty()) {
            loadPrivilege();
        }else {

            gridView.setAdapter(adapter);
            spinner.setVisibility(View.GONE);
        }
        return root;
    }




    private void loadPrivilege()
    {

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                String.format(GET_PRIVILEGE , language, appID, catagoryID),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        adapter.clear(); // ลบข้อมูลทั้งหมดใน adapter
                        // The spinner is hidden on every response, whatever code it carries.
                        spinner.setVisibility(View.INVISIBLE);

                        try {
                            // code is a status field inside the JSON body. Volley calls onResponse
                            // only for a successful HTTP reply. Any code other than 200 leaves the
                            // adapter cleared and empty.
                            int code = response.getInt("code");

                            if (code == 200) {

                                priListItems = new ArrayList<PrivilegeListItem>();

                                JSONArray data = response.getJSONArray("data");

                                Log.i("json", data.length() + "");

                                // A missing key in any entry throws JSONException and ends the
                                // loop. Entries parsed before it stay in priListItems and are
                                // never added to the adapter.
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject dataTmp = data.getJSONObject(i);
                                    String id = dataTmp.getString("id"); // poi id
                                    String title = dataTmp.getString("title"); // poi title
                                    String thumUrl = dataTmp.getString("thumbnail3");

                                    JSONObject privileges = dataTmp.getJSONObject("privileges"); // get privilege

                                    JSONArray item1 = privileges.getJSONArray("item");
                                    // Stays null when the privileges "item" array is empty.
                                    // Otherwise only the first privilege's title is used.
                                    String privilegeName = null;
                                    if (item1.length() > 0) {
                                        JSONObject items = item1.getJSONObject(0); // get pivilegeName
                                        privilegeName = items.getString("title");
                                    }

                                    // get location
                                    JSONObject locat = dataTmp.getJSONObject("loc_map");
                                    JSONArray item2 = locat.getJSONArray("item");
                                    // These defaults remain when loc_map has no items: coordinates
                                    // 0.0, 0.0 and an empty address.
                                    double lat = 0.0, lon = 0.0;
                                    String address = "";

                                    if (item2.length() > 0) {
                                        JSONObject items2 = item2.getJSONObject(0);
                                        JSONArray map = items2.getJSONArray("map");
                                        // Only the first map point is read; an empty map array
                                        // leaves 0.0, 0.0.
                                        if (map.length() > 0) {
                                            JSONObject latlon = map.getJSONObject(0);
                                            lon = latlon.getDouble("lon"); // longitude
                                            lat = latlon.getDouble("lat"); // latitude
                                        }
                                        // Read from the first location item even when its map
                                        // array was empty, so a missing displayed_address fails
                                        // the entry.
                                        address = items2.getString("displayed_address"); // address
                                    }



                                    PrivilegeListItem privilegeListItem = new PrivilegeListItem(id, title, thumUrl, privilegeName, lat, lon, address);
                                    priListItems.add(privilegeListItem); // เก็บ arraylist
                                }

                                // All items are added in one call after the loop. On the first
                                // load the grid has no adapter until the next line.
                                adapter.addAll(priListItems);
                                gridView.setAdapter(adapter);
                            }
                        } catch (JSONException e) {
                            // The error is only logged. The spinner is already hidden and the grid
                            // keeps whatever adapter it had.
                            e.printStackTrace();
                            Log.i("retor", "Fail");
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error the adapter stays empty, so the next view
                        // creation sends the request again.
                        spinner.setVisibility(View.INVISIBLE);
                        Toast.makeText(mContext, "Please connect internet.", Toast.LENGTH_LONG).show();
                    }
                });

        // Volley delivers both callbacks on the main thread, which is why they can update the
        // views directly.
        VolleySingleton.getInstance(mContext).addToRequestQueue(jsonRequest);
    }



}
