/*
 * Fetches the privilege list from the server, shows it in a ListView and opens the detail screen
 * for a tapped row. loadMenuAPI does every load: onCreateView calls it once, and the retry row and
 * pull-to-refresh call it again. A reply with status "ok" rebuilds newPrivilegeListItems from the
 * "datas" array, and loadItemView binds that list and reads it by position on clicks. When
 * offline, the retry row shows if nothing is listed yet; otherwise a toast appears. Each resume
 * sends an analytics event.
 */
package com.peltebex.touristapp.privilege;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.peltebex.touristapp.AnalyticsApplication;
import com.peltebex.touristapp.R;
import com.peltebex.touristapp.privilege.adapter.NewPrivilegeAdapter;
import com.peltebex.touristapp.privilege.listitem.NewPrivilegeListItem;
import com.peltebex.touristapp.utils.NetworkConnection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPrivilegeFragment extends Fragment {

    ListView privilegeList;
    SwipeRefreshLayout newPrivilegeSwipeRefresh;
    TextView privilegeIndex;
    LinearLayout layout, retry;
    ProgressBar spinner;
    ImageView noPrivilegeIv;

    /**
     * Replaced as a whole on each successful load. Row clicks index into it by position, so it
     * must be the same list the adapter shows.
     */
    List<NewPrivilegeListItem> newPrivilegeListItems;
    RequestQueue queue;

    Context mContext;


    NetworkConnection connNetwork;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity().getApplicationContext();
        // A request queue owned by this fragment.
        queue = Volley.newRequestQueue(mContext);
        connNetwork = new NetworkConnection(mContext, getActivity());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.new_privilege_fragment, container, false);

        layout = (LinearLayout) v.findViewById(R.id.privilegeView);
        privilegeList = (ListView) v.findViewById(R.id.privilegeList);
        spinner = (ProgressBar) v.findViewById(R.id.privilege_spin);
        retry = (LinearLayout) v.findViewById(R.id.privilege_retry);
        newPrivilegeSwipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.new_privilege_swiperefresh);
        noPrivilegeIv = (ImageView) v.findViewById(R.id.no_privilege_iv);


        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMenuAPI();
            }
        });

        newPrivilegeSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMenuAPI();
            }
        });

        loadMenuAPI();



        return v;
    }

    private void loadMenuAPI() {

        if (connNetwork.isConnectingToInternet()) {

            // Clearing the adapter first keeps getAdapter() null until a load succeeds. The
            // offline branches below use that to choose between the retry row and a toast.
            privilegeList.setAdapter(null);
            spinner.setVisibility(View.VISIBLE);

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, getResources().getString(R.string.url_for_privilege), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The screen was left before the answer came.
                    if (getActivity() == null) return;

                    // Runs on every response, even one whose status is not "ok".
                    spinner.setVisibility(View.INVISIBLE);
                    retry.setVisibility(View.INVISIBLE);

                    try {

                        // Any other status does nothing more here; setRefreshing(false) is reached
                        // only through loadItemView.
                        if(response.getString("status").matches("ok")){

                            JSONArray datas = response.getJSONArray("datas");
                            newPrivilegeListItems = new ArrayList<NewPrivilegeListItem>();

                            for(int i=0; i<datas.length(); i++){

                                // Every key read below must be present. A missing one throws
                                // JSONException, and then none of the new list is shown.
                                JSONObject menu = datas.getJSONObject(i);

                                String id = menu.getString("id");
                                String title = menu.getString("title");
                                String detail = menu.getString("detail");
                                String ussd = menu.getString("ussd");
                                String pack_code = menu.getString("pack_code");
                                String thumbnail = menu.getString("thumbnail");
                                String image = menu.getString("image");
                                String start_date = menu.getString("start_date");
                                String end_date = menu.getString("end_date");
                                String status = menu.getString("status");
                                String created_date = menu.getString("created_date");
                                String updated_date = menu.getString("updated_date");

                                newPrivilegeListItems.add(new NewPrivilegeListItem(id,title,detail,ussd,pack_code,thumbnail,image,start_date,end_date,status,created_date,updated_date));

                            }

                            // An empty "datas" array shows the no-privilege image, but an empty
                            // adapter is still bound.
                            if(newPrivilegeListItems.size() == 0){
                                noPrivilegeIv.setVisibility(View.VISIBLE);
                            }
                            else{
                                noPrivilegeIv.setVisibility(View.GONE);
                            }

                            loadItemView();


                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("login", "JSON Fail");
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the retry row appears. The list stays empty, because its adapter
                    // was cleared before the request.
                    Log.i("home", "Response error : " + error.getMessage());
                    spinner.setVisibility(View.INVISIBLE);
                    retry.setVisibility(View.VISIBLE);
                    if(newPrivilegeSwipeRefresh != null) {
                        newPrivilegeSwipeRefresh.setRefreshing(false);
                    }
                }
            });

            // One attempt with a 30-second timeout; Volley makes no retries.
            int socketTimeout = 30000;// 30 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonRequest.setRetryPolicy(policy);
            queue.add(jsonRequest);

        }else if(privilegeList.getAdapter() == null){
            retry.setVisibility(View.VISIBLE);
        }else{
            Toast.makeText(mContext, "Please connect internet.", Toast.LENGTH_LONG).show();
            if(newPrivilegeSwipeRefresh != null) {
                newPrivilegeSwipeRefresh.setRefreshing(false);
            }

        }

    }

    private void loadItemView(){

        // The adapter is built with the application context, not the activity.
        NewPrivilegeAdapter newPrivilegeAdapter = new NewPrivilegeAdapter(getActivity().getApplicationContext(), R.layout.new_privilege_listitem_layout, newPrivilegeListItems);
        privilegeList.setAdapter(newPrivilegeAdapter);

        privilegeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each field of the tapped item goes into the intent as an extra. The id travels
                // as "privilegeId"; the other fields use their JSON names.
                Intent intent = new Intent(mContext, NewPrivilegeDetail.class);

                intent.putExtra("privilegeId",newPrivilegeListItems.get(position).getId());
                intent.putExtra("title",newPrivilegeListItems.get(position).getTitle());
                intent.putExtra("detail",newPrivilegeListItems.get(position).getDetail());
                intent.putExtra("ussd",newPrivilegeListItems.get(position).getUssd());
                intent.putExtra("pack_code",newPrivilegeListItems.get(position).getPack_code());
                intent.putExtra("thumbnail",newPrivilegeListItems.get(position).getThumbnail());
                intent.putExtra("image",newPrivilegeListItems.get(position).getImage());
                intent.putExtra("start_date",newPrivilegeListItems.get(position).getStart_date());
                intent.putExtra("end_date",newPrivilegeListItems.get(position).getEnd_date());
                intent.putExtra("status",newPrivilegeListItems.get(position).getStatus());
                intent.putExtra("created_date",newPrivilegeListItems.get(position).getCreated_date());
                intent.putExtra("updated_date",newPrivilegeListItems.get(position).getUpdated_date());



                Log.i("test", "newPrivilegeListItems.get(position).getImage(): "+newPrivilegeListItems.get(position).getImage());
                startActivity(intent);
            }
        });

        // Stops the pull-to-refresh spinner once a list is bound.
        newPrivilegeSwipeRefresh.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sends the analytics event on every resume, not only the first time the screen shows.
        AnalyticsApplication.sendGaPrivilege("Android","A","");

    }
}
