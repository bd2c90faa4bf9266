/*
 * Inflates the intro2 layout and returns it; the fragment keeps no state.
 */
package com.peltebex.touristapp.fragment.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltebex.touristapp.R;

/**
 * Intro page 2: its title and text over the pager's fading background.
 */
public class IntroPage2 extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.intro2, container, false);
    }
}
