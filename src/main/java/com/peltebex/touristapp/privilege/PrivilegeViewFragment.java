/*
 * Shows a two-tab screen built from a FragmentTabHost: an "All" tab hosting PrivilegeFragment and
 * a "Map" tab hosting MapVFragment set up for Bangkok. Before the tabs are built, onCreateView
 * reads the static privilegeStack and puts the fragment on top of it back into the parent
 * fragment's priSwitchFragment container, so an earlier detail screen reappears when this view is
 * recreated. The tab listener records the selected tab in the static currentTab, which other code
 * reads through getCurrentTab without holding an instance.
 */
package com.peltebex.touristapp.privilege;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.peltebex.touristapp.R;
import com.peltebex.touristapp.map.MapVFragment;

public class PrivilegeViewFragment extends Fragment {

    Button mapButton;
    Button feedButton;
    TextView tabText;
    Context context;

    /**
     * Shared by every instance: the tab listener sets it to 0 for the "pridetail" tab and to 1 for
     * any other tab.
     */
    public static int currentTab = 0;
    public static boolean saveState = false;
    public static String saveStateID ;

    String tab1;
    private FragmentTabHost fragmentTabHost;
    /**
     * Static, so it survives this fragment being destroyed; the restore code expects entries under
     * keys 1 to n, with the top screen under the key equal to size().
     */
    public static SparseArray<Fragment> privilegeStack = new SparseArray<>();
    SharedPreferences pref;

    private static final String BKK_URL = "http://img.mapcdn.example/touristapplication/content/2016/03/Bangkok.map";
    private static final String BKK_FILENAME = "Bangkok.map";

    private Application application;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Reads the "appstate" preferences that onCreateView later queries for the province.
        pref = getActivity().getSharedPreferences("appstate", Context.MODE_PRIVATE);
        application = getActivity().getApplication();

    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The transaction runs on the parent fragment's child manager, so this fragment must be
        // nested inside another fragment that owns R.id.priSwitchFragment.
        FragmentTransaction fragTran = getParentFragment().getChildFragmentManager().beginTransaction();

        // restore the fragment that was on top of the privilege stack
        if (privilegeStack != null && privilegeStack.size() > 0) {
            // Picks the top entry by stack size, for example size 2 restores the fragment under
            // key 2; it is re-placed with its own tag and added to the back stack, and a tag
            // outside the listed ones commits nothing.
            if (privilegeStack.size() == 1) {
                if (privilegeStack.get(1).getTag().matches("pridetail")) {
                    fragTran.replace(R.id.priSwitchFragment, privilegeStack.get(1), "pridetail");
                    fragTran.addToBackStack("pridetail");
                    fragTran.commit();
                } else if (privilegeStack.get(1).getTag().matches("couponlist")) {
                    fragTran.replace(R.id.priSwitchFragment, privilegeStack.get(1), "couponlist");
                    fragTran.addToBackStack("couponlist");
                    fragTran.commit();
                } else if (privilegeStack.get(1).getTag().matches("morepri")) {
                    fragTran.replace(R.id.priSwitchFragment, privilegeStack.get(1), "morepri");
                    fragTran.addToBackStack("morepri");
                    fragTran.commit();
                }

            } else if (privilegeStack.size() == 2) {
                if (privilegeStack.get(2).getTag().matches("branch")) {
                    fragTran.replace(R.id.priSwitchFragment, privilegeStack.get(2), "branch");
                    fragTran.addToBackStack("branch");
                    fragTran.commit();
                } else if (privilegeStack.get(2).getTag().matches("pridetail")) {
                    fragTran.replace(R.id.priSwitchFragment, privilegeStack.get(2), "pridetail");
                    fragTran.addToBackStack("pridetail");
                    fragTran.commit();
                }
            } else if (privilegeStack.size() == 3) {
                if (privilegeStack.get(3).getTag().matches("pridetail")) {
                    fragTran.replace(R.id.priSwitchFragment, privilegeStack.get(3), "pridetail");
                    fragTran.addToBackStack("pridetail");
                    fragTran.commit();
                } else if (privilegeStack.get(3).getTag().matches("branch")) {
                    fragTran.replace(R.id.priSwitchFragment, privilegeStack.get(3), "branch");
                    fragTran.addToBackStack("branch");
                    fragTran.commit();
                }
            } else if (privilegeStack.size() == 4) {
                // At depth four the tag is not checked and the entry is always re-placed as
                // "pridetail".
                fragTran.replace(R.id.priSwitchFragment, privilegeStack.get(4), "pridetail");
                fragTran.addToBackStack("pridetail");
                fragTran.commit();
            }

        }


        // The tab host is created in code rather than inflated, and it is the view this method
        // returns.
        fragmentTabHost = new FragmentTabHost(getActivity());

        // Passing this fragment's child manager nests the tab fragments under this fragment, apart
        // from the parent's transaction above.
        fragmentTabHost.setup(getActivity(), getChildFragmentManager(), R.layout.privilegeview);

        // Added first, so this tab has index 0, which setCurrentTab(0) selects and the listener
        // maps to currentTab 0.
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec("pridetail").setIndicator("All"), PrivilegeFragment.class, null);
        fragmentTabHost.setCurrentTab(0);


        Bundle args = new Bundle();

        // The stored value is replaced on the next line, so the Map tab receives "Bangkok"
        // whatever the preference holds.
        String province = pref.getString("province","Bangkok");
        // default is Bangkok
        province = "Bangkok";

        args.putString("province",province);
        args.putBoolean("privilege", true);
        args.putString("url", BKK_URL);
        args.putString("filename", BKK_FILENAME);

        // MapVFragment gets the province, the "privilege" flag and the map file's URL and file
        // name through these arguments.
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec("nearme").setIndicator("Map"), MapVFragment.class, args);


        // Runs after both tabs are added, so each tab indicator gets the same background drawable.
        for (int i = 0; i < fragmentTabHost.getTabWidget().getChildCount(); i++) {

            fragmentTabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_indicator_ab_touristappv1));

        }

        fragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {

                // Compared by tab tag: "pridetail" is the All tab, and any other tag, here only
                // "nearme", counts as the Map tab.
                if (tabId.matches("pridetail")) {
                    currentTab = 0;
                } else {
                    currentTab = 1;
                }
            }
        });

        return fragmentTabHost;
    }

    /**
     * Returns the last tab chosen through the listener, or 0 if no tab change has happened since
     * the class loaded.
     */
    public static int getCurrentTab() {
        return currentTab;
    }

    private void setCurrentTab(int tab) {
        fragmentTabHost.setCurrentTab(tab);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the tab host so the destroyed view hierarchy is not held; setCurrentTab must not
        // be called until onCreateView runs again.
        fragmentTabHost = null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.i("profile", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
