/*
 * Shows the saved places of one state, picked through NewFavoriteListFragment.favStateName,
 * reading them from the JSON array stored under the "newFavorite" preference. From that list the
 * user can open a place or delete several at once. onCreateView wires the back, edit, done,
 * select-all and delete controls, then calls loadFavList, which parses the matching entry into
 * fourSquarePlaceList and hands it to loadListView to build a fresh adapter. The list, the
 * adapter's checkList and the entry's "place" array share one index order, and the ListView's
 * header row shifts every click position by one. Edit mode swaps the row tap handler from opening
 * MapPoiDetail to toggling that row's check flag.
 */
package com.peltebex.touristapp.favorite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.map.FourSquarePlaceListItem;
import com.peltebex.touristapp.map.MapPoiDetail;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.SharedPreference;
import com.peltebex.touristapp.utils.TrueTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFavoriteFragment extends Fragment {
    Context mContext;
    RequestQueue queue;
    NetworkConnection connNetwork;

    private ListView newFevListview;
    /**
     * Places of the chosen state in stored order, rebuilt on each loadFavList call; list position
     * p maps to index p - 1 because of the header row.
     */
    List<FourSquarePlaceListItem> fourSquarePlaceList;
    NewFavoriteAdapter newFavoriteAdapter;
    Button selectAllBtn;
    Button deleteBtn;
    LinearLayout editLayout;
    TextView editBtn;
    TextView doneBtn;
    ImageView emptyAdd;
    /**
     * Tells the select-all button what its next tap does: true checks every row, false clears
     * them; it flips on each tap.
     */
    boolean selectAllMode = true;
    /**
     * Screen width in pixels, read in onCreateView and used to size the photo requested for the
     * detail screen.
     */
    private int width;

    /**
     * Stores the given extras as the fragment's arguments; NewFavoriteListFragment passes null,
     * and this fragment takes its state from the static favStateName rather than from arguments.
     */
    public static NewFavoriteFragment newInstance(Bundle extras) {
        NewFavoriteFragment newFavoriteFragment = new NewFavoriteFragment();
        newFavoriteFragment.setArguments(extras);
        return newFavoriteFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used for preferences, the request queue and inflating the
        // header row.
        mContext = getActivity().getApplicationContext();
        queue = Volley.newRequestQueue(mContext);
        connNetwork = new NetworkConnection(mContext, getActivity());
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Shows the main activity's shared back button and takes over its click; tapping it hides
        // the button again and sends a back key down and up pair to the activity, as if the device
        // back key were pressed.
        RelativeLayout backBtn = MainActivity.setShowBackBtn(true);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setShowBackBtn(false);
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        View v = inflater.inflate(R.layout.new_favorite_fragment,container,false);
        newFevListview = (ListView) v.findViewById(R.id.new_fav_listview);

        // Starts outside edit mode: the shared edit button is shown and the done button is hidden.
        editBtn = MainActivity.setShowNewEditBtn(true);
        doneBtn = MainActivity.setShowNewCancelBtn(false);

        editLayout = (LinearLayout) v.findViewById(R.id.edit_layout);
        selectAllBtn = (Button) v.findViewById(R.id.select_all_btn);
        // This fragment is reused for every state: each new list starts as its "Select All" reads.
        selectAllMode = true;
        deleteBtn = (Button) v.findViewById(R.id.delete_btn);

        emptyAdd = (ImageView) v.findViewById(R.id.new_empty_place_image);

        // Entering edit mode shows the checkboxes and the select/delete bar, and swaps row taps
        // from opening details to toggling checks.
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneBtn.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.INVISIBLE);
                newFavoriteAdapter.setEditMode(true);
                newFavoriteAdapter.notifyDataSetChanged();
                editLayout.setVisibility(View.VISIBLE);
                disableListClick();
            }
        });

        // Leaving edit mode reverses each step of the edit button: checkboxes and the bar are
        // hidden and row taps open details again.
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editBtn.setVisibility(View.VISIBLE);
                doneBtn.setVisibility(View.INVISIBLE);
                newFavoriteAdapter.setEditMode(false);
                newFavoriteAdapter.notifyDataSetChanged();
                editLayout.setVisibility(View.INVISIBLE);
                enableListClick();
            }
        });

        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds one flag per place, all equal to the current mode; with 3 places and
                // selectAllMode true it gives [true, true, true], and the label then switches to
                // deselect all.
                ArrayList<Boolean> checkListAll = new ArrayList<>();
                for(int i=0; i<fourSquarePlaceList.size(); i++){
                    if (selectAllMode) {
                        checkListAll.add(true);
                    }else {
                        checkListAll.add(false);
                    }
                }

                if (selectAllMode) {
                    selectAllBtn.setText(getResources().getString(R.string.deselect_all));
                    selectAllMode = false;
                }else {
                    selectAllBtn.setText(getResources().getString(R.string.select_all));
                    selectAllMode = true;
                }
                // Replaces the adapter's check list as a whole, so its size always matches
                // fourSquarePlaceList at the time of the tap.
                newFavoriteAdapter.setCheckList(checkListAll);
                newFavoriteAdapter.notifyDataSetChanged();

            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletion runs only after the user confirms; the negative button just dismisses
                // the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Confirm")
                        .setMessage("Do you really want to delete?")
                        .setIcon(R.drawable.appicon)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Starts empty, so if parsing fails before the state's place array
                                // is read, the length check below still sees zero places and sends
                                // the user back.
                                JSONArray newFavorite = new JSONArray();
                                ArrayList<Boolean> checkListAll = newFavoriteAdapter.getCheckList();

                                try {
                                    // Rereads the saved string instead of using
                                    // fourSquarePlaceList, so the stored JSON itself is edited.
                                    JSONArray newFavoriteArray = new JSONArray(SharedPreference.getPreference(mContext,
                                            "newFavorite"));

                                    // Index of the first entry whose "state" equals favStateName;
                                    // if none matches it stays -1, getJSONObject below throws a
                                    // JSONException, and nothing is saved.
                                    int FinalI = -1;
                                    int i;

                                    for (i = 0; i < newFavoriteArray.length(); i++) {
                                        if (NewFavoriteListFragment.favStateName.equals(
                                                newFavoriteArray.getJSONObject(i).getString("state"))) {
                                            FinalI = i;
                                            break;
                                        }
                                    }

                                    JSONObject jsonObject = newFavoriteArray.getJSONObject(FinalI);
                                    newFavorite = jsonObject.getJSONArray("place");

                                    // Walks from the end so each removal never shifts an index
                                    // still to be visited; with checks [false, true, true] it
                                    // removes index 2 and then 1, leaving only place 0. Check
                                    // index i matches place index i because loadFavList builds the
                                    // list in array order.
                                    for (i = checkListAll.size()-1; i >= 0; i--) {
                                        if(checkListAll.get(i)) {

                                            newFavorite.remove(i);
                                            checkListAll.remove(i);
                                        }
                                    }

                                    // Puts the trimmed array back into its entry and writes the
                                    // whole array to the preference, replacing the old string.
                                    jsonObject.put("place", newFavorite);
                                    newFavoriteArray.put(FinalI, jsonObject);
                                    SharedPreference.setPreference(mContext, "newFavorite", newFavoriteArray.toString()); // save update

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Rebuilds fourSquarePlaceList and a new adapter from the saved
                                // data and attaches it to the list; performClick on the done
                                // button then leaves edit mode, hides the bar and restores detail
                                // taps.
                                loadFavList();
                                newFavoriteAdapter.setEditMode(true);
                                newFavoriteAdapter.notifyDataSetChanged();
                                newFevListview.setAdapter(null);
                                newFevListview.setAdapter(newFavoriteAdapter);
                                doneBtn.performClick();

                                // When the state has no places left, goes back the same way the
                                // back button does; the state list skips states that have zero
                                // places.
                                if (newFavorite.length() == 0) {
                                    MainActivity.setShowBackBtn(false);
                                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                                }

                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Measures the default display width in pixels for the detail image size.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        width = size.x;

        loadFavList();
        return v;
    }

    /**
     * Parses the stored JSON on every call instead of caching it, so the list reflects deletions
     * just saved. Every key read below except "category" must be present; if one is missing,
     * getString throws and loadListView is not reached.
     */
    private void loadFavList () {
        try {

            fourSquarePlaceList = new ArrayList<FourSquarePlaceListItem>();
            JSONArray newFavoriteArray = new JSONArray(SharedPreference.getPreference(mContext,
                    "newFavorite"));

            int FinalI = -1;
            int i;
            for(i=0;i<newFavoriteArray.length();i++)
            {
                if (NewFavoriteListFragment.favStateName.equals(
                        newFavoriteArray.getJSONObject(i).getString("state"))) {
                    FinalI = i;
                    break;
                }
            }

            // Adds the state-name header only once per view; loadFavList runs again after each
            // deletion and would otherwise stack headers. The header takes list position 0.
            if(newFevListview.getHeaderViewsCount() == 0) {
                String state = newFavoriteArray.getJSONObject(FinalI).getString("state");
                View header = LayoutInflater.from(mContext).inflate(R.layout.true_textview_for_header, null, false);
                TrueTextView trueTvHeader = (TrueTextView) header.findViewById(R.id.top_ten_header);
                trueTvHeader.setText(state);
                newFevListview.addHeaderView(header);
            }

            JSONArray newFavorite = newFavoriteArray.getJSONObject(FinalI).getJSONArray("place");

            for(i=0;i<newFavorite.length();i++)
            {
                Log.i("test11", "in For");
                JSONObject jsonObject = newFavorite.getJSONObject(i);
                FourSquarePlaceListItem fourSquarePlaceListItem = new FourSquarePlaceListItem();

                fourSquarePlaceListItem.setId(jsonObject.getString("id"));
                fourSquarePlaceListItem.setName(jsonObject.getString("name"));
                fourSquarePlaceListItem.setAddress(jsonObject.getString("address"));
                fourSquarePlaceListItem.setCrossStreet(jsonObject.getString("crossStreet"));
                fourSquarePlaceListItem.setLat(jsonObject.getString("lat"));
                fourSquarePlaceListItem.setLng(jsonObject.getString("lng"));
                fourSquarePlaceListItem.setCity(jsonObject.getString("city"));
                fourSquarePlaceListItem.setState(jsonObject.getString("state"));
                fourSquarePlaceListItem.setPostalCode(jsonObject.getString("postalCode"));
                fourSquarePlaceListItem.setPhone(jsonObject.getString("phone"));
                fourSquarePlaceListItem.setUrl(jsonObject.getString("url"));
                fourSquarePlaceListItem.setRating(jsonObject.getString("rating"));
                fourSquarePlaceListItem.setPrefix(jsonObject.getString("prefix"));
                fourSquarePlaceListItem.setSuffix(jsonObject.getString("suffix"));
                fourSquarePlaceListItem.setOfficeHours(jsonObject.getString("officeHours"));
                // Category is optional in stored places; when it is missing, the item's category
                // is left unset.
                if (jsonObject.has("category")) {
                    fourSquarePlaceListItem.setCategory(jsonObject.getString("category"));
                }
                fourSquarePlaceListItem.setCategoryIcon(jsonObject.getString("categoryIcon"));
                fourSquarePlaceListItem.setFormattedAddress(jsonObject.getString("formattedAddress"));
                fourSquarePlaceListItem.setImageUrl(jsonObject.getString("imageUrl"));

                fourSquarePlaceList.add(fourSquarePlaceListItem);
            }

            loadListView();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new adapter over the current list on every call, so earlier check flags and edit
     * mode are not carried over.
     */
    private void loadListView() {
        newFavoriteAdapter = new NewFavoriteAdapter(getActivity().getApplicationContext(),
                R.layout.placelistitem_layout, fourSquarePlaceList);

        newFevListview.setAdapter(newFavoriteAdapter);
        // Default row tap, the same as enableListClick: the header is position 0, so position 3
        // opens fourSquarePlaceList index 2.
        newFevListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position < 1) return;
                Intent intent = new Intent(mContext, MapPoiDetail.class);
                intent.putExtra("address",      fourSquarePlaceList.get(position -1).getAddress());
                intent.putExtra("city",         fourSquarePlaceList.get(position -1).getCity());
                intent.putExtra("crossStreet",  fourSquarePlaceList.get(position -1).getCrossStreet());
                intent.putExtra("id",           fourSquarePlaceList.get(position -1).getId());
                Log.i("test", "fourSquarePlaceList.get(position).getId(): "+fourSquarePlaceList.get(position -1).getId());
                // Requests a photo as prefix + width + "x" + width/2 + suffix; with width 1080 the
                // middle part is "1080x540", and an odd width such as 1081 still gives 540 through
                // integer division.
                intent.putExtra("imageUrl",     fourSquarePlaceList.get(position -1).getPrefix() +
                        width + "x" +
                        width/2 +
                        fourSquarePlaceList.get(position -1).getSuffix());
                intent.putExtra("lat",          fourSquarePlaceList.get(position -1).getLat());
                intent.putExtra("lng",          fourSquarePlaceList.get(position -1).getLng());
                intent.putExtra("name",         fourSquarePlaceList.get(position -1).getName());
                Log.i("test14","fourSquarePlaceList.get(position).getState(): "+fourSquarePlaceList.get(position -1).getState());
                intent.putExtra("state",        fourSquarePlaceList.get(position -1).getState());
                intent.putExtra("url",          fourSquarePlaceList.get(position -1).getUrl());
                intent.putExtra("phone",        fourSquarePlaceList.get(position -1).getPhone());
                intent.putExtra("rating",       fourSquarePlaceList.get(position -1).getRating());
                intent.putExtra("category",     fourSquarePlaceList.get(position -1).getCategory());
                Log.i("test6","fourSquarePlaceList.get(position).getFormattedAddress(): "+ fourSquarePlaceList.get(position -1).getFormattedAddress());
                intent.putExtra("formattedAddress",     fourSquarePlaceList.get(position -1).getFormattedAddress());
                // Also passes the main title's current text and "favorite" as the "from" value to
                // the detail screen.
                intent.putExtra("title2", MainActivity.title.getText());
                intent.putExtra("from", "favorite");
                startActivity(intent);
            }
        });


        // With no places, hides the edit button and the list and shows the empty image instead;
        // tapping the image switches the main screen to tab 1.
        if(fourSquarePlaceList.size() == 0) {
            editBtn.setVisibility(View.INVISIBLE);
            emptyAdd.setVisibility(View.VISIBLE);
            newFevListview.setVisibility(View.INVISIBLE);
            emptyAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.setMainCurrentTab(1);
                }
            });
        }

    }

    /**
     * Restores the detail-opening tap used outside edit mode; it matches the listener set in
     * loadListView.
     */
    private void enableListClick() {
        newFevListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list has a header row; map the list position to the data index
                if (position < 1) return;
                position--;
                Intent intent = new Intent(mContext, MapPoiDetail.class);
                intent.putExtra("address",      fourSquarePlaceList.get(position).getAddress());
                intent.putExtra("city",         fourSquarePlaceList.get(position).getCity());
                intent.putExtra("crossStreet",  fourSquarePlaceList.get(position).getCrossStreet());
                intent.putExtra("id",           fourSquarePlaceList.get(position).getId());
                Log.i("test", "fourSquarePlaceList.get(position).getId(): "+fourSquarePlaceList.get(position).getId());
                intent.putExtra("imageUrl",     fourSquarePlaceList.get(position).getPrefix() +
                        width + "x" +
                        width/2 +
                        fourSquarePlaceList.get(position).getSuffix());
                intent.putExtra("lat",          fourSquarePlaceList.get(position).getLat());
                intent.putExtra("lng",          fourSquarePlaceList.get(position).getLng());
                intent.putExtra("name",         fourSquarePlaceList.get(position).getName());
                intent.putExtra("state",        fourSquarePlaceList.get(position).getState());
                intent.putExtra("url",          fourSquarePlaceList.get(position).getUrl());
                intent.putExtra("phone",        fourSquarePlaceList.get(position).getPhone());
                intent.putExtra("rating",       fourSquarePlaceList.get(position).getRating());
                intent.putExtra("category",     fourSquarePlaceList.get(position).getCategory());
                Log.i("test6","fourSquarePlaceList.get(position).getFormattedAddress(): "+ fourSquarePlaceList.get(position).getFormattedAddress());
                intent.putExtra("formattedAddress",     fourSquarePlaceList.get(position).getFormattedAddress());
                intent.putExtra("title2", MainActivity.title.getText());
                intent.putExtra("from", "favorite");
                startActivity(intent);
            }
        });
    }

    /**
     * In edit mode a row tap flips that row's flag in the adapter's checkList and redraws;
     * checkList needs one entry per place for the index to be valid.
     */
    private void disableListClick() {
        newFevListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
               // The list has a header row; map the list position to the data index
               if (position < 1) return;
               position--;
               // Reads the flag at the data index and writes back its opposite, then redraws so
               // the checkbox follows.
               if (newFavoriteAdapter.checkList.get(position)) {
                   newFavoriteAdapter.checkList.set(position, false);
                   newFavoriteAdapter.notifyDataSetChanged();
               }else {
                   newFavoriteAdapter.checkList.set(position, true);
                   newFavoriteAdapter.notifyDataSetChanged();
               }
            }
        });
    }

}
