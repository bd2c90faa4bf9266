/*
 * Shows whether the device is connected to Wi-Fi as an icon and a label, and offers a button that
 * opens the phone dialer with a USSD code. The state is set when the view is built, again on every
 * resume, and whenever NetworkChangeReceiver's observable notifies this fragment. The fragment
 * adds itself as an observer in onResume and removes itself in onPause, so network updates reach
 * it only while it is resumed. Each refresh queries ConnectivityManager again instead of using the
 * notification's arguments.
 */
package com.peltebex.touristapp.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.NetworkChangeReceiver;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.VolleySingleton;
import com.peltebex.touristapp.utils.TrueTextView;

import java.util.Observable;
import java.util.Observer;

public class ConnectTrueWifiFragment extends Fragment implements Observer {

    Context mContext;
    RequestQueue queue;
    NetworkConnection connection;
    ImageView connectImageView;
    TrueTextView wifiAvailableTv;
    RelativeLayout wifiApplyButton;

    public static ConnectTrueWifiFragment newInstance(Bundle bundle) {
        ConnectTrueWifiFragment connectTrueWifiFragment = new ConnectTrueWifiFragment();
        connectTrueWifiFragment.setArguments(bundle);
        return connectTrueWifiFragment;
    }

    /**
     * Runs before onCreateView, which relies on mContext being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context serves every system service lookup in this fragment and the
        // VolleySingleton request.
        mContext = getActivity().getApplicationContext();
        queue = VolleySingleton.getInstance(mContext).getRequestQueue();
        connection = new NetworkConnection(mContext, getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This asks for the Wi-Fi network's state specifically, not the active network, so a
        // mobile data connection alone still counts as not connected.
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        MainActivity.setTitleBar(getResources().getString(R.string.connect_wifi));
        final View v = inflater.inflate(R.layout.connect_true_wifi_fragment, container, false);
        connectImageView = (ImageView) v.findViewById(R.id.connect_imageview);
        wifiAvailableTv = (TrueTextView) v.findViewById(R.id.wifi_available_Tv);
        wifiApplyButton = (RelativeLayout) v.findViewById(R.id.wifi_apply_button);
        // Reuses MainActivity's shared back button. The listener hides it, then sends a down and
        // up back key pair as one back press.
        RelativeLayout backBtn = MainActivity.setShowBackBtn(true);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setShowBackBtn(false);
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        wifiApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.encode turns the # into %23. Left unencoded, the # would start the URI
                // fragment and the code would be cut off there.
                String ussd = "*871*4#";
                String encodedHash = Uri.encode(ussd);
                // ACTION_DIAL only fills in the dialer and the user must still press call, so no
                // call permission is needed.
                Intent intent2 = new Intent(Intent.ACTION_DIAL);
                intent2.setData(Uri.parse("tel:" + encodedHash));
                startActivity(intent2);
            }
        });

        // Guards against a layout without these views. If either one is missing, the status stays
        // as inflated.
        if(connectImageView != null && wifiAvailableTv != null) {
            // A connected Wi-Fi network shows the red icon and red "Connected" text. Any other
            // Wi-Fi state, including Wi-Fi switched on but not joined to a network, shows gray
            // "Not Available".
            if (mWifi.isConnected()) {
                connectImageView.setImageResource(R.drawable.wifi_red_3x);
                wifiAvailableTv.setText("Connected");
                wifiAvailableTv.setTextColor(Color.parseColor("#ff0000"));
            } else {
                connectImageView.setImageResource(R.drawable.wifi_gray_3x);
                wifiAvailableTv.setText("Not Available");
                wifiAvailableTv.setTextColor(Color.parseColor("#7b7b7b"));
            }
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addObserver in onResume, so a paused fragment is not notified and the
        // observable no longer holds it.
        NetworkChangeReceiver.getObservable().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsApplication.sendGaProfile("ConnectWifi", "Android", "B", "");
        Log.i("test", "On resume!!!!");
        // Registration on each resume is balanced by removal in onPause, and Observable does not
        // add an observer that is already registered.
        NetworkChangeReceiver.getObservable().addObserver(this);
        NetworkInfo mWifi = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // These log lines only record the checks. None of them changes the display, which depends
        // on mWifi alone.
        Log.i("test", "mWifi.isConnected() : " + mWifi.isConnected());
        Log.i("test", "wifi.isWifiEnabled() : " + wifi.isWifiEnabled());
        Log.i("test", "isNetworkAvailable() : " + isNetworkAvailable());
        Log.i("test", "connection.isConnectingToInternet() : " + connection.isConnectingToInternet());
        if(connectImageView != null && wifiAvailableTv != null) {
            if (mWifi.isConnected()) {
                connectImageView.setImageResource(R.drawable.wifi_red_3x);
                wifiAvailableTv.setText("Connected");
                wifiAvailableTv.setTextColor(Color.parseColor("#ff0000"));
            } else {
                connectImageView.setImageResource(R.drawable.wifi_gray_3x);
                wifiAvailableTv.setText("Not Available");
                wifiAvailableTv.setTextColor(Color.parseColor("#7b7b7b"));
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Ignores observable and data, reads the Wi-Fi state again and applies the same display
        // rule as onResume.
        NetworkInfo mWifi = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        Log.i("test", "mWifi.isConnected() : " + mWifi.isConnected());
        Log.i("test", "wifi.isWifiEnabled() : " + wifi.isWifiEnabled());
        Log.i("test", "isNetworkAvailable() : " + isNetworkAvailable());
        Log.i("test", "connection.isConnectingToInternet() : " + connection.isConnectingToInternet());
        if(connectImageView != null && wifiAvailableTv != null) {
            if (mWifi.isConnected()) {
                connectImageView.setImageResource(R.drawable.wifi_red_3x);
                wifiAvailableTv.setText("Connected");
                wifiAvailableTv.setTextColor(Color.parseColor("#ff0000"));
            } else {
                connectImageView.setImageResource(R.drawable.wifi_gray_3x);
                wifiAvailableTv.setText("Not Available");
                wifiAvailableTv.setTextColor(Color.parseColor("#7b7b7b"));
            }
        }
    }

    /**
     * True only when an active network of any type exists and is connected. Here it feeds only the
     * log output.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
