/*
 * Shows the saved privileges for the user stored under uid in a grid, and lets them be opened or
 * deleted in bulk. onCreateView, and every later reload, calls loadFavoriteFromDatabase. That
 * method reads the rows, rebuilds item and a fresh FavoriteAdapter, and then shows either the grid
 * or an empty placeholder. The shared edit button from MainActivity switches between view mode,
 * where a tap opens PrivilegeDetailFragment, and edit mode, where taps and the select-all button
 * fill deleteFav. The delete dialog removes the ids in deleteFav from the database and reloads in
 * view mode, and the static saveState flag makes the next onCreateView reopen the last detail
 * screen.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.privilege.PrivilegeDetailFragment;
import com.peltebex.touristapp.privilege.listitem.PrivilegeListItem;
import com.peltebex.touristapp.utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavoriteFragment extends Fragment {

    FavoriteAdapter adapter;
    Context mContext;
    SharedPreferences pref;
    boolean isLogged;
    Button editBtn;
    GridView gridView;
    LinearLayout linearLayout;
    ImageView emptyAdd;
    Button selectBtn;
    /**
     * Rows currently shown, rebuilt by each load in the same order as the adapter, so index i in
     * both refers to the same favorite.
     */
    List<PrivilegeListItem> item = new ArrayList<PrivilegeListItem>();
    /**
     * Favorite ids chosen for deletion in edit mode. It is emptied on select-all, deselect-all,
     * leaving edit mode and after a delete.
     */
    private List<String> deleteFav = new ArrayList<String>();
    DBHelper mydb;
    List<HashMap<String, String>> favlist;
    String userID;
    /**
     * Static, so it is shared by every instance. When true, the next onCreateView at once pushes a
     * detail screen for saveStateID.
     */
    public static boolean saveState = false;
    /**
     * Id of the last favorite opened from the grid. It is an instance field, so a newly created
     * instance starts with it null.
     */
    String saveStateID;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mydb = new DBHelper(getActivity().getApplicationContext());
        mContext = getActivity().getApplicationContext();
        item = new ArrayList<PrivilegeListItem>();
        deleteFav = new ArrayList<String>();
        // The same appstate preferences supply the uid used both for loading and for deleting.
        pref = mContext.getSharedPreferences("appstate", Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.favorite, container, false);
        gridView = (GridView) root.findViewById(R.id.fav_gridview);
        linearLayout = (LinearLayout) root.findViewById(R.id.selectview);
        Button selectAllBtn = (Button) root.findViewById(R.id.selectall);
        Button deleteBtn = (Button) root.findViewById(R.id.delete);
        emptyAdd = (ImageView) root.findViewById(R.id.empty_privilege_image);
        // selectBtn and selectAllBtn are found by the same id, so the listener set on one and the
        // text read from the other act on one button.
        selectBtn = (Button) root.findViewById(R.id.selectall);

        isLogged = pref.getBoolean("logged", false);

        if(saveState){
            Bundle arg = new Bundle();
            // Only the id is passed here, unlike a grid tap, which also passes the image.
            arg.putString("id", saveStateID);

            FragmentTransaction fragTran = getParentFragment().getFragmentManager().beginTransaction();
            PrivilegeDetailFragment detailFragment = new PrivilegeDetailFragment();
            detailFragment.setArguments(arg);
            // Hiding this fragment and adding a back stack entry named favorite lets back pop out
            // of the detail screen to the grid.
            fragTran.hide(this);
            fragTran.replace(R.id.favSwitchFragment, detailFragment, "favorite");
            fragTran.addToBackStack("favorite");
            fragTran.commit();
        }

        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own text holds the mode. When it reads the select-all string, every
                // item is checked, every id goes into deleteFav and the text flips to
                // deselect-all. String.matches reads the resource text as a regular expression
                // over the whole label.
                if (selectBtn.getText().toString().matches(getResources().getString(R.string.selectall))) {
                    deleteFav.clear();
                    selectBtn.setText(getResources().getString(R.string.deselectall));
                    for (int i = 0; i < item.size(); i++) {
                        item.get(i).setIsChecked(true);
                        deleteFav.add(item.get(i).getId());
                    }
                    // invalidateViews redraws the visible cells, so their check state follows the
                    // changed items without a new adapter.
                    gridView.invalidateViews();
                    Log.i("favorite", deleteFav.toString());
                } else if (selectBtn.getText().toString().matches(getResources().getString(R.string.deselectall))) {
                    deleteFav.clear();
                    selectBtn.setText(getResources().getString(R.string.selectall));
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
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Delete favorite")
                        .setMessage("Are you sure to delete favorite privilege?")
                        .setIcon(R.drawable.appicon)
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // deleteFavInDatabase must run before deleteFav is cleared below,
                                // because it reads the ids from that list.
                                deleteFavInDatabase();
                                adapter.clear();
                                item.clear();
                                adapter.notifyDataSetChanged();
                                gridView.invalidateViews();
                                // Reloading in view mode rebuilds the grid from what is left in
                                // the database. The weights below then give the grid the full
                                // height and the selection bar none.
                                loadFavoriteFromDatabase(false);
                                gridView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                                linearLayout.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0f));
                                editBtn.setText("Edit");
                                deleteFav.clear();
                                selectBtn.setText(getResources().getString(R.string.selectall));
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
            }
        });


        loadFavoriteFromDatabase(false);

        return root;
    }

    /**
     * editMode is captured by the click callback, so it fixes for this adapter whether a tap opens
     * a detail screen or toggles the delete selection. Each call replaces adapter and refills
     * item.
     */
    private void loadFavoriteFromDatabase(final boolean editMode) {

        userID = pref.getString("uid", "");
        favlist = mydb.getAllFavorite(userID);
        adapter = new FavoriteAdapter(mContext, editMode, new FavoriteAdapter.OnItemClick() {
            @Override
            public void onClick(String id,String image) {
                if (!editMode) {
                    Bundle arg = new Bundle();
                    arg.putString("id", id);
                    arg.putString("image", image);
                    // Remembered so that a later onCreateView with saveState set can reopen this
                    // same item.
                    saveStateID = id;

                    FragmentTransaction fragTran = getParentFragment().getFragmentManager().beginTransaction();
                    PrivilegeDetailFragment detailFragment = new PrivilegeDetailFragment();
                    detailFragment.setArguments(arg);
                    fragTran.replace(R.id.favSwitchFragment, detailFragment, "favorite");
                    fragTran.addToBackStack("favorite");
                    fragTran.commit();
                    // FavoriteViewFragmet restores from key 1 when favoriteStack holds one entry.
                    FavoriteViewFragmet.favoriteStack.put(1,detailFragment);

                } else {
                    Log.i("favorite", "Item " + id + " clicked");
                    // Toggle the clicked id in the delete selection
                    boolean addDelete = false;
                    // For example, with deleteFav ["a","b"], a tap on "b" first sets addDelete
                    // true at j=0, then removes "b" at j=1 and breaks with addDelete false. A tap
                    // on "c" matches nothing, so it is appended.
                    if(!deleteFav.isEmpty()){
                        for (int j = 0; j < deleteFav.size(); j++) {
                            if (id.matches(deleteFav.get(j))) {
                                addDelete = false;
                                deleteFav.remove(j);
                                break;
                            }
                            addDelete = true;
                        }
                        if(addDelete){
                            deleteFav.add(id);
                        }
                    } else {
                        deleteFav.add(id);
                    }

                    Log.i("favorite",deleteFav.toString());
                }
            }
        });

        // item is cleared before refilling, so item.get(i) in the loop is the element just added,
        // and the adapter receives that same object.
        item.clear();

        for (int i = 0; i < favlist.size(); i++) {
            HashMap<String, String> map = favlist.get(i);
            String title = map.get("title");
            String desc = map.get("desc");
            String imgURL = map.get("imgurl");
            String favID = map.get("favid");

            Log.i("sql","title : " + title
                    + "\ndesc : " + desc
                    + "\nimgURL : " + imgURL
                    + "\nfavID : " + favID);

            // Only the id, title, image URL and description come from the row. The two doubles are
            // 0.0 and the last string is empty.
            item.add(new PrivilegeListItem(favID, title, imgURL, desc, 0.0, 0.0, ""));
            adapter.add(item.get(i));
        }

        // setShowEditBtn returns the shared edit button, so the listener is attached again on
        // every non-empty load.
        if (!adapter.isEmpty()) {
            editBtn = MainActivity.setShowEditBtn(true);
            editBtn.setOnClickListener(onEditClickListener);
            gridView.setAdapter(adapter);
            emptyAdd.setVisibility(View.INVISIBLE);
        } else {
            editBtn = MainActivity.setShowEditBtn(false);
            emptyAdd.setVisibility(View.VISIBLE);
            emptyAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the empty placeholder switches MainActivity to tab index 2.
                    MainActivity.setMainCurrentTab(2);
                }
            });
        }
    }

    /**
     * Edit mode gives the grid weight 9 and the selection bar weight 1, so with zero heights the
     * grid takes 9/10 of the space. Leaving edit mode restores weights 1 and 0 and empties the
     * selection.
     */
    View.OnClickListener onEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (editBtn.getText().toString().matches("Edit")) {
                loadFavoriteFromDatabase(true);
                gridView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 9f));
                linearLayout.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                editBtn.setText("Done");
            } else {
                loadFavoriteFromDatabase(false);
                gridView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                linearLayout.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0f));
                editBtn.setText("Edit");
                deleteFav.clear();
                selectBtn.setText(getResources().getString(R.string.selectall));
            }
        }
    };

    private void deleteFavInDatabase() {
        // The array is sized to deleteFav, so toArray fills it in place. For example, ids
        // ["4","7"] give a two-element array that is passed with the uid, and the returned count
        // is logged.
        String[] delete = new String[deleteFav.size()];
        userID = pref.getString("uid", "");
        int del = mydb.deleteFavorite(userID, deleteFav.toArray(delete));
        Log.i("favorite", "Delete : " + del);
    }


    @Override
    public void onResume() {
        super.onResume();
        // favlist is set by the load in onCreateView, which runs before onResume, so the edit
        // button returns only when favorites were loaded.
        if(!favlist.isEmpty()) {
            MainActivity.setShowEditBtn(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the shared edit button whenever this fragment stops, so it is not left showing
        // over other screens.
        MainActivity.setShowEditBtn(false);
    }

    /**
     * Static setter for the flag read in onCreateView. For example, once it is set to true, the
     * next created instance opens the detail screen straight away.
     */
    public static void setSaveState(boolean saveState){
        FavoriteFragment.saveState = saveState;
    }

}
