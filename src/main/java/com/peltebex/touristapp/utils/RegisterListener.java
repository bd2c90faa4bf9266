/*
 * Registers a new account with the external identity service through one Volley GET request and
 * reports the outcome through a RegisJsonListner. setOnRegisListener stores the email, password,
 * display name and callback, then calls regis, which builds the URL, sends it and handles the
 * reply. On success the returned access token is saved to the appstate shared preferences before
 * the callback is told.
 */
package com.peltebex.touristapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.peltebex.touristapp.R;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterListener {
    private RegisJsonListner listener = null;

    private SharedPreferences pref;
    private Context context;
    private RequestQueue queue;

    private String username;
    private String email;
    private String pass;
    private static final String REGIS_URL = "https://sso.idservice.example/api/proxyAPI.php?method=registerGlobal&email=%s&display_name=%s&app_id=%s&secret=%s&password=%s";

    public RegisterListener(Context c) {
        context = c;
        queue = Volley.newRequestQueue(context);
        pref = context.getSharedPreferences("appstate", Context.MODE_PRIVATE);
    }

    /**
     * Argument order is email, password, username, callback; the fields must be set before regis
     * runs, which this method ensures.
     */
    public void setOnRegisListener(String e, String p, String u, RegisJsonListner l) {
        listener = l;
        email = e;
        pass = p;
        username = u;
        regis();
    }

    public void regis() {
        String passBase64 = null;
        try {
            // The password is sent Base64-encoded from its UTF-8 bytes without line breaks, for
            // example ab becomes YWI=.
            passBase64 = Base64.encodeToString(pass.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        Log.i("login", email);

        // Placeholders are filled in order email, display name, app id, secret and password, each
        // passed through Uri.encode so characters such as @ and = are escaped; YWI= becomes
        // YWI%3D.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, String.format(REGIS_URL, Uri.encode(email), Uri.encode(username), Uri.encode(context.getResources().getString(R.string.trueid_client_id)), Uri.encode(context.getResources().getString(R.string.trueid_client_secret)), Uri.encode(passBase64)),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The outcome sits inside the dataReturn object; a reply without it
                            // throws JSONException and reaches no callback.
                            JSONObject res = response.getJSONObject("dataReturn");


                            if (res.has("error")) {
                                JSONObject error = res.getJSONObject("error");
                                // Both branches report the server's message to onRegisFail; code
                                // 3003 is also logged.
                                if (error.getString("code").matches("3003")) {
                                    String errorMessage = error.getString("message");
                                    Log.i("login", "Regis fail : " + errorMessage);
                                    listener.onRegisFail(errorMessage);
                                } else {
                                    listener.onRegisFail(error.getString("message"));
                                }
                            } else if (res.has("access_token")) {
                                String accessToken = res.getString("access_token");
                                Log.i("login", "Login success");

                                // The token is committed to preferences before onRegisSuccess, so
                                // the caller can read it at once.
                                pref.edit().putString("access_token", accessToken).commit();
                                listener.onRegisSuccess("Register success");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i("login", "JSON Fail");
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures, such as a timeout after 30 seconds, go to onResponseEror
                // with Volley's message.
                listener.onResponseEror(error.getMessage());
                Log.i("login", "Response error : " + error.getMessage());
            }
        });
        int socketTimeout = 30000;//30 seconds
        // Zero retries: a single attempt with a 30-second timeout.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);
        queue.add(jsonRequest);
    }


    public interface RegisJsonListner {
        void onRegisFail(String str);

        void onResponseEror(String str);

        void onRegisSuccess(String str);

    }
}
