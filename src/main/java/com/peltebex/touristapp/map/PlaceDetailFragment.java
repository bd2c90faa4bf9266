/*
 * Shows the detail page for one place. The name, address and coordinates come from the fragment's
 * arguments, while the photo, hours, website, phone, description and gallery come from a JSON
 * detail request built in loadData. onCreate sets up the database helper, preferences, user id and
 * helpers that onCreateView and the click listeners rely on later. onCreateView fills what it can
 * from the arguments, sets the favorite icon from the local database, starts loadData and wires
 * the favorite, direction and photo buttons. The response handler stores img, website, urlList,
 * showUrl and imageGalUrl in fields, which the website and photo listeners read when tapped.
 */
package com.peltebex.touristapp.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.picasso.Picasso;
import com.peltebex.touristapp.MainActivity;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.photoviewer.ImageGalActivity;
import com.peltebex.touristapp.utils.AppUtils;
import com.peltebex.touristapp.utils.DBHelper;
import com.peltebex.touristapp.utils.NetworkConnection;
import com.peltebex.touristapp.utils.TrueTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceDetailFragment extends Fragment {

    private String placeID;
    private TrueTextView nameTV;
    private TrueTextView addressTV;
    private TrueTextView distance;
    private ImageView image;
    private ContentLoadingProgressBar spinner;
    private TrueTextView phoneTv;
    private TrueTextView websiteTv;
    private TrueTextView hourTv;
    private TextView descriptTv;
    private ImageView mapView;
    private LatLng mLocation;
    private Button directionBtn;
    private LocationManager mLocationManager;
    private ImageView favoriteBtn;


    /**
     * Destination coordinates as text, taken from the arguments; an empty value in either one
     * disables the direction button.
     */
    String lat = "";
    String lon = "";
    Context mContext;
    AppUtils appUtils;
    NetworkConnection connection;
    String userID;
    SharedPreferences pref;
    DBHelper mydb;
    /**
     * Static, so one value is shared by every instance of this fragment; it is set from the
     * database when the view is built and set to false when a favorite is removed.
     */
    static boolean isFavorite;
    /**
     * Thumbnail URL from the response; the favorite insert stores it, and the photo click uses it
     * when the gallery is empty.
     */
    String img;
    String website;
    /**
     * urlList and showUrl are filled only when the website field holds several comma-separated
     * links; while urlList is null, the website click opens a single link instead of a chooser.
     */
    String[] urlList;
    Spanned[] showUrl = null;
    /**
     * Gallery photo URLs from the response, passed to ImageGalActivity under the "img" key.
     */
    ArrayList<String> imageGalUrl = new ArrayList<String>();

    /**
     * Format pattern for the detail request: the first %s takes the place id and the second takes
     * the language code.
     */
    public final static String IMG_URL = "http://touristapp.example/poi/api/contents/detail/?id=%s&lang=%s&format=json";

    /**
     * Builds the fragment with the given bundle as its arguments; onCreateView reads the keys
     * "myloc", "id", "lat", "lon", "name" and "address" from it.
     */
    public static PlaceDetailFragment newInstance(Bundle b) {

        PlaceDetailFragment detailFrag = new PlaceDetailFragment();

        detailFrag.setArguments(b);

        return detailFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used for the database, toasts, network helper and request
        // queue, so none of them hold the activity itself.
        mContext = getActivity().getApplicationContext();
        mydb = new DBHelper(mContext);
        pref = getActivity().getSharedPreferences("appstate", Context.MODE_PRIVATE);
        // An empty string stands in when no user id is stored; favorites are keyed by this id
        // together with the place id.
        userID = pref.getString("uid", "");
        appUtils = new AppUtils(mContext, getActivity());
        connection = new NetworkConnection(mContext, getActivity());

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.place_detail, container, false);

        MainActivity.setTitleBar(MapViewFragment.province);

        image = (ImageView) root.findViewById(R.id.placedetail_img);
        // The header photo is half as tall as the screen is wide, for example 540 pixels on a
        // 1080-pixel-wide screen.
        int height = (int) Math.round((MainActivity.screenWidth * 0.5));
        image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        nameTV = (TrueTextView) root.findViewById(R.id.placedetail_title);
        addressTV = (TrueTextView) root.findViewById(R.id.placedetail_address);

        spinner = (ContentLoadingProgressBar) root.findViewById(R.id.spinner);

        directionBtn = (Button) root.findViewById(R.id.placedetail_direction);

        mLocation = getArguments().getParcelable("myloc");
        placeID = getArguments().getString("id");
        lat = getArguments().getString("lat");
        lon = getArguments().getString("lon");

        // matches("") is true only for an empty string, so the button stays enabled whenever both
        // coordinates hold any text.
        if(lat.matches("") || lon.matches("")) {
            directionBtn.setEnabled(false);
            directionBtn.setAlpha(0.5f);
        }

        final String name = getArguments().getString("name");
        nameTV.setText(name);
        final String add = getArguments().getString("address");
        addressTV.setText(add);

        phoneTv = (TrueTextView) root.findViewById(R.id.placedetail_phone);
        websiteTv = (TrueTextView) root.findViewById(R.id.placedetail_website);
        hourTv = (TrueTextView) root.findViewById(R.id.placedetail_time);
        descriptTv = (TextView) root.findViewById(R.id.placedetail_desc);
        favoriteBtn = (ImageView) root.findViewById(R.id.placedetail_favorite);

        isFavorite = mydb.isPlaceFavorite(userID, placeID);

        if(isFavorite) {
            favoriteBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.favorite_red));
        }

        // The request starts before the listeners are attached; its results land in fields that
        // the listeners read only when tapped.
        loadData();

        favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap asks the database rather than the isFavorite field, so the toggle
                // follows what is stored: insert and show the red icon, or delete and show the
                // grey one.
                if(appUtils.isLogged()) {
                    if(!mydb.isPlaceFavorite(userID, placeID)) {
                        mydb.insertPlace(userID, placeID, name, add, img, MapViewFragment.province);
                        favoriteBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.favorite_red));
                    } else {
                        favoriteBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.favorite_grey));
                        String[] delFavId = {placeID};
                        mydb.deletePlaceFavorite(userID, delFavId);
                        isFavorite = false;
                    }
                } else {
                    Toast.makeText(mContext, "Please login to favorite.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        directionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The directions link opens only when some location provider is allowed; otherwise
                // checkEnableGPS shows its dialog and nothing is launched.
                if(checkEnableGPS()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format("http://maps.google.com/maps?daddr=%s,%s", lat, lon)));
                    startActivity(intent);
                }
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the gallery is empty, the thumbnail is added as the only entry, so the list
                // then holds one item and later taps take the first branch.
                if(imageGalUrl.size() > 0) {
                    Intent i = new Intent(getActivity(), ImageGalActivity.class);
                    i.putStringArrayListExtra("img", imageGalUrl);
                    startActivity(i);
                } else {
                    imageGalUrl.add(img);
                    Intent i = new Intent(getActivity(), ImageGalActivity.class);
                    i.putStringArrayListExtra("img", imageGalUrl);
                    startActivity(i);
                }

            }
        });

        return root;
    }

    /**
     * Reads the allowed location providers as a text setting and treats any non-empty value as
     * enabled. Otherwise it shows a dialog that offers the location settings screen and returns
     * false, so the caller opens no directions on this tap even if the user then turns location
     * on.
     */
    private boolean checkEnableGPS(){
        String jsonkeyword = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if(!jsonkeyword.equals("")) {
            return true;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("GPS isn't enabled").setMessage("Do you like to turn on GPS service").setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("Go to Setting", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        alert.show();
        return false;

    }

    public void loadData() {
        String placeDetailUrl;

        String locale = pref.getString("language", "en");
        // The request uses "cn" for Chinese, so a stored "zh" is rewritten; every other code is
        // sent unchanged, and "en" is the default when none is stored.
        if(locale.matches("zh")) {
            locale = "cn";
        }

        placeDetailUrl = String.format(IMG_URL, placeID, locale);

        JsonObjectRequest jsonRequest4 = new JsonObjectRequest(Request.Method.GET, placeDetailUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The page was left before the answer came.
                if (getActivity() == null) return;
                // The spinner is hidden before parsing, so it disappears even if parsing fails
                // below.
                spinner.setVisibility(View.GONE);
                try {
                    String status = response.getString("status");

                    // Any status other than exactly "ok" leaves the detail views as they are. A
                    // JSONException anywhere below stops the rest of the parsing, so the fields
                    // and views after the failing key stay unset.
                    if(status.matches("ok")) {
                        JSONObject data = response.getJSONObject("data");
                        img = data.getString("thumbnail_full");

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            String[] imgTmp = img.split("/");
                            String imgName = imgTmp[imgTmp.length - 1];
                            try {
                                imgName = URLEncoder.encode(imgName, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            String imgUrl = "";
                            for(int i = 0; i < imgTmp.length - 1; i++){
                                imgUrl += imgTmp[i] + "/";
                            }
                            imgUrl += imgName;
                            imgUrl = imgUrl.replace(" ", "%20");

                            Picasso.with(getActivity()).load(imgUrl).placeholder(R.drawable.placeholder_land).into(image);
                            img = imgUrl;
                        } else {
                            Picasso.with(getActivity()).load(img)
                                    .placeholder(R.drawable.placeholder_land).into(image);
                        }

                        JSONObject infor = data.getJSONObject("information");
                        String hour = infor.getString("hour");
                        // Empty hours, website and phone are shown as "-"; the website click
                        // treats "-" as no link.
                        if(hour.matches("")) {
                            hour = "-";
                        }

                        website = infor.getString("url");

                        if(website.matches("")) {
                            website = "-";
                        }

                        String phone = infor.getString("tel");
                        if(phone.matches("")) {
                            phone = "-";
                        }

                        String descript = data.getString("description");

                        hourTv.setText(hour);

                        //check if website has multiple urls
                        if (website.contains(",")) {
                            // Each comma-separated link is URL-decoded in place and also wrapped
                            // as colored HTML for the chooser dialog, while the text view shows
                            // only the first decoded link. For "a.com,b.com" the view shows
                            // "a.com", and a tap offers both links.
                            urlList = website.split(",");
                            showUrl = new Spanned[urlList.length];
                            for(int i=0;i<urlList.length;++i) {
                                try {
                                    String link = URLDecoder.decode(urlList[i], "UTF-8");
                                    urlList[i] = link;
                                    showUrl[i] = Html.fromHtml("<font color='#009999'>" + link + "</font>");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            websiteTv.setText(urlList[0]);
                        } else {
                            try {
                                // A single link is decoded before display; the "-" placeholder
                                // passes through decoding unchanged.
                                website = URLDecoder.decode(website, "UTF-8");
                                websiteTv.setText(website);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        phoneTv.setText(phone);
                        descriptTv.setText(Html.fromHtml(descript));

                        websiteTv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(urlList != null) {

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Select website link")
                                            .setItems(showUrl, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Spaces are stripped from the chosen link, so an
                                                    // entry such as " b.com" that followed a comma
                                                    // becomes "b.com"; unlike the single-link branch, no
                                                    // scheme is added.
                                                    String url = urlList[which].replace(" ", "");
                                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                                                    startActivity(browserIntent);
                                                }
                                            })
                                            .setIcon(R.drawable.appicon)
                                            .create()
                                            .show();

                                } else if (!website.equals("-")) {
                                    // "-" stands for no website; a link without a scheme opens as http.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(website.startsWith("http://") || website.startsWith("https://") ? website : "http://" + website));
                                    startActivity(browserIntent);
                                }

                            }
                        });

                        JSONArray gallery = data.getJSONArray("gallery");
                        // The list is cleared before filling, so a repeated load does not
                        // duplicate photos; the image click reads this list.
                        imageGalUrl.clear();

                        for (int i = 0; i < gallery.length(); i++) {
                            // This local variable shadows the img field, so the loop leaves the
                            // thumbnail URL untouched.
                            JSONObject img = gallery.getJSONObject(i);
                            String url = img.getString("url");
                            imageGalUrl.add(url);

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error, only the spinner is hidden and the message logged;
                // the views keep the values from the arguments and their layout defaults.
                spinner.setVisibility(View.GONE);
                Log.i("login", "Response error : " + error.getMessage());

            }
        });

        int socketTimeout = 30000;//30 seconds
        // One attempt with a 30-second timeout and no retries, so a slow server ends in the error
        // listener instead of being asked again.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest4.setRetryPolicy(policy);

        // Each call builds a new request queue from the application context for this single
        // request.
        Volley.newRequestQueue(mContext).add(jsonRequest4);

    }

}
