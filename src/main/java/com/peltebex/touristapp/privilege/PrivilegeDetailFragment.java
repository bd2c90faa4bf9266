/*
 * Builds the detail view from its arguments Bundle: the title text, an optional distance, and an
 * image loaded by Picasso when a URL is given. Instances come from newInstance, so the Bundle
 * travels with the fragment.
 */
package com.peltebex.touristapp.privilege;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltebex.touristapp.R;
import com.peltebex.touristapp.privilege.listitem.BranchItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The legacy privilege detail: the arguments' title and image, and the branch's distance when
 * given.
 */
public class PrivilegeDetailFragment extends Fragment {
	/** The branches of the privilege shown last, which the all-branches list reads. */
	public static List<BranchItem> branchItemsList = new ArrayList<>();

	public static PrivilegeDetailFragment newInstance(Bundle arg) {
		PrivilegeDetailFragment fragment = new PrivilegeDetailFragment();
		// Arguments set here are restored with the fragment after recreation, unlike constructor
		// parameters.
		fragment.setArguments(arg);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.privilege_detail_fragment, container, false);
		// A fragment made without newInstance has no arguments, and arg would then be null here.
		Bundle arg = getArguments();
		((TextView) v.findViewById(R.id.privilege_detail_title)).setText(arg.getString("title", ""));
		TextView distance = (TextView) v.findViewById(R.id.privilege_detail_distance);
		if (arg.containsKey("distance")) {
			// The distance is a double shown to one decimal: 3.46 prints as "3.5 km". Locale.US
			// keeps a dot as the decimal mark whatever the device language.
			distance.setText(String.format(Locale.US, "%.1f km", arg.getDouble("distance")));
		}
		String image = arg.getString("image", "");
		// Picasso rejects an empty path, so a missing image leaves the view as the layout defines
		// it.
		if (!image.isEmpty()) {
			Picasso.with(getActivity()).load(image).placeholder(R.drawable.page_holder_privilege)
					.into((ImageView) v.findViewById(R.id.privilege_detail_image));
		}
		return v;
	}
}
