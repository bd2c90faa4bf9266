/*
 * Hosts the favorites view fragment in a child container and keeps it in a static field, so other
 * screens can call open(city) to show a city's favorites grid. The static state string decides
 * whether onCreateView attaches that fragment, and onCreate resets it to "tab" each time.
 */
package com.peltebex.touristapp.favorite;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltebex.touristapp.R;

public class FavoriteContain extends Fragment {
	static boolean detailState;
	static FavoriteViewFragmet provFrag;
	SharedPreferences pref;

	static String state;
	int page = 0;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		state = "tab";
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fav_contain, container, false);
		// Only the "tab" state attaches the favorites view. A recreated container keeps the one
		// its manager restored.
		if (state.matches("tab")) {
			if (savedInstanceState != null) {
				provFrag = (FavoriteViewFragmet) getChildFragmentManager().findFragmentByTag("favoriteview");
			}
			// The fragment held statically or restored by tag is reused, and a new one is made
			// only when neither exists.
			if (provFrag == null) {
				provFrag = new FavoriteViewFragmet();
			}
			FragmentTransaction tran = getChildFragmentManager().beginTransaction();
			tran.replace(R.id.favSwitchFragment, provFrag, "favoriteview").commit();
		}
		return v;
	}
	
	public static void setState(String state){
		FavoriteContain.state = state;
	}
	
	/**
	 * provFrag must already be set, which happens only after onCreateView has run in the "tab"
	 * state.
	 */
	public static void open(String city){
		provFrag.openPlaceFavGrid(city);
	}
}
