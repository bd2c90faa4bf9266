/*
 * Shows one privilege in detail: its full-size image and, if present, a USSD code with an action
 * button. The Bundle given to newInstance supplies the "image", "ussd" and "pack_code" strings,
 * and onCreateView uses them to pick which icon shows, whether the button dials the code or looks
 * up the phone number, and how the image loads. The image is fitted to MainActivity.screenWidth.
 * It is loaded on creation, again one second later, and again on each swipe refresh, each time
 * through the imageTarget field. checkPhoneNumber asks the server for the phone number only while
 * none is stored and the device is not on Wi-Fi, then saves it under "phoneNumber".
 */
package com.peltebex.touristapp.privilege;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.SharedPreference;
import com.peltebex.touristapp.utils.TrueTextView;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The arguments must carry non-null "image", "ussd" and "pack_code" strings, because onCreateView
 * calls isEmpty on each and a missing key throws.
 */
public class NewPrivilegeDetailFragment extends Fragment {

    View v;
    TextView title, privilegeUssdTv, pleaseMsg;
    LinearLayout ussdLayout;
    ImageView privilegeFullImageView;
    PhotoViewAttacher mAttacher;
    /** Picasso holds a target weakly: the image being loaded keeps its own here. */
    Target imageTarget;
    /**
     * Handler bound to the looper of the thread that constructs the fragment; it runs the
     * one-second image reload.
     */
    Handler handle = new Handler();
    private Context mContext;
    private SharedPreferences pref;
    private NetworkConnection connection;
    RequestQueue queue;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * These are read from the arguments in onCreateView. imageUrl is also read later by the
     * delayed reload and by swipe refresh.
     */
    String imageUrl, ussd, pack_code;

    View action;

    RelativeLayout backBtn, applyButton;
    ImageView   privilegePhoneIv;
    TrueTextView privilegeRedeemTv;

    public static final String CHECK_TOURIST_SIM_URL = "http://api-dev.example/backend/api/profile/index/";
    /**
     * Queried by checkPhoneNumber; the JSON reply is read for "status" and "msisdn".
     */
    public static final String GET_PHONE_NUMBER_URL = "http://api.example/api/phone.php";


    /**
     * The bundle becomes the fragment's arguments, which is where onCreateView later reads its
     * three strings.
     */
    public static NewPrivilegeDetailFragment newInstance(Bundle privilegeData){
        NewPrivilegeDetailFragment newPrivilegeDetailFragment = new NewPrivilegeDetailFragment();
        newPrivilegeDetailFragment.setArguments(privilegeData);
        return newPrivilegeDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the application context rather than the activity; Picasso, the request queue and
        // the preference calls all use it.
        mContext = getActivity().getApplicationContext();
        pref = mContext.getSharedPreferences("appstate", Context.MODE_PRIVATE);
        connection = new NetworkConnection(mContext, getActivity());
        // A queue owned by this fragment; in this file only checkPhoneNumber adds to it.
        queue = Volley.newRequestQueue(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Hides MainActivity's tab bar while the detail screen is up.
        final FragmentTabHost tabHost = MainActivity.tabHost;
        tabHost.getTabWidget().setVisibility(View.GONE);

        MainActivity.setTitleBar(getResources().getString(R.string.privilege));

        // Shows the shared back button and returns it so its click can be set here. This local,
        // not the backBtn field, gets the listener.
        final RelativeLayout backBtn = MainActivity.setShowBackBtn(true);


        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the back button first, then sends a full down/up pair of BACK key events
                // so the activity handles it as a normal back press.
                MainActivity.setShowBackBtn(false);
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

            }
        });



        v = inflater.inflate(R.layout.new_privilege_detail_fragment, container, false);

        privilegeUssdTv = (TextView) v.findViewById(R.id.privilegeUssdTv);
        applyButton = (RelativeLayout) v.findViewById(R.id.applyButton);
        privilegeFullImageView = (ImageView) v.findViewById(R.id.privilegeFull);
        ussdLayout = (LinearLayout) v.findViewById(R.id.ussd_layout);
        pleaseMsg = (TextView) v.findViewById(R.id.please_click_message);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.new_privilege_swiperefresh);


        privilegePhoneIv =  (ImageView) v.findViewById(R.id.privilege_phone_iv);
        privilegeRedeemTv = (TrueTextView) v.findViewById(R.id.privilege_redeem_tv);


        imageUrl = getArguments().getString("image");
        ussd = getArguments().getString("ussd");
        pack_code = getArguments().getString("pack_code");

        // An empty pack_code shows the phone icon; otherwise the redeem label shows. The
        // non-dialable branch below sets the same pair again.
        if(pack_code.isEmpty()){
            privilegePhoneIv.setVisibility(View.VISIBLE);
            privilegeRedeemTv.setVisibility(View.GONE);
        }
        else{
            privilegePhoneIv.setVisibility(View.GONE);
            privilegeRedeemTv.setVisibility(View.VISIBLE);
        }

        // With no USSD code, the code row and the hint are hidden and the apply button gets no
        // listener.
        if (ussd.isEmpty()) {
            ussdLayout.setVisibility(View.GONE);
            pleaseMsg.setVisibility(View.GONE);
        } else {

            String encodedHash = Uri.encode(ussd);


            // charAt(0) and charAt(length - 1) cannot go out of range here, because ussd is
            // non-empty in this branch.
            String firstLetter = Character.toString(ussd.charAt(0));
            String lastLetter = Character.toString(ussd.charAt(ussd.length() - 1));

            Uri.encode(lastLetter);

            // A dialable USSD code starts with '*' and ends with '#'
            if (firstLetter.equals("*") && lastLetter.equals("#")) {
                // For example, "*123#" passes and is shown as is, while "123" falls to the else
                // branch.
                privilegeUssdTv.setText(getArguments().getString("ussd"));

                applyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Uri.encode leaves '*' as it is but turns '#' into "%23", so the dialer
                        // gets the whole code instead of '#' starting a URI fragment. ACTION_DIAL
                        // only opens the dialer and does not place the call.
                        String encodedHash = Uri.encode(ussd);
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + encodedHash));
                        startActivity(intent);


                    }
                });
            } else {

                // The code is not dialable but its text is still shown. With no pack code the
                // apply button is hidden; with a pack code, a tap on it starts the phone number
                // lookup.
                if(pack_code.isEmpty()){
                    privilegePhoneIv.setVisibility(View.VISIBLE);
                    privilegeRedeemTv.setVisibility(View.GONE);
                    pleaseMsg.setVisibility(View.GONE);
                    privilegeUssdTv.setText(ussd);
                    applyButton.setVisibility(View.GONE);
                }
                else{
                    privilegePhoneIv.setVisibility(View.GONE);
                    privilegeRedeemTv.setVisibility(View.VISIBLE);
                    pleaseMsg.setVisibility(View.GONE);
                    privilegeUssdTv.setText(ussd);
                    applyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkPhoneNumber();
                        }
                    });
                }

            }
        }

        // The target width in pixels for every load, captured as final so the anonymous targets
        // can read it.
        final int width = MainActivity.screenWidth;

        // Adds pinch-zoom to the full image view.
        mAttacher = new PhotoViewAttacher(privilegeFullImageView);

        // With no image URL a bundled drawable is shown, and neither the Target path nor the
        // delayed reload runs.
        if(imageUrl.isEmpty()){
            Picasso.with(mContext).load(R.drawable.page_holder_inner_no_images_inner).placeholder(R.drawable.page_holder_inner_privilege).into(privilegeFullImageView);
        }else {
            // Loads into a Target instead of the view, so onBitmapLoaded can size the view before
            // setting the bitmap.
            Picasso.with(mContext)
                    .load(imageUrl)
                    .error(R.drawable.page_holder_inner_no_images_inner)
                    .placeholder(R.drawable.page_holder_inner_privilege)
                    .into(imageTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {


                            // The bitmap's height divided by its width. For example, a bitmap 800
                            // wide and 400 high gives 0.5, so on a 1080-pixel screen the view
                            // becomes 1080 by 540.
                            float testRatio = (float) bitmap.getHeight()/bitmap.getWidth();

                            float imageHeight = (float)width * testRatio;

                            // The cast needs the view's layout params to be MarginLayoutParams,
                            // which depends on the view's parent in the layout.
                            ViewGroup.MarginLayoutParams marginLayoutParams
                                    = (ViewGroup.MarginLayoutParams) privilegeFullImageView.getLayoutParams();

                            // The cast to int truncates, so a height of 540.9 becomes 540.
                            marginLayoutParams.height = (int)imageHeight;
                            marginLayoutParams.width = width;

                            privilegeFullImageView.setLayoutParams(marginLayoutParams);
                            privilegeFullImageView.setImageBitmap(bitmap);


                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            // Only logs. errorDrawable is not applied, so the view keeps whatever
                            // it showed before.
                            Log.i("test12", "onBitmapFailed");
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });

            // Load the image once more after a second
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {


                    // Assigning a new target to imageTarget drops the field's hold on the first
                    // one. This reload then sizes the view the same way as the first load.
                    Picasso.with(mContext)
                            .load(imageUrl)
                            .error(R.drawable.page_holder_inner_no_images_inner)
                            .placeholder(R.drawable.page_holder_inner_privilege)
                            .into(imageTarget = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                                    float testRatio = (float) bitmap.getHeight()/bitmap.getWidth();


                                    float imageHeight = (float)width * testRatio;

                                    ViewGroup.MarginLayoutParams marginLayoutParams
                                            = (ViewGroup.MarginLayoutParams) privilegeFullImageView.getLayoutParams();

                                    marginLayoutParams.height = (int)imageHeight;
                                    marginLayoutParams.width = width;

                                    privilegeFullImageView.setLayoutParams(marginLayoutParams);
                                    privilegeFullImageView.setImageBitmap(bitmap);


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
            }, 1000);
        }



        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (imageUrl.isEmpty()) {
                    // Nothing to load: Picasso refuses an empty path.
                    swipeRefresh.setRefreshing(false);
                    return;
                }
                // This load has no placeholder or error drawable, so the current image stays until
                // the new bitmap arrives.
                Picasso.with(mContext).load(imageUrl).into(imageTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {


                        float testRatio = (float) bitmap.getHeight()/bitmap.getWidth();

                        float imageHeight = (float)width * testRatio;

                        ViewGroup.MarginLayoutParams marginLayoutParams
                                = (ViewGroup.MarginLayoutParams) privilegeFullImageView.getLayoutParams();

                        marginLayoutParams.height = (int)imageHeight;
                        marginLayoutParams.width = width;

                        privilegeFullImageView.setLayoutParams(marginLayoutParams);
                        privilegeFullImageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        Log.i("test12", "onBitmapFailed");
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });

                // Stops the refresh spinner right away, before the asynchronous Picasso load has
                // finished.
                swipeRefresh.setRefreshing(false);

            }
        });

        return v;
    }


    /**
     * Does anything only when no phone number is stored yet; once one is stored, the apply button
     * has no effect.
     */
    private void checkPhoneNumber(){
        if(SharedPreference.getPreference(mContext, "phoneNumber").isEmpty()){
            if(connection.isConnectingToInternet()){
                // Connected, but over Wi-Fi: the number cannot be looked up there, so a dialog
                // explains this and no request is sent.
                ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mWifi.isConnected()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Cannot get phone number ! \n\nPlease use TruemoveH 4G/3G network to get your phone number.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                    // findViewById on the dialog works only after show() has built its views; the
                    // message text is then centred.
                    TextView txtView = (TextView) alert.findViewById(android.R.id.message);
                    txtView.setGravity(Gravity.CENTER);

                }
                else{
                    // On mobile data the number is fetched. A "status" of "yes" stores "msisdn"
                    // under "phoneNumber", so later taps skip the lookup.
                    JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, GET_PHONE_NUMBER_URL, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {

                                // matches() takes a regex, but for the plain pattern "yes" it
                                // behaves like an exact equals.
                                if(response.getString("status").matches("yes")){
                                    String phoneNumber = response.getString("msisdn");
                                    SharedPreference.setPreference(mContext,"phoneNumber",phoneNumber);
                                    Log.i("test", "phoneNumber: "+phoneNumber);
                                }
                                else{
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage("There is some problems. Please try again.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }

                            } catch (JSONException e) {
                                // A reply missing "status", or missing "msisdn" when the status is
                                // "yes", ends here and is only logged.
                                e.printStackTrace();
                                Log.e("login","JSON Fail");
                            }

                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network errors and timeouts are only logged; the user sees no
                            // dialog.
                            Log.i("privilegeDetail", "Response error : " + error.getMessage());

                        }
                    });

                    // A 30-second timeout with zero retries: one attempt, then the error listener
                    // runs.
                    int socketTimeout = 30000;// 30 seconds
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                    jsonRequest.setRetryPolicy(policy);
                    queue.add(jsonRequest);

                }
            }
            else{


                // With no connection at all, the user is only told to go online.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Connect to the internet to get your number.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

            }
        }
    }

}
