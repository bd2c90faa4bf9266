package com.peltebex.touristapp.map;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltebex.touristapp.R;

/**
 * The map tab's container. It hosts the province screens in mapSwitchFragment; the child screens
 * replace one another through this fragment's child fragment manager.
 */
public class MapFragment extends Fragment {
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.map_contain, container, false);
		// Coming back to the tab keeps the screens already open.
		if (getChildFragmentManager().findFragmentById(R.id.mapSwitchFragment) == null) {
			getChildFragmentManager().beginTransaction().replace(R.id.mapSwitchFragment, new ProvinceSelectFragment(), "province").commit();
		}
		return v;
	}
}
