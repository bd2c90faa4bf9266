/*
 * Checks that the device's SIM and current network qualify for a redemption, then reports the
 * outcome to the caller as an activity result. onCreate builds a custom action bar whose Close
 * button ends the screen with RESULT_CANCELED, and sets a dial prefix label from the SIM operator
 * code. Continue runs verifyProcess, which tests SIM readiness, then the network operator, then
 * the SIM operator, and shows a dialog naming the first check that failed. Only the success
 * dialog's OK button stores the simcheck flag in the "appstate" preferences and finishes with
 * RESULT_OK.
 */
package com.peltebex.touristapp.privilege;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.TrueTextView;

public class VerifySimActivity extends AppCompatActivity{

    TelephonyManager tm;
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verifysim_layout);

        // The same "appstate" file is where successDiaglog later records a passed check. tm is
        // kept in a field because verifyProcess reads the operators again at click time.
        pref = getSharedPreferences("appstate", MODE_PRIVATE);
        tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        String test = tm.getSimOperator();
        String prefix = "";

        // The first three characters of the SIM operator string are taken as prefix. With no SIM
        // operator the string is empty, prefix stays empty and the prefix label keeps its layout
        // text.
        if (test.length() > 0) {
            prefix = test.substring(0, 3);
        }

        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.layout_actionbar, null);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);

        // The Close button is looked up inside the custom view installed just above, so
        // setCustomView must run before this lookup.
        Button title = (Button) getSupportActionBar().getCustomView().findViewById(R.id.edit_favorite_btn);
        final TrueTextView prefixTxt = (TrueTextView) findViewById(R.id.prefix_number_verify);

        if (prefix.matches("454")) {
            prefixTxt.setText("+852");
        }

        title.setVisibility(View.VISIBLE);
        title.setText("Close");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Button continueBtn = (Button) findViewById(R.id.continueBtn);
        final EditText number = (EditText) findViewById(R.id.phonenumber_verify);

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verification runs on each tap, so a SIM or network change made after the screen
                // opened is still seen.
                verifyProcess(number.getText().toString(), "86");
            }
        });

    }

    private void verifyProcess(String num, String prefix) {

        // Any SIM state other than ready, including no SIM, skips every operator check and shows
        // the final dialog.
        if ((tm!=null) && (tm.getSimState() == TelephonyManager.SIM_STATE_READY)) {

            // No network (airplane mode, no signal) gives an empty operator: not at Thailand.
            String networkCode = "";
            String networkCountry = "";

            // The network operator is split into its first three characters and the rest. A string
            // of three characters or fewer leaves both empty, and that fails the next check.
            if (tm.getNetworkOperator() != null && tm.getNetworkOperator().length() > 3) {
                networkCode = tm.getNetworkOperator().substring(0, 3);
                networkCountry = tm.getNetworkOperator().substring(3);
            }

            // matches() takes a pattern of plain digits here, so it acts as whole-string equality.
            // For example, operator "52004" gives "520" and "04" and goes on to the SIM check,
            // while "52001" stops at the second dialog.
            if (!networkCode.matches("520")) { //TH + true 4G
                showDialog("Tourist App", "Can redeem only when you at Thailand.");
                return;
            } else if (!(networkCode.matches("520") && networkCountry.matches("04"))) {
                showDialog("Tourist App", "Your mobile operator is not True 4G.");
                return;

            } else if ((networkCode.matches("520") && networkCountry.matches("04"))) {

                String simCode = null;
                String simCountry = null;

                if (tm.getSimOperator() != null) {
                    simCode = tm.getSimOperator().substring(0, 3);
                    simCountry = tm.getSimOperator().substring(3);
                }

                // Success needs both parts of the SIM operator to match one listed pair; for
                // example, "46002" gives "460" and "02". A known first part with an unlisted rest
                // gets a more specific message than an unknown one.
                if(simCode.matches("460") && (simCountry.matches("00") || simCountry.matches("02") || simCountry.matches("07"))){
                    successDiaglog();
                } else if (simCode.matches("454") && (simCountry.matches("12") || simCountry.matches("13"))) {
                    successDiaglog();
                } else if (simCode.matches("460")) {
                    showDialog("Tourist App", "Please enter your China Mobile.");
                } else if (simCode.matches("454")) {
                    showDialog("Tourist App", "Please enter your China Mobile HK.");
                } else {
                    showDialog("Tourist App", "Please insert China Mobile SIM to redeem.");
                }
            }
        } else {
            showDialog("Tourist App", "No SIM or SIM is locked.");
        }
    }

    /**
     * Plain information dialog whose OK only dismisses it, which leaves the user on this screen to
     * try again.
     */
    private void showDialog (String title, String msg) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(title)
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        alert.show();
    }

    private void successDiaglog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Tourist App")
                .setMessage("Verify SIM Success")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The result goes both into an Intent extra for the caller and into
                        // preferences, so it outlasts this activity. commit() writes synchronously
                        // before finish().
                        Intent i = new Intent();
                        i.putExtra("simcheck", true);
                        pref.edit().putBoolean("simcheck", true).commit();
                        setResult(RESULT_OK, i);
                        finish();
                    }
                })
                .create();

        alert.show();
    }

}
