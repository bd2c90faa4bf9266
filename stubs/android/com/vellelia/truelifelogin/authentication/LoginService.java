// Stand-in for the sign-in SDK's LoginService (com.vellelia.truelifelogin), a sign-in service that
// is not rebuilt here: login and register show a plain account dialog and report success (with a
// profile made from what was typed), error (an empty account) or cancel to the activity, which must
// implement LoginServiceListener. No server is asked.
package com.vellelia.truelifelogin.authentication;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vellelia.truelifelogin.R;
import com.vellelia.truelifelogin.interfaces.LoginServiceListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A successful OK press hashes the trimmed account into a hex uid, keeps "token-" plus that uid as
 * the access token (the refresh token adds "-refresh"), and reports the request code the dialog
 * was opened with. logout clears the token and reports success every time. Nothing here reads the
 * lang argument, and onResume does nothing.
 */
public class LoginService {
    public static final int REQUEST_LOGIN = 1;
    public static final int REQUEST_REGISTER = 2;

    private final Activity activity;
    private final LoginServiceListener listener;
    private String accessToken;

    public LoginService(Activity activity) {
        this.activity = activity;
        this.listener = (LoginServiceListener) activity;
    }

    public void login(String lang) {
        showDialog("Sign in", REQUEST_LOGIN);
    }

    public void register(String lang) {
        showDialog("Register", REQUEST_REGISTER);
    }

    public void logout() {
        accessToken = null;
        listener.onLogoutRespond(true, "logged out");
    }

    public void onResume() {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return accessToken == null ? null : accessToken + "-refresh";
    }

    private void showDialog(String title, final int request) {
        final Dialog dialog = new Dialog(activity, R.style.NewDialog);
        dialog.setTitle(title);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText account = new EditText(activity);
        account.setHint("account");
        account.setTag("signin_account");
        final EditText name = new EditText(activity);
        name.setHint("display name");
        name.setTag("signin_display_name");
        Button ok = new Button(activity);
        ok.setText(title);
        Button cancel = new Button(activity);
        cancel.setText("Cancel");
        form.addView(account);
        form.addView(name);
        form.addView(ok);
        form.addView(cancel);
        dialog.setContentView(form, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCancelable(false);
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            String login = account.getText().toString().trim();
            if (login.isEmpty()) {
                listener.onLoginError(activity.getString(R.string.trueid_error_implement));
                return;
            }
            try {
                String display = name.getText().toString().trim();
                JSONObject profile = new JSONObject()
                        .put("uid", Integer.toHexString(login.hashCode()))
                        .put("login_account", login)
                        .put("display_name", display.isEmpty() ? login : display)
                        .put("email", login.contains("@") ? login : "")
                        .put("image", "");
                accessToken = "token-" + profile.getString("uid");
                listener.onLoginSuccess(profile.toString(), request);
            } catch (JSONException e) {
                listener.onLoginError(e.getMessage());
            }
        });
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onCanceled();
        });
        dialog.show();
    }
}
