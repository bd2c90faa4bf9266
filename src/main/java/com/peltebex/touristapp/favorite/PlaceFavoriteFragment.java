/*
 * Shows the signed-in user's favorite places for one city in a grid, read from the local database,
 * and lets the user enter an edit mode to select entries and delete them. The uid comes from the
 * "appstate" preferences and the city from the fragment arguments, and together they filter every
 * query. loadPlaceFromDatabase rebuilds the item list and a new adapter on each call. The
 * adapter's click callback either opens a detail fragment or toggles the clicked id in deleteFav.
 * onPause pops a visible detail page and records that in saveState, so the next onCreateView
 * reopens the same page from saveStateID.
 */
package com.peltebex.touristapp.favorite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.map.PlaceListItem;
import com.peltebex.touristapp.utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaceFavoriteFragment extends Fragment {
    GridView gridView;
    LinearLayout linearLayout;
    String city;
    SharedPreferences pref;
    String uid;
    Context mContext;
    DBHelper mydb;
    boolean refresh=false;
    public PlaceFavGridAdapter adapter;
    List<PlaceListItem> item = new ArrayList<PlaceListItem>();
    /**
     * Ids of favorites selected for deletion. Select-all and edit-mode item clicks fill it;
     * leaving edit mode, a confirmed delete and onPause clear it.
     */
    private List<String> deleteFav = new ArrayList<>();
    /**
     * Rebuilt on every load with the size of the query result; item holds the same objects in the
     * same order.
     */
    PlaceListItem[] place;
    Button editBtn;
    PlaceFavoriteDetailFragment fragment2;
    /**
     * Only onPause sets this: "detail" when it popped a visible detail page, otherwise empty.
     * onCreateView reads it to reopen that page.
     */
    public String saveState="";
    /**
     * Id of the detail page last opened from the grid, reused when the page is reopened.
     */
    String saveStateID;
    private boolean isEditMode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the database helper and mContext use the application context rather than the
        // activity.
        mydb = new DBHelper(getActivity().getApplicationContext());
        mContext = getActivity().getApplicationContext();
        item = new ArrayList<PlaceListItem>();
        deleteFav = new ArrayList<>();

        // The uid is read from these preferences in onCreateView, with an empty string if none is
        // stored.
        pref = mContext.getSharedPreferences("appstate", Context.MODE_PRIVATE);
        isEditMode = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.favorite, container, false);
        gridView = (GridView) root.findViewById(R.id.fav_gridview);
        linearLayout = (LinearLayout) root.findViewById(R.id.selectview);
        final Button selectAllBtn = (Button) root.findViewById(R.id.selectall);
        final Button deleteBtn = (Button) root.findViewById(R.id.delete);
        uid = pref.getString("uid", "");
        FavoriteContain.setState("grid");

        // The caller passes the city under "city"; it narrows the favorites query together with
        // uid.
        city = getArguments().getString("city");

        // The returned button is the activity's shared edit button, and its label is the edit-mode
        // switch that the listener below branches on.
        editBtn = MainActivity.setShowEditBtn(true);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering edit mode reloads the grid with an edit-mode adapter and sets layout
                // weights of 9 for the grid and 1 for the select/delete bar, so the bar takes a
                // tenth of the height. Leaving edit mode sets the bar's weight to 0, which
                // collapses it, and drops the selection.
                if (editBtn.getText().toString().matches("Edit")) {
                    loadPlaceFromDatabase(true);
                    gridView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 9));
                    linearLayout.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                    editBtn.setText("Done");
                    isEditMode = true;
                } else {
                    loadPlaceFromDatabase(false);
                    gridView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                    linearLayout.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
                    editBtn.setText("Edit");
                    deleteFav.clear();
                    isEditMode = false;
                }

            }
        });
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own label acts as the toggle. Select-all clears the list first, so
                // no id is added twice, then checks each item and adds each id. invalidateViews
                // redraws the cells so the check marks appear.
                if (selectAllBtn.getText().toString().matches(getResources().getString(R.string.selectall))) {
                    deleteFav.clear();
                    selectAllBtn.setText(getResources().getString(R.string.deselectall));
                    for (int i = 0; i < item.size(); i++) {
                        item.get(i).setIsChecked(true);
                        deleteFav.add(item.get(i).getId());
                    }
                    gridView.invalidateViews();
                    Log.i("favorite", deleteFav.toString());
                } else if (selectAllBtn.getText().toString().matches(getResources().getString(R.string.deselectall))) {
                    // Deselect-all empties the selection and unchecks every item, leaving the grid
                    // contents unchanged.
                    deleteFav.clear();
                    selectAllBtn.setText(getResources().getString(R.string.selectall));
                    for (int i = 0; i < item.size(); i++) {
                        item.get(i).setIsChecked(false);
                    }
                    gridView.invalidateViews();
                }
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The selection is deleted only after this dialog is confirmed; Cancel just
                // dismisses it.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Delete favorite")
                        .setMessage("Are you sure to delete favorite POI")
                        .setIcon(R.drawable.appicon)
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Removes the selected rows, empties the adapter and the list,
                                // then reloads in normal mode. If nothing is left, the reload
                                // navigates back. The layout and label are then restored as on the
                                // Done path.
                                deleteFavInDatabase();
                                adapter.clear();
                                item.clear();
                                adapter.notifyDataSetChanged();
                                gridView.invalidateViews();
                                loadPlaceFromDatabase(false);
                                gridView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                                linearLayout.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
                                editBtn.setText("Edit");
                                deleteFav.clear();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create().show();

            }
        });

        // Reopen the detail page that was showing when the fragment was paused
        if (saveState.matches("detail")) {
            // Uses replace, unlike the grid click, which uses add. The "placefavorite" tag and
            // back-stack name are what onPause looks up.
            FragmentTransaction fragTran = getParentFragment().getChildFragmentManager().beginTransaction();
            Bundle bun = new Bundle();
            bun.putString("id", saveStateID);
            fragment2 = new PlaceFavoriteDetailFragment();
            fragment2.setArguments(bun);
            fragTran.hide(this);
            fragTran.replace(R.id.favSwitchFragment, fragment2, "placefavorite");
            fragTran.addToBackStack("placefavorite");
            fragTran.commit();
        }

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here, once the activity exists, because an empty result calls
        // getActivity().onBackPressed().
        loadPlaceFromDatabase(false);

    }

    /**
     * Queries favorites for uid and city and creates a new adapter whose click behaviour is fixed
     * by editMode. It refills item, place and the adapter from the rows, then shows the grid, or
     * goes back when there are no favorites.
     */
    private void loadPlaceFromDatabase(final boolean editMode) {
        List<HashMap<String, String>> favlist = mydb.getAllPlaceFavorite(uid, city);

        adapter = new PlaceFavGridAdapter(mContext, editMode, new PlaceFavGridAdapter.OnItemClick() {
            @Override
            public void onClick(String id) {
                // In normal mode a click opens the detail page for that id above the hidden grid.
                // The id is also stored so the page can be restored after a pause.
                if (!editMode) {
                    Bundle arg = new Bundle();
                    arg.putString("id", id);
                    saveStateID = id;
                    FragmentTransaction fragTran = getParentFragment().getChildFragmentManager().beginTransaction();
                    fragment2 = new PlaceFavoriteDetailFragment();
                    fragment2.setArguments(arg);
                    fragTran.hide(PlaceFavoriteFragment.this);
                    // The page is added to the parent fragment's favSwitchFragment container and
                    // put on the back stack, so Back returns to the grid.
                    fragTran.add(R.id.favSwitchFragment, fragment2, "placefavorite");
                    fragTran.addToBackStack("placefavorite");
                    fragTran.commit();
                } else {
                    Log.i("favorite", "Item " + id + " clicked");
                    // Toggle the clicked id in the list of favorites to delete
                    boolean addDelete = false;
                    if (deleteFav.isEmpty()) {
                        deleteFav.add(id);
                    } else {
                        for (int j = 0; j < deleteFav.size(); j++) {
                            if (id.matches(deleteFav.get(j))) {
                                addDelete = false;
                                deleteFav.remove(j);
                                break;
                            } else {
                                addDelete = true;
                            }
                        }
                        if (addDelete) {
                            deleteFav.add(id);
                        }
                    }

                    Log.i("favorite", deleteFav.toString());
                }
            }
        });
        // Cleared so that a reload does not keep earlier rows; the adapter is new on each call.
        item.clear();
        place = new PlaceListItem[favlist.size()];
        for (int i = 0; i < favlist.size(); i++) {
            HashMap<String, String> map = favlist.get(i);
            // The row's "address" value is used as the item's description text.
            String title = map.get("title");
            String desc = map.get("address");
            String imgURL = map.get("imgurl");
            String favID = map.get("pid");
            Log.i("sql", "title : " + title + "\naddess : " + desc + "\nimgURL : " + imgURL + "\nplaceID : " + favID);
            place[i] = new PlaceListItem(favID, title, imgURL, desc);
            item.add(place[i]);
            // Because item was cleared above, item.get(i) is the same object as place[i].
            adapter.add(item.get(i));
        }
        if (!adapter.isEmpty()) {
            gridView.setAdapter(adapter);
        } else
            getActivity().onBackPressed();
    }

    private void deleteFavInDatabase() {
        // The selected ids are copied into an exact-size array for the helper; the returned count
        // is only logged.
        String[] delete = new String[deleteFav.size()];
        int del = mydb.deletePlaceFavorite(uid, deleteFav.toArray(delete));
        Log.i("favorite", "Delete : " + del);
    }
    /**
     * Public entry point that reloads the grid in normal mode.
     */
    public void refresh() {
        loadPlaceFromDatabase(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-shows the shared button on resume and takes its label from isEditMode.
        if(isEditMode){
            MainActivity.setShowEditBtn(true).setText(getResources().getString(R.string.done));
        } else {
            MainActivity.setShowEditBtn(true).setText(getResources().getString(R.string.edit));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // On pause the label is reset and the selection dropped, but isEditMode keeps its value.
        editBtn.setText("Edit");
        deleteFav.clear();
        // Looks up the detail page by the tag used when it was shown. If it is visible, it is
        // popped now and saveState marks it for reopening.
        PlaceFavoriteDetailFragment placefavorite = (PlaceFavoriteDetailFragment) getParentFragment().getChildFragmentManager().findFragmentByTag("placefavorite");
        if(placefavorite != null && placefavorite.isVisible()) {
            getParentFragment().getChildFragmentManager().popBackStack();
            saveState = "detail";
        }else{
            saveState = "";
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the activity's shared edit button while this fragment is stopped.
        MainActivity.setShowEditBtn(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        refresh = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
