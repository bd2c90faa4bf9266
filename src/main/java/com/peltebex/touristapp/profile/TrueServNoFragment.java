/*
 * Shows a list of service hotline numbers loaded as JSON through Volley, and places a phone call
 * after the user confirms an entry. onCreate builds the adapter, whose call callback routes into
 * actionCall. onCreateView wires the back and retry controls, then either starts a fetch, shows
 * the retry row, or refills the adapter from the previously parsed hotlist. loadHotlineList fills
 * both hotlist and the adapter from the response. The static adapter, hotlist and loadFirstTime
 * outlive any one fragment instance, and onRequestPermissionsResult replays a call saved in
 * tmpTitle/tmpNumber once CALL_PHONE is granted.
 */
package com.peltebex.touristapp.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.SharedPreference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrueServNoFragment extends ListFragment {
    /**
     * The last confirmed title and number, kept so the call can be replayed after the CALL_PHONE
     * permission result arrives.
     */
    private String tmpTitle;
    private String tmpNumber;

    /**
     * Request code matched in onRequestPermissionsResult to recognise the CALL_PHONE request.
     */
    private static final int REQUEST_CALL_ASK_PERMISSIONS = 1010;

    public static boolean isHotline = true;
    /**
     * Static and replaced in every onCreate; removeAll works on whichever instance was created
     * last.
     */
    public static HotlineAdapter adapter;
    public static final String TRUEMOVE_HOTLINE_API = "http://api-server.example/content/api/contents/service/";
    /**
     * Becomes "cn" when the stored language is "zh" and stays "cn" for the rest of this instance's
     * life.
     */
    String lang = "en";
    /**
     * Null until the first successful response; each response replaces it with an array sized to
     * the "datas" array.
     */
    static HotlineListItem[] hotlist;
    NetworkConnection connection;
    /**
     * Set false while a request is pending and back to true on success or error, so onCreateView
     * does not start a second fetch while one is in flight.
     */
    public static boolean loadFirstTime = true;
    RequestQueue queue;
    private Context mContext;
    private LinearLayout retryLoad;
    /**
     * The bundle becomes the fragment arguments, which survive re-creation by the framework.
     */
    public static TrueServNoFragment newInstance(Bundle bundle) {
        TrueServNoFragment trueServNoFragment = new TrueServNoFragment();
        trueServNoFragment.setArguments(bundle);
        return trueServNoFragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application context, used for the preference lookup and the permission check so neither
        // depends on the activity still being attached.
        mContext = getActivity().getApplicationContext();
        connection = new NetworkConnection(getActivity(),getActivity());
        // Every row's call action passes through here, so the confirmation dialog in actionCall is
        // always shown first.
        adapter = new HotlineAdapter(getActivity(), new HotlineAdapter.OnCallAction() {
            @Override
            public void onCallClick(String title,final String number) {
                actionCall(title, number);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate( R.layout.hotlinelist_layout, container, false);
        retryLoad = (LinearLayout) view.findViewById(R.id.hotline_retry);

        MainActivity.setTitleBar(getResources().getString(R.string.tmh_service_no));

        // setShowBackBtn returns the back button layout so its click can be wired here.
        RelativeLayout backBtn = MainActivity.setShowBackBtn(true);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.setShowBackBtn(false);

                // Sending a down and then an up event simulates a full back key press on the host
                // activity.
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

            }
        });

        retryLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry fetches only when online; offline, the row simply stays visible.
                if (connection.isConnectingToInternet()){
                    //get API
                    retryLoad.setVisibility(View.INVISIBLE);
                    loadFirstTime = false;
                    loadHotlineList();
                }
                else {
                    retryLoad.setVisibility(View.VISIBLE);
                }
            }
        });

        // When offline, the retry row is shown only if no list was ever parsed or the last one was
        // empty. Otherwise the last list is shown again.
        if (adapter.isEmpty()) {
            // When online, a fetch starts only if none is already pending, according to
            // loadFirstTime.
            if (connection.isConnectingToInternet()) {
                if (loadFirstTime) {
                    loadFirstTime = false;
                    Log.i("test","loadHotlineList();");
                    loadHotlineList();
                }
            } else {
                if (hotlist == null) {
                    retryLoad.setVisibility(View.VISIBLE);
                }
                else if (hotlist.length == 0 ) {
                    retryLoad.setVisibility(View.VISIBLE);
                }
                else {
                    // The list an earlier view loaded.
                    adapter.addAll(hotlist);
                    setListAdapter(adapter);
                }
            }
        }

        return view;
    }

    private void loadHotlineList() {

        if (SharedPreference.getPreference(mContext, "lang").equals("zh")) {
            lang = "cn";
        }
        Log.i("test","in loadHotlineList();");
        // The string resource holds a %s placeholder that receives the language code, e.g. "en" or
        // "cn".
        String URLToUse = String.format(getResources().getString(R.string.url_for_tmh_service_no), lang);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, URLToUse, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {
                Log.i("test","in response");
                try {
                    // Each element needs "title", "telephone" and an integer "id"; a missing key
                    // throws and shows the retry row, but items parsed before that stay in the
                    // adapter.
                    JSONArray content = response.getJSONArray("datas");
                    hotlist = new HotlineListItem[content.length()];

                    for(int i = 0;i < content.length();i++) {
                        hotlist[i] = new HotlineListItem();

                        JSONObject obj = content.getJSONObject(i);

                        String title = obj.getString("title");
                        String number = obj.getString("telephone");
                        String id = String.valueOf(obj.getInt("id"));

                        hotlist[i].setTitle(title);
                        hotlist[i].setNumber(number);
                        hotlist[i].setId(id);

                        // Items are appended one at a time, so an adapter that already holds
                        // entries gains duplicates.
                        adapter.add(hotlist[i]);
                        setListAdapter(adapter);
                    }
                    // Reset so that a later onCreateView may fetch again.
                    loadFirstTime = true;
                }   catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("retor", "Fail");
                    loadFirstTime = true;
                    retryLoad.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFirstTime = true;
                retryLoad.setVisibility(View.VISIBLE);
                error.printStackTrace();

            }
        });
        // A new request queue is built on every call rather than reused.
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        queue.add(jsonRequest);
    }

    /**
     * Shows a confirmation dialog. On Call, it saves title and number, then either dials at once
     * or requests CALL_PHONE; a grant brings control back through onRequestPermissionsResult,
     * which reopens this dialog.
     */
    private void actionCall(final String title,final String number) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(title)
                .setMessage("Call " + number)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        tmpTitle = title;
                        tmpNumber = number;
                        Intent call = new Intent(Intent.ACTION_CALL);
                        // Uri.encode escapes characters such as spaces or '#' so the whole number
                        // reaches the dialer.
                        call.setData(Uri.parse("tel:" + Uri.encode(number)));
                        int hasReadPermission = ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.CALL_PHONE);
                        if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                            // Calling the fragment's own requestPermissions routes the result to
                            // this fragment's onRequestPermissionsResult rather than only to the
                            // activity.
                            TrueServNoFragment.this.requestPermissions(
                                    new String[] {android.Manifest.permission.CALL_PHONE},
                                    REQUEST_CALL_ASK_PERMISSIONS);
                        }
                        else {
                            getActivity().startActivity(call);
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = alertBuilder.create();
        alert.show();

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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case REQUEST_CALL_ASK_PERMISSIONS:
                // The result arrays are empty when the request was cancelled
                if (grantResults.length == 0) {
                    break;
                }
                // Only one permission was requested, so only the first result is checked.
                int grantResult = grantResults[0];

                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    // Reopens the confirmation dialog with the saved values; the user taps Call
                    // again to dial.
                    actionCall(tmpTitle, tmpNumber);
                }

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // An analytics event is sent on every resume, not only on first display.
        AnalyticsApplication.sendGaProfile("ServiceNumber", "Android", "B", "");
    }

    /**
     * Removes each parsed item from the shared adapter; hotlist must already have been filled by a
     * response, since it is null before then.
     */
    public static void removeAll() {

        for (int i = 0; i < hotlist.length; i++) {
            adapter.remove(hotlist[i]);
        }
    }

}
