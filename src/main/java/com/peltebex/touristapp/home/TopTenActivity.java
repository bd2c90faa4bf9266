/*
 * Shows a list of Foursquare venues near Bangkok that match the "category" extra of the launching
 * intent, and opens a detail screen when a row is tapped. onCreate builds the custom action bar,
 * the list header, the swipe-to-refresh and retry handlers, shows the spinner and calls
 * loadTopTenPOI. loadTopTenPOI queues a Volley request whose success callback parses the items
 * into topTenFourSquarePlaceList and hands it to loadListItem, which binds the adapter and the
 * click handler. Failures go to showRetry or to a toast, depending on whether a list is already
 * shown. Auth failures rotate tokenIndex and re-enter loadTopTenPOI, and errorLimitCount bounds
 * the number of retries.
 */
package com.peltebex.touristapp.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.map.FourSquareItemAdapter;
import com.peltebex.touristapp.map.FourSquarePlaceListItem;
import com.peltebex.touristapp.map.MapPoiDetail;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.TrueTextView;
import com.peltebex.touristapp.utils.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopTenActivity extends ActionBarActivity {

    /**
     * The four placeholders are filled in order: token, version, offset, limit. The query is
     * appended after formatting, so any % characters produced by URL-encoding the category never
     * reach String.format.
     */
    private static final String GET_POI = "https://api.foursquare.com/v2/venues/explore?"+
            "oauth_token=%s&" +
            "v=%s&" +
            "venuePhotos=1&" +
            "locale=en&" +
            "offset=%d&" +
            "limit=%d&" +
            "near=bangkok";

    /**
     * Screen width in pixels, read once in onCreate, used to size the venue photo URLs.
     */
    private int width;
    /**
     * Hold the photo prefix and suffix of the most recently parsed venue; each item also keeps its
     * own copy.
     */
    private String prefix;
    private String suffix;

    /**
     * Parallel to vOauthToken: the same index picks both the token and its version value for a
     * request.
     */
    String[] oauthToken = new String[]{
            "FOURSQUARE_OAUTH_TOKEN_1",
            "FOURSQUARE_OAUTH_TOKEN_2",
            "FOURSQUARE_OAUTH_TOKEN_3",
            "FOURSQUARE_OAUTH_TOKEN_4",
            "FOURSQUARE_OAUTH_TOKEN_5",
            "FOURSQUARE_OAUTH_TOKEN_6"
    };

    String[] vOauthToken = new String[]{
            "20160905",
            "20160902",
            "20160930",
            "20160930",
            "20160930",
            "20160930"
    };

    /**
     * tokenIndex survives across loads, so after a rotation later requests keep using the token
     * that last worked. errorLimitCount is reset to 0 only after a successful parse.
     */
    int tokenIndex = 0;
    int errorLimitCount = 0;




    private NetworkConnection connection;
    private AppUtils appUtils;
    private LinearLayout retryLoad;
    private ContentLoadingProgressBar spinner;
    private SwipeRefreshLayout poiSwiperefresh;
    ListView topTenList;
    /**
     * Static and replaced with a new adapter on every successful load.
     */
    public static FourSquareItemAdapter fourSquareItemAdapter;
    private List<FourSquarePlaceListItem> topTenFourSquarePlaceList;

    /**
     * offset is only read in this class, so every request asks for the first page of up to limit
     * results.
     */
    private int offset = 0;
    private int limit = 10;
    /**
     * Stays empty until loadTopTenPOI runs with a connection; after that it holds the URL-encoded
     * category, which is also reported by onResume and passed to the detail screen.
     */
    private String category = "";

    TextView title;
    RelativeLayout backBtn;

    View action;
    TrueTextView topTenTitle;

    /**
     * Sets up all views before the first load, because loadTopTenPOI and its callbacks use
     * retryLoad, spinner, poiSwiperefresh and topTenList without checking them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_ten);


        connection = new NetworkConnection(TopTenActivity.this, TopTenActivity.this);
        appUtils = new AppUtils(TopTenActivity.this, TopTenActivity.this);
        Intent intent = getIntent();
        // Reads the display size so photo requests match the screen width, for example 1080 pixels
        // on a 1080-wide display.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        width = p.x;

        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_actionbar, null);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);

        // The inflated action bar layout replaces the default title and home icon; title and
        // backBtn are looked up inside it.
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        View actionBarView = getSupportActionBar().getCustomView();
        action = getSupportActionBar().getCustomView();

        title = (TextView) actionBarView.findViewById(R.id.title_text);
        Log.i("test14", "intent.getStringExtra(\"state\"):" + intent.getStringExtra("state"));
        title.setText(getResources().getString(R.string.home));
        backBtn = (RelativeLayout) actionBarView.findViewById(R.id.backBtn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopTenActivity.this.finish();
            }
        });
        backBtn.setVisibility(View.VISIBLE);


        spinner = (ContentLoadingProgressBar) findViewById(R.id.spin_progressbar);
        poiSwiperefresh = (SwipeRefreshLayout) findViewById(R.id.poi_swiperefresh);
        // A pull-to-refresh reloads from scratch; the new response replaces the list instead of
        // adding to it.
        poiSwiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTopTenPOI();
            }
        });

        topTenList = (ListView) findViewById(R.id.topten_list);


        // The header takes adapter position 0, which the item click handler later subtracts out.
        View header = LayoutInflater.from(this).inflate(R.layout.true_textview_for_header, null, false);
        (getLayoutInflater()).inflate(R.layout.true_textview_for_header, null);

        TrueTextView trueTvHeader = (TrueTextView) header.findViewById(R.id.top_ten_header);

        trueTvHeader.setText(getIntent().getStringExtra("interest"));

        topTenList.addHeaderView(header);

        retryLoad = (LinearLayout) findViewById(R.id.pro_retry);
        // The retry view is shown only after showRetry has hidden the swipe layout, so its click
        // first makes the swipe layout visible again.
        retryLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                poiSwiperefresh.setVisibility(View.VISIBLE);
                loading();
                loadTopTenPOI();
            }
        });

        // The spinner stays visible until loadListItem or showRetry calls loadFinish.
        loading();

        loadTopTenPOI();



    }// end onCreate

    /**
     * Called from onCreate, refresh, retry and recursively from the auth-failure branch. It always
     * re-reads and re-encodes the category extra and starts a fresh list. With no connection it
     * shows retry if no list is bound yet; otherwise it keeps the current list, shows a toast and
     * stops the refresh indicator.
     */
    private void loadTopTenPOI() {
        System.gc();

        Log.i("test", "In loadPOI");

        if (connection.isConnectingToInternet()) {
            Log.i("test", "In if");
            retryLoad.setVisibility(View.INVISIBLE);
            // A new list per load, so a later refresh does not mix old and new venues.
            topTenFourSquarePlaceList = new ArrayList<FourSquarePlaceListItem>();
            category = getIntent().getStringExtra("category");
            try {
                // URLEncoder turns spaces into "+", so a category of "coffee shop" becomes
                // query=coffee+shop.
                category = URLEncoder.encode(category, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // With tokenIndex 0, offset 0 and limit 10, this yields "...oauth_token=<token
            // 0>&v=<version 0>&venuePhotos=1&locale=en&offset=0&limit=10&near=bangkok".
            String UrlToUse = String.format(GET_POI, oauthToken[tokenIndex], vOauthToken[tokenIndex], offset, limit);

            UrlToUse += "&query=" + category;

            // Only the log copy has the token masked; the request uses the real URL.
            Log.i("test","UrlToUse: "+ UrlToUse.replace(oauthToken[tokenIndex], "***"));


            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, UrlToUse, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("test","In onResponse");
                    try {
                        String status = response.getJSONObject("meta").getString("code");
                        // matches works as a whole-string regex, so only a code of exactly "200"
                        // is accepted.
                        if (status.matches("200")) {
                            Log.i("test","In if (status.matches(\"200\")");

                            // Only the first group's items are read; any other groups in the
                            // response are ignored.
                            JSONArray data = response.getJSONObject("response").getJSONArray("groups").getJSONObject(0).getJSONArray("items");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);

                                FourSquarePlaceListItem fourSquarePlaceListItem = new FourSquarePlaceListItem();
                                // Optional fields are guarded with has. Lines using getJSONObject
                                // or getString without a guard (lat, lng, name, photos, contact,
                                // categories) throw JSONException when missing, which drops the
                                // whole page and leads to showRetry.
                                if (obj.getJSONObject("venue").getJSONObject("location").has("address")) {
                                    fourSquarePlaceListItem.setAddress(obj.getJSONObject("venue").getJSONObject("location").getString("address"));
                                }
                                if (obj.getJSONObject("venue").getJSONObject("location").has("city")) {
                                    Log.i("test", "obj.getJSONObject(\"venue\").getJSONObject(\"location\").getString(\"city\"): " + obj.getJSONObject("venue").getJSONObject("location").getString("city"));
                                    fourSquarePlaceListItem.setCity(obj.getJSONObject("venue").getJSONObject("location").getString("city"));
                                }
                                if (obj.getJSONObject("venue").getJSONObject("location").has("crossStreet")) {
                                    fourSquarePlaceListItem.setCrossStreet(obj.getJSONObject("venue").getJSONObject("location").getString("crossStreet"));
                                }


                                if (obj.getJSONObject("venue").has("id")) {
                                    fourSquarePlaceListItem.setId(obj.getJSONObject("venue").getString("id"));
                                }

                                fourSquarePlaceListItem.setLat(obj.getJSONObject("venue").getJSONObject("location").getString("lat"));
                                fourSquarePlaceListItem.setLng(obj.getJSONObject("venue").getJSONObject("location").getString("lng"));

                                fourSquarePlaceListItem.setName(obj.getJSONObject("venue").getString("name"));
                                // The state is fixed to "Bangkok" because every request is limited
                                // to near=bangkok.
                                fourSquarePlaceListItem.setState("Bangkok");
                                if (obj.getJSONObject("venue").getJSONObject("location").has("postalCode")) {
                                    fourSquarePlaceListItem.setPostalCode(obj.getJSONObject("venue").getJSONObject("location").getString("postalCode"));
                                }
                                JSONArray photosGroups = obj.getJSONObject("venue").getJSONObject("photos").getJSONArray("groups");
                                if (photosGroups.length() > 0) {
                                    JSONArray photosItems = photosGroups.getJSONObject(0).getJSONArray("items");
                                    if (photosItems.length() > 0) {
                                        JSONObject tmpForImageURL = photosItems.getJSONObject(0);
                                        prefix = tmpForImageURL.getString("prefix");
                                        suffix = tmpForImageURL.getString("suffix");
                                        fourSquarePlaceListItem.setPrefix(prefix);
                                        fourSquarePlaceListItem.setSuffix(suffix);
                                        // The height is the width times the factor, truncated by
                                        // the int cast: width 1080 gives 1080 × 0.3811881188 ≈
                                        // 411.7, so the size is "1080x411". The URL is prefix +
                                        // "1080x411" + suffix.
                                        String imageSize = width + "x" + (int) (width * 0.3811881188);
                                        fourSquarePlaceListItem.setImageUrl(prefix + imageSize + suffix);
                                        Log.i("test", "fourSquarePlaceListItem.getImageUrl(): "+fourSquarePlaceListItem.getImageUrl());
                                    }
                                }

                                JSONObject contact = obj.getJSONObject("venue").getJSONObject("contact");

                                if (contact.has("phone")) {
                                    fourSquarePlaceListItem.setPhone(contact.getString("formattedPhone"));
                                }

                                if (obj.getJSONObject("venue").has("url")) {
                                    fourSquarePlaceListItem.setUrl(obj.getJSONObject("venue").getString("url"));
                                }

                                if (obj.getJSONObject("venue").has("rating")) {
                                    fourSquarePlaceListItem.setRating(obj.getJSONObject("venue").getString("rating"));
                                } else {
                                    fourSquarePlaceListItem.setRating("No rating");
                                }

                                if (obj.getJSONObject("venue").getJSONArray("categories").length() > 0) {
                                    JSONObject icon = obj.getJSONObject("venue").getJSONArray("categories").getJSONObject(0).getJSONObject("icon");
                                    String iconPrefix = icon.getString("prefix");
                                    String iconSuffix = icon.getString("suffix");
                                    // The icon URL is the prefix, the size "120" and the suffix
                                    // joined with no separator.
                                    fourSquarePlaceListItem.setCategoryIcon(iconPrefix + "120" + iconSuffix);
                                }

                                // Joins the non-empty parts with single spaces. Since state is
                                // always "Bangkok", both the state branch and the postal-code
                                // branch always run. For example, address "1 Silom Rd", no cross
                                // street and city "Bangkok" give "1 Silom Rd Bangkok Bangkok "
                                // followed by the postal code.
                                String formattedAddress = "";

                                if (!fourSquarePlaceListItem.getAddress().equals("")) {
                                    formattedAddress += fourSquarePlaceListItem.getAddress() + " ";
                                }
                                if (!fourSquarePlaceListItem.getCrossStreet().equals("")) {
                                    formattedAddress = "" + formattedAddress + fourSquarePlaceListItem.getCrossStreet() + " ";
                                }
                                if (!fourSquarePlaceListItem.getCity().equals("")) {
                                    formattedAddress = "" + formattedAddress + fourSquarePlaceListItem.getCity() + " ";
                                }
                                if (!fourSquarePlaceListItem.getState().equals("")) {
                                    formattedAddress = "" + formattedAddress + fourSquarePlaceListItem.getState() + " ";
                                }
                                if (!fourSquarePlaceListItem.getState().equals("")) {
                                    formattedAddress = "" + formattedAddress + fourSquarePlaceListItem.getPostalCode();
                                }
                                Log.i("test6", "formattedAddress: " + formattedAddress);
                                fourSquarePlaceListItem.setFormattedAddress(formattedAddress);

                                Log.i("test6", "fourSquarePlaceListItem.getFormattedAddress(): " + fourSquarePlaceListItem.getFormattedAddress());

                                topTenFourSquarePlaceList.add(fourSquarePlaceListItem);
                            }

                            Log.i("test", "fourSquarePlaceList.size(): " + topTenFourSquarePlaceList.size());
                            // A successful parse restores the full retry budget for later auth
                            // failures.
                            errorLimitCount = 0;
                            loadListItem();
                        } else {
                            Log.i("test","In else (status.matches(\"200\")");
                            // This path shows a dialog but does not hide the spinner or bind a
                            // list.
                            appUtils.showDialog("The Application", "Sorry, have some problem on the server. Please try again");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Any parse error throws away the items already parsed for this response.
                        showRetry();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("test", "In onErrorResponse" + error);

                    // on an auth failure, rotate to the next token until each has been tried once
                    if (String.valueOf(error).equals("com.android.volley.AuthFailureError") && errorLimitCount < oauthToken.length) {
                        if (tokenIndex == oauthToken.length - 1) {
                            tokenIndex = 0;
                        } else {
                            tokenIndex++;
                        }
                        errorLimitCount++;
                        loadTopTenPOI();
                    } else {
                        // With no adapter bound, the user gets the retry view; with a list already
                        // shown, it is kept and only a toast appears.
                        if (topTenList == null) {
                            showRetry();
                        } else if (topTenList.getAdapter() == null) {
                            showRetry();
                        } else {


                            Toast.makeText(TopTenActivity.this, "Please connect internet.", Toast.LENGTH_LONG).show();
                            if (poiSwiperefresh != null) {
                                poiSwiperefresh.setRefreshing(false);
                            }
                        }
                    }
                }
            });
            // The request runs asynchronously, so onCreate returns and onResume runs before either
            // callback fires.
            VolleySingleton.getInstance(TopTenActivity.this).addToRequestQueue(jsonReq);
        } else if (topTenList.getAdapter() == null) {
            showRetry();
        } else {


            Toast.makeText(TopTenActivity.this, "Please connect internet.", Toast.LENGTH_LONG).show();
            if (poiSwiperefresh != null) {
                poiSwiperefresh.setRefreshing(false);
            }
        }

    }

    /**
     * Runs only on the success path. It replaces the static adapter with one over the freshly
     * parsed list and installs a click handler that reads that same list.
     */
    private void loadListItem() {

        loadFinish();
        retryLoad.setVisibility(View.INVISIBLE);
        poiSwiperefresh.setRefreshing(false);
        fourSquareItemAdapter = new FourSquareItemAdapter(TopTenActivity.this, R.layout.placelistitem_layout, topTenFourSquarePlaceList);
        topTenList.setAdapter(fourSquareItemAdapter);
        topTenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TopTenActivity.this, MapPoiDetail.class);
                // the header view occupies position 0
                position = position - 1;
                // A tap on the header gives -1 here and is ignored.
                if (position < 0) return;
                intent.putExtra("address", topTenFourSquarePlaceList.get(position).getAddress());
                intent.putExtra("city", topTenFourSquarePlaceList.get(position).getCity());
                intent.putExtra("crossStreet", topTenFourSquarePlaceList.get(position).getCrossStreet());
                intent.putExtra("id", topTenFourSquarePlaceList.get(position).getId());
                Log.i("test", "fourSquarePlaceList.get(position).getId(): "+topTenFourSquarePlaceList.get(position).getId());
                // Rebuilds the image URL from the stored prefix and suffix with the same
                // width-based size used during parsing.
                intent.putExtra("imageUrl", topTenFourSquarePlaceList.get(position).getPrefix() + width + "x" + (int) (width * 0.3811881188) + topTenFourSquarePlaceList.get(position).getSuffix());
                intent.putExtra("lat", topTenFourSquarePlaceList.get(position).getLat());
                intent.putExtra("lng", topTenFourSquarePlaceList.get(position).getLng());
                intent.putExtra("name", topTenFourSquarePlaceList.get(position).getName());
                intent.putExtra("state", topTenFourSquarePlaceList.get(position).getState());
                intent.putExtra("postalCode", topTenFourSquarePlaceList.get(position).getPostalCode());
                intent.putExtra("url", topTenFourSquarePlaceList.get(position).getUrl());
                intent.putExtra("phone", topTenFourSquarePlaceList.get(position).getPhone());
                intent.putExtra("rating", topTenFourSquarePlaceList.get(position).getRating());
                intent.putExtra("prefix", topTenFourSquarePlaceList.get(position).getPrefix());
                intent.putExtra("suffix", topTenFourSquarePlaceList.get(position).getSuffix());
                intent.putExtra("officeHours", topTenFourSquarePlaceList.get(position).getOfficeHours());
                intent.putExtra("category", topTenFourSquarePlaceList.get(position).getCategory());
                intent.putExtra("categoryIcon", topTenFourSquarePlaceList.get(position).getCategoryIcon());
                Log.i("test6", "fourSquarePlaceList.get(position).getFormattedAddress(): "+topTenFourSquarePlaceList.get(position).getFormattedAddress());
                intent.putExtra("formattedAddress", topTenFourSquarePlaceList.get(position).getFormattedAddress());
                // title2 is forwarded unchanged from the intent that opened this screen.
                intent.putExtra("title2", getIntent().getStringExtra("title2"));

                // The favourite flag is looked up by venue id at tap time, so it reflects the
                // current state rather than the state when the list was loaded.
                intent.putExtra("isFav", AppUtils.isFav(topTenFourSquarePlaceList.get(position).getId()));

                intent.putExtra("from","TopTenActivity");
                // Sends the URL-encoded category, not the raw extra.
                intent.putExtra("categoryForGA", category);

                startActivity(intent);
            }
        });
    }

    private void loading(){
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the adapter, so later failures keep taking the retry path instead of the toast path
     * until a load succeeds. Hiding the swipe layout leaves only the retry view visible.
     */
    private void showRetry(){
        loadFinish();
        VolleySingleton.getInstance(TopTenActivity.this).getRequestQueue().cancelAll("catrequest");
        poiSwiperefresh.setVisibility(View.INVISIBLE);
        retryLoad.setVisibility(View.VISIBLE);

        poiSwiperefresh.setRefreshing(false);
        if(topTenList!=null) {
            topTenList.setAdapter(null);
        }
    }

    private void loadFinish(){
        spinner.setVisibility(View.INVISIBLE);
    }



	/**
	 * Reports the current category each time the screen resumes; it is empty if the first load
	 * found no connection.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        AnalyticsApplication.sendGaMain(category, "Android", "B", "");
	}
}
