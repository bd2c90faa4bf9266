package com.peltebex.touristapp.favorite;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltebex.touristapp.R;

/**
 * The favourites tab's container. It hosts the list of states in favoriteContent; a state's places
 * replace it through this fragment's child fragment manager.
 */
public class NewFavoriteContain extends Fragment {
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_favorite_contain, container, false);
		// Coming back to the tab keeps the screens already open.
		if (getChildFragmentManager().findFragmentById(R.id.favoriteContent) == null) {
			getChildFragmentManager().beginTransaction().replace(R.id.favoriteContent, new NewFavoriteListFragment(), "newFavoriteList").commit();
		}
		return v;
	}
}
