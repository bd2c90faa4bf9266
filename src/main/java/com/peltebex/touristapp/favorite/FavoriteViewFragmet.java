/*
 * Builds the favorites area as a FragmentTabHost with a City tab and a Privilege tab, and the
 * Privilege tab hosts FavoriteFragment. The static favoriteStack holds detail fragments pushed by
 * other screens, such as FavoriteFragment at key 1. In each onCreateView, the entry at the key
 * equal to the stack's size is replayed into the favSwitchFragment container through the parent's
 * child fragment manager. openPlaceFavGrid swaps this view for a place grid filtered by city and
 * keeps it on the back stack.
 */
package com.peltebex.touristapp.favorite;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltebex.touristapp.R;

public class FavoriteViewFragmet extends Fragment {

    FragmentTabHost fragmentTabHost;
    FavoriteCityFragment favoriteCityFragment;
    private Context mContext;
    /**
     * Keyed by depth: the restore uses get(size), so entries are expected at keys 1 to size. For
     * example, with keys 1 and 2 present, key 2 is restored with the tag branch.
     */
    public static SparseArray<Fragment> favoriteStack = new SparseArray<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Requires a parent fragment, because the restore goes through the parent's child manager,
        // while the tabs below use this fragment's own child manager.
        FragmentTransaction fragTran = getParentFragment().getChildFragmentManager().beginTransaction();
        if (favoriteStack != null) {
            if (favoriteStack.size() > 0) {
                if (favoriteStack.size() == 1) {
                    fragTran.replace(R.id.favSwitchFragment, favoriteStack.get(1), "favorite");
                    fragTran.addToBackStack("favorite");
                    fragTran.commit();
                } else if (favoriteStack.size() == 2) {
                    fragTran.replace(R.id.favSwitchFragment, favoriteStack.get(2), "branch");
                    fragTran.addToBackStack("branch");
                    fragTran.commit();
                } else if (favoriteStack.size() == 3) {
                    fragTran.replace(R.id.favSwitchFragment, favoriteStack.get(3), "favorite");
                    fragTran.addToBackStack("favorite");
                    fragTran.commit();
                }
            }
        }

        fragmentTabHost = new FragmentTabHost(getActivity());
        favoriteCityFragment  = new FavoriteCityFragment();

        // The tab host is created in code and set up with this fragment's child manager, so the
        // tab fragments are nested in it. setCurrentTab(0) opens City first.
        fragmentTabHost.setup(getActivity(), getChildFragmentManager(),R.layout.favoriteview);

        fragmentTabHost.addTab(fragmentTabHost.newTabSpec("city").setIndicator("City"),favoriteCityFragment.getClass(),null);
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec("favprivilege").setIndicator("Privilege"),FavoriteFragment.class,null);

        fragmentTabHost.setCurrentTab(0);
        // Applies the same indicator background to each tab view the widget holds.
        for (int i = 0; i < fragmentTabHost.getTabWidget().getChildCount(); i++) {
            fragmentTabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_indicator_ab_touristappv1));
        }

        return fragmentTabHost;
    }

    public void openPlaceFavGrid(String city) {
        Bundle arg = new Bundle();
        arg.putString("city",city);
        FragmentTransaction fragTran = getFragmentManager().beginTransaction();
        PlaceFavoriteFragment fragment2 = new PlaceFavoriteFragment();
        fragment2.setArguments(arg);
        // Detaching keeps this fragment's state while the place grid replaces it, and popping the
        // placefavgrid entry reattaches it.
        fragTran.detach(this);
        fragTran.replace(R.id.favSwitchFragment,fragment2,"placefavgrid");
        fragTran.addToBackStack("placefavgrid");
        fragTran.commit();
    }
}
