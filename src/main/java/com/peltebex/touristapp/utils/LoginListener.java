/*
 * Runs the external login service and turns its result into saved app state. The constructor
 * builds a Volley queue, opens the appstate shared preferences and wraps the given Activity in a
 * LoginService; setOnLoginListener stores the caller's callback and immediately starts login. The
 * service reports back through the LoginServiceListener methods: a success parses the profile
 * JSON, writes uid, display_name, email and image to the preferences and notifies the callback,
 * while an error is forwarded as a failure. The callback must be set before the service answers,
 * which setOnLoginListener ensures by storing it before calling login.
 */
package com.peltebex.touristapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.vellelia.truelifelogin.authentication.LoginService;
import com.vellelia.truelifelogin.interfaces.LoginServiceListener;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginListener implements LoginServiceListener {

    private SharedPreferences pref;
    private Context context;
    private RequestQueue queue;
    private LoginJsonListner listener = null;

    private LoginService mLoginService;
    private String email;
    private String pass;
    private String accessToken;
    private static final String LOGIN_URL = "https://sso.idservice.example/api/proxyAPI.php?method=loginAll&type=app&app_id=%s&secret=%s&account=%s&password=%s";
    /**
     * The %s is filled with the accessToken field by String.format in getUserProfile.
     */
    private static final String GET_PROFILE_URL = "https://data.idservice.example/profile/me?access_token=%s";

    public LoginListener(Context c, Activity a) {
        this.context = c;
        queue = Volley.newRequestQueue(context);
        pref = context.getSharedPreferences("appstate", Context.MODE_PRIVATE);
        mLoginService = new LoginService(a);
    }

    public void setOnLoginListener(LoginJsonListner l) {
        listener = l;
        login();
    }

    public void login() {
        // Starts the service's login flow with English as the language; its outcome arrives later
        // through the overridden callbacks below.
        mLoginService.login("en");
    }

    private void getUserProfile() {

        // Fetches the profile with a GET request and, on a response without an error key, copies
        // each present field into the preferences the same way onLoginSuccess does, then notifies
        // the callback.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, String.format(GET_PROFILE_URL, accessToken),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response carrying an error key stores nothing and calls no
                            // callback; each of the four fields is optional and written only when
                            // present.
                            if (!response.has("error")) {
                                if (response.has("uid")) {
                                    String uid = response.getString("uid");
                                    Log.i("login", "Get profile: UID = " + uid);
                                    pref.edit().putString("uid", uid).commit();

                                }
                                if (response.has("display_name")) {
                                    String name = response.getString("display_name");
                                    Log.i("login", "Get profile: Name = " + name);
                                    pref.edit().putString("display_name", name).commit();
                                }

                                if (response.has("email")) {
                                    String email = response.getString("email");
                                    Log.i("login", "Get profile: email = " + email);
                                    pref.edit().putString("email", email).commit();
                                }

                                if (response.has("image")) {
                                    String img = response.getString("image");
                                    Log.i("login", "Get profile: image = " + img);
                                    pref.edit().putString("image", img).commit();
                                }

                                listener.onLoginSuccess();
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
                // Network failures are only logged here; the caller's callback is not notified.
                Log.i("login", "Response error : " + error.getMessage());
            }
        });

        int socketTimeout = 30000;//30 seconds
        // Zero retries means one attempt that gives up after 30 seconds.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);
        queue.add(jsonRequest);

    }
    @Override
    public void onFindTrueIDApp(boolean isInstalled) {

    }

    @Override
    public void onLoginSuccess(String profile, int trueYouId) {
        Log.i("login", profile);
        // The logged and visited flags are written before parsing, so they stay set even when the
        // profile JSON fails to parse or holds an error.
        pref.edit().putBoolean("logged", true).commit();
        pref.edit().putBoolean("visited", true).commit();
        try {
            JSONObject response = new JSONObject(profile);
            if (!response.has("error")) {
                if (response.has("uid")) {
                    String uid = response.getString("uid");
                    Log.i("login", "Get profile: UID = " + uid);
                    pref.edit().putString("uid", uid).commit();
                }
                if (response.has("display_name")) {
                    String name = response.getString("display_name");
                    Log.i("login", "Get profile: Name = " + name);
                    pref.edit().putString("display_name", name).commit();
                }

                if (response.has("email")) {
                    String email = response.getString("email");
                    Log.i("login", "Get profile: email = " + email);
                    pref.edit().putString("email", email).commit();
                }

                if (response.has("image")) {
                    String img = response.getString("image");
                    Log.i("login", "Get profile: image = " + img);
                    pref.edit().putString("image", img).commit();
                }

                // The callback fires only after the present fields have been committed, so the
                // caller can read them from the preferences straight away.
                listener.onLoginSuccess();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("login", "JSON Fail");
        }
    }

    @Override
    public void onLoginError(String error) {
        // Passes the service's error text straight to the caller's onLoginFail.
        listener.onLoginFail(error);
    }

    @Override
    public void onCanceled() {

    }

    @Override
    public void onLogoutRespond(boolean isSuccess, String logoutStatus) {

    }

    @Override
    public void onRefreshAccessToken(boolean isSuccess) {

    }

    /**
     * Callback the calling screen implements to learn the outcome of login.
     */
    public interface LoginJsonListner {
        void onLoginFail(String str);

        void onResponseEror(String str);

        void onLoginSuccess();
    }
}
