/*
 * Fetches a menu list from a JSON endpoint with Volley and renders each entry as a tappable banner
 * image in a vertical layout. onCreateView builds the view and either starts the request or, when
 * a list was already parsed for an earlier view, rebuilds the banners from it. A successful
 * response fills item and calls loadItemView. A network error or a missing connection shows the
 * retry row, and tapping that row repeats the request. Tapping a banner opens a web page for
 * "browser" entries or switches the main tab for the other known types.
 */
package com.peltebex.touristapp.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.WebViewActivity;
import com.peltebex.touristapp.utils.NetworkConnection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Requests the first page of up to ten English entries ordered by title descending. Only this
     * first page is ever requested.
     */
    public static final String MAIN_URL = "http://api.example/content/api/contents/main/?lang=en&order_by=title&order=desc&limit=10&page=1&format=json";

    Context mContext;
    RequestQueue queue;
    NetworkConnection connNetwork;
    ProgressBar spinner;
    LinearLayout retry;
    LinearLayout layout;
    /**
     * Parsed menu entries. Null until the first successful response, and kept across view
     * recreation while the fragment instance lives, which lets onCreateView skip the network.
     */
    List<ItemMenu> item;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        // The queue is built on the application context, so it is not tied to the activity that
        // hosts the fragment.
        queue = Volley.newRequestQueue(mContext);
        connNetwork = new NetworkConnection(mContext, getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home, container, false);

        layout = (LinearLayout) v.findViewById(R.id.homeview);
        spinner = (ProgressBar) v.findViewById(R.id.home_spin);
        retry = (LinearLayout) v.findViewById(R.id.home_retry);

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMenuAPI();
            }
        });

        if(item == null) loadMenuAPI();
        else loadItemView();

        return v;
    }

    private void loadMenuAPI(){
        // Offline, no request is queued and only the retry row is shown. The spinner is not
        // touched.
        if(connNetwork.isConnectingToInternet()) {
            spinner.setVisibility(View.VISIBLE);
            JsonObjectRequest jsonRequest = new JsonObjectRequest
                    (Request.Method.GET, MAIN_URL, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The response can arrive after the fragment is detached. Returning
                            // then avoids touching views with a null context.
                            if (getContext() == null) return;
                            spinner.setVisibility(View.INVISIBLE);
                            retry.setVisibility(View.INVISIBLE);
                            try {
                                // String.matches needs the whole status to equal "ok". Any other
                                // status leaves the list and views unchanged, with the spinner and
                                // retry row both hidden.
                                if(response.getString("status").matches("ok")){
                                    JSONArray datas = response.getJSONArray("datas");
                                    // A fresh list replaces the old one. A missing key throws
                                    // JSONException out of the loop, which leaves item with the
                                    // entries parsed so far and adds no banners.
                                    item = new ArrayList<ItemMenu>();
                                    for(int i=0;i<datas.length();i++){
                                        JSONObject menu = datas.getJSONObject(i);
                                        String type = menu.getString("type");
                                        String imgURL = menu.getString("thumbnail_full");

                                        // Only "browser" entries carry link_url. Other types are
                                        // built without one and keep a null browserLink.
                                        if(type.matches("browser")) {
                                            String url = menu.getString("link_url");
                                            item.add(new ItemMenu(type, imgURL, url));
                                        }
                                        else item.add(new ItemMenu(type, imgURL));
                                    }
                                    loadItemView();
                                }
                            } catch(JSONException e) {
                                e.printStackTrace();
                                Log.e("login", "JSON Fail");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i("home", "Response error : " + error.getMessage());
                            spinner.setVisibility(View.INVISIBLE);
                            retry.setVisibility(View.VISIBLE);
                        }
                    });
            int socketTimeout = 30000;//30 seconds
            // A single attempt with a 30 s socket timeout: 0 retries, so the 1.0 backoff
            // multiplier never applies. An error response hides the spinner and shows the retry
            // view.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonRequest.setRetryPolicy(policy);
            queue.add(jsonRequest);
        }else{
            retry.setVisibility(View.VISIBLE);
        }
    }

    private void loadItemView(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        for(int i=0;i<item.size();i++){
            LinearLayout menuView =(LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.home_item, null, false);
            menuView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ImageView img = (ImageView) menuView.findViewById(R.id.homeimage);
            Picasso.with(mContext)
                    .load(item.get(i).getImgURL())
                    .resize(width, (int)Math.round(width/2.5))
                    .into(img);

            // Copied to a final local so the anonymous listener can capture this entry.
            final ItemMenu ite = item.get(i);
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch(ite.getType()){
                        case "browser":
                            Intent web = new Intent(getActivity(), WebViewActivity.class);
                            // The scheme is prepended, so link_url values are used here as host
                            // and path only.
                            web.putExtra("url", "http://" + ite.getBrowserLink());
                            startActivity(web);
                            break;
                        case "profile":
                            // Tab indices used here: map 1, privilege 2, favorite 3, profile 4. A
                            // type matching none of the cases does nothing on tap.
                            MainActivity.setMainCurrentTab(4);
                            break;
                        case "privilege":
                            MainActivity.setMainCurrentTab(2);
                            break;
                        case "map":
                            MainActivity.setMainCurrentTab(1);
                            break;
                        case "favorite":
                            MainActivity.setMainCurrentTab(3);
                            break;
                    }
                }
            });

            layout.addView(menuView);
        }
    }

    /**
     * Holds one parsed menu entry. browserLink is set only through the three-argument constructor
     * or its setter.
     */
    private class ItemMenu {
        String type;
        String imgURL;
        String browserLink;
        public ItemMenu(String type, String imgURL) {
            this.type = type;
            this.imgURL = imgURL;
        }

        public ItemMenu(String type, String imgURL, String browserLink) {
            this.type = type;
            this.imgURL = imgURL;
            this.browserLink = browserLink;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getImgURL() {
            return imgURL;
        }

        public void setImgURL(String imgURL) {
            this.imgURL = imgURL;
        }

        public String getBrowserLink() {
            return browserLink;
        }

        public void setBrowserLink(String browserLink) {
            this.browserLink = browserLink;
        }
    }

}
