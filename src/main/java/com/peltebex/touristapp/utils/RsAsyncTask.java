/*
 * Fetches the URL given as the first execute argument with OkHttp on a background thread and
 * returns the response body as text, or null when the request fails with an IOException.
 */
package com.peltebex.touristapp.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class RsAsyncTask extends AsyncTask<String, Object, String> {

    Context mContext;

    public RsAsyncTask(){}

    public RsAsyncTask(Context c) {
        mContext = c;
    }

    @Override
    protected String doInBackground(String... strings) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(strings[0]).build();

        String result = null;
        try {
            // Runs the request synchronously, which is permitted here because doInBackground runs
            // off the main thread; only strings[0] is used.
            result = client.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
