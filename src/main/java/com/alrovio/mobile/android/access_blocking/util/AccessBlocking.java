/*
 * Asks a JSON endpoint, built from the app name, platform and version under SERVICE, whether the
 * calling activity may go on. Each checking call sends one Volley GET. A response with
 * access.allow true starts the held next intent and finishes the activity; any other response
 * passes access.message to showDialog. A failed request also goes to showDialog, with a fixed
 * notice.
 */
package com.alrovio.mobile.android.access_blocking.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.alrovio.mobile.android.access_blocking.R;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * Asks the access-blocking service whether this app, version and platform may run. The next screen
 * starts only when the configuration allows it; otherwise the configuration's message is shown in
 * the webview dialog and closing it closes the activity.
 */
public class AccessBlocking {
	private static final String SERVICE = "http://service.example/AccessBlocking/assets/json/";

	private final Activity activity;
	private final Intent next;

	private AccessBlocking(Activity activity, Intent next) {
		this.activity = activity;
		this.next = next;
	}

	/** other is the caller's spare intent; the check itself only ever starts next. */
	public static AccessBlocking getInstance(Activity activity, Intent next, Intent other) {
		return new AccessBlocking(activity, next);
	}

	public void checking(String app, String version, String udid, String platform) {
		// The app name is lower-cased and the other parts go in as given: app "Demo", platform
		// "android", version "1.2" and udid "u1" give SERVICE +
		// "demo_app/android/1.2.json?udid=u1".
		String url = SERVICE + app.toLowerCase() + "_app/" + platform + "/" + version + ".json?udid=" + udid;
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject res) {
				// The body must hold response.data.access, because optJSONObject returns null for
				// a missing level and the next call on that null throws.
				JSONObject access = res.optJSONObject("response").optJSONObject("data").optJSONObject("access");
				if (access.optBoolean("allow", false)) {
					activity.startActivity(next);
					activity.finish();
				} else {
					showDialog(access.optString("message"));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("AccessBlocking", "check failed: " + error);
				showDialog("<p>This app cannot check its access now. Please try again later.</p>");
			}
		});
		// Without caching, each check reaches the server instead of reusing an earlier answer.
		request.setShouldCache(false);
		Volley.newRequestQueue(activity).add(request);
	}

	private void showDialog(String message) {
		// A dialog cannot be attached to a finishing activity, so an answer that arrives after the
		// user has left is dropped here.
		if (activity.isFinishing()) return;
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.webview_dialog);
		// Back cannot dismiss the dialog. The close button is the only way out, and it also
		// finishes the activity.
		dialog.setCancelable(false);
		((WebView) dialog.findViewById(R.id.webviewContent)).loadData(message, "text/html; charset=utf-8", "utf-8");
		Button close = (Button) dialog.findViewById(R.id.btnClose);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				activity.finish();
			}
		});
		dialog.show();
	}
}
