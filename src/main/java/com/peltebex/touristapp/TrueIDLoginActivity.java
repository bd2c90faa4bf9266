/*
 * Runs the external login service and turns its result into stored profile data and navigation.
 * onCreate picks logout, register or login from the intent's boolean extras. It leaves for the
 * main screen at once if "logged" is already set, then records the "from" extra. The service
 * answers through the listener callbacks. On success, the callback writes logged, visited and the
 * profile fields to the "appstate" preferences. It then either returns RESULT_OK to the privilege
 * or profile screen that asked, or opens the main screen in a fresh task. An error shows a dialog
 * that closes the screen, and logout or cancel also close it.
 */
package com.peltebex.touristapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.vellelia.truelifelogin.authentication.LoginService;
import com.vellelia.truelifelogin.interfaces.LoginServiceListener;

import org.json.JSONException;
import org.json.JSONObject;

public class TrueIDLoginActivity extends AppCompatActivity implements LoginServiceListener {

    private LoginService mLoginService;
    private int pageNum;

    private String regisText;
    private String regisEnabled;
    /**
     * Name of the screen that asked for login, taken from the "from" extra; null means the main
     * screen opens after success.
     */
    private String requestFromFragment;
    private static final String IMAGE_URL = "http://images.example/firstpage/page_portrait_%d.png";
    private static final String URL = "http://config.example/json/tourist_app/iphone/1.0.json";

    Context context;
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_true_idlogin);

        context = getApplicationContext();
        // The same preference file the intro screen reads.
        pref = context.getSharedPreferences("appstate", Context.MODE_PRIVATE);
        mLoginService = new LoginService(this);

        mLoginService.getAccessToken();
        mLoginService.getRefreshToken();

        boolean logout = getIntent().getBooleanExtra("logout", false);
        boolean register = getIntent().getBooleanExtra("register", false);

        // Logout takes priority over register. When neither extra is set, a normal login starts,
        // with "en" as its argument.
        if (logout) {
            mLoginService.logout();
        } else if (register) {
            mLoginService.register("en");
        } else {
            mLoginService.login("en");
        }

        boolean isLogged = pref.getBoolean("logged", false);
        // This check runs after the service call has started. finish() does not end onCreate, so
        // the extras below are still read.
        if(isLogged){
            Intent i = new Intent(context, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }

        // check which screen requested the login
        Bundle extras = getIntent().getExtras();
        // When extras exist but have no "from" key, the field keeps its default null.
        if(extras == null) {
            requestFromFragment= null;
        } else if (extras.containsKey("from")) {
            requestFromFragment = extras.getString("from");
        }
    }

    @Override
    public void onLoginSuccess(String accessToken, int statusCode) {
        Log.i("login", "Login success");
        // Each flag and field is saved with its own synchronous commit, so all are written before
        // navigation.
        pref.edit().putBoolean("logged", true).commit();
        pref.edit().putBoolean("visited", true).commit(); //if true it will skip the intro page

        try {
            // The accessToken string is parsed as a JSON profile object. A parse error is only
            // logged, and the navigation below still happens.
            JSONObject json = new JSONObject(accessToken);
            // A response with an "error" key stores no profile fields, though the two flags above
            // are already set.
            if (!json.has("error")){
                String uid;
                String display_name;
                String email;
                String image;

                // Each field is stored only when present, so a value from an earlier login stays
                // if this response lacks it.
                if (json.has("uid")) {
                    uid = json.getString("uid");
                    Log.i("login", "Get profile: UID = " + uid);
                    pref.edit().putString("uid", uid).commit();
                }

                if (json.has("display_name")) {
                    display_name = json.getString("display_name");
                    Log.i("login", "Get profile: Name = " + display_name);
                    pref.edit().putString("display_name", display_name).commit();
                }

                if (json.has("email")) {
                    email = json.getString("email");
                    Log.i("login", "Get profile: email = " + email);
                    pref.edit().putString("email", email).commit();
                }

                if (json.has("image")) {
                    image = json.getString("image");
                    Log.i("login", "Get profile: image = " + image);
                    pref.edit().putString("image", image).commit();
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("login", "JSON Fail");
        }



        // return to the requesting screen, or open the main screen

        if (requestFromFragment!= null && requestFromFragment.matches("privilege")){
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        } else if (requestFromFragment!= null && requestFromFragment.matches("profile")){
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);

            finish();
        }else {
            Intent i = new Intent(context, MainActivity.class);
            // NEW_TASK with CLEAR_TASK drops the existing back stack, so back from the main screen
            // does not return here.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onLoginError(String errorMessage) {
        // errorMessage is not shown; the dialog text is fixed.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Login with TrueID Fail");
        alertBuilder.setMessage("Please try to login again.")
                .setIcon(R.drawable.appicon)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Closes the login screen once the dialog is dismissed with OK.
                        finish();
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    @Override
    public void onFindTrueIDApp(boolean isFind) {

    }

    @Override
    public void onLogoutRespond(boolean success, String errorMessage) {
        finish();
    }

    @Override
    public void onRefreshAccessToken(boolean success) {

    }

    @Override
    public void onCanceled() {
        // A cancel in the service is handled like pressing back, which finishes this screen.
        onBackPressed();
    }

    @Override
    protected void onResume() {
        // Forwards the resume event to the service before the superclass call.
        mLoginService.onResume();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
