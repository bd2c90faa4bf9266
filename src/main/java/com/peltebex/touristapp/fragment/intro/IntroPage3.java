/*
 * Shows the last intro page, with login and register buttons that mark the intro as seen in shared
 * preferences and then close the host activity. Unless the "bypass" argument is true, a tap with a
 * connection opens MainActivity with an "action" extra naming the chosen flow, and a tap without
 * one shows the network dialog. The buttons are shown only while the "firstTimeButton" preference
 * reads back empty, so after either tap they stay hidden on later visits.
 */
package com.peltebex.touristapp.fragment.intro;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.SharedPreference;

public class IntroPage3 extends Fragment {
    /**
     * Read from the "bypass" argument in onCreateView. When true, both buttons just close the
     * activity without checking the network or starting MainActivity.
     */
    boolean bypassLogin;
    NetworkConnection connection;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connection = new NetworkConnection(getActivity().getApplicationContext(), getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.intro3, container, false);

        Button login = (Button) root.findViewById(R.id.intro_login);
        Button regis = (Button) root.findViewById(R.id.intro_regis);
        Typeface myFont = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "TMedium.ttf");
        login.setTypeface(myFont);
        regis.setTypeface(myFont);

        // Requires the fragment to be given an arguments bundle. A bundle without the key yields
        // false, so the normal login path runs.
        bypassLogin = getArguments().getBoolean("bypass");

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Written before any branch, so even an offline or bypassed tap hides both buttons
                // the next time this page is built.
                SharedPreference.setPreference(getActivity(), "firstTimeButton", "notFirstTime");
                if(!bypassLogin) {
                    if (connection.isConnectingToInternet()) {
                        Intent i = new Intent(getActivity(), MainActivity.class);
                        // With CLEAR_TOP, the activities above an existing MainActivity in the
                        // task are cleared.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("action", "login");
                        startActivity(i);
                    } else {
                        connection.alertNetworkDialog();
                    }
                    // The host activity closes in both branches, after the dialog call when
                    // offline.
                    getActivity().finish();
                }else{
                    getActivity().finish();
                }
            }
        });
        regis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreference.setPreference(getActivity(), "firstTimeButton", "notFirstTime");
                if(!bypassLogin) {
                    if (connection.isConnectingToInternet()) {
                        Intent i = new Intent(getActivity(), MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("action", "register");
                        startActivity(i);
                    } else {
                        connection.alertNetworkDialog();
                    }
                    getActivity().finish();
                }else{
                    getActivity().finish();
                }
            }
        });

        if(SharedPreference.getPreference(getActivity().getApplicationContext(), "firstTimeButton").equals("")){
            login.setVisibility(View.VISIBLE);
            regis.setVisibility(View.VISIBLE);
        }else{
            login.setVisibility(View.INVISIBLE);
            regis.setVisibility(View.INVISIBLE);
        }

        return root;
    }
}
