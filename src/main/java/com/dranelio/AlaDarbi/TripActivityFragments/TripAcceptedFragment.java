/*
 * Shows the shipments accepted for one trip. onCreateView connects a ListView to a
 * ShipmentListAdapterClass over TripAcceptedList, reads the trip ID from the host activity's
 * intent and calls getList. getList posts that ID with Volley and rebuilds the list from the JSON
 * reply. Pulling down clears the list and fetches it again, and tapping a row opens
 * ShowSingleProcessActivity for that shipment's process. A static reference to the live instance
 * lets other code append a shipment through updateList.
 */
package com.dranelio.AlaDarbi.TripActivityFragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.Shipment;
import com.dranelio.AlaDarbi.ShipmentListAdapterClass;
import com.dranelio.AlaDarbi.ShowSingleProcessActivity;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripAcceptedFragment extends Fragment {

    /**
     * Holds the ID of each shipment in TripAcceptedList, in the same order; getList and refresh
     * clear both lists together.
     */
    private List<String> IdList = new ArrayList<>();
    private List<Shipment> TripAcceptedList;
    private ListView TripAcceptedListView;
    private TextView TripAcceptedListEmpty;
    /**
     * Set to the newest instance in onCreateView. onDestroy clears it only if it still points
     * here, so destroying an older instance leaves a newer one reachable.
     */
    public static TripAcceptedFragment reference;
    private RequestQueue queue;
    private ShipmentListAdapterClass adapter;
    /**
     * Taken from the activity's "ID" extra and sent as tripID by getList; the start date comes
     * from the "startDate" extra.
     */
    private String TripIdHolder;
    private String TripStartDateHolder;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.trip_accepted_fragment, container, false);
        reference = this;
        TripAcceptedListEmpty = myView.findViewById(R.id.textViewTripAccepted);
        TripAcceptedListView = myView.findViewById(R.id.listviewTripAccepted);
        TripAcceptedList = new ArrayList<Shipment>();
        adapter = new ShipmentListAdapterClass(TripAcceptedList, getActivity());
        TripAcceptedListView.setAdapter(adapter);
        progressBar = myView.findViewById(R.id.progressBarTripAccepted);
        // Uses the application context, and is created only once for each fragment instance.
        if (queue == null) queue = Volley.newRequestQueue(getActivity().getApplicationContext());

        TripAcceptedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent i = new Intent(getActivity().getApplicationContext(),ShowSingleProcessActivity.class);
                // The position indexes TripAcceptedList directly, which lines up with the rows
                // because the adapter was built on that same list.
                i.putExtra("ProcessId",TripAcceptedList.get(position).ProcessId);
                startActivity(i);
            }


        });

        TripIdHolder = getActivity().getIntent().getStringExtra("ID");
        TripStartDateHolder = getActivity().getIntent().getStringExtra("startDate");

        swipeRefreshLayout = myView.findViewById(R.id.swiperefreshlayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The progress bar shown here stays visible until getList's response or error
                // handler hides it.
                progressBar.setVisibility(View.VISIBLE);
                refresh();
            }
        });
        getList();

        return myView;
    }



    /**
     * Appends one shipment to the shown list and hides the empty-state text. It does not add the
     * shipment's ID to IdList.
     */
    public void updateList(Shipment shipment){
        TripAcceptedList.add(shipment);
        adapter.notifyDataSetChanged();
        TripAcceptedListEmpty.setVisibility(View.GONE);

    }

    private void getList() {
        // the fragment may be detached before the answer comes
        final Context context = getActivity().getApplicationContext();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://backend.example:5003/getMyTripAccepted",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            if (JSONResponse.getString("status").equals("true")) {
                                try {
                                    // Clearing here replaces the rows that are present instead of
                                    // adding to them.
                                    TripAcceptedList.clear();
                                    IdList.clear();
                                    // The message field holds a JSON array encoded as a string.
                                    // Each element must have all six keys read below, because
                                    // getString throws when a key is missing.
                                    JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Shipment newTripAccepted = new Shipment();
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        newTripAccepted.setShipmentId(jsonObject.getString("ID"));
                                        newTripAccepted.setDescription(jsonObject.getString("SDescription"));
                                        newTripAccepted.setFrom(jsonObject.getString("SFrom"));
                                        newTripAccepted.setTo(jsonObject.getString("STo"));
                                        newTripAccepted.setCreationDate(jsonObject.getString("creationDate"));
                                        newTripAccepted.setProcessId(jsonObject.getString("ProcessId"));
                                        IdList.add(jsonObject.getString("ID"));
                                        TripAcceptedList.add(newTripAccepted);
                                    }
                                    progressBar.setVisibility(View.GONE);
                                    TripAcceptedListEmpty.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                }
                                catch (JSONException e) {
                                    // A missing key ends the loop early; shipments parsed before
                                    // it remain in the list and are shown.
                                    e.printStackTrace();
                                    progressBar.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(context, "لقد حدث خطأ ، الرجاء المحاولة مرة أخرى", Toast.LENGTH_LONG).show();
                                }

                            }
                            else if (JSONResponse.getString("status").equals("false")) {

                                progressBar.setVisibility(View.GONE);
                                TripAcceptedListEmpty.setText("لا توجد شحنات مقبولة لهذه الرحلة");
                                TripAcceptedListEmpty.setVisibility(View.VISIBLE);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(context, "لقد حدث خطأ ، الرجاء المحاولة مرة أخرى", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows the failure in two places: a toast and the empty-state text in place of
                // the list.
                Toast.makeText(context, "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                TripAcceptedListEmpty.setText("لا يوجد اتصال بالإنترنت");
                TripAcceptedListEmpty.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sends only the trip ID read in onCreateView.
                super.getParams();
                Map<String, String> Params = new HashMap<String, String>();
                Params.put("tripID", TripIdHolder);
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Empties the list and its IDs before fetching, so old rows disappear while the request is
     * pending.
     */
    private synchronized void refresh() {
        TripAcceptedListEmpty.setVisibility(View.GONE);
        TripAcceptedList.clear();
        IdList.clear();
        adapter.notifyDataSetChanged();
        getList();
        // The swipe spinner is hidden at once, without waiting for the reply. The progress bar
        // made visible in onRefresh marks the pending request.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance's reference from being wiped.
        if (reference == this) reference = null;
    }

}
