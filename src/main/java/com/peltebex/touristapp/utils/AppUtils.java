/*
 * Groups app helpers built on the "appstate" preferences and the device's telephony and network
 * services. A redeem check starts in setOnRedeemListener: it fetches an allow-list over Volley
 * into allowCounrty, compares the network and SIM operator codes, and reports to the
 * CheckSIMListener, showing a dialog on refusal. Static isFav, addFav and removeFav keep favorites
 * in SharedPreference under "newFavorite" as a JSON array of buckets, each holding a "state" and a
 * "place" array. They and checkIsWifi use the static mContext, so an AppUtils must be constructed
 * first, and the latest construction's context is the one used.
 */
package com.peltebex.touristapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.map.FourSquarePlaceListItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
	SharedPreferences pref ;
	TelephonyManager tm ;
	Activity activity;
	/**
	 * Static and replaced by each constructor call; the static favorite helpers depend on it.
	 */
	static Context mContext;
	/**
	 * Filled only by a successful isCanRedeem response and read by validationCountryCode.
	 */
	String[] allowCounrty;
	
	private static final String ACCESS_BLOCKING = "http://service.example/AccessBlocking/assets/json/tourist_app/android/1.0.json" ;

	private CheckSIMListener redeemListener;
	
	/**
	 * act may be null for callers that never show dialogs; showDialog builds its AlertDialog on
	 * it.
	 */
	public AppUtils(Context context, Activity act){
		activity = act;
		mContext = context;
		pref = context.getSharedPreferences("appstate" , Context.MODE_PRIVATE);
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Setting the listener also starts the network check at once, so the listener must be ready
	 * for a callback.
	 */
	public void setOnRedeemListener(CheckSIMListener listener){
		redeemListener = listener;
		isCanRedeem();
	}
	
	public boolean isLogged(){
		return pref.getBoolean("logged" , false);
	}
	
	public String getLanguage(){
		String locale = pref.getString("language", "en") ;
		// Default is "en"; a stored "zh" is returned as "cn", and any other value passes through
		// unchanged.
		if(locale.matches("zh"))
			locale = "cn";
		
		return locale;
	}

	/**
	 * Runs only after the allow-list has loaded. Each failing step shows a dialog and then calls
	 * onNotAllowRedeem; success calls onAllowRedeem with no dialog.
	 */
	private void validationCountryCode(){
		if(tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY ){

				String networkCountry = null;
				String networkOperator = null;

				// getNetworkOperator puts the country code in the first three digits and the
				// operator code after them. Both stay null when it is shorter than three
				// characters, which fails the next test.
				if(tm.getNetworkOperator() != null && tm.getNetworkOperator().length() >= 3){
					networkCountry = tm.getNetworkOperator().substring(0, 3);
					networkOperator = tm.getNetworkOperator().substring(3);
				}

				if(networkCountry != null && networkCountry.matches("520")){
					// Only operator codes 04, 99 and 00 move on to the SIM check.
					if(networkOperator.matches("04") || networkOperator.matches("99") || networkOperator.matches("00") ){

						String simCountryCode = tm.getSimOperator();
						boolean allow = false;
						for(String code : allowCounrty){
							// matches treats each allow-list entry as a regular expression over
							// the whole SIM operator string, so an entry must cover all of its
							// digits.
							if(simCountryCode.matches(code)){
								allow = true;
								break;
							}
						}
						if(allow)
							redeemListener.onAllowRedeem();
						else{
							showDialog("The Application", "Can't Redeem, SIM country code not allow." );
							redeemListener.onNotAllowRedeem();
						}

					}else{
						showDialog("The Application", "Your mobile operator is not True." );
						redeemListener.onNotAllowRedeem();
					}

				}else{
					showDialog("The Application", "Can redeem only when you at Thailand." );
					redeemListener.onNotAllowRedeem();
				}
		}else{
			showDialog("The Application", "No SIM or SIM is locked." );
			redeemListener.onNotAllowRedeem();
		}
	}
	
	
	public boolean checkIsWifi(){
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// Reports only the Wi-Fi network's state, so a connection over mobile data returns false.
		return mWifi.isConnected();
	}
	
	/**
	 * Each call creates a new RequestQueue. A JSON parse failure is only logged, and then neither
	 * listener method is called.
	 */
	public void isCanRedeem(){
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, ACCESS_BLOCKING, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject res) {

				try {

					// Expected shape: response.data.country.allow is an array of objects whose
					// "coun_name" strings become the allowed SIM codes.
					JSONArray allow = res.getJSONObject("response")
							.getJSONObject("data")
							.getJSONObject("country")
							.getJSONArray("allow");

					allowCounrty = new String[allow.length()];

					for(int i =0; i< allow.length() ; i++){
						JSONObject tmp = allow.getJSONObject(i);
						allowCounrty[i] = tmp.getString("coun_name");
					}

					validationCountryCode();
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("login" , "JSON Fail");
				}

			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("login" , "Response error : " + error.getMessage());
				
				showDialog("The Application", "Can't redeem at this time, please try again.");
				redeemListener.onNotAllowRedeem();
				
			}
		});
		
		// A 30-second timeout with 0 retries means a slow server fails once and goes straight to
		// the error listener.
		int socketTimeout = 30000;// 30 seconds
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT); 

		jsonRequest.setRetryPolicy(policy);

		RequestQueue requestQueue = Volley.newRequestQueue(mContext);
		requestQueue.add(jsonRequest);

	}
	
	/**
	 * Needs the Activity passed to the constructor; the OK button only dismisses the dialog.
	 */
	public void showDialog(String title, String message){
		android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(activity);
		
		alert.setTitle(title)
		.setMessage( message)
		.setIcon(R.drawable.appicon)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create();
		
		alert.show();
	}

	/**
	 * The SIM's line number, given as +66..., 66... or 0..., as 66... (null stays null).
	 */
	public static String countryCodeNumber(String number) {
		// Examples: "+66812345678" loses the plus to give "66812345678"; "0812345678" gives
		// "66812345678"; "+0812" loses the plus and then its zero, giving "66812".
		return number == null ? null : number.replaceFirst("^\\+", "").replaceFirst("^0", "66");
	}

	public static String isNotNullNotEmptyNotWhiteSpace(String string) {
		// Returns "" for null, empty or whitespace-only input and otherwise the input untouched,
		// so " a " keeps its spaces.
		if (string==null || string.isEmpty() || string.trim().isEmpty()) {
			return "";
		}
		return string;
	}



	/**
	 * Searches every bucket's "place" array and returns true at the first entry whose id equals
	 * id. A stored value that cannot be parsed, or a bucket missing its keys, is caught and yields
	 * false.
	 */
	public static boolean isFav(String id)
	{
		try {
			JSONArray newFavorite = new JSONArray(SharedPreference.getPreference(mContext, "newFavorite"));
			Log.i("test10", "newFavorite.toString() : " + newFavorite.toString());

			for (int i=0 ; i < newFavorite.length() ; i++)
			{
				JSONObject provJSON = (newFavorite.getJSONObject(i));
				JSONArray newFavArray = provJSON.getJSONArray("place");
				for (int j=0 ; j < newFavArray.length() ; j++) {
					JSONObject itemJ = newFavArray.getJSONObject(j);
					Log.i("test10", "id : " + id);
					Log.i("test10", "item.getString(\"id\") : " + itemJ.getString("id"));
					Log.i("test10", "item.getString(\"id\").equals(id) : " + itemJ.getString("id").equals(id));
					if (itemJ.getString("id").equals(id)) {
						Log.i("test10", "In if ");
						return itemJ.getString("id").equals(id);
					}
				}
			}
		} catch (JSONException e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Appends the item's JSON to the bucket whose "state" equals the item's state, creating the
	 * bucket when none matches, then writes the whole array back. An id that is already present is
	 * appended again, not merged.
	 */
	public static void addFav(FourSquarePlaceListItem fourSquarePlaceListItem )
	{
		Log.i("test10", "In addFav");
		try {
			Log.i("test14", "fourSquarePlaceListItem.getState(): " + fourSquarePlaceListItem.getState());
			JSONObject item = fourSquarePlaceListItem.toJSONObject();
			JSONArray newFavorite = new JSONArray(SharedPreference.getPreference(mContext, "newFavorite"));
			JSONObject provJSON = new JSONObject();
			int finalI = -1;
			for (int i=0 ; i < newFavorite.length() ; i++)
			{
				provJSON = (newFavorite.getJSONObject(i));
				if ( provJSON.getString("state").equals(fourSquarePlaceListItem.getState()))
				{
					finalI = i;
					break;
				}
			}
			// finalI stays -1 when no bucket matched; that creates the bucket here and appends it
			// to the array below.
			if ( finalI == -1 )
			{
				// Create json for state
				provJSON = new JSONObject();
				provJSON.put("state", fourSquarePlaceListItem.getState());
				provJSON.put("place", new JSONArray());
			}
			JSONArray newFavArray = provJSON.getJSONArray("place");
			newFavArray.put(item);
			provJSON.put("place" , newFavArray);

			if ( finalI == -1 )
			{
				// Add
				newFavorite.put(provJSON);
			}
			else {
				// Replace
				newFavorite.put(finalI , provJSON);
			}
			Log.i("test10", "newFavorite.toString() : " + newFavorite.toString());
			SharedPreference.setPreference(mContext, "newFavorite" , newFavorite.toString());

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Finds the item's state bucket, deletes the entries whose id equals the item's id and saves
	 * the array after each deletion.
	 */
	public static void removeFav(FourSquarePlaceListItem fourSquarePlaceListItem )
	{
		Log.i("test10", "In removeFav");
		try {
			JSONArray newFavorite = new JSONArray(SharedPreference.getPreference(mContext, "newFavorite"));

			Log.i("test10", "newFavorite.toString() : " + newFavorite.toString());

			JSONObject provJSON = new JSONObject();
			int finalI = -1;
			for (int i=0 ; i < newFavorite.length() ; i++)
			{
				provJSON = (newFavorite.getJSONObject(i));
				if ( provJSON.getString("state").equals(fourSquarePlaceListItem.getState()))
				{
					finalI = i;
					break;
				}
			}
			// With an empty stored array, provJSON is still the new empty object, so getJSONArray
			// throws; the catch below handles it and nothing is saved.
			JSONArray newFavArray = provJSON.getJSONArray("place");

			for (int i=0 ; i < newFavArray.length() ; i++)
			{
				if ( newFavArray.getJSONObject(i).getString("id").equals(fourSquarePlaceListItem.getId()) )
				{
					newFavArray.remove(i);
					provJSON.put("place" , newFavArray);
					newFavorite.put(finalI , provJSON);
					Log.i("test10", "newFavorite.toString() : " + newFavorite.toString());
					SharedPreference.setPreference(mContext, "newFavorite" , newFavorite.toString());

				}
			}

		} catch (JSONException e){
			e.printStackTrace();
		}

	}

	/**
	 * Receives the outcome of isCanRedeem, with at most one of these methods called per request.
	 */
	public interface CheckSIMListener{
		public void onAllowRedeem();
		public void onNotAllowRedeem();
	}
}
