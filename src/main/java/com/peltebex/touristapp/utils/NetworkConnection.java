/*
 * Checks network availability and shows a short "No Internet connection." toast.
 * isConnectingToInternet asks ConnectivityManager for the active network, and the inner Ping task
 * makes an HTTP request off the main thread to test real reachability.
 */
package com.peltebex.touristapp.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetworkConnection {
    Context mContext;

    Activity activity;

    public NetworkConnection(Context c, Activity a) {
        mContext = c;
        activity = a;
    }

    public boolean isConnectingToInternet(){
        ConnectivityManager connectivity = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
        // True only when an active network exists and reports connected; this does not prove a
        // remote host can be reached.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();


    }

    public void alertNetworkDialog(){
        Toast.makeText(mContext, "No Internet connection.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Background reachability check: its result is true only when a fixed web address answers with
     * HTTP 200 within the 10-second connect timeout.
     */
    class Ping extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                URL url = new URL("http://www.baidu.com/");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(10000);
                urlc.connect();
                if (urlc.getResponseCode() == 200)
                {
                    Log.i("connection", "Success !");
                    success =  true;
                }
            } catch (MalformedURLException e) {
                // Any URL or I/O failure, including a timeout, yields false rather than an
                // exception.
                success = false;
            } catch (IOException e) {
                success =  false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }
}
