/*
 * Shows one privilege offer: a full-width image, its code text and an action button whose
 * behaviour depends on the "ussd" and "pack_code" intent extras. A code that starts with * and
 * ends with # makes the button open the dialer. A non-empty pack code makes it start a redeem
 * chain: checkAllConditions shows a blocking progress dialog, checkPhoneNumber finds the phone
 * number (from preferences on Wi-Fi, from a server request otherwise), checkTouristSim asks the
 * server whether that number qualifies, and startRedeemActivity opens RedeemActivity for a result.
 * The image goes through Picasso into the shared imageTarget field. It loads in onCreate, again
 * one second later, and on pull-to-refresh. checkRedeemed greys out the button when stored data
 * shows this pack code already redeemed for the stored number.
 */
package com.peltebex.touristapp.privilege;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.SharedPreference;
import com.peltebex.touristapp.utils.TrueTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class NewPrivilegeDetail extends ActionBarActivity {
    /**
     * The custom action bar view, the same view onCreate reads as actionBarView.
     */
    View action;
    LinearLayout ussdLayout;
    TextView privilegeUssdTv, pleaseMsg;
    RelativeLayout applyButton;
    /**
     * Adds PhotoView pinch-zoom gestures to the full image view. It is created before any image
     * load starts.
     */
    PhotoViewAttacher mAttacher;
    /** Picasso holds a target weakly: the image being loaded keeps its own here. */
    Target imageTarget;
    ImageView privilegePhoneIv, privilegeFullImageView;
    /**
     * Both are read straight from intent extras and then have isEmpty called on them, so the
     * launching code must supply both extras, even if only as empty strings.
     */
    String imageUrl, ussd;
    /**
     * Created only in checkAllConditions. Every later step of the redeem chain calls dismiss on
     * it, so those steps must only run after checkAllConditions.
     */
    ProgressDialog loadDialog;
    RelativeLayout backBtn;
    /**
     * Set to true only by the log-in button in checkTrueID and never reset in this class.
     */
    public static boolean mustLogin = false;
    private SwipeRefreshLayout swipeRefresh;
    TrueTextView privilegeRedeemTv;
    TextView title;
    /**
     * Static, so the values outlive this screen and each new instance overwrites them.
     * checkRedeemed uses pack_code as its lookup key.
     */
    public static String privilegeID, privilegeTitle;
    public static String pack_code;
    /**
     * One Volley queue per instance. Both the phone-number request and the eligibility request go
     * through it.
     */
    RequestQueue queue;
    private NetworkConnection connection;
    public static final String GET_PHONE_NUMBER_URL = "http://app.example/api/phone.php";
    public static final String CHECK_TOURIST_SIM_URL = "http://app-dev.example/backend/api/profile/index/";
    /**
     * Created on the main thread, so the delayed image reload runs on the UI thread.
     */
    Handler handle = new Handler();
    /**
     * The "appstate" preferences. checkTrueID reads the "logged" flag from them.
     */
    private SharedPreferences pref;
    /**
     * Request code passed to startActivityForResult. onActivityResult matches on it to know the
     * redeem screen is answering.
     */
    private int REDEEM_SUCCESS = 789;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = getSharedPreferences("appstate", Context.MODE_PRIVATE);

        connection = new NetworkConnection(this, this);
        queue = Volley.newRequestQueue(this);

        setContentView(R.layout.activity_new_privilege_detail);

        ActionBar actionBar = getSupportActionBar();
        // Inflated with no parent, so its size comes from the layout params passed to
        // setCustomView below. The custom view replaces the default title and home icon.
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_actionbar, null);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Returns the view just passed to setCustomView, so title and back button lookups search
        // the inflated layout.
        View actionBarView = getSupportActionBar().getCustomView();
        action = getSupportActionBar().getCustomView();
        title = (TextView) actionBarView.findViewById(R.id.title_text);
        title.setText(getResources().getString(R.string.privilege));

        backBtn = (RelativeLayout) actionBarView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        backBtn.setVisibility(View.VISIBLE);

        privilegeUssdTv = (TextView) findViewById(R.id.privilegeUssdTv);
        applyButton = (RelativeLayout) findViewById(R.id.applyButton);
        privilegeFullImageView = (ImageView) findViewById(R.id.privilegeFull);
        ussdLayout = (LinearLayout) findViewById(R.id.ussd_layout);
        pleaseMsg = (TextView) findViewById(R.id.please_click_message);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.new_privilege_swiperefresh);
        privilegePhoneIv = (ImageView) findViewById(R.id.privilege_phone_iv);
        privilegeRedeemTv = (TrueTextView) findViewById(R.id.privilege_redeem_tv);

        Intent intent = getIntent();
        imageUrl = intent.getStringExtra("image");
        ussd = intent.getStringExtra("ussd");
        privilegeID = intent.getStringExtra("privilegeId");
        pack_code = intent.getStringExtra("pack_code");
        privilegeTitle = intent.getStringExtra("title");

        // Empty pack code shows a phone icon; any other pack code shows the redeem label. The ussd
        // branch below can set these again.
        if (pack_code.isEmpty()) {
            // ussd
            privilegePhoneIv.setVisibility(View.VISIBLE);
            privilegeRedeemTv.setVisibility(View.GONE);
        } else {
            // redeem
            privilegePhoneIv.setVisibility(View.GONE);
            privilegeRedeemTv.setVisibility(View.VISIBLE);
        }

        // An empty code hides the code row and the hint. Otherwise the first and last characters
        // pick the mode: "*123#" is dialled. "ABC1" with a pack code becomes a redeem. "ABC1"
        // without a pack code is only shown as text, and the button is hidden.
        if (ussd.isEmpty()) { // data
            ussdLayout.setVisibility(View.GONE);
            pleaseMsg.setVisibility(View.GONE);
        } else { // ussd or coupon
            String encCoded = Uri.encode(ussd);
            String firstUSSDLetter = Character.toString(ussd.charAt(0));
            String lastUSSDLetter = Character.toString(ussd.charAt(ussd.length() - 1));
            String encCodedL = Uri.encode(lastUSSDLetter);

            // if it starts with * and end with #, it's ussd
            if (firstUSSDLetter.equals("*") && lastUSSDLetter.equals("#")) {
                privilegeUssdTv.setText(intent.getStringExtra("ussd"));

                applyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uri.encode escapes '#' as %23 and leaves '*' as is, so "*123#" becomes
                        // "tel:*123%23". An unescaped '#' would be read as a URI fragment and cut
                        // off.
                        String encCoded = Uri.encode(ussd);
                        // ACTION_DIAL only fills in the dialer. The user still presses call, so no
                        // call permission is needed.
                        Intent intent = new Intent("android.intent.action.DIAL");
                        intent.setData(Uri.parse("tel:" + encCoded));
                        startActivity(intent);
                    }
                });
            } else { // coupon
                if (pack_code.isEmpty()) {
                    privilegePhoneIv.setVisibility(View.VISIBLE);
                    privilegeRedeemTv.setVisibility(View.GONE);
                    pleaseMsg.setVisibility(View.GONE);
                    privilegeUssdTv.setText(ussd);
                    applyButton.setVisibility(View.GONE);
                } else {
                    // coupon
                    privilegePhoneIv.setVisibility(View.GONE);
                    privilegeRedeemTv.setVisibility(View.VISIBLE);
                    pleaseMsg.setVisibility(View.GONE);
                    privilegeUssdTv.setText(ussd);

                    applyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts the redeem chain; the progress dialog stays up until one of
                            // its branches dismisses it.
                            checkAllConditions();
                        }
                    });
                }
            }
        }

        // Screen width in pixels, read once and kept final so that the Picasso callbacks below can
        // size the image with it.
        Display displays = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        displays.getSize(size);
        final int width = size.x;

        mAttacher = new PhotoViewAttacher(privilegeFullImageView);

        // With an empty URL the placeholder drawable is loaded straight into the view. The resize
        // callback is not used and the swipe refresh stays enabled.
        if (!imageUrl.isEmpty()) {
            Picasso.with(this).load(imageUrl).error(R.drawable.page_holder_inner_no_images_inner).placeholder(R.drawable.page_holder_inner_privilege).into(imageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Keeps the bitmap's aspect ratio at full screen width. For example, an
                    // 800x600 bitmap on a 1080-pixel-wide screen gives a ratio of 0.75 and a
                    // height of 810.
                    float imageRatio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
                    float heightFloat = (float) width * imageRatio;

                    // The cast needs the image view's parent layout to supply MarginLayoutParams.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) privilegeFullImageView.getLayoutParams();
                    params.height = (int) heightFloat;
                    params.width = width;
                    privilegeFullImageView.setLayoutParams(params);

                    privilegeFullImageView.setImageBitmap(bitmap);
                    // Once an image is shown, pull-to-refresh is turned off. Refreshing is only
                    // possible while the image has not loaded.
                    swipeRefresh.setEnabled(false);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.i("test12", "onBitmapFailed");
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });
        } else
            Picasso.with(this).load(R.drawable.page_holder_inner_no_images_inner).placeholder(R.drawable.page_holder_inner_privilege).into(privilegeFullImageView);

        // After 1000 ms the same load runs again with an identical callback, and imageTarget is
        // replaced. Nothing is loaded when the URL is empty.
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!imageUrl.isEmpty()) {
                    Picasso.with(NewPrivilegeDetail.this).load(imageUrl).error(R.drawable.page_holder_inner_no_images_inner).placeholder(R.drawable.page_holder_inner_privilege).into(imageTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            float imageRatio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
                            float heightFloat = (float) width * imageRatio;

                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) privilegeFullImageView.getLayoutParams();
                            params.height = (int) heightFloat;
                            params.width = width;

                            privilegeFullImageView.setLayoutParams(params);
                            privilegeFullImageView.setImageBitmap(bitmap);
                            swipeRefresh.setEnabled(false);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            Log.i("test12", "onBitmapFailed");
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
                }
            }
        }, 1000);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (imageUrl.isEmpty()) {
                    // Nothing to load: Picasso refuses an empty path.
                    swipeRefresh.setRefreshing(false);
                    return;
                }
                // The refresh load sets no placeholder or error drawable, so a failed refresh
                // leaves the current image as it is.
                Picasso.with(NewPrivilegeDetail.this).load(imageUrl).into(imageTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        float imageRatio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
                        float heightFloat = (float) width * imageRatio;

                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) privilegeFullImageView.getLayoutParams();
                        params.height = (int) heightFloat;
                        params.width = width;
                        privilegeFullImageView.setLayoutParams(params);

                        privilegeFullImageView.setImageBitmap(bitmap);
                        swipeRefresh.setEnabled(false);

                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        Log.i("test12", "onBitmapFailed");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });

                // The spinner stops as soon as the load is queued, not when it finishes.
                swipeRefresh.setRefreshing(false);
            }
        });

        // Runs last, after the button listeners are set. Disabling the button here overrides the
        // setup above.
        checkRedeemed();
    }

    /**
     * Parses the stored "newFreePackJSONObject" string as an object that maps pack codes to arrays
     * of phone numbers. For example, {"P1":["A","B"]} with stored number "B" and pack code "P1"
     * disables the button. A stored string that isn't valid JSON throws JSONException, which is
     * caught, and the button stays enabled.
     */
    private void checkRedeemed() {
        JSONObject store = null;
        try {
            store = new JSONObject(SharedPreference.getPreference(NewPrivilegeDetail.this, "newFreePackJSONObject"));

            if (store.has(pack_code)) {
                JSONArray pack_code_array = store.getJSONArray(pack_code);
                String phoneNumber = SharedPreference.getPreference(NewPrivilegeDetail.this, "phoneNumber");

                for (int i = 0; i < pack_code_array.length(); i++) {
                    // get returns an Object and equals compares it with a String, so only string
                    // entries can match. A number stored as a JSON number never matches.
                    if (pack_code_array.get(i).equals(phoneNumber)) {
                        applyButton.setEnabled(false);
                        applyButton.setClickable(false);
                        applyButton.setBackgroundResource(R.drawable.rounded_privilege_grey_btn_bg);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ProgressDialog.show already displays the dialog. Making it non-cancelable keeps the user
     * from leaving it while the requests run.
     */
    private void checkAllConditions() {
        loadDialog = ProgressDialog.show(this, "", "Please wait...", true);
        loadDialog.setCancelable(false);
        loadDialog.show();

        checkPhoneNumber();
    }

    /**
     * Three branches. Without internet it shows an alert. On Wi-Fi it relies only on the phone
     * number cached in preferences and alerts when there is none. Otherwise it asks the server for
     * the number and caches the returned "msisdn" before checkTouristSim.
     */
    private void checkPhoneNumber() {
        if (connection.isConnectingToInternet()) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mWifi.isConnected()) {
                if (!SharedPreference.getPreference(this, "phoneNumber").isEmpty()) {
                    checkTouristSim();
                } else {
                    loadDialog.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Please connect your mobile phone with TrueMove-H 3G/4G network.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();

                    // Looked up only after show, because an AlertDialog builds its message view
                    // when it is first shown.
                    TextView message = (TextView) alert.findViewById(android.R.id.message);
                    message.setGravity(Gravity.CENTER);
                }
            } else {
                final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, getResources().getString(R.string.url_for_get_phone_number),
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    String responseS = response.toString();
                                    Log.i("checkPhoneNumber", responseS);

                                    // matches treats "yes" as a regex over the whole string, so
                                    // this is an exact comparison: "Yes" or "yes " fall to the
                                    // alert branch.
                                    if (response.getString("status").matches("yes")) {
                                        String phoneNumber = response.getString("msisdn");
                                        SharedPreference.setPreference(NewPrivilegeDetail.this, "phoneNumber", phoneNumber);
                                        Log.i("test", "phoneNumber: " + phoneNumber);
                                        checkTouristSim();
                                    } else {
                                        loadDialog.dismiss();

                                        final AlertDialog.Builder builder = new AlertDialog.Builder(NewPrivilegeDetail.this);
                                        builder.setMessage("Please connect your mobile phone with TrueMove-H 3G/4G network.")
                                                .setCancelable(false)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                    }
                                                });
                                        final AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                } catch (final JSONException e) {
                                    loadDialog.dismiss();
                                    e.printStackTrace();
                                    Log.e("login", "JSON Fail");
                                }

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        loadDialog.dismiss();
                        Log.i("privilegeDetail", "Response error : " + error.getMessage());

                        // Only a timeout with no response gets an alert. Every other error just
                        // dismisses the progress dialog without a message.
                        if (error.networkResponse == null) {
                            if (error.getClass().equals(TimeoutError.class)) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(NewPrivilegeDetail.this);
                                builder.setMessage("Connection time out. Please try again.")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                            }
                                        });
                                final AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }
                });

                final int socketTimeout = 30000; // 30 seconds
                // 30-second socket timeout and zero retries, so each request is tried exactly
                // once.
                final RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsonRequest.setRetryPolicy(policy);
                queue.add(jsonRequest);
            }
        } else {
            loadDialog.dismiss();

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please connect internet.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void checkTouristSim() {
        // The resource base URL with the cached phone number and "?page=privilege" appended, so
        // number "123" gives base + "123?page=privilege". The number is whatever was last stored
        // under "phoneNumber".
        String URLToUse = getResources().getString(R.string.url_for_check_tourist_sim) + SharedPreference.getPreference(this, "phoneNumber") + "?page=privilege";
        Log.i("privilegeDetail", "URLToUse : " + URLToUse);

        final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, URLToUse,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String responseS = response.toString();
                            Log.i("checkPhoneNumber", responseS);

                            // On "yes" the progress dialog is dismissed by startRedeemActivity.
                            // Otherwise the server's own "message" text is shown.
                            if (response.getString("status").matches("yes")) {
                                startRedeemActivity();
                            } else {
                                loadDialog.dismiss();

                                // The reply needs a "message" field. Without it a JSONException is
                                // thrown, and the dialog is dismissed with no alert.
                                String message = response.getString("message");

                                final AlertDialog.Builder builder = new AlertDialog.Builder(NewPrivilegeDetail.this);
                                builder.setMessage(message)
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                            }
                                        });
                                final AlertDialog alert = builder.create();
                                alert.show();
                            }
                        } catch (final JSONException e) {
                            loadDialog.dismiss();
                            e.printStackTrace();
                            Log.e("login", "JSON Fail");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.i("privilegeDetail", "Response error : " + error.getMessage());
                loadDialog.dismiss();

                // Unlike the phone-number request, any error other than a response-less timeout
                // gets a generic connection alert here.
                if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(NewPrivilegeDetail.this);
                    builder.setMessage("Connection time out. Please try again.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(NewPrivilegeDetail.this);
                    builder.setMessage("Connection error. Please check your internet connection.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        final int socketTimeout = 30000; // 30 seconds
        final RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);
        queue.add(jsonRequest);
    }

    /**
     * Checks the "logged" flag in appstate preferences. When set, it closes this screen and opens
     * the redeem screen. Otherwise it offers a log-in dialog whose button closes this screen, sets
     * mustLogin and calls MainActivity.loginAccount. It dismisses loadDialog, so
     * checkAllConditions must have run first.
     */
    private void checkTrueID() {
        if (pref.getBoolean("logged", false)) {
            loadDialog.dismiss();

            finish();
            startRedeemActivity();
        } else {
            loadDialog.dismiss();

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please log in to TrueID.")
                    .setCancelable(false)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton("Log In", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            finish();
                            mustLogin = true;
                            MainActivity.loginAccount();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Dismisses the progress dialog here, so every path into the redeem screen clears it. The
     * launch uses REDEEM_SUCCESS so that onActivityResult can recognise the answer.
     */
    private void startRedeemActivity() {
        loadDialog.dismiss();
        Intent intent = new Intent(NewPrivilegeDetail.this, RedeemActivity.class);
        startActivityForResult(intent, REDEEM_SUCCESS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends the analytics event on every resume, not only on creation. It reads the extra
        // again rather than the static privilegeID, which another instance may have overwritten.
        AnalyticsApplication.sendGaPrivilege("Android", "D", getIntent().getStringExtra("privilegeId"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful redeem closes this screen. A cancelled redeem returns to the detail
        // view.
        if (requestCode == REDEEM_SUCCESS && resultCode == RESULT_OK) {
            finish();
        }
    }
}
