/*
 * Lists the cities where the current user has saved favorite places, each with its number of
 * favorites, and opens a city's favorites when its row is tapped. The data comes from DBHelper
 * queries keyed by the user id stored in the "appstate" preferences. When no city has any
 * favorite, an image is shown instead, and tapping it switches the main screen to tab 1.
 */
package com.peltebex.touristapp.favorite;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavoriteCityFragment extends Fragment {
    SharedPreferences pref;
    ListView listview;
    DBHelper mydb;
    PlaceFavAdapter adapter;
    ArrayList<HashMap<String, String>> array_list;
    /**
     * Holds the same entries in the same order as the adapter, so a clicked position indexes the
     * matching city.
     */
    List<PlaceFavlistitem> item;
    ImageView emptyAdd;
    List<String> city;
    String userID;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mydb = new DBHelper(getActivity());
        pref = getActivity().getSharedPreferences("appstate", Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.favoritecity, container, false);
        listview = (ListView) root.findViewById(R.id.favoritecity_listview);
        emptyAdd = (ImageView) root.findViewById(R.id.empty_place_image);

        item = new ArrayList<>();
        adapter = new PlaceFavAdapter(getActivity());

        // If no uid is stored, an empty string is passed to the queries as is.
        userID = pref.getString("uid", "");
        city = mydb.getAllPlaceFavoriteCity(userID);
        for (String cityname : city) {
            array_list = mydb.getAllPlaceFavorite(userID, cityname);
            int num = array_list.size();
            // Cities whose query returns no rows are left out. A city with 3 favorites becomes an
            // entry labelled with the count string "3".
            if (num != 0) {
                PlaceFavlistitem list = new PlaceFavlistitem(cityname, String.valueOf(num));
                item.add(list);
                adapter.add(list);
            }

        }

        if (!adapter.isEmpty()) {
            emptyAdd.setVisibility(View.INVISIBLE);
            listview.setAdapter(adapter);
        } else {
            emptyAdd.setVisibility(View.VISIBLE);
            emptyAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.setMainCurrentTab(1);
                }
            });
        }
        Log.i("city", city.toString());
        // This listener is attached even when no adapter was set. It forwards the city name to
        // FavoriteContain, whose viewer fragment opens that city's grid.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FavoriteContain.open(item.get(position).getCityName());
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the main activity's edit button whenever this list is on screen.
        MainActivity.setShowEditBtn(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
