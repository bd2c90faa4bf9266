/*
 * Lets the user pick a country from the countries_array resource, filtering the list as they type,
 * and returns the choice to the caller. onCreate sets up a custom action bar whose back button
 * closes the screen, then wires the search box so each text change rebuilds the list through
 * resetListview. A row tap returns the matching entry of countryA under the "country" extra with
 * RESULT_OK. countryA is replaced on every rebuild, so a click position refers to the most
 * recently filtered list.
 */
package com.peltebex.touristapp.privilege;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltebex.touristapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ChooseCountryActivity extends ActionBarActivity {



    View action;
    TextView title;
    RelativeLayout backBtn;

    EditText searchCountry;
    ListView countryListview;

    String country[];
    ArrayList<String> countryA ;
    ArrayAdapter<String> countryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_country);
        ActionBar actionBar = getSupportActionBar();
        View view  = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_actionbar, null);


        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        // The custom view fills the whole bar, and the default title and home icon are turned off
        // above, so only the custom layout is shown.
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);


        View actionBarView = getSupportActionBar().getCustomView();
        action = getSupportActionBar().getCustomView();

        title = (TextView) actionBarView.findViewById(R.id.title_text);
        title.setText("Countries");

        backBtn = (RelativeLayout) actionBarView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED and no data.
                finish();
            }
        });
        backBtn.setVisibility(View.VISIBLE);


        searchCountry = (EditText) findViewById(R.id.search_country_editText);
        countryListview = (ListView) findViewById(R.id.country_listView);




        searchCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, and each call reloads the full array from resources
                // before filtering, so deleting characters brings entries back.
                resetListview();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        countryListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes the filtered countryA, not the resource array. With the filter
                // "land", position 0 is the first matching country.
                setResult(RESULT_OK,
                        new Intent().putExtra("country", countryA.get(position)));
                finish();


            }
        });

        // Fills the list once at start, before any typing triggers onTextChanged.
        resetListview();



    }
    private void resetListview () {

        country = getResources().getStringArray(R.array.countries_array);
        countryA = new ArrayList<String>(Arrays.asList(country));

        // keep only countries containing the search text, case-insensitive
        String filter = String.valueOf(searchCountry.getText());
        // Walks backward so that removing index i never shifts the entries still to be checked. In
        // a list of 3, removing index 2 leaves indexes 0 and 1 in place.
        for (int i = countryA.size() - 1; i >= 0; i--) {
            String countryAILowerCase = countryA.get(i);
            // Lowercasing with Locale.US keeps matching the same on every device language. For
            // example, it avoids the Turkish dotless-i mapping.
            String filterLowerCase = filter.toLowerCase(Locale.US);
            if (!countryAILowerCase.toLowerCase(Locale.US).contains(filterLowerCase)) {
                countryA.remove(i);
            }
        }
        // A new adapter is bound on every rebuild rather than the old one being updated.
        countryAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_list_item_1, countryA);
        countryListview.setAdapter(countryAdapter);
    }



}
