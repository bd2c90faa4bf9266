/*
 * Dialog that inflates the comfirm_redeem layout and looks up its name and condition text views
 * and its cancel and confirm buttons. It sets no text and attaches no click handlers, so the
 * dialog shows the layout exactly as defined and the buttons do nothing here.
 */
package com.peltebex.touristapp.privilege;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.peltebex.touristapp.R;

public class ConfirmRedeemDialog extends DialogFragment {





    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.comfirm_redeem, container, false);


        TextView text_name = (TextView) rootView.findViewById(R.id.confirm_redeem_name);
        TextView text_condition = (TextView) rootView.findViewById(R.id.confirm_redeem_condition);

        Button cancelBtn = (Button) rootView.findViewById(R.id.confirm_redeem_cancel);
        Button confirmBtn = (Button) rootView.findViewById(R.id.confirm_redeem_confirm);

        return rootView;
    }

}
