/*
 * Shows a list of hotline titles and phone numbers fetched from the server and lets the user call
 * one after confirming. The adapter, the loaded array and the loadFirstTime flag are static, so
 * they are shared by every instance and outlive each view. onCreateView either starts a fetch or
 * refills the adapter from the stored array, and shows a retry view when neither works. Calling
 * goes through a confirm dialog; when CALL_PHONE is missing, the chosen title and number are kept
 * so the dialog can be shown again once the permission is granted.
 */
package com.peltebex.touristapp.profile;

import android.Manifest;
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

public class HotlineFragment extends ListFragment {

	public static boolean isHotline = true;
	/**
	 * Guard against starting a second fetch: it is cleared when a load starts and set back to true
	 * when the load succeeds or fails.
	 */
	public static boolean loadFirstTime = true;
    private LinearLayout retryLoad;

	NetworkConnection connection;
    RequestQueue queue;

    private Context mContext;

    /* Variable */
    public static HotlineAdapter adapter;
	/**
	 * Last loaded list, kept in static memory so a later view can fill its adapter while offline.
	 */
	static HotlineListItem[] hotlist;
	/**
	 * Title and number of the call that is waiting for the CALL_PHONE permission, used again in
	 * onRequestPermissionsResult.
	 */
	private String tmpTitle;
	private String tmpNumber;
    /**
     * Language code put into the hotline URL; it becomes "cn" only when the "lang" preference is
     * "zh".
     */
    String lang = "en";

    /* Permission */
    private static final int REQUEST_CALL_ASK_PERMISSIONS = 1010;

    /**
     * Arguments set through setArguments are kept by the framework when the fragment is recreated.
     */
    public static HotlineFragment newInstance(Bundle bundle) {
        HotlineFragment f = new HotlineFragment();
        f.setArguments(bundle);
        return f;
    }
    
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept for preference reads and the permission check, so it
        // does not depend on the activity staying attached.
        mContext = getActivity().getApplicationContext();
        connection = new NetworkConnection(getActivity(), getActivity());

        // Call taps from list rows come back here as (title, number) and open the confirm dialog.
        adapter = new HotlineAdapter (getActivity(), new HotlineAdapter.OnCallAction() {
            @Override
            public void onCallClick(String v, String k) {
                actionCall(v,k);
            }
        });
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initialize UI components

		View view = inflater.inflate(R.layout.hotlinelist_layout, container, false);

        retryLoad = (LinearLayout) view.findViewById(R.id.hotline_retry);

		/* Set Title Bar */
		MainActivity.setTitleBar(getResources().getString(R.string.hotline));
		// setShowBackBtn(true) returns the back button, and this fragment sets its click handler.
		RelativeLayout backBtn = MainActivity.setShowBackBtn(true);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.setShowBackBtn(false);
				// Sends a synthetic BACK key down and up to the activity, so this button acts like
				// the hardware back key.
				getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
		});


        retryLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry only hides itself and fetches again when a connection is present;
                // otherwise it stays visible.
                if (connection.isConnectingToInternet()) {
                    retryLoad.setVisibility(View.INVISIBLE);
                    loadHotlineList();
                } else {
                    retryLoad.setVisibility(View.VISIBLE);
                }
            }
        });


        /* Check update Hotline when connection */
           if(adapter.isEmpty()) {
               // Runs only while the adapter is empty, so an adapter that already holds rows is
               // not loaded twice.
               if (connection.isConnectingToInternet()) {
                       // loadFirstTime is false while a fetch is in progress, so creating the view
                       // again during that time starts no second request.
                       if(loadFirstTime) {
                           loadFirstTime = false;
                           Log.i("test", "loadHotlineList();");
                           loadHotlineList();
                       }
               } else {
                   /* if network unavailable and no hotlist from memory show load fail layout */
                   if (hotlist == null) {
                       // Offline with nothing loaded yet, so the retry view is the only thing
                       // shown.
                       retryLoad.setVisibility(View.VISIBLE);
                   } else {
                   if (hotlist.length ==0) {
                       retryLoad.setVisibility(View.VISIBLE);
                   } else {
                       // The list an earlier view loaded.
                       adapter.addAll(hotlist);
                       // The list adapter is set only after the items are added.
                       setListAdapter(adapter);
                   }

                   }
               }
           }

		return view;
	}

	private void loadHotlineList() {
        // Builds the URL by putting lang into the url_for_hotline format string, for example "cn"
        // for the "zh" preference; any other preference keeps the default "en".
        if (SharedPreference.getPreference(mContext, "lang").equals("zh")) {
            lang = "cn";
        }
        Log.i("test", "in loadHotlineList();");
        String URLToUse = String.format(getResources().getString(R.string.url_for_hotline), lang);

        // Expects {"datas": [{"title", "telephone", "id"}, ...]}. Each entry is stored in hotlist
        // and added to the adapter.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, URLToUse, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("test", "in response");
                        try {
                            JSONArray content = response.getJSONArray("datas");
                            // A new array replaces the stored list, while the adapter keeps any
                            // rows it already had.
                            hotlist = new HotlineListItem[content.length()];
                            for (int i = 0; i < content.length(); i++)
                            {
                                hotlist[i] = new HotlineListItem();

                                JSONObject obj = content.getJSONObject(i);
                                String title = obj.getString("title");
                                String number = obj.getString("telephone");
                                // id must be a JSON integer; getInt throws for other types and
                                // ends the parse in the catch below.
                                String id = String.valueOf(obj.getInt("id"));

                                hotlist[i].setTitle(title);
                                hotlist[i].setNumber(number);
                                hotlist[i].setId(id);

                                adapter.add(hotlist[i]);
                                // The adapter is set again on each pass; after the last entry the
                                // list shows every parsed row.
                                setListAdapter(adapter);
                            }
                            // Set back to true so a later view can fetch again.
                            loadFirstTime = true;

                        } catch (JSONException e) {
                            // Entries parsed before the bad one stay in the adapter; the retry
                            // view is shown as well.
                            e.printStackTrace();
                            Log.i("retor", "Fail");
                            loadFirstTime = true;
                            retryLoad.setVisibility(View.VISIBLE);

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error also clears the guard and offers retry.
                loadFirstTime = true;
                retryLoad.setVisibility(View.VISIBLE);
                error.printStackTrace();
            }
        });
        // A new Volley queue is created for each load.
        Volley.newRequestQueue(getActivity()).add(jsObjRequest);
    }

	/**
	 * Shows a confirm dialog for the number. Pressing Call checks CALL_PHONE: with the permission,
	 * ACTION_CALL dials at once; without it, the permission is requested and nothing is dialled
	 * yet.
	 */
	private void actionCall(final String title, final String number) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(title)
         .setMessage("Call " + number)
         .setCancelable(true)
         .setIcon(android.R.drawable.ic_dialog_info)
         .setPositiveButton("Call", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {

                 // Saved before the permission check so onRequestPermissionsResult can show this
                 // same dialog again.
                 tmpTitle = title;
                 tmpNumber = number;

            	 Intent call = new Intent(Intent.ACTION_CALL);
                    call.setData(Uri.parse("tel:"+Uri.encode(number)));
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                           // The fragment's requestPermissions is used, so the result comes back
                           // to this fragment's onRequestPermissionsResult and not only to the
                           // activity.
                           requestPermissions(new String[] { Manifest.permission.CALL_PHONE}, REQUEST_CALL_ASK_PERMISSIONS);
                            return;
                    }

                    getActivity().startActivity(call);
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
    public void onPause(){
        super.onPause();
    }
    
    @Override
    public void onDetach(){      
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only REQUEST_CALL_ASK_PERMISSIONS is handled; other codes fall through with no action.
        switch (requestCode) {
            case REQUEST_CALL_ASK_PERMISSIONS:
                // an interrupted request delivers no results
                if (grantResults.length == 0) {
                    break;
                }
                int grantResult = grantResults[0];
                boolean granted = grantResult == PackageManager.PERMISSION_GRANTED;
                if (granted == true) {
                    // When the permission is granted, the confirm dialog for the saved call is
                    // shown again, so the user presses Call once more; a denial does nothing.
                    actionCall(tmpTitle,tmpNumber);
                }
                break;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Sends a screen view to analytics each time the fragment resumes, not only the first
        // time.
        AnalyticsApplication.sendGaProfile("Hotline","Android","B","");
    }

    /* Public Function */
    public static void removeAll() {
        // Removes each stored item from the shared adapter. hotlist must have been loaded at least
        // once, or reading its length throws.
        for (int i=0;i<hotlist.length;i++) {
            adapter.remove(hotlist[i]);
        }
    }

}
