/*
 * Shows a privilege title and its conditions, which arrive as HTML in the launching intent's
 * "title" and "info" extras, and reports the user's choice to the caller through the activity
 * result.
 */
package com.peltebex.touristapp.privilege;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltebex.touristapp.R;

public class RedeemConfirmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comfirm_redeem);

        String title = getIntent().getStringExtra("title");
        String info = getIntent().getStringExtra("info");

        TextView titleTv = (TextView) findViewById(R.id.confirm_redeem_name);
        TextView infoTv = (TextView) findViewById(R.id.confirm_redeem_condition);
        Button cancelBtn = (Button) findViewById(R.id.confirm_redeem_cancel);
        Button confirmBtn = (Button) findViewById(R.id.confirm_redeem_confirm);

        titleTv.setText(title);
        // Html.fromHtml renders the tags in "info" as styled text rather than showing the raw
        // markup.
        infoTv.setText(Html.fromHtml(info));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm returns RESULT_OK; finishing without setting a result, as Cancel does,
                // gives the caller RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
