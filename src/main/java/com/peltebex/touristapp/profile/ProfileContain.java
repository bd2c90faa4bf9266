package com.peltebex.touristapp.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltebex.touristapp.R;

/**
 * The profile tab's container. It hosts the profile screen in profileContent; its sub pages replace
 * it through this fragment's child fragment manager. login() and logout() update the profile
 * header once it has been shown.
 */
public class ProfileContain extends Fragment {
	static ProfileFragment profileFragment;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.profile_contain, container, false);
		// Coming back to the tab keeps the screens already open.
		if (getChildFragmentManager().findFragmentById(R.id.profileContent) == null) {
			profileFragment = ProfileFragment.newInstance(new Bundle());
			getChildFragmentManager().beginTransaction().replace(R.id.profileContent, profileFragment, "profile").commit();
		}
		return v;
	}

	public static void login() {
		if (profileFragment != null && profileFragment.getView() != null) {
			profileFragment.setProfileStateLogin();
		}
	}

	public static void logout() {
		if (profileFragment != null && profileFragment.getView() != null) {
			profileFragment.setProfileStateLogout();
		}
	}
}
