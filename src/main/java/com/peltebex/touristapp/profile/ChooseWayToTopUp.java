/*
 * Lets the user pick how to pay for a package before buying it. The package's fields arrive as
 * string extras and are kept in fields. When Next is pressed with the single radio option checked,
 * they are forwarded unchanged, under the same keys, to PackageDetailSevenEleven. The screen also
 * shows the stored phone number in a reformatted form. It replaces the action bar with a custom
 * layout whose back button finishes the activity.
 */
package com.peltebex.touristapp.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.VolleySingleton;
import com.peltebex.touristapp.utils.SharedPreference;
import com.peltebex.touristapp.utils.TrueTextView;

public class ChooseWayToTopUp extends ActionBarActivity {
    RequestQueue queue;
    private NetworkConnection connection;
    private AppUtils appUtils;
    RelativeLayout backBtn, chooseSevenElevenLayout;
    TextView titleTv;
    View action;

    Button chooseNextBtn;
    TrueTextView choosePhoneNumber;
    RadioButton chooseSevenElevenRadio;
    /**
     * Filled from the launching intent in onCreate. Of the _cn fields, only term_cn is read and
     * forwarded; the others stay null.
     */
    String id, title, title_cn, description, description_cn, thumbnail, thumbnail_cn, type, detail, detail_cn, term, term_cn, pack_code, price, ussd, status, created_date, updated_date;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_way_to_top_up);

        // Takes the shared queue from VolleySingleton instead of creating one per activity.
        queue = VolleySingleton.getInstance(this).getRequestQueue();
        connection = new NetworkConnection(ChooseWayToTopUp.this, this);
        appUtils = new AppUtils(this, this);


        // A missing extra is null and is forwarded as null.
        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        description = getIntent().getStringExtra("description");
        thumbnail = getIntent().getStringExtra("thumbnail");
        type = getIntent().getStringExtra("type");
        detail = getIntent().getStringExtra("detail");

        term = getIntent().getStringExtra("term");
        term_cn = getIntent().getStringExtra("term_cn");
        pack_code = getIntent().getStringExtra("pack_code");
        price = getIntent().getStringExtra("price");
        ussd = getIntent().getStringExtra("ussd");
        status = getIntent().getStringExtra("status");
        created_date = getIntent().getStringExtra("created_date");
        updated_date = getIntent().getStringExtra("updated_date");


        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout params are passed separately when the view
        // becomes the custom action bar view.
        View view = inflator.inflate(R.layout.layout_actionbar, null);
        // Hides the default title and home icon so only the custom view is shown.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(view, params);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);


        // Both references point to the same custom view set just above.
        View actionBarView = getSupportActionBar().getCustomView();
        action = getSupportActionBar().getCustomView();



        titleTv = (TextView) actionBarView.findViewById(R.id.title_text);
        titleTv.setText(getResources().getString(R.string.buy_package));

        backBtn = (RelativeLayout) actionBarView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backBtn.setVisibility(View.VISIBLE);

        choosePhoneNumber = (TrueTextView) findViewById(R.id.choose_phone_number);
        chooseSevenElevenLayout = (RelativeLayout) findViewById(R.id.choose_seven_eleven_layout);
        chooseSevenElevenRadio = (RadioButton) findViewById(R.id.choose_seven_eleven_radio);
        chooseNextBtn = (Button) findViewById(R.id.choose_next_btn);

        // Tapping anywhere on the option row checks its radio button through checkRadioBtn(0).
        chooseSevenElevenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkRadioBtn(0);
            }
        });

        chooseNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForIntent();
            }
        });

        // Must run after choosePhoneNumber is looked up, because loadPhoneNumber writes into it.
        loadPhoneNumber();

    }

    /**
     * Drops the first two characters of the stored number, then adds a fixed (+66) prefix and
     * dashes: "0891234567" becomes "(+66)91-234-567". An empty value is shown as empty. A
     * non-empty value needs at least seven characters or substring throws.
     */
    private void loadPhoneNumber() {
        String phoneNumber = SharedPreference.getPreference(this, "phoneNumber");
        Log.i("test", "phoneNumber: " + phoneNumber);
        if(!phoneNumber.isEmpty()){
            phoneNumber = "(+66)" + phoneNumber.substring(2,4) + "-" + phoneNumber.substring(4,7) + "-" + phoneNumber.substring(7);
        }
        choosePhoneNumber.setText(phoneNumber);
    }

    /**
     * Does nothing unless the radio button is checked. The extras are written under the same keys
     * onCreate read, so the next screen receives the package exactly as this one did, nulls
     * included.
     */
    private void checkForIntent() {
        if (chooseSevenElevenRadio.isChecked()) {
            Intent intent = new Intent(ChooseWayToTopUp.this, PackageDetailSevenEleven.class);

            intent.putExtra("id", id);
            intent.putExtra("title", title);
            intent.putExtra("description", description);
            intent.putExtra("thumbnail", thumbnail);
            intent.putExtra("type", type);
            intent.putExtra("detail", detail);

            intent.putExtra("term", term);
            intent.putExtra("term_cn", term_cn);
            intent.putExtra("pack_code", pack_code);
            intent.putExtra("price", price);
            intent.putExtra("ussd", ussd);
            intent.putExtra("status", status);
            intent.putExtra("created_date", created_date);
            intent.putExtra("updated_date", updated_date);

            startActivity(intent);
        }

    }

    /**
     * Only key 0 is handled, and any other key leaves the radio state unchanged. Checking is
     * one-way: nothing here unchecks the button.
     */
    private void checkRadioBtn(int key) {
        switch (key) {
            case 0:
                chooseSevenElevenRadio.setChecked(true);
                break;
        }
    }
}
