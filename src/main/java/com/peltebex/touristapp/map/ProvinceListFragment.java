/*
 * Builds a two-tab screen in a FragmentTabHost: "tab1" shows PopularListFragment and "tab2" shows
 * MapProvinceListFragment, both managed by this fragment's child fragment manager. It also sets
 * the title bar and turns the title-bar back button into a simulated Back key press. The selected
 * tab is kept in the static currentTab, which is updated on each tab change and in onPause, and
 * reapplied in onResume. A static onPopStack flag makes onResume perform one back press and then
 * clear the flag.
 */
package com.peltebex.touristapp.map;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;

public class ProvinceListFragment extends Fragment {

    /**
     * Set in onCreateView and set to null in onDestroyView, so it is null whenever this fragment
     * has no view.
     */
    public static FragmentTabHost fragmentTabHost;
    private Application application;
    Context context;
    /**
     * Tab index: 0 for "tab1" (popular) and 1 for any other tab.
     */
    static int currentTab = 0;
    Button mapButton;
   Button feedButton;
    TextView tabText;
    SharedPreferences pref;
    /**
     * When true at resume time, one back press is performed and the flag is cleared.
     */
    public static boolean onPopStack = false;
    String tab1;
    double lon;
    double lat;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = getActivity().getSharedPreferences("appstate", Context.MODE_PRIVATE);
        application = getActivity().getApplication();


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {




        MainActivity.setTitleBar(getResources().getString(R.string.search_map));

        // setShowBackBtn returns the back button's layout, so the click handler can be attached to
        // it.
        RelativeLayout backBtn = MainActivity.setShowBackBtn(true);

        MainActivity.setShowBackBtn(true);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setShowBackBtn(false);
                // A down event followed by an up event makes the activity handle a complete Back
                // key press.
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));


            }
        });

        fragmentTabHost = new FragmentTabHost(getActivity());
        // The child fragment manager nests the tab fragments inside this one, so
        // getParentFragment() in PopularListFragment returns this fragment.
        fragmentTabHost.setup(getActivity(), getChildFragmentManager(), R.layout.mapview);




        Bundle argument = new Bundle();
        // The saved pager position is passed as the "page" argument only when one exists (the
        // value is not -1).
        if(ProvinceSelectFragment.pagerItem!=-1){
            argument.putInt("page",ProvinceSelectFragment.pagerItem);
        }
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab1").setIndicator(getResources().getString(R.string.popular))
                , PopularListFragment.class, argument);


        Bundle argument2 = new Bundle();

        fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab2").setIndicator("A-Z")
                , MapProvinceListFragment.class, null);

        // Each tab indicator gets the custom background and 19 dp text without forced capitals.
        for(int i=0; i<fragmentTabHost.getTabWidget().getChildCount(); i++) {
            fragmentTabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_indicator_ab_touristappv1));
            TextView tv = (TextView) fragmentTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);

            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,19);
            tv.setAllCaps(false);

        }

        fragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {


                // Any tab id other than "tab1" is recorded as index 1.
                if(tabId.matches("tab1")){
                    currentTab = 0;
                }else{
                    currentTab = 1;
                }

            }
        });




        return fragmentTabHost;

    }

    public static int getCurrentTab(){
        return currentTab;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        fragmentTabHost = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The pending back press is done before the tab is restored.
        if (ProvinceListFragment.onPopStack) {

            getActivity().onBackPressed();
            ProvinceListFragment.onPopStack = false;
        }
        // Reapplies the tab saved in onPause or in the tab-change listener.
        fragmentTabHost.setCurrentTab(currentTab);

        AnalyticsApplication.sendGaMap("","Android","A","");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the tab that is selected at pause, so it can be restored on resume.
        currentTab = fragmentTabHost.getCurrentTab();
        Log.i("profile","onPause");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides the activity's add button when this screen is no longer visible.
        MainActivity.setShowAddBtn(false);
    }
}
