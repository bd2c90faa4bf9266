/*
 * Shows the screen for one province as a fragment: it copies its arguments into static fields,
 * then builds a two-tab host with a list tab and a map tab as its own view. The tab fragments are
 * managed by this fragment's child fragment manager and are given bundles rebuilt from those
 * static fields. MapSearchActivity reads the same static fields later. It also takes over
 * MainActivity's title and back button, and on pause it passes the selected tab to
 * ProvinceSelectFragment.saveCity.
 */
package com.peltebex.touristapp.map;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.province.ProvincePOIFragment;

public class MapViewFragment extends Fragment {
	public static FragmentTabHost fragmentTabHost;
	static int currentTab;
	/**
	 * Overwritten by each instance's onCreate, so they hold the arguments of the most recently
	 * created instance.
	 */
	public static String province,stateid,mapURL,mapFileName,imageTop,thumnail,lat,lon;
	public static boolean selectMode;
	public static boolean isOffline;
	Context context;
	private Application application;
	Button mapButton,feedButton;
	TextView tabText;
	SharedPreferences pref;
	String tab1;
	/**
	 * The bundle should carry the keys that onCreate reads; missing strings become null, and
	 * missing booleans and the "tab" int become false and 0.
	 */
	public static MapViewFragment newInstance(Bundle bundle) {
		MapViewFragment profileFragment = new MapViewFragment();
		profileFragment.setArguments(bundle);
		return profileFragment;
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = getActivity().getSharedPreferences("appstate", Context.MODE_PRIVATE);
		application = getActivity().getApplication();
		currentTab=1;
		province=getArguments().getString("province");
		stateid=getArguments().getString("stateid");
		mapURL=getArguments().getString("url");
		mapFileName=getArguments().getString("filename");
		imageTop=getArguments().getString("imagetop");
		thumnail=getArguments().getString("thumnail");
		lat=getArguments().getString("lat");
		lon=getArguments().getString("lon");
		selectMode=getArguments().getBoolean("selectmode");
		isOffline=getArguments().getBoolean("isoffline");
		// Replaces the 1 set above; with no "tab" extra getInt returns 0.
		currentTab=getArguments().getInt("tab");

		// The application context, kept for hideKeyboard.
		context=getActivity().getApplicationContext();
	}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Resources res = getResources();
		fragmentTabHost=new FragmentTabHost(getActivity());

		MainActivity.setTitleBar(province);
		// The back button sits in MainActivity's bar; pressing it hides the button and sends a
		// full back press through the activity.
		final RelativeLayout backBtn=MainActivity.setShowBackBtn(true);
		backBtn.setOnClickListener((new View.OnClickListener() {
			public void onClick(View view) {

				MainActivity.setShowBackBtn(false);
				getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));

			}

		}));
		
		// Using the child fragment manager keeps the tab fragments nested in this fragment's
		// lifecycle.
		fragmentTabHost.setup(getActivity(), getChildFragmentManager(),R.layout.mapview);
		// List tab
		Bundle listBundle = new Bundle();

		listBundle.putString("province", province);
		listBundle.putString("stateid", stateid);
		listBundle.putString("imagetop", imageTop);
		listBundle.putBoolean("selectmode", selectMode);
		listBundle.putBoolean("isoffline", isOffline);
		fragmentTabHost.addTab(
				fragmentTabHost.newTabSpec("tab1").setIndicator(
						res.getString(R.string.list)),
				ProvincePOIFragment.class,listBundle);

		// Map tab
		Bundle mapBundle = new Bundle();

		mapBundle.putString("province", province);
		mapBundle.putString("stateid", stateid);
		mapBundle.putString("url", mapURL);
		mapBundle.putString("filename", mapFileName);
		mapBundle.putString("thumnail", thumnail);
		mapBundle.putString("imagetop", imageTop);
		mapBundle.putBoolean("selectmode", selectMode);
		mapBundle.putBoolean("isoffline", isOffline);
		mapBundle.putString("lat", lat);
		mapBundle.putString("lon", lon);
		fragmentTabHost.addTab(
				fragmentTabHost.newTabSpec("tab2").setIndicator(
						res.getString(R.string.map)),
				MapVFragment.class, mapBundle );

		fragmentTabHost.setCurrentTab(1);

		for(int i = 0; i < fragmentTabHost.getTabWidget().getChildCount(); i++)
		{
			fragmentTabHost.getTabWidget().getChildAt(i).setBackground(getResources().getDrawable(R.drawable.tab_indicator_ab_touristappv1));

			TextView tv=(TextView)fragmentTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextSize( TypedValue.COMPLEX_UNIT_SP, 19);
			tv.setAllCaps(false);
		}
		
		// onActivityCreated runs after this method and replaces this listener with one that also
		// hides the keyboard.
		fragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				if(tabId.matches("tab1")){
					currentTab=0;
				MainActivity.setShowFilterBtn(true);
				}
				else{
					currentTab=1;
				}
			}
		});
		
		// As in MapSearchActivity, these two calls always end on the list tab: for example, with
		// currentTab 1 the first call does nothing and the second fires the listener, setting
		// currentTab to 0.
		fragmentTabHost.setCurrentTab(currentTab);
		fragmentTabHost.setCurrentTab(0);

		
		fragmentTabHost.setClickable(true);
		fragmentTabHost.setFocusableInTouchMode(true);
		
		return fragmentTabHost;
	}
	
	public static int getCurrentTab(){
		return currentTab;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if(tabId.matches("tab1")){
					currentTab=0;
					hideKeyboardV2();
					MainActivity.setShowFilterBtn(true);
					}
				
				else{
					currentTab=1;
					hideKeyboardV2();
					}
			}
		});
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	 // The host is static, so after this it reads as null everywhere; onPause comes before
	 // onDestroyView, so the host is still set when onPause reads it.
	 fragmentTabHost			=null;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}
	@Override
	public void onResume() {
		super.onResume();

		AnalyticsApplication.sendGaMap(province,"Android","B","");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Passes the tab index currently selected, 0 for the list and 1 for the map, to
		// ProvinceSelectFragment.saveCity.
		ProvinceSelectFragment.saveCity.setCurrentTab(fragmentTabHost.getCurrentTab());
		Log.i("profile","onPause");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

    public void hideKeyboard(){
		InputMethodManager inputMethodManager= (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft input rather than only hiding it, using the application context stored
		// in onCreate.
		inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
	}

    public void hideKeyboardV2(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Depends on getView(), so it only works while this fragment's view exists.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
}
