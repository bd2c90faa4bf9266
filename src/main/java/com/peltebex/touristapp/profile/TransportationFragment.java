/*
 * Shows a fixed list of four transport options, each of which logs an analytics event and opens a
 * web page in an external viewer through an ACTION_VIEW Intent. onCreateView sets the title in
 * MainActivity and shows its back button. That button hides itself and then sends a back key press
 * to the activity. A screen-level analytics event is sent on every resume.
 */
package com.peltebex.touristapp.profile;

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
import android.widget.RelativeLayout;

import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;

public class TransportationFragment extends Fragment {
    RelativeLayout mrtLayout, btsLayout, arlLayout, atLayout;

    private Context mContext;
    private View v;

    /**
     * Attaches the given bundle as the fragment arguments. These are the arguments the framework
     * keeps when it recreates the fragment.
     */
    public static TransportationFragment newInstance(Bundle bundle) {

        TransportationFragment fragment = new TransportationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the application context rather than the activity, so it stays valid after the
        // activity is destroyed.
        mContext = this.getActivity().getApplicationContext();

    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.transportation_fragment, container, false);

        mrtLayout = (RelativeLayout)v.findViewById(R.id.mrt_layout);
        btsLayout = (RelativeLayout)v.findViewById(R.id.bts_layout);
        arlLayout = (RelativeLayout)v.findViewById(R.id.arl_layout);
        atLayout = (RelativeLayout)v.findViewById(R.id.at_layout);

        // MainActivity's title bar and back button are set through static calls. The returned back
        // button view gets a new listener every time this view is created.
        MainActivity.setTitleBar(getResources().getString(R.string.transportation));
        RelativeLayout backBtn = MainActivity.setShowBackBtn(true);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden before the back press is sent. Both ACTION_DOWN and
                // ACTION_UP are dispatched because an activity handles back on key up, after key
                // down has started tracking the key.
                MainActivity.setShowBackBtn(false);
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        mrtLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option's click sends its own event name, then launches the browser with
                // that option's page.
                AnalyticsApplication.sendGaProfile("TransportationInfoMRT", "Android", "D", "");
                String url = "https://www.bangkokmetro.co.th/map.aspx?Lang=En&Menu=8";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        btsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsApplication.sendGaProfile("TransportationInfoBTS", "Android", "D", "");
                String url = "https://m.bts.co.th/mweb1/webpages/index.aspx?l=ZW4tVVM=";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        arlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsApplication.sendGaProfile("TransportationInfoAirportLink", "Android", "D", "");
                String url = "http://www.srtet.co.th/index.php/en/cityline-calculate";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        atLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsApplication.sendGaProfile("TransportationInfoAirportTrans", "Android", "D", "");
                String url = "http://www.suvarnabhumiairport.com/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a launched page logs the screen again.
        AnalyticsApplication.sendGaProfile("TransportationInfo", "Android", "B", "");

    }
}
