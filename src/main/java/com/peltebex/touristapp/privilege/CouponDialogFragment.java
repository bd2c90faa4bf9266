/*
 * Dialog that shows one coupon's title, description, code and message from its arguments, stamped
 * with the local time at which its view was built. Tapping the OK button closes it. Arguments must
 * be set before the dialog is shown, because getArguments() is read without a null check.
 */
package com.peltebex.touristapp.privilege;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.peltebex.touristapp.R;
import com.peltebex.touristapp.utils.TrueTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CouponDialogFragment extends DialogFragment {



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.coupon_dialog, container, false);

        // The window feature must be requested before the dialog's content view is set.
        // DialogFragment sets that content after onCreateView returns, so the request is made
        // here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        Button dismiss = (Button) rootView.findViewById(R.id.dialogok);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        String codeText = getArguments().getString("code");
        String titleText = getArguments().getString("title");
        String descText = getArguments().getString("desc");
        String messageText = getArguments().getString("message");

        TrueTextView title = (TrueTextView) rootView.findViewById(R.id.coupon_title);
        TrueTextView desc = (TrueTextView) rootView.findViewById(R.id.coupon_desc);
        TrueTextView code= (TrueTextView) rootView.findViewById(R.id.coupon_code);
        TrueTextView message =(TrueTextView) rootView.findViewById(R.id.message);
        TrueTextView time =(TrueTextView) rootView.findViewById(R.id.time_stamp);

        title.setText(titleText);
        desc.setText(descText);
        code.setText(codeText);
        message.setText(messageText);
        // The stamp records when this view was built, not when the coupon was issued. It is
        // regenerated whenever the view is recreated, e.g. after rotation.
        time.setText(getDateTime().toString());


        return rootView;
    }

    private String getDateTime() {
        // HH gives a 24-hour clock, and new Date() is formatted in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();

        return dateFormat.format(date);
    }
}
