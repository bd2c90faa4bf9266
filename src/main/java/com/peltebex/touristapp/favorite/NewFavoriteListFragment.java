/*
 * Lists each saved state from the "newFavorite" preference with its place count, and opens
 * NewFavoriteFragment for the state the user taps. The choice is passed through the static
 * favStateName, which is set before the fragment transaction so the detail fragment reads the new
 * state when it builds its view. The static favoriteStack keeps the detail fragment under key 1,
 * so recreating this view jumps straight back into it. The detail fragment instance is also cached
 * in a field and reused for every tap.
 */
package com.peltebex.touristapp.favorite;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.favorite.listitem.NewFavoriteStateListItem;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.SharedPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NewFavoriteListFragment extends Fragment {
    Context mContext;
    RequestQueue queue;
    NetworkConnection connNetwork;

    /**
     * Shared by all instances; key 1 holds the NewFavoriteFragment once any state has been tapped.
     */
    public static SparseArray<Fragment> favoriteStack = new SparseArray<Fragment>();

    private ListView newFevStateListview;
    List<NewFavoriteStateListItem> newFavoriteStateListItemList;
    NewFavoriteStateAdapter newFavoriteStateAdapter;
    /**
     * Name of the state tapped last; NewFavoriteFragment matches it against each stored entry's
     * "state" field.
     */
    public static String favStateName = "";
    ImageView emptyAdd;

    private NewFavoriteFragment newFavoriteFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity().getApplicationContext();
        queue = Volley.newRequestQueue(mContext);
        connNetwork = new NetworkConnection(mContext, getActivity());
    }

    public static int clickPosition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The edit and done buttons belong to the detail screen, so both are hidden here.
        MainActivity.setShowNewEditBtn(false);
        MainActivity.setShowNewCancelBtn(false);

        View v = inflater.inflate(R.layout.new_favorite_list_fragment,container, false);
        emptyAdd = (ImageView) v.findViewById(R.id.new_empty_place_image);
        newFevStateListview = (ListView) v.findViewById(R.id.favorite_state_listview);

        // Once a detail fragment has been opened, showing this list again at once replaces it with
        // that stored fragment and adds a back stack entry; favStateName still holds the state
        // chosen last.
        if (favoriteStack.size() > 0) {
            FragmentTransaction fragTran = this.getFragmentManager().beginTransaction();
            if (favoriteStack.get(1).getTag().matches("newFavoriteFragment")) {
                fragTran.hide(this);   // Hide current fragment
                fragTran.replace(R.id.favoriteContent, favoriteStack.get(1),"newFavoriteFragment");    // Replace current fragment by newFavoriteFragment
                fragTran.addToBackStack("newFavoriteFragment");
                fragTran.commit();
            }
        }

        loadFavStateList();
        return v;
    }

    /**
     * Builds one row per entry of the "newFavorite" array, labelled with the state and a count
     * such as "3 Places".
     */
    private void loadFavStateList() {
        try {

            newFavoriteStateListItemList = new ArrayList<NewFavoriteStateListItem>();
            JSONArray newFavorite = new JSONArray(SharedPreference.getPreference(mContext, "newFavorite"));

            for(int i=0; i<newFavorite.length(); i++)
            {
                String stateName = newFavorite.getJSONObject(i).getString("state");
                int placeAmount = newFavorite.getJSONObject(i).getJSONArray("place").length();
                String placeAmountSting;
                if(placeAmount > 1){
                    placeAmountSting = placeAmount + " Places";
                }
                else{
                    placeAmountSting = placeAmount + " Place";
                }
                NewFavoriteStateListItem newFavoriteStateListItem = new NewFavoriteStateListItem(stateName, placeAmountSting);

                // A state whose place array is empty gets no row, so a count of 0 never reaches
                // the list.
                if(placeAmount > 0){
                    newFavoriteStateListItemList.add(newFavoriteStateListItem);
                }
            }

            loadListView();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadListView() {
        newFavoriteStateAdapter = new NewFavoriteStateAdapter(getActivity().getApplicationContext(), R.layout.new_fav_state_list_item, newFavoriteStateListItemList);
        newFevStateListview.setAdapter(newFavoriteStateAdapter);
        newFevStateListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Set before the transaction commits, because NewFavoriteFragment reads it in
                // onCreateView to pick its entry.
                favStateName = newFavoriteStateListItemList.get(position).getStateName();
                FragmentTransaction fragTran = getFragmentManager().beginTransaction();
                // Create the fragment once and reuse it afterwards
                if (newFavoriteFragment == null)
                    newFavoriteFragment = NewFavoriteFragment.newInstance(null);


                fragTran.hide(NewFavoriteListFragment.this);   // Hide current fragment
                fragTran.replace(R.id.favoriteContent, newFavoriteFragment,"newFavoriteFragment");    // Replace current fragment by newFavoriteFragment
                fragTran.addToBackStack("newFavoriteFragment");
                fragTran.commit();

                // Recorded so that a later onCreateView can reopen this fragment directly.
                favoriteStack.put(1, newFavoriteFragment); // Add newFavoriteFragment to favoriteStack.SparseArray
            }
        });

        // When no state has any places, shows the empty image instead of the list; tapping it
        // switches the main screen to tab 1.
        if(newFavoriteStateListItemList.size() == 0) {
            emptyAdd.setVisibility(View.VISIBLE);
            newFevStateListview.setVisibility(View.INVISIBLE);
            emptyAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.setMainCurrentTab(1);
                }
            });
        }

    }
}
