/*
 * Shows a list of branches taken from the static list in PrivilegeDetailFragment, under a header
 * image loaded from the "thum" argument. Arguments are read in onCreate, so the fragment needs a
 * Bundle, through newInstance or setArguments, before it is created. Tapping a row builds a Bundle
 * for that branch and pushes a new PrivilegeDetailFragment into the parent fragment's child
 * manager. MainActivity's current tab picks the container and the static map that records the new
 * fragment. The "image" argument and a non-empty "masterid" are passed through unchanged to that
 * detail view.
 */
package com.peltebex.touristapp.privilege;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.favorite.FavoriteViewFragmet;
import com.peltebex.touristapp.privilege.adapter.BranchItemAdapter;
import com.peltebex.touristapp.privilege.listitem.BranchItem;
import com.peltebex.touristapp.utils.AppUtils;

import java.util.List;

public class AllBranchListFragment extends Fragment {

    ListView listView;
    Context mContext;
    AppUtils appUtils;
    /**
     * Points at the same list object as PrivilegeDetailFragment.branchItemsList. Click positions
     * index into it, so it must stay in the same order as the rows the adapter shows.
     */
    private List<BranchItem> branchItemsList;
    private BranchItemAdapter adapter;
    private String imgURL;
    private String image;
    /**
     * Stays null when the arguments have no "masterid" key, and only a non-empty value is
     * forwarded on click.
     */
    private String masterID;

    public static AllBranchListFragment newInstance(Bundle args) {
        AllBranchListFragment allBranch = new AllBranchListFragment();
        allBranch.setArguments(args);
        return allBranch;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        // getArguments() must be non-null here, or each of these reads throws a
        // NullPointerException.
        imgURL = getArguments().getString("thum");
        image = getArguments().getString("image");
        // Only the reference is copied, so later changes to the static list also change what this
        // fragment's click handler reads.
        branchItemsList = PrivilegeDetailFragment.branchItemsList;
        if (getArguments().containsKey("masterid")) {
            masterID = getArguments().getString("masterid");
        }

        appUtils = new AppUtils(mContext, getActivity());
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.allbranch_layout, container, false);
        listView = (ListView) root.findViewById(R.id.branch_listview);
        View header = LayoutInflater.from(mContext).inflate(R.layout.allbranch_headerview, null);
        ImageView imageView = (ImageView) header.findViewById(R.id.allbranch_img);
        Picasso.with(mContext)
                .load(imgURL)
                .into(imageView);
        // The header height is 32% of the screen width. For a 1080-pixel-wide screen this is
        // round(345.6) = 346 pixels.
        int layoutHeight = (int) Math.round(MainActivity.screenWidth * 0.32);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutHeight));

        adapter = new BranchItemAdapter(mContext);
        adapter.clear();
        // The adapter is filled from the same list the click handler indexes, so row n after the
        // header is branchItemsList.get(n - 1).
        adapter.addAll(branchItemsList);
        // On Android versions before KitKat, ListView rejects addHeaderView after setAdapter, so
        // the header is added first.
        listView.addHeaderView(header);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position 0 is the header image
                if (position != 0) {
                    // The header shifts every row by one. Tapping position 3 opens
                    // branchItemsList.get(2).
                    position--;

                    Bundle arg = new Bundle();
                    arg.putString("id", branchItemsList.get(position).getId());
                    arg.putBoolean("showbranch", false);
                    arg.putDouble("distance", branchItemsList.get(position).getDistance());
                    arg.putString("title", branchItemsList.get(position).getTitle());
                    arg.putString("image", image);
                    if (masterID != null && masterID.length() > 0) {
                        arg.putString("masterid", masterID);
                    }


                    // getParentFragment() must be non-null, so this fragment only works nested
                    // inside another fragment.
                    FragmentTransaction fragTran = getParentFragment().getChildFragmentManager().beginTransaction();
                    PrivilegeDetailFragment detailFragment = PrivilegeDetailFragment.newInstance(arg);
                    detailFragment.setArguments(arg);


                    // On tab 2 the detail goes into priSwitchFragment and is stored in
                    // privilegeStack under size + 1, e.g. key 3 when two entries exist. On tab 3
                    // it goes into favSwitchFragment and always overwrites key 3 of favoriteStack.
                    // On any other tab the Bundle is built but no transaction is committed.
                    if (MainActivity.getMainCurrentTab() == 2) {
                        fragTran.replace(R.id.priSwitchFragment, detailFragment, "pridetail");
                        fragTran.addToBackStack("pridetail");
                        fragTran.commit();
                        PrivilegeViewFragment.privilegeStack.put(PrivilegeViewFragment.privilegeStack.size() + 1, detailFragment);
                    } else if (MainActivity.getMainCurrentTab() == 3) {
                        fragTran.replace(R.id.favSwitchFragment, detailFragment, "favorite");
                        fragTran.addToBackStack("favorite");
                        fragTran.commit();
                        FavoriteViewFragmet.favoriteStack.put(3, detailFragment);
                    }

                }
            }
        });

        return root;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only delegates to the superclass. The fragment's arguments Bundle is kept by the framework,
     * and the branch list is read again from the static field when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

}
