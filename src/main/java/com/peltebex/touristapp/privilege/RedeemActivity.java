/*
 * Collects an e-mail address and a country for a privilege redemption, then runs two chained POST
 * requests through a single Volley queue. A click on the button checks the fields, shows a
 * progress dialog and calls getCurrentLocation, which, once location permission is present, takes
 * the network provider's last known position and calls collectData. If the permission is missing,
 * it asks for it on Android M and later, and onRequestPermissionsResult then calls collectData
 * whether or not access was granted. When the first server answers "yes", redeem posts the pack
 * code, and on success it records the phone number under that pack in shared preferences and
 * finishes with RESULT_OK. Both requests read the privilege fields that NewPrivilegeDetail holds
 * statically.
 */
package com.peltebex.touristapp.privilege;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.SharedPreference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemActivity extends ActionBarActivity {

    EditText emailEdittext;
    EditText chooseCountryEdittext;
    Button redeemBtn;
    RelativeLayout backBtn;
    TextView title;
    View action;
    ProgressDialog loadDialog;
    RequestQueue queue;
    private SharedPreferences pref;

    /**
     * Request codes that tell apart the country picker result in onActivityResult and the
     * permission result in onRequestPermissionsResult.
     */
    private final int CHOOSE_COUNTRY_KEY = 666;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 777;
    /**
     * Left at 0.0 when no last known location is found, and those zeros are then sent as latitude
     * and longitude.
     */
    private double latForCollect, lngForCollect;

    public static final String POST_BUY_PACKAGE_URL = "http://api-dev.example/backend/api/package/buy";
    public static final String POST_COLLECT_DATA_URL = "http://api-dev.example/backend/api/privilege/redeem";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The queue is created before super.onCreate, and collectData and redeem both add their
        // requests to it.
        queue = Volley.newRequestQueue(this);

        pref = getSharedPreferences("appstate", Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);

        ActionBar actionBar = getSupportActionBar();

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = mInflater.inflate(R.layout.layout_actionbar, null);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        // Replaces the default title with the inflated custom layout, whose title text and back
        // button are looked up below.
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        View actionBarView = getSupportActionBar().getCustomView();

        action = getSupportActionBar().getCustomView();
        title = (TextView) actionBarView.findViewById(R.id.title_text);
        title.setText("Redeem Privilege");
        backBtn = (RelativeLayout) actionBarView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backBtn.setVisibility(View.VISIBLE);

        chooseCountryEdittext = (EditText) findViewById(R.id.country_editText);
        emailEdittext = (EditText) findViewById(R.id.e_mail_editText);
        redeemBtn = (Button) findViewById(R.id.redeem_btn);

        // the country is picked from a list, not typed
        chooseCountryEdittext.setFocusableInTouchMode(false);
        chooseCountryEdittext.setFocusable(false);
        chooseCountryEdittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RedeemActivity.this,ChooseCountryActivity.class);
                startActivityForResult(intent,CHOOSE_COUNTRY_KEY);
            }
        });

        // Checks run in order (empty e-mail, then a missing "@", then no country), and each
        // failure shows its own dialog and stops there, so only fully filled input reaches the
        // location step.
        redeemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (emailEdittext.getText().toString().isEmpty()) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(RedeemActivity.this);
                    builder1.setMessage("Please fill your e-mail");
                    builder1.setCancelable(false);

                    builder1.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog alert11 = builder1.create();

                    alert11.show();
                } else {
                    // The only format check is that the text contains "@"; "a@" passes.
                    if(!emailEdittext.getText().toString().contains("@")){
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(RedeemActivity.this);
                        builder1.setMessage("Invalid e-mail format");
                        builder1.setCancelable(false);

                        builder1.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        AlertDialog alert11 = builder1.create();

                        alert11.show();
                    }else {
                        if(chooseCountryEdittext.getText().toString().isEmpty()){
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(RedeemActivity.this);
                            builder1.setMessage("Please choose your country");
                            builder1.setCancelable(false);

                            builder1.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();

                            alert11.show();
                        }else {

                            // Not cancelable, and it stays on screen until a server response, an
                            // error, or the success dialog's OK dismisses it.
                            loadDialog = ProgressDialog.show(RedeemActivity.this, "", "Please wait...", true);
                            loadDialog.setCancelable(false);
                            loadDialog.show();

                            getCurrentLocation();
                        }
                    }
                }

            }
        });


    }

    /**
     * Proceeds when either fine or coarse location is granted; the request is made only when both
     * are missing.
     */
    private void getCurrentLocation() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // The runtime request exists only from Android M on; below that nothing further is
            // called here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Uses the network provider's cached fix without waiting for a new one, so the
            // position may be stale, or null when none is cached.
            String locationProvider = LocationManager.NETWORK_PROVIDER;
            Location lastlocation = locationManager.getLastKnownLocation(locationProvider);
            if (lastlocation != null) {
                latForCollect = lastlocation.getLatitude();
                lngForCollect = lastlocation.getLongitude();
                collectData();
            } else {
                collectData();
            }
        }
    }

    /**
     * Builds the redemption record from the form, the login state, the location and
     * NewPrivilegeDetail's statics, and posts it; a "yes" status chains into redeem().
     */
    private void collectData(){

        JSONObject jsonPostBody = new JSONObject();
        String phoneNumber = SharedPreference.getPreference(this,"phoneNumber");
        try {
            jsonPostBody.put("email", emailEdittext.getText().toString());
            jsonPostBody.put("country", chooseCountryEdittext.getText().toString());
            // Logged-out users send empty strings for both ids, so the body always has the same
            // keys.
            if(pref.getBoolean("logged",false)){
                jsonPostBody.put("sso_id", pref.getString("uid",""));
                jsonPostBody.put("true_id", pref.getString("login_account",""));
            }else{
                jsonPostBody.put("sso_id", "");
                jsonPostBody.put("true_id", "");
            }
            jsonPostBody.put("latitude", latForCollect);
            jsonPostBody.put("longitude",lngForCollect);
            jsonPostBody.put("privilege_id", NewPrivilegeDetail.privilegeID);
            jsonPostBody.put("privilege_title", NewPrivilegeDetail.privilegeTitle);
            jsonPostBody.put("msisdn", phoneNumber);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("Redeem", "jsonPostBody : " + jsonPostBody.toString());

        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.POST, this.getResources().getString(R.string.url_for_collect_redeem_data), jsonPostBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // matches() needs the whole status to be exactly "yes"; any other
                            // value shows the server's message instead.
                            if (response.getString("status").matches("yes")) {

                                String message = response.getString("message");
                                Log.i("Redeem", message);

                                // The progress dialog is left open here because redeem() continues
                                // the same wait.
                                redeem();

                            } else {
                                loadDialog.dismiss();
                                String message = response.getString("message");

                                AlertDialog.Builder builder1 = new AlertDialog.Builder(RedeemActivity.this);
                                builder1.setMessage(message);
                                builder1.setCancelable(false);

                                builder1.setPositiveButton(
                                        "OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });

                                AlertDialog alert11 = builder1.create();

                                alert11.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("login", "JSON Fail");
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Redeem", "Response error : " + error.getMessage());

                        loadDialog.dismiss();

                        // Every error dismisses the progress dialog, but only a timeout with no
                        // network response shows a message; other failures close it silently.
                        if(error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(RedeemActivity.this);
                            builder1.setMessage("Connection time out. Please try again.");
                            builder1.setCancelable(false);

                            builder1.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();

                            alert11.show();
                        }
                    }
                });

        // DefaultRetryPolicy with 0 retries makes one attempt that times out after 30000 ms, so a
        // slow redemption is never sent twice.
        int socketTimeout = 30000; // 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);

        queue.add(jsonRequest);
    }

    /**
     * Posts the pack code and phone number; on success it updates the locally kept record of free
     * packs before showing the server message.
     */
    private void redeem(){

        JSONObject jsonPostBody = new JSONObject();
        String phoneNumber = SharedPreference.getPreference(this,"phoneNumber");
        try {

            jsonPostBody.put("pack_code", NewPrivilegeDetail.pack_code);
            jsonPostBody.put("msisdn", phoneNumber);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.POST, this.getResources().getString(R.string.url_for_buy_package), jsonPostBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").matches("yes")) {

                                String message = response.getString("message");
                                Log.i("Redeem", message);

                                String packCode = NewPrivilegeDetail.pack_code;

                                // The stored string is parsed as a JSON object that maps each pack
                                // code to an array of phone numbers.
                                JSONObject newFreePackJSONObject = new JSONObject(SharedPreference.getPreference(RedeemActivity.this,"newFreePackJSONObject"));

                                String phoneNumber = SharedPreference.getPreference(RedeemActivity.this,"phoneNumber");

                                // remember which numbers received this free pack
                                JSONArray packNumArray;
                                // A pack code seen for the first time starts a new empty array.
                                if (newFreePackJSONObject.has(packCode)){
                                    packNumArray = newFreePackJSONObject.getJSONArray(packCode);
                                }else{
                                    packNumArray = new JSONArray("[]");
                                }
                                // Appends without checking for duplicates: with {"P1":["A"]},
                                // redeeming P1 again for "A" gives {"P1":["A","A"]}.
                                packNumArray.put(phoneNumber);
                                newFreePackJSONObject.put(packCode,packNumArray);
                                SharedPreference.setPreference(RedeemActivity.this, "newFreePackJSONObject", newFreePackJSONObject.toString());
                                // Sets the "reloadPackageList" flag to "yes" in the same
                                // preferences as the pack record.
                                SharedPreference.setPreference(RedeemActivity.this,"reloadPackageList", "yes");


                                AlertDialog.Builder builder1 = new AlertDialog.Builder(RedeemActivity.this);
                                builder1.setMessage(message);
                                builder1.setCancelable(false);

                                builder1.setPositiveButton(
                                        "OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // On success the progress dialog stays up behind the
                                                // message until OK is tapped, and only then does the
                                                // activity close.
                                                loadDialog.dismiss();
                                                // Reports RESULT_OK to the caller that started this
                                                // activity for a result.
                                                setResult(RESULT_OK, new Intent());
                                                finish();
                                            }
                                        });

                                AlertDialog alert11 = builder1.create();

                                alert11.show();

                            } else {
                                loadDialog.dismiss();
                                String message = response.getString("message");

                                AlertDialog.Builder builder1 = new AlertDialog.Builder(RedeemActivity.this);
                                builder1.setMessage(message);
                                builder1.setCancelable(false);

                                builder1.setPositiveButton(
                                        "OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });

                                AlertDialog alert11 = builder1.create();

                                alert11.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("login", "JSON Fail");
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Redeem", "Response error : " + error.getMessage());

                        loadDialog.dismiss();

                        if(error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(RedeemActivity.this);
                            builder1.setMessage("Connection time out. Please try again.");
                            builder1.setCancelable(false);

                            builder1.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();

                            alert11.show();
                        }
                    }
                });

        int socketTimeout = 30000; // 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);

        queue.add(jsonRequest);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's RESULT_OK fills the country; a cancel leaves the field as it was.
        if(requestCode == CHOOSE_COUNTRY_KEY){
            if (resultCode == RESULT_OK) {
                // Fills the non-editable country field from the picker's "country" extra, which
                // the redeem check then finds non-empty.
                chooseCountryEdittext.setText(data.getStringExtra("country"));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Both branches call collectData, so a refused permission still sends the request,
                // with the default coordinates.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    collectData();
                } else {
                    collectData();
                }

                break;
            default:
                break;
        }
    }

}
