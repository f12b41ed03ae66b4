/*
 * Lists the trips accepted for one shipment. The shipment id comes from the host activity's "ID"
 * intent extra, and the data comes from a POST request shown through TripListAdapterClass.
 * onCreateView builds the views, list, adapter and queue, then calls getList, whose response
 * callback refills shipmentAcceptedList in place for the adapter to display. Swipe-to-refresh
 * clears the list and fetches again, and tapping a row opens ShowSingleProcessActivity with that
 * row's ProcessId. A static reference points at the live instance so other code can call
 * updateList; it is cleared on destroy.
 */
package com.dranelio.AlaDarbi.ShipmentActivityFragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.dranelio.AlaDarbi.ShowSingleProcessActivity;
import com.dranelio.AlaDarbi.Trip;
import com.dranelio.AlaDarbi.TripListAdapterClass;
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

public class ShipmentAcceptedFragment extends Fragment {

    /**
     * The adapter holds this same list, so it must be changed in place and followed by
     * notifyDataSetChanged, never replaced.
     */
    private List<Trip> shipmentAcceptedList;
    /**
     * Collects each row's "ID" in the same order as shipmentAcceptedList, and is cleared together
     * with it.
     */
    private List<String> IdList = new ArrayList<>();
    private TextView shipmentAcceptedListEmpty;
    private ListView ShipmentAcceptedListView;
    private TripListAdapterClass adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RequestQueue queue;
    /**
     * Set in onCreateView; onDestroy nulls it only if it still points at this instance, so a newer
     * fragment's reference survives.
     */
    public static ShipmentAcceptedFragment reference;

    private ProgressBar progressBar;
    private String ShipmentIdHolder;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shipment_accepted_fragment, container, false);

        reference = this;

        shipmentAcceptedListEmpty = view.findViewById(R.id.textViewShipmentAccepted);
        ShipmentAcceptedListView = view.findViewById(R.id.listviewShipmentAccepted);
        shipmentAcceptedList = new ArrayList<>();
        adapter = new TripListAdapterClass(shipmentAcceptedList, getActivity());
        ShipmentAcceptedListView.setAdapter(adapter);

        progressBar = view.findViewById(R.id.progressBarShipmentAccepted);

        // Built once per fragment instance on the application context, so a recreated view reuses
        // the same queue.
        if (queue == null) queue = Volley.newRequestQueue(getActivity().getApplicationContext());

        //getting the ListView Click
        ShipmentAcceptedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity().getApplicationContext(), ShowSingleProcessActivity.class);
                // Position indexes the list directly, which works because the adapter displays
                // this exact list.
                intent.putExtra("ProcessId", shipmentAcceptedList.get(position).ProcessId);
                startActivity(intent);
            }
        });
        // Must be read before getList, since getParams reads it when the request is sent.
        ShipmentIdHolder = getActivity().getIntent().getStringExtra("ID");

        swipeRefreshLayout = view.findViewById(R.id.swiperefreshlayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Shown here and hidden only inside the response callbacks.
                progressBar.setVisibility(View.VISIBLE);
                refresh();
            }
        });
        getList();
        return view;
    }


    //this method adds a trip and updates the listView
    public void updateList(Trip trip) {
        // Appends locally without contacting the server, and hides the empty-state text.
        shipmentAcceptedList.add(trip);
        adapter.notifyDataSetChanged();
        shipmentAcceptedListEmpty.setVisibility(View.GONE);
    }

    private void getList() {
        // the fragment may be detached before the answer comes
        final Context context = getActivity().getApplicationContext();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/getMyShipmentAccepted",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            // "true" rebuilds the list and "false" shows the empty-state message.
                            // Any other status leaves the views as they are, including a visible
                            // progress bar.
                            if (JSONResponse.getString("status").equals("true")) {

                                try {
                                    // Cleared before refilling so repeated fetches don't duplicate
                                    // rows. The "message" field holds the array as a string, which
                                    // is parsed a second time below.
                                    shipmentAcceptedList.clear();
                                    IdList.clear();
                                    //getting the json array from the "message" field of the response
                                    JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                    //now looping through all the elements of the json array
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        //creating new Trip object
                                        Trip trip = new Trip();
                                        //getting the current trip from the json array
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        //adding the trip details to the trip object
                                        trip.setTripId(jsonObject.getString("ID"));
                                        trip.setDescription(jsonObject.getString("Description"));
                                        trip.setFrom(jsonObject.getString("TFrom"));
                                        trip.setTo(jsonObject.getString("TTo"));
                                        trip.setStartDate(jsonObject.getString("startDate"));
                                        trip.setCreationDate(jsonObject.getString("creationDate"));
                                        trip.setPrice(jsonObject.getString("Price"));
                                        trip.setProcessId(jsonObject.getString("ProcessId"));

                                        // Same "ID" value as setTripId, kept in step with the
                                        // list.
                                        IdList.add(jsonObject.getString("ID"));

                                        //adding the trip to shipmentAcceptedList
                                        shipmentAcceptedList.add(trip);
                                    }
                                    // Reached only after every entry has parsed. If one entry
                                    // fails, the loop stops, the progress bar stays visible and
                                    // the adapter is not notified.
                                    progressBar.setVisibility(View.GONE);
                                    shipmentAcceptedListEmpty.setVisibility(View.GONE);
                                    //refreshing the listView
                                    adapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else if (JSONResponse.getString("status").equals("false")) {
                                progressBar.setVisibility(View.GONE);
                                // Shown when the server reports nothing accepted for this
                                // shipment.
                                shipmentAcceptedListEmpty.setText("لا توجد رحلات مقبولة لهذه الشحنة");
                                shipmentAcceptedListEmpty.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error, whatever its cause, is reported to the user as no internet
                // connection. It uses the application context captured above.
                Toast.makeText(context, "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                shipmentAcceptedListEmpty.setText("لا يوجد اتصال بالإنترنت");
                shipmentAcceptedListEmpty.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                //Creating parameters
                super.getParams();
                // The request body carries the single form field shipmentID.
                Map<String, String> Params = new HashMap<>();

                //Adding parameters
                Params.put("shipmentID", ShipmentIdHolder);

                //returning parameters
                return Params;
            }
        };

        // The request runs asynchronously, and its callbacks fire later on the main thread.
        queue.add(stringRequest);
    }

    /**
     * Empties the list on screen at once, then starts an asynchronous fetch. setRefreshing(false)
     * runs before the answer arrives, so during the wait only the progress bar signals loading.
     */
    private synchronized void refresh() {
        shipmentAcceptedListEmpty.setVisibility(View.GONE);
        shipmentAcceptedList.clear();
        IdList.clear();
        adapter.notifyDataSetChanged();

        getList();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (reference == this) reference = null;
    }


}
