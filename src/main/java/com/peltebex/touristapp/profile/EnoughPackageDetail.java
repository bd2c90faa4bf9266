/*
 * Shows one data package described by the launching Intent's extras and lets the user buy it,
 * either by dialling a USSD code or by posting a purchase request to the server. onCreate sets up
 * the custom action bar and views, picks which purchase control to show from the "pack_code"
 * extra, then fills in the phone number, package text and terms. The server path goes through
 * confirmBuyPackage, which opens a blocking progress dialog and then calls buyPackage; the Volley
 * callbacks dismiss that dialog and report the result. A successful purchase sets the
 * "reloadPackageList" preference and, once the user taps OK, finishes with RESULT_OK.
 */
package com.peltebex.touristapp.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.SharedPreference;
import com.peltebex.touristapp.utils.TrueTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnoughPackageDetail extends ActionBarActivity {

    TrueTextView enoughPhoneNumber, enoughPackageTitle, enoughPackagePriceDay, enoughPackageDetail;
    TrueTextView enoughShowTerms;
    private String packageId;


    private NetworkConnection connection;
    private AppUtils appUtils;

    /**
     * Created only after the user confirms a purchase; every buyPackage callback dismisses it, so
     * buyPackage must not run before it is assigned.
     */
    ProgressDialog loadDialog;
    AlertDialog.Builder confirmBuyPackagebuilder;
    /**
     * Text for the terms dialog, set by loadTerms; it stays null when the terms link is hidden.
     */
    private String termsDetail;


    private JSONArray packageJSONArray;

    public static final String POST_BUY_PACKAGE_URL = "http://api-dev.example/backend/api/package/buy";

    /**
     * Created once in onCreate; buyPackage adds its purchase request here.
     */
    RequestQueue queue;
    Button enoughBuyBtn;

    RelativeLayout enoughApplyPackageButton;
    TrueTextView enoughUssdTv;
    LinearLayout enoughUssdBuyLayout;

    View action;
    TextView title;
    RelativeLayout backBtn;
    /**
     * USSD code from the "ussd" extra; it is shown on screen and dialled by the apply button.
     */
    private String ussd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enough_package_detail);

        queue = Volley.newRequestQueue(this);
        connection = new NetworkConnection(this,this);
        appUtils = new AppUtils(this,this);

        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_actionbar, null);

        // The standard title and home icon are turned off so the inflated layout_actionbar view
        // fills the whole bar, including its own title text and back button.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);

        actionBar.setCustomView(v, new
                ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        View actionBarView = getSupportActionBar().getCustomView();
        action = getSupportActionBar().getCustomView();
        title = (TextView) actionBarView.findViewById(R.id.title_text);
        title.setText(getResources().getString(R.string.buy_package));
        backBtn = (RelativeLayout) actionBarView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom back button just closes this screen and sets no result, so the caller
                // does not see a RESULT_OK.
                finish();
            }
        });
        backBtn.setVisibility(View.VISIBLE);


        enoughPhoneNumber =(TrueTextView) findViewById(R.id.enough_phone_number);
        enoughPackageTitle =(TrueTextView) findViewById(R.id.enough_package_title);
        enoughPackagePriceDay =(TrueTextView) findViewById(R.id.enough_package_price_day);
        enoughPackageDetail = (TrueTextView) findViewById(R.id.enough_package_detail);
        enoughShowTerms = (TrueTextView) findViewById(R.id.enough_show_terms);
        enoughBuyBtn = (Button) findViewById(R.id.enough_buy_btn);
        enoughUssdBuyLayout = (LinearLayout) findViewById(R.id.enough_ussd_buy_layout);
        enoughUssdTv = (TrueTextView) findViewById(R.id.enoughUssdTv);
        enoughApplyPackageButton = (RelativeLayout) findViewById(R.id.enoughApplyPackageButton);

        // An empty pack_code means the package has no server purchase path: the USSD layout is
        // shown and the buy button is hidden. The extra must be present, because isEmpty is called
        // on it directly.
        String enoughDetailPackCode = getIntent().getStringExtra("pack_code");
        if(enoughDetailPackCode.isEmpty()){
            enoughUssdBuyLayout.setVisibility(View.VISIBLE);
            enoughBuyBtn.setVisibility(View.GONE);
        }
        ussd = getIntent().getStringExtra("ussd");
        packageId = getIntent().getStringExtra("id");
        enoughUssdTv.setText(ussd);

        enoughApplyPackageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same analytics event is sent for both purchase paths.
                AnalyticsApplication.sendGaProfile("BuyPackageBuy","Android","D",packageId);

                // Uri.encode escapes characters such as '#' (sent as %23) so that a USSD code is
                // not cut off as a URI fragment. ACTION_DIAL only opens the dialler with the
                // number filled in and needs no call permission.
                String ccs = Uri.encode(ussd);
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + ccs));
                startActivity(callIntent);
            }
        });

        enoughBuyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsApplication.sendGaProfile("BuyPackageBuy","Android","D",packageId);
                // Nothing is sent yet; confirmBuyPackage asks first.
                confirmBuyPackage();
            }
        });
        // Runs after all view lookups, because each loader writes into the TrueTextViews found
        // above.
        loadPhoneNumber();
        loadPackageDetail();
        loadTerms();

    }

    /**
     * Formats the stored "phoneNumber" preference for display: the first two characters are
     * dropped and the rest is split into 2-3-rest groups. For example "0812345678" becomes
     * "(+66)12-345-678". The stored value needs at least 7 characters, or substring throws.
     */
    private void loadPhoneNumber() {
        String phoneNumber = SharedPreference.getPreference(EnoughPackageDetail.this, "phoneNumber");
        Log.i("test", "phoneNumber: " + phoneNumber);
        phoneNumber = "(+66)" + phoneNumber.substring(2, 4) + "-" + phoneNumber.substring(4, 7) + "-" + phoneNumber.substring(7);
        enoughPhoneNumber.setText(phoneNumber);
    }


    /**
     * Copies the Intent's "title", "description" and "detail" extras straight into the three text
     * views; the "description" extra goes into the price/day view.
     */
    private void loadPackageDetail() {
        Intent intent = getIntent();

        enoughPackageTitle.setText(intent.getStringExtra("title"));
        enoughPackagePriceDay.setText(intent.getStringExtra("description"));
        enoughPackageDetail.setText(intent.getStringExtra("detail"));

    }

    /**
     * Picks the terms text by language and hides the terms link when there is nothing to show. A
     * term counts as empty when it is blank after removing spaces or is the literal string "null".
     */
    private void loadTerms() {
        Intent intent = getIntent();
        String pack_term = intent.getStringExtra("term");
        String pack_term_cn = intent.getStringExtra("term_cn");

        // Each else binds to the nearest if. With "zh", the Chinese term is used when present; if
        // it is empty, the English term is used; if both are empty, the link is hidden.
        if(SharedPreference.getPreference(EnoughPackageDetail.this, "lang").equals("zh")){
            if(pack_term_cn.replaceAll(" ", "").equals("")||pack_term_cn.equals("null"))
                if(pack_term.replaceAll(" ", "").equals("")||pack_term.equals("null"))
                    enoughShowTerms.setVisibility(View.GONE);
                else
                    termsDetail = pack_term;
            else
                termsDetail = pack_term_cn;
        }else{
            // Any other language uses only the English term.
            if(pack_term.replaceAll(" ", "").equals("")||pack_term.equals("null"))
                enoughShowTerms.setVisibility(View.GONE);
            else
                termsDetail = pack_term;
        }

        // The listener is attached even when the link is hidden; the dialog just shows termsDetail
        // as it is at click time.
        enoughShowTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EnoughPackageDetail.this)
                        .setTitle("Terms & Conditions")
                        .setMessage(termsDetail)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.drawable.appicon)
                        .show();
            }
        });
    }

    /**
     * Asks before buying. Cancel does nothing, and only OK starts the request.
     */
    private void confirmBuyPackage() {
        confirmBuyPackagebuilder = new AlertDialog.Builder(this)
                .setTitle("Confirm Buy Package")
                .setMessage("Please click \"OK\" button for payment package.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelable false keeps the spinner on screen until a Volley callback
                        // dismisses it, so the user cannot start a second purchase in the
                        // meantime.
                        loadDialog = ProgressDialog.show(EnoughPackageDetail.this, "", "Please wait...", true);
                        loadDialog.setCancelable(false);
                        loadDialog.show();
                        buyPackage();

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.appicon);
        confirmBuyPackagebuilder.show();
    }

    /**
     * POSTs {"pack_code", "msisdn"} as JSON to the url_for_buy_package string resource. msisdn is
     * the raw stored phone number, not the formatted one shown on screen. The response must be a
     * JSON object with "status" and "message".
     */
    private void buyPackage() {

        JSONObject jsonPostBody = new JSONObject();
        String phoneNumber = SharedPreference.getPreference(EnoughPackageDetail.this, "phoneNumber");
        try {
            jsonPostBody.put("pack_code", getIntent().getStringExtra("pack_code"));
            jsonPostBody.put("msisdn", phoneNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Both listeners run on the main thread, so they can dismiss the dialog and show alerts
        // directly.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.url_for_buy_package), jsonPostBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // matches needs the whole status to equal the pattern, so only "yes" counts as
                    // success; any other status goes to the failure branch with the server's
                    // message.
                    if (response.getString("status").matches("yes")) {
                        String buyPackageResponse = response.getString("message");
                        Log.i("Enough", buyPackageResponse);
                        loadDialog.dismiss();
                        // Leaves a flag in shared preferences so another screen can tell that its
                        // package list needs reloading.
                        SharedPreference.setPreference(EnoughPackageDetail.this, "reloadPackageList", "yes");

                        AlertDialog.Builder builder = new AlertDialog.Builder(EnoughPackageDetail.this);
                        builder.setMessage(buyPackageResponse)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The result is set only when the user acknowledges
                                        // success, just before the activity closes.
                                        setResult(RESULT_OK,new Intent());
                                        finish();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        String notSuccess = response.getString("message");
                        loadDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(EnoughPackageDetail.this);
                        builder.setMessage(notSuccess)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadDialog.dismiss();
                    Log.e("Enough", "JSON Fail");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError response) {
                Log.i("Enough", "Response error : " + response.getMessage());
                loadDialog.dismiss();
                // A timeout with no server response says so; any other error says the purchase
                // failed.
                AlertDialog.Builder builder = new AlertDialog.Builder(EnoughPackageDetail.this);
                // The timeout text is chosen only when there is no network response and the
                // error's class is exactly TimeoutError; a subclass or an error that has a
                // response gets the generic failure text.
                builder.setMessage(response.networkResponse == null && response.getClass().equals(TimeoutError.class)
                        ? "Connection time out. Please try again." : "The package could not be bought. Please try again.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        int socketTimeout = 30000;//30 seconds
        // Zero retries means the purchase POST is sent once and gives up after 30000 ms with no
        // reply, instead of being resent automatically.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);

        queue.add(jsObjRequest);


    }
}
