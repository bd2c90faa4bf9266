/*
 * Shows the list of offline maps stored through DBHelper and routes the user from it to the other
 * map screens. onCreate sets up the context, Volley queue, database helper and the shared saveCity
 * record. onCreateView fills a swipe list from the database. Then, if the static
 * mapviewFragmentStack or provinceListFragmentStack holds entries, it replaces itself at once in
 * the parent's mapSwitchFragment container with the screen those entries point to. Tapping a row
 * opens MapViewFragment and records it in mapviewFragmentStack; the add buttons open
 * ProvinceListFragment and record it in provinceListFragmentStack; swiping a row offers to delete
 * that map.
 */
package com.peltebex.touristapp.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.province.ProvincePageAdapter;
import com.peltebex.touristapp.utils.DBHelper;
import com.peltebex.touristapp.utils.NetworkConnection;

import java.io.File;
import java.util.List;

/**
 * The static fields outlive any one instance, so a recreated instance can return the user to the
 * depth they last reached.
 */
public class ProvinceSelectFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Keyed by navigation depth, starting at 1: the add-map flow stores ProvinceListFragment at
     * key 1. onCreateView treats the entry count as how deep the province-list flow went and reads
     * key 3 or 4 when it holds three or four entries.
     */
    public static SparseArray<Fragment> provinceListFragmentStack = new SparseArray<>();
    /**
     * Same scheme for the flow started by tapping a saved map: key 1 holds the MapViewFragment,
     * and keys 2 and 3 are read when the count is 2 or 3. It is checked before
     * provinceListFragmentStack, so it wins when both hold entries.
     */
    public static SparseArray<Fragment> mapviewFragmentStack = new SparseArray<>();
    public static int pagerItem = -1;
    private final static String GET_URL = "http://maps-service.example/content/api/contents/map/?lang=en&order_by=title&order=asc&limit=10&page=1&format=json";
    /**
     * Passed with categoryID and stateID to a fresh MorePOIFragment when a restored stack ends in
     * a fragment tagged "more".
     */
    public static String categoryName;
    public static String categoryID;
    public static String stateID;
    /**
     * Static so the arguments of the last opened map survive this fragment being recreated;
     * onCreateView rebuilds a MapViewFragment from it.
     */
    public static SaveCity saveCity;
    /**
     * Row positions from both the list view and the swipe menu index straight into this list, so
     * it must stay in step with mapAdapter's rows.
     */
    List<MyMapListItem> cityList;
    SwipeMenuListView listView;
    Context context;
    int pageNum;
    ContentLoadingProgressBar spinner;
    NetworkConnection connection;
    Resources resources;
    RequestQueue queue;
    String stateid;
    String provinceName = "";
    /**
     * Holds one boolean per city name; deleting a map sets that city's flag to false.
     */
    SharedPreferences offline;
    SharedPreferences pref;
    Button addBtn;
    ImageView addmapBtn;
    DBHelper mydb;
    boolean isOpenOfflineMap = false;
    ProvincePageAdapter mapAdapter;
    boolean firstLoad = false;


    /**
     * Adds a single menu item, so index 0 in the menu click handler is always this Delete item.
     */
    SwipeMenuCreator creator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            // create the delete item
            SwipeMenuItem openItem = new SwipeMenuItem(
                    context);
            // set item background
            openItem.setBackground(new ColorDrawable(Color.rgb(249,
                    63, 37)));
            // set item width
            openItem.setWidth(dp2px(120));
            // set item title
            openItem.setTitle("Delete");
            // set item title fontsize
            openItem.setTitleSize(18);
            // set item title font color
            openItem.setTitleColor(Color.WHITE);
            // add to menu
            menu.addMenuItem(openItem);

        }
    };

    /**
     * Non-static inner class, so each instance belongs to the fragment that created it even though
     * the field holding it is static. Strings stay null and currentTab stays 0 until set.
     */
    public class SaveCity {
        String province;
        String stateid;
        String mapUrl;
        String mapFileName;
        String imageTop;
        int currentTab;
        String lat;
        String lon;

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getStateid() {
            return stateid;
        }

        public void setStateid(String stateid) {
            this.stateid = stateid;
        }

        public String getMapUrl() {
            return mapUrl;
        }

        public void setMapUrl(String mapUrl) {
            this.mapUrl = mapUrl;
        }

        public String getMapFileName() {
            return mapFileName;
        }

        public void setMapFileName(String mapFileName) {
            this.mapFileName = mapFileName;
        }

        public String getImageTop() {
            return imageTop;
        }

        public void setImageTop(String imageTop) {
            this.imageTop = imageTop;
        }

        public int getCurrentTab() {
            return currentTab;
        }

        public void setCurrentTab(int currentTab) {
            this.currentTab = currentTab;
        }

        public String getLat() {
            return lat;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getLon() {
            return lon;
        }

        public void setLon(String lon) {
            this.lon = lon;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity doubles as the context for the swipe menu items, the database
        // helper and the request queue.
        context = getActivity();
        resources = getActivity().getResources();
        queue = Volley.newRequestQueue(context);
        mydb = new DBHelper(context);
        connection = new NetworkConnection(context, getActivity());
        // Replaces any earlier saveCity, unless the static map-view stack still holds the map it
        // describes, which onCreateView then reopens from it.
        if (saveCity == null || mapviewFragmentStack.size() == 0) saveCity = new SaveCity();
    }

    /**
     * Builds the list first, then may at once commit a transaction that hides this fragment. The
     * list is then ready when Back returns here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        MainActivity.setShowBackBtn(false);
        View root = inflater.inflate(R.layout.province_select, container, false);
        MainActivity.setTitleBar(getResources().getString(R.string.map));

        pref = getActivity().getSharedPreferences("appstate", Context.MODE_PRIVATE);
        offline = getActivity().getSharedPreferences("offline", Context.MODE_PRIVATE);

        listView = (SwipeMenuListView) root.findViewById(R.id.mymap_listview);

        spinner = (ContentLoadingProgressBar) root.findViewById(R.id.map_spin);
        addmapBtn = (ImageView) root.findViewById(R.id.empty_map);
        addBtn = MainActivity.setShowAddBtn(true);


        cityList = mydb.getAllCity();
        // With no saved cities, mapAdapter stays null and only the empty-state image shows; that
        // image opens the same add flow as the toolbar button.
        if (!cityList.isEmpty()) {
            mapAdapter = new ProvincePageAdapter(context);
            mapAdapter.addAll(cityList);
            spinner.setVisibility(View.INVISIBLE);
            listView.setAdapter(mapAdapter);
        } else {
            spinner.setVisibility(View.INVISIBLE);
            addmapBtn.setVisibility(View.VISIBLE);
        }


        // The number of recorded entries picks the screen to restore. For example, one entry after
        // tapping a saved map rebuilds the map view from saveCity, and three entries re-add the
        // fragment stored under key 3.
        if (mapviewFragmentStack.size() > 0) {
            int size = mapviewFragmentStack.size();
            if (size == 1) {
                // Goes through the parent's child manager, so the parent's mapSwitchFragment
                // container is swapped and "mapview" is pushed on its back stack.
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction fragTran = fm.beginTransaction();
                fragTran.hide(this);
                MapViewFragment mapViewFragment = new MapViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("province", saveCity.getProvince());
                bundle.putString("stateid", saveCity.getStateid());
                bundle.putString("url", saveCity.getMapUrl());
                bundle.putString("filename", saveCity.getMapFileName());
                bundle.putString("imagetop", saveCity.getImageTop());
                bundle.putInt("tab", saveCity.getCurrentTab());
                bundle.putString("lat", saveCity.getLat());
                bundle.putString("lon", saveCity.getLon());
                // Marks the map as offline, as openMapViewFragment does; that method's
                // "selectmode" flag is not passed on this path.
                bundle.putBoolean("isoffline", true);
                mapViewFragment.setArguments(bundle);
                fragTran.replace(R.id.mapSwitchFragment, mapViewFragment, "mapview");
                fragTran.addToBackStack("mapview");
                fragTran.commit();
                MainActivity.setShowAddBtn(false);
            } else if (size == 2) {
                // String.matches takes a regex, but "detail" and "more" hold no special
                // characters, so this is an exact match on the tag.
                if (mapviewFragmentStack.get(2).getTag().matches("detail")) {
                    FragmentManager fm = getParentFragment().getChildFragmentManager();
                    FragmentTransaction fragTran = fm.beginTransaction();
                    fragTran.hide(this);
                    fragTran.replace(R.id.mapSwitchFragment, mapviewFragmentStack.get(2), "detail");

                    fragTran.addToBackStack("detail");
                    fragTran.commit();
                } else if (mapviewFragmentStack.get(2).getTag().matches("more")) {
                    FragmentManager fm = getParentFragment().getChildFragmentManager();
                    FragmentTransaction fragTran = fm.beginTransaction();
                    Bundle info = new Bundle();
                    info.putString("title", categoryName);
                    info.putString("catid", categoryID);
                    info.putString("stateid", stateID);
                    MorePOIFragment poiFragment = new MorePOIFragment();
                    poiFragment.setArguments(info);
                    fragTran.replace(R.id.mapSwitchFragment, poiFragment, "more");
                    fragTran.addToBackStack("more");
                    fragTran.commit();
                }
                MainActivity.setShowAddBtn(false);
            } else if (size == 3) {
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction fragTran = fm.beginTransaction();
                fragTran.replace(R.id.mapSwitchFragment, mapviewFragmentStack.get(3), "detail");
                fragTran.addToBackStack("detail");
                fragTran.commit();
            }
        } else if (provinceListFragmentStack.size() > 0) {
            int size = provinceListFragmentStack.size();
            // One entry means the user was on the province list, so a new ProvinceListFragment is
            // shown rather than the stored one.
            if (size == 1) {
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction fragTran = fm.beginTransaction();
                fragTran.hide(this);
                ProvinceListFragment fragment = new ProvinceListFragment();
                fragTran.replace(R.id.mapSwitchFragment, fragment, "province_list");
                fragTran.addToBackStack("province_list");
                fragTran.commit();
                MainActivity.setShowAddBtn(false);
            } else if (size == 2) {
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction fragTran = fm.beginTransaction();
                fragTran.hide(this);
                MapViewFragment mapViewFragment = new MapViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("province", saveCity.getProvince());
                bundle.putString("stateid", saveCity.getStateid());
                bundle.putString("url", saveCity.getMapUrl());
                bundle.putString("filename", saveCity.getMapFileName());
                bundle.putString("imagetop", saveCity.getImageTop());
                bundle.putInt("tab", saveCity.getCurrentTab());
                bundle.putString("lat", saveCity.getLat());
                bundle.putString("lon", saveCity.getLon());
                mapViewFragment.setArguments(bundle);
                fragTran.replace(R.id.mapSwitchFragment, mapViewFragment, "mapview");
                fragTran.addToBackStack("mapview");
                fragTran.commit();
                MainActivity.setShowAddBtn(false);
            } else if (size == 3) {
                if (provinceListFragmentStack.get(3).getTag().matches("detail")) {
                    FragmentManager fm = getParentFragment().getChildFragmentManager();
                    FragmentTransaction fragTran = fm.beginTransaction();
                    fragTran.replace(R.id.mapSwitchFragment, provinceListFragmentStack.get(3), "detail");

                    fragTran.addToBackStack("detail");
                    fragTran.commit();
                    MainActivity.setShowAddBtn(false);
                } else if (provinceListFragmentStack.get(3).getTag().matches("more")) {
                    FragmentManager fm = getParentFragment().getChildFragmentManager();
                    FragmentTransaction fragTran = fm.beginTransaction();
                    Bundle info = new Bundle();
                    info.putString("title", categoryName);
                    info.putString("catid", categoryID);
                    info.putString("stateid", stateID);
                    MorePOIFragment poiFragment = new MorePOIFragment();
                    poiFragment.setArguments(info);
                    fragTran.replace(R.id.mapSwitchFragment, poiFragment, "more");
                    fragTran.addToBackStack("more");
                    fragTran.commit();
                }
            } else if (size == 4) {
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction fragTran = fm.beginTransaction();
                fragTran.replace(R.id.mapSwitchFragment, provinceListFragmentStack.get(4), "detail");

                fragTran.addToBackStack("detail");
                fragTran.commit();
            }
        }

        addmapBtn.setOnClickListener(addMapClickListener);

        addBtn.setOnClickListener(addMapClickListener);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Position indexes cityList directly; this matches the adapter because both were
                // filled from the same list.
                MyMapListItem obj = cityList.get(position);
                openMapViewFragment(obj.getCityName(), obj.getStateID(), obj.getOfflineLink(), obj.getMapName(), obj.getImageTop(), obj.getLat(), obj.getLon());
            }
        });

        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle("Delete Map")
                                .setMessage("Are you sure to delete this offline map?")
                                .setIcon(R.drawable.appicon)
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The database row, the map file and the offline flag are
                                        // all removed using the item at position before that item
                                        // leaves cityList. Removing it first would shift a
                                        // different city into that position.
                                        mydb.deleteCity(cityList.get(position).getMapName());
                                        deleteFile(cityList.get(position).getMapName());
                                        offline.edit().putBoolean(cityList.get(position).getCityName(), false).commit();
                                        cityList.remove(position);
                                        // Clearing and refilling from the shortened cityList lines
                                        // the adapter's positions up with cityList again.
                                        mapAdapter.clear();
                                        mapAdapter.addAll(cityList);
                                        mapAdapter.notifyDataSetChanged();
                                        // Once the last map is deleted, the empty-state image
                                        // shows again over the now-empty list.
                                        if (cityList.isEmpty()) {
                                            addmapBtn.setVisibility(View.VISIBLE);
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        alert.show();
                        break;
                }
                return false;
            }
        });

        return root;
    }

    /**
     * Uses the display metrics. For example, 120 dp at density 2.0 gives 240 px, and the cast
     * drops any fraction.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Shared by the empty-state image and the toolbar add button.
     */
    View.OnClickListener addMapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getParentFragment().getChildFragmentManager();
            FragmentTransaction fragTran = fm.beginTransaction();
            ProvinceListFragment fragment2 = new ProvinceListFragment();
            fragTran.hide(ProvinceSelectFragment.this);

            fragTran.replace(R.id.mapSwitchFragment, fragment2, "province_list");
            fragTran.addToBackStack("province_list");
            fragTran.commit();
            // Storing the list under key 1 lets a recreated instance reopen the province list
            // instead of the saved-map list.
            provinceListFragmentStack.put(1, fragment2);
        }
    };

    /**
     * The arguments go into the new MapViewFragment's bundle and are also copied into saveCity, so
     * onCreateView can rebuild the same map later; currentTab is left as it was.
     */
    private void openMapViewFragment(final String cityName, final String stateID, String downloadUrl, final String mapFileName, final String imageTop, final String lat, final String lon) {

        isOpenOfflineMap = true;
        // commit() writes synchronously, so both preference values are stored before the
        // transaction below runs.
        pref.edit().putBoolean("selecteProvince", false).commit();

        // Takes the manager this fragment belongs to, while the add flow and the restore paths
        // call getParentFragment().getChildFragmentManager().
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragTran = fm.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("province", cityName);
        bundle.putString("stateid", stateID);
        bundle.putString("url", downloadUrl);
        bundle.putString("filename", mapFileName);
        bundle.putString("imagetop", imageTop);
        bundle.putBoolean("selectmode", false);
        bundle.putBoolean("isoffline", true);
        bundle.putString("lat", lat);
        bundle.putString("lon", lon);

        pref.edit().putString("province", cityName).commit();

        MapViewFragment fragment2 = MapViewFragment.newInstance(bundle);
        saveCity.setProvince(cityName);
        saveCity.setStateid(stateID);
        saveCity.setMapUrl(downloadUrl);
        saveCity.setMapFileName(mapFileName);
        saveCity.setImageTop(imageTop);
        saveCity.setLat(lat);
        saveCity.setLon(lon);

        fragTran.hide(this);
        fragTran.replace(R.id.mapSwitchFragment, fragment2, "mapview");
        fragTran.addToBackStack("mapview");
        fragTran.commit();
        mapviewFragmentStack.put(1, fragment2);
    }

    private void deleteFile(String mapName) {
        // Map files sit in the app's internal files directory under their getMapName() name.
        // delete() returns false if the file is absent, and the result is only logged.
        File file = new File(getActivity().getApplication().getFilesDir() + "/" + mapName);
        boolean deleted = file.delete();
        Log.i("delete", "" + deleted);
    }

    /**
     * Shows the add button again and takes the returned reference; onStop hides it when the screen
     * stops.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (cityList.size() > 0) {
            spinner.setVisibility(View.INVISIBLE);
        }
        addBtn = MainActivity.setShowAddBtn(true);

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        MainActivity.setShowAddBtn(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Shows a dialog with one OK button that dismisses it.
     */
    private void showResponseError(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(title).setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alert.show();
    }
}
