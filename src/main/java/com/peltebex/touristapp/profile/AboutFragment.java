/*
 * Builds the About screen inside MainActivity: it sets the shared title bar, shows the shared back
 * button and wires two actions. One action empties the stored firstTime preference and starts the
 * intro activity. The other sends an analytics event and opens the app's store page. Each resume
 * reports an About view to analytics.
 */
package com.peltebex.touristapp.profile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.IntroWelcomeActivity;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.SharedPreference;

public class AboutFragment extends Fragment{

    private Context mContext;
    RelativeLayout newIntro, termService, legal;
    Button rateReviewBtn;
    LinearLayout cover;
    Context mContextl;
    private static final String TERM_URL = "http://portal.example/content/html/term/";
    private static final String LEGAL_URL = "http://portal.example/content/html/legal/";







    public static AboutFragment newInstance(Bundle bundle) {
        AboutFragment aboutFragment = new AboutFragment();
        aboutFragment.setArguments(bundle);
        return aboutFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept for the preference write and the package name lookup in the click listeners below.
        mContext = getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.about_layout, container, false);

        newIntro = (RelativeLayout) view.findViewById(R.id.newintro);
        rateReviewBtn = (Button) view.findViewById(R.id.rate_review);


        MainActivity.setTitleBar(getResources().getString(R.string.about));
        // setShowBackBtn(true) returns MainActivity's shared back button, and this fragment
        // replaces its listener each time the view is built.
        RelativeLayout backBtn = MainActivity.setShowBackBtn(true);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the shared button, then sends a full down and up back key pair so the
                // activity handles it as one back press.
                MainActivity.setShowBackBtn(false);
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        // newIntro
        newIntro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empties the firstTime preference and sets ProfileFragment's static isOpenWebView
                // flag before the intro starts. The extra from=profile marks where the launch came
                // from.
                SharedPreference.setPreference(mContext, "firstTime", "");
                ProfileFragment.isOpenWebView = true;
                Intent i = new Intent(getActivity(), IntroWelcomeActivity.class);
                i.putExtra("from", "profile");
                startActivity(i);

            }
        });

        // RateAndReview
        rateReviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AnalyticsApplication.sendGaProfile("AboutRateReview", "Android", "D", "");

                String appPackageName = mContext.getPackageName();
                try {
                    // The market: URI opens an installed store app. When no activity handles it,
                    // the ActivityNotFoundException branch opens the store's web page for the same
                    // package id.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from the intro or the store sends another About
        // view event.
        AnalyticsApplication.sendGaProfile("About", "Android", "B", "");
    }
}
