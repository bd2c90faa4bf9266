/*
 * Lists the current user's saved coupons from the local database and lets the user delete them
 * through an Edit/Done button owned by MainActivity. loadDataFromDatabase builds a new
 * CouponAdapter on each call, in delete mode while editing, and re-reads every coupon for the uid
 * in the "appstate" preferences. A delete asks for confirmation, removes the row and reloads in
 * edit mode. onPause puts the button back to "Edit" and normal mode, onResume shows it again and
 * onStop hides it.
 */
package com.peltebex.touristapp.privilege;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.privilege.adapter.CouponAdapter;
import com.peltebex.touristapp.privilege.listitem.CouponItem;
import com.peltebex.touristapp.utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class CouponListFragment extends Fragment {


    DBHelper mydb;
    SharedPreferences pref;
    String uid;

    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    ListView listView;
    CouponAdapter adapter;

    Button editBtn;




    public static CouponListFragment newInstance() {

        CouponListFragment couponFrag = new CouponListFragment();

        return couponFrag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mydb = new DBHelper(getActivity());
        pref = getActivity().getSharedPreferences("appstate", Context.MODE_PRIVATE);
        // Cached for delete, while loadDataFromDatabase reads the preference again on each call.
        uid = pref.getString("uid", "");

    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.coupon_listview, container, false);

        listView = (ListView) root.findViewById(R.id.coupon_list);


        // MainActivity returns the shared button it shows. setOnClickListener below replaces any
        // listener set earlier on that button.
        editBtn = MainActivity.setShowEditBtn(true);


        loadDataFromDatabase(false);



        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The label is the mode flag: "Edit" means normal mode, so a tap switches to
                // delete mode and relabels to "Done". matches needs the whole string to equal
                // "Edit", so any other label takes the else branch.
                if (editBtn.getText().toString().matches("Edit")) {
                    editBtn.setText("Done");
                    loadDataFromDatabase(true);

                } else {
                    editBtn.setText("Edit");
                    loadDataFromDatabase(false);

                }

            }
        });


        return root;
    }


    /**
     * Each call discards the previous adapter and builds a new one. With editMode true, each row's
     * delete button opens a confirmation dialog that leads to delete.
     */
    private void loadDataFromDatabase(boolean editMode) {

        if (editMode) {
            adapter = new CouponAdapter(getActivity(), true, new CouponAdapter.OnItemClick() {
                @Override
                public void onDeleteBtnClick(final String couponid) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Delete Coupon").setMessage("Are you sure to delete this coupon?")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button deletes, and Cancel just dismisses
                                    // the dialog.
                                    delete(couponid);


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
                }
            });
        }
        else
            adapter = new CouponAdapter(getActivity(), false, null);




        // Replaces arrayList with the rows for the uid currently in preferences. The keys read
        // below are title, descript, code, message, couponid and time.
        arrayList = mydb.getAllCoupon(pref.getString("uid", ""));

        Log.i("code", "uid" + pref.getString("uid", ""));
        Log.i("code", "arrallist :" + arrayList.size());



        for (HashMap<String, String> item : arrayList) {
            String title = item.get("title");
            String desc = item.get("descript");
            String code = item.get("code");
            String message = item.get("message");
            String couponid = item.get("couponid");
            String time = item.get("time");


            adapter.add(new CouponItem(title, desc, code, message, couponid, time));


        }

        // When the query returns nothing, setAdapter is skipped and the ListView keeps its
        // previous adapter. delete clears that adapter first, so a deleted last coupon does not
        // stay on screen.
        if (!adapter.isEmpty())
            listView.setAdapter(adapter);



    }

    private void delete(String couponid) {


        String[] delete = {couponid};
        // The database call receives the id wrapped in a one-element array, together with the
        // cached uid.
        mydb.deleteCoupon(uid, delete);


        if (adapter!= null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        listView.invalidateViews();




        // Reloads in edit mode so the remaining rows keep their delete buttons.
        loadDataFromDatabase(true);


    }




    @Override
    public void onPause() {
        super.onPause();
        // Resets the label and the list so the next visit starts with "Edit".
        MainActivity.setShowEditBtn(true).setText("Edit");
        loadDataFromDatabase(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches and shows the shared button again, because onStop hides it.
        editBtn = MainActivity.setShowEditBtn(true);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Hides the shared button when this screen stops, so it does not stay visible on other
        // screens.
        MainActivity.setShowEditBtn(false);
    }

}
