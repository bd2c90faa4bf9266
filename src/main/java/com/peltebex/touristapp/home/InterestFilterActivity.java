/*
 * Lets the user pick which of nine interest categories to include, storing the choices as one JSON
 * object of booleans in shared preferences. onCreate sets up a custom action bar and binds each
 * checkbox and its surrounding row. It then calls checkSetCheck, which loads the stored object
 * into interestFilterJSON and ticks the boxes. The done button writes the current box states back
 * into that same object, saves its string form and returns RESULT_OK, while the back button closes
 * without saving. The nine key strings must match between the save and load code.
 */
package com.peltebex.touristapp.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.SharedPreference;
import com.peltebex.touristapp.utils.TrueTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started for a result, it reads and writes the filter only through SharedPreference under the key
 * "interestFilterJSON".
 */
public class InterestFilterActivity extends ActionBarActivity {

    RelativeLayout backBtn;
    TrueTextView title;
    TrueTextView done;
    View action;

    /**
     * One checkbox per category. Each has a matching row layout below, and tapping the row flips
     * it.
     */
    CheckBox artCheckbox;
    CheckBox attractionCheckbox;
    CheckBox eventCheckbox;
    CheckBox foodCheckbox;
    CheckBox nightlifeCheckbox;
    CheckBox outdoorCheckbox;
    CheckBox accomodationCheckbox;
    CheckBox shopCheckbox;
    CheckBox travelCheckbox;

    RelativeLayout artRelativeLayout;
    RelativeLayout attractionRelativeLayout;
    RelativeLayout eventRelativeLayout;
    RelativeLayout foodRelativeLayout;
    RelativeLayout nightlifeRelativeLayout;
    RelativeLayout outdoorRelativeLayout;
    RelativeLayout accomodationRelativeLayout;
    RelativeLayout shopRelativeLayout;
    RelativeLayout travelRelativeLayout;

    /**
     * Loaded in checkSetCheck and updated in place by the done button, so any keys in the stored
     * object beyond the nine are written back unchanged.
     */
    JSONObject interestFilterJSON;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interest_filter);

        // getSupportActionBar is used without a null check, so the activity's theme must provide
        // an action bar.
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //call actionbar layout
        View mCustomView = mInflater.inflate(R.layout.layout_actionbar, null);
        //set actionbar
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        // The inflated action bar layout fills the whole bar. The title and home display are
        // turned off so only the custom view shows.
        actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        View actionBarView = getSupportActionBar().getCustomView();
        action = getSupportActionBar().getCustomView();
        title = (TrueTextView) actionBarView.findViewById(R.id.title_text);
        title.setText(getResources().getString(R.string.interests));
        // The done and back controls are looked up in the custom action bar view rather than in
        // the activity layout.
        done = (TrueTextView) actionBarView.findViewById(R.id.interest_done_btn);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Keys here must be spelled exactly as in checkSetCheck, including
                    // "accomodation", or the saved value would not be read back.
                    interestFilterJSON.put("art", artCheckbox.isChecked());
                    interestFilterJSON.put("attraction", attractionCheckbox.isChecked());
                    interestFilterJSON.put("event", eventCheckbox.isChecked());
                    interestFilterJSON.put("food", foodCheckbox.isChecked());
                    interestFilterJSON.put("nightlife", nightlifeCheckbox.isChecked());
                    interestFilterJSON.put("outdoor", outdoorCheckbox.isChecked());
                    interestFilterJSON.put("accomodation", accomodationCheckbox.isChecked());
                    interestFilterJSON.put("shop", shopCheckbox.isChecked());
                    interestFilterJSON.put("travel", travelCheckbox.isChecked());

                    // Only the string form is stored. checkSetCheck parses it again on the next
                    // launch.
                    SharedPreference.setPreference(InterestFilterActivity.this, "interestFilterJSON", interestFilterJSON.toString());
                } catch (JSONException e) {
                    // On a JSON error nothing is saved, but the activity still returns RESULT_OK
                    // and closes.
                    e.printStackTrace();
                }

                // The result intent is empty, so the caller learns only that the filter was
                // confirmed and must reread the preference for the values.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
        done.setVisibility(View.VISIBLE);
        backBtn = (RelativeLayout) actionBarView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller,
                // and the stored filter is untouched.
                finish();
            }
        });
        backBtn.setVisibility(View.VISIBLE);

        // Checkbox ids pair with the row ids below by prefix, for example att_checkbox with
        // att_layout and acc_checkbox with acc_layout.
        artCheckbox = (CheckBox) findViewById(R.id.art_checkbox);
        attractionCheckbox = (CheckBox) findViewById(R.id.att_checkbox);
        eventCheckbox = (CheckBox) findViewById(R.id.event_checkbox);
        foodCheckbox = (CheckBox) findViewById(R.id.food_checkbox);
        nightlifeCheckbox = (CheckBox) findViewById(R.id.nightlife_checkbox);
        outdoorCheckbox = (CheckBox) findViewById(R.id.outdoor_checkbox);
        accomodationCheckbox = (CheckBox) findViewById(R.id.acc_checkbox);
        shopCheckbox = (CheckBox) findViewById(R.id.shop_checkbox);
        travelCheckbox = (CheckBox) findViewById(R.id.travel_checkbox);

        //Relative Layout for Interest List
        artRelativeLayout = (RelativeLayout) findViewById(R.id.art_layout);
        attractionRelativeLayout = (RelativeLayout) findViewById(R.id.att_layout);
        eventRelativeLayout = (RelativeLayout) findViewById(R.id.event_layout);
        foodRelativeLayout = (RelativeLayout) findViewById(R.id.food_layout);
        nightlifeRelativeLayout = (RelativeLayout) findViewById(R.id.nightlife_layout);
        outdoorRelativeLayout = (RelativeLayout) findViewById(R.id.outdoor_layout);
        accomodationRelativeLayout = (RelativeLayout) findViewById(R.id.acc_layout);
        shopRelativeLayout = (RelativeLayout) findViewById(R.id.shop_layout);
        travelRelativeLayout = (RelativeLayout) findViewById(R.id.travel_layout);


        // Each row toggles its own checkbox, so the whole row is a tap target. The nine listeners
        // differ only in the checkbox they flip.
        artRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (artCheckbox.isChecked()) {
                    artCheckbox.setChecked(false);
                } else {
                    artCheckbox.setChecked(true);
                }
            }
        });

        attractionRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attractionCheckbox.isChecked()) {
                    attractionCheckbox.setChecked(false);
                } else {
                    attractionCheckbox.setChecked(true);
                }
            }
        });

        eventRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventCheckbox.isChecked()) {
                    eventCheckbox.setChecked(false);
                } else {
                    eventCheckbox.setChecked(true);
                }
            }
        });

        foodRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (foodCheckbox.isChecked()) {
                    foodCheckbox.setChecked(false);
                } else {
                    foodCheckbox.setChecked(true);
                }
            }
        });

        nightlifeRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nightlifeCheckbox.isChecked()) {
                    nightlifeCheckbox.setChecked(false);
                } else {
                    nightlifeCheckbox.setChecked(true);
                }
            }
        });

        outdoorRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (outdoorCheckbox.isChecked()) {
                    outdoorCheckbox.setChecked(false);
                } else {
                    outdoorCheckbox.setChecked(true);
                }
            }
        });

        accomodationRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accomodationCheckbox.isChecked()) {
                    accomodationCheckbox.setChecked(false);
                } else {
                    accomodationCheckbox.setChecked(true);
                }
            }
        });

        shopRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shopCheckbox.isChecked()) {
                    shopCheckbox.setChecked(false);
                } else {
                    shopCheckbox.setChecked(true);
                }
            }
        });

        travelRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (travelCheckbox.isChecked()) {
                    travelCheckbox.setChecked(false);
                } else {
                    travelCheckbox.setChecked(true);
                }
            }
        });

        // Must run after every checkbox is bound above, since it sets their states.
        checkSetCheck();
    }

    /**
     * Parses the stored JSON into interestFilterJSON and applies each key in order. If the string
     * does not parse, a JSONException is printed and no box changes. If a key is missing or not a
     * boolean, the boxes before it are set and the rest keep their current state.
     */
    private void checkSetCheck() {
        String interestFilter = SharedPreference.getPreference(InterestFilterActivity.this, "interestFilterJSON");

        try {
            // Assigned before any key is read, so a missing key still leaves the parsed object in
            // place for the done button to update.
            interestFilterJSON = new JSONObject(interestFilter);
            // org.json's getBoolean also accepts the strings "true" and "false", so either form of
            // stored value ticks the box.
            artCheckbox.setChecked(interestFilterJSON.getBoolean("art"));
            attractionCheckbox.setChecked(interestFilterJSON.getBoolean("attraction"));
            eventCheckbox.setChecked(interestFilterJSON.getBoolean("event"));
            foodCheckbox.setChecked(interestFilterJSON.getBoolean("food"));
            nightlifeCheckbox.setChecked(interestFilterJSON.getBoolean("nightlife"));
            outdoorCheckbox.setChecked(interestFilterJSON.getBoolean("outdoor"));
            accomodationCheckbox.setChecked(interestFilterJSON.getBoolean("accomodation"));
            shopCheckbox.setChecked(interestFilterJSON.getBoolean("shop"));
            travelCheckbox.setChecked(interestFilterJSON.getBoolean("travel"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
