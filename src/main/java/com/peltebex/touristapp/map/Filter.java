/*
 * Lets the user narrow the map to one place category or to a typed search, then opens
 * MapSearchActivity for it. onCreate installs a custom action bar holding a search field, a close
 * control and a back button, and wires a click handler onto each category row. Every way of
 * opening the map writes the chosen category both into the static ProvincePOIFragment.category and
 * into the intent's "category" extra, while the close button, the back button and system back each
 * clear that static field and set MainActivity.isSearch to false. The radio buttons are set from,
 * and read back into, an integer filterKey from 0 to 9 whose order matches the category rows.
 */
package com.peltebex.touristapp.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.province.ProvincePOIFragment;

public class Filter extends ActionBarActivity {

    View action;
    TextView title, close;
    RadioButton artCheckbox, attractionCheckbox, eventCheckbox, foodCheckbox, nightlifeCheckbox, outdoorCheckbox, accomodationCheckbox, shopCheckbox, travelCheckbox, noneCheckbox;
    RelativeLayout artRelativeLayout, attractionRelativeLayout, eventRelativeLayout, foodRelativeLayout,
            nightlifeRelativeLayout, outdoorRelativeLayout, accomodationRelativeLayout, shopRelativeLayout, travelRelativeLayout, backBtn, noneRelativeLayout;
    ScrollView filterScrollView;
    EditText searchField;
    /**
     * Static flag set to true only by the action-bar back button and by system back; the close
     * button and the category rows leave it unchanged, and nothing in this class sets it back to
     * false.
     */
    public static boolean outOfFilter = false;

    String category = "";

    /**
     * Everything is built in one pass; the listeners below depend on findViewById lookups that
     * only find the rows and radio buttons after setContentView has installed R.layout.filter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter);

        // Keep the keyboard hidden when the activity opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ActionBar actionBar = getSupportActionBar();
        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mCustomView = mInflater.inflate(R.layout.layout_actionbar, null);

        // Hide the default title and home icon and give the inflated layout_actionbar view the
        // whole bar, so the search field and buttons are looked up from that custom view rather
        // than from the activity layout.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        View actionBarView = getSupportActionBar().getCustomView();
        action = getSupportActionBar().getCustomView();

        title = (TextView) actionBarView.findViewById(R.id.title_text);
        title.setText("");
        close = (TextView) actionBarView.findViewById(R.id.close_filter_btn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close resets the search state the same way as the two back paths.
                ProvincePOIFragment.category = "";
                MainActivity.isSearch = false;
                // Unlike the back button and onBackPressed, this handler leaves outOfFilter
                // unchanged before finishing.
                finish();
            }
        });

        searchField = (EditText) actionBarView.findViewById(R.id.search_field);
        filterScrollView = (ScrollView) findViewById(R.id.filter_scroll_view);

        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus is the only trigger here for hiding the keyboard; gaining focus
                // does nothing.
                if(!hasFocus) {
                    hideKeyboard();
                }
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The category list hides while the field holds at least one character and returns
                // when it is empty, so typing "a" hides it and deleting that "a" shows it again.
                if (s.toString().length() > 0) {
                    filterScrollView.setVisibility(ScrollView.GONE);
                } else {
                    filterScrollView.setVisibility(ScrollView.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; returning false for any other
                // action leaves it to the default editor handling.
                boolean processed = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Intent intent = new Intent(Filter.this, MapSearchActivity.class);
                    // Appending "" turns the CharSequence into a String, so typing "temple" and
                    // pressing search sets both the static category and the extra to "temple".
                    ProvincePOIFragment.category = v.getText() + "";
                    intent.putExtra("category", String.valueOf(v.getText()));
                    // Only the typed search sends hideListMapOrNot as "Yes"; the category rows
                    // send just the category extra.
                    intent.putExtra("hideListMapOrNot", "Yes");
                    // Clearing the field fires onTextChanged with empty text, which makes the
                    // category list visible again for when the user comes back to this activity.
                    searchField.setText("");
                    // Filter does not finish after starting the map, so it stays underneath and
                    // back from MapSearchActivity lands here again; the category rows behave the
                    // same way.
                    startActivity(intent);
                    processed = true;
                }

                return processed;
            }
        });
        // The font is loaded from the app's assets each time the activity is created and is
        // applied to the search field only.
        Typeface myFont = Typeface.createFromAsset(getAssets(),"TMedium.ttf");
        searchField.setTypeface(myFont);

        searchField.setVisibility(EditText.VISIBLE);

        backBtn = (RelativeLayout) actionBarView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On top of the reset the close button performs, this path also sets outOfFilter.
                outOfFilter=true;
                ProvincePOIFragment.category = "";
                MainActivity.isSearch = false;
                finish();
            }
        });
        backBtn.setVisibility(RelativeLayout.VISIBLE);

        // Get all the checkboxes
        noneCheckbox = (RadioButton) findViewById(R.id.no_filter_radio);
        // These radio buttons get no listener in this class; only setRightFilter and
        // intentLoadAfterFilter set or read them.
        artCheckbox = (RadioButton) findViewById(R.id.art_radio);
        attractionCheckbox = (RadioButton) findViewById(R.id.att_radio);
        eventCheckbox = (RadioButton) findViewById(R.id.event_radio);
        foodCheckbox = (RadioButton) findViewById(R.id.food_radio);
        nightlifeCheckbox = (RadioButton) findViewById(R.id.nightlife_radio);
        outdoorCheckbox = (RadioButton) findViewById(R.id.outdoor_radio);
        accomodationCheckbox = (RadioButton) findViewById(R.id.acc_radio);
        shopCheckbox = (RadioButton) findViewById(R.id.shop_radio);
        travelCheckbox = (RadioButton) findViewById(R.id.travel_radio);

        // Get the row layout of each checkbox
        noneRelativeLayout = (RelativeLayout) findViewById(R.id.no_filter_layout);
        // The click handlers below go on these row layouts, one per category, in the same order as
        // the filterKey values 1 to 9.
        artRelativeLayout = (RelativeLayout) findViewById(R.id.art_layout);
        attractionRelativeLayout = (RelativeLayout) findViewById(R.id.att_layout);
        eventRelativeLayout = (RelativeLayout) findViewById(R.id.event_layout);
        foodRelativeLayout = (RelativeLayout) findViewById(R.id.food_layout);
        nightlifeRelativeLayout = (RelativeLayout) findViewById(R.id.nightlife_layout);
        outdoorRelativeLayout = (RelativeLayout) findViewById(R.id.outdoor_layout);
        accomodationRelativeLayout = (RelativeLayout) findViewById(R.id.acc_layout);
        shopRelativeLayout = (RelativeLayout) findViewById(R.id.shop_layout);
        travelRelativeLayout = (RelativeLayout) findViewById(R.id.travel_layout);

        // Clicking a category row opens the map search for that category
        artRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Filter.this, MapSearchActivity.class);
                // Each row writes the same fixed string to the static category and to the
                // "category" extra, so changing a label means editing both places and the matching
                // branch of intentLoadAfterFilter, which maps filterKey 1 to this same
                // "Arts,Entertainment" value. Comma-joined strings like this are passed as one
                // value; nothing here splits them.
                ProvincePOIFragment.category = "Arts,Entertainment";
                intent.putExtra("category", "Arts,Entertainment");
                startActivity(intent);
            }
        });

        attractionRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Filter.this, MapSearchActivity.class);
                ProvincePOIFragment.category = "Attraction,Sightseeing";
                intent.putExtra("category", "Attraction,Sightseeing");
                startActivity(intent);
            }
        });

        eventRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Filter.this, MapSearchActivity.class);
                ProvincePOIFragment.category = "Event";
                intent.putExtra("category", "Event");
                startActivity(intent);
            }
        });

        foodRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Filter.this, MapSearchActivity.class);
                ProvincePOIFragment.category = "Food";
                intent.putExtra("category", "Food");
                startActivity(intent);
            }
        });

        nightlifeRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Filter.this, MapSearchActivity.class);
                ProvincePOIFragment.category = "Nightlife";
                intent.putExtra("category", "Nightlife");
                startActivity(intent);
            }
        });

        outdoorRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Filter.this, MapSearchActivity.class);
                ProvincePOIFragment.category = "Outdoor,Recreation";
                intent.putExtra("category", "Outdoor,Recreation");
                startActivity(intent);
            }
        });

        accomodationRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Filter.this, MapSearchActivity.class);
                ProvincePOIFragment.category = "Accommodation";
                intent.putExtra("category", "Accommodation");
                startActivity(intent);
            }
        });

        shopRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Filter.this, MapSearchActivity.class);
                ProvincePOIFragment.category = "Shop,Service";
                intent.putExtra("category", "Shop,Service");
                startActivity(intent);
            }
        });

        travelRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Filter.this, MapSearchActivity.class);
                // Travel,Transport is the last category and matches filterKey 9 in both
                // setRightFilter and intentLoadAfterFilter.
                ProvincePOIFragment.category = "Travel,Transport";
                intent.putExtra("category", "Travel,Transport");
                startActivity(intent);
            }
        });
    }

    // Checks the radio button matching the filterKey passed into this activity
    private void setRightFilter() {
        // getIntExtra returns 0 when the starting intent has no filterKey extra, so by default the
        // no-filter button is checked; a key outside 0 to 9 checks none of them. For example,
        // filterKey 4 checks foodCheckbox.
        int filterKey = getIntent().getIntExtra("filterKey", 0);

        if (filterKey == 0) {
            noneCheckbox.setChecked(true);
        } else if (filterKey == 1) {
            artCheckbox.setChecked(true);
        } else if (filterKey == 2) {
            attractionCheckbox.setChecked(true);
        } else if (filterKey == 3) {
            eventCheckbox.setChecked(true);
        } else if (filterKey == 4) {
            foodCheckbox.setChecked(true);
        } else if (filterKey == 5) {
            nightlifeCheckbox.setChecked(true);
        } else if (filterKey == 6) {
            outdoorCheckbox.setChecked(true);
        } else if (filterKey == 7) {
            accomodationCheckbox.setChecked(true);
        } else if (filterKey == 8) {
            shopCheckbox.setChecked(true);
        } else if (filterKey == 9) {
            travelCheckbox.setChecked(true);
        }
    }

    /**
     * Turns the checked radio button into a result for the activity below, pairing a category
     * string with the same filterKey numbering setRightFilter uses; a checked food button, for
     * example, returns category "Food" with filterKey 4. setResult only reaches a caller that
     * started this activity for a result.
     */
    private void intentLoadAfterFilter(){
        // The first checked button in key order decides the result; with none checked no result is
        // set and the activity stays open.
        if(noneCheckbox.isChecked()){
            // No filter returns an empty category with key 0, the same empty string the back paths
            // write into ProvincePOIFragment.category.
            setResult(RESULT_OK, new Intent().putExtra("category", "").putExtra("filterKey", 0));
            finish();
        } else if (artCheckbox.isChecked()) {
            setResult(RESULT_OK, new Intent().putExtra("category", "Arts,Entertainment").putExtra("filterKey", 1));
            finish();
        } else if (attractionCheckbox.isChecked()){
            setResult(RESULT_OK, new Intent().putExtra("category", "Attraction,Sightseeing").putExtra("filterKey", 2));
            finish();
        } else if (eventCheckbox.isChecked()){
            setResult(RESULT_OK, new Intent().putExtra("category", "Event").putExtra("filterKey", 3));
            finish();
        } else if (foodCheckbox.isChecked()){
            setResult(RESULT_OK, new Intent().putExtra("category", "Food").putExtra("filterKey", 4));
            finish();
        } else if (nightlifeCheckbox.isChecked()){
            setResult(RESULT_OK, new Intent().putExtra("category", "Nightlife").putExtra("filterKey", 5));
            finish();
        } else if (outdoorCheckbox.isChecked()){
            setResult(RESULT_OK, new Intent().putExtra("category", "Outdoor,Recreation").putExtra("filterKey", 6));
            finish();
        } else if (accomodationCheckbox.isChecked()){
            setResult(RESULT_OK, new Intent().putExtra("category", "Accommodation").putExtra("filterKey", 7));
            finish();
        } else if (shopCheckbox.isChecked()){
            setResult(RESULT_OK, new Intent().putExtra("category", "Shop,Service").putExtra("filterKey", 8));
            finish();
        } else if (travelCheckbox.isChecked()){
            setResult(RESULT_OK, new Intent().putExtra("category", "Travel,Transport").putExtra("filterKey", 9));
            finish();
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token so the keyboard is hidden whichever view in this
        // window last had focus.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // System back performs the same reset as the action-bar back button before the default
        // handling finishes the activity.
        outOfFilter=true;
        MainActivity.isSearch=false;
        ProvincePOIFragment.category = "";
        super.onBackPressed();
    }
}
