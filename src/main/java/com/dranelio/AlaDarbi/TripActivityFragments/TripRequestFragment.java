/*
 * Lists the shipment requests made on one trip, whose ID comes from the host intent's ID extra.
 * onCreateView builds an empty list and hands that same instance to TripRequestListAdapterClass
 * along with the trip ID. getList then posts the ID and appends one Shipment per reply row before
 * notifying the adapter. The progress bar hides once a reply is parsed or the request fails. The
 * empty label shows when no rows arrived or the connection failed.
 */
package com.dranelio.AlaDarbi.TripActivityFragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.AppConfig;
import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.Shipment;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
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

// requests tab of TripActivity: the shipments asked for this trip, accepted or declined through TripRequestListAdapterClass
public class TripRequestFragment extends Fragment {

    private List<Shipment> TripRequestList;
    private TripRequestListAdapterClass adapter;
    private TextView TripRequestListEmpty;
    private ProgressBar progressBar;
    private String TripIdHolder;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_requests, container, false);
        TripRequestListEmpty = view.findViewById(R.id.textViewRequest);
        progressBar = view.findViewById(R.id.progressBarRequest);
        // Shared with the adapter, so its accept and decline actions address the same trip.
        TripIdHolder = getActivity().getIntent().getStringExtra("ID");
        // The adapter keeps this exact list. Rows must be added to it, not to a new list, and then
        // announced with notifyDataSetChanged.
        TripRequestList = new ArrayList<>();
        adapter = new TripRequestListAdapterClass(TripRequestList, getActivity(), TripIdHolder);
        ((ListView) view.findViewById(R.id.listviewRequest)).setAdapter(adapter);
        // Each onCreateView starts from a fresh list before loading, so a recreated view does not
        // double the rows.
        getList();
        return view;
    }

    private void getList() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_GET_MY_TRIP_REQUEST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            // Only a "true" status fills rows. With any other status, or an empty
                            // array, the list stays empty and the empty label shows below.
                            if (JSONResponse.getString("status").equals("true")) {
                                JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    Shipment shipment = new Shipment();
                                    shipment.setShipmentId(jsonObject.getString("ID"));
                                    shipment.setDescription(jsonObject.getString("SDescription"));
                                    shipment.setFrom(jsonObject.getString("SFrom"));
                                    shipment.setTo(jsonObject.getString("STo"));
                                    shipment.setCreationDate(jsonObject.getString("creationDate"));
                                    shipment.setCustomerID(jsonObject.getString("customerID"));
                                    // Alongside the shipment's own fields, each row keeps the
                                    // requesting customer's ID and the notification ID the server
                                    // pairs with the request.
                                    shipment.setNotificationId(jsonObject.getString("notificationID"));
                                    shipment.setStartDate(jsonObject.getString("startDate"));
                                    TripRequestList.add(shipment);
                                }
                                adapter.notifyDataSetChanged();
                            }
                            // Runs for every parsed reply, whatever its status.
                            progressBar.setVisibility(View.GONE);
                            TripRequestListEmpty.setVisibility(TripRequestList.isEmpty() ? View.VISIBLE : View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getActivity(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        // The empty label's text is replaced, so the same view doubles as the
                        // connection error message.
                        TripRequestListEmpty.setText("لا يوجد اتصال بالإنترنت");
                        TripRequestListEmpty.setVisibility(View.VISIBLE);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<>();
                // The trip ID read from the intent in onCreateView.
                Params.put("tripID", TripIdHolder);
                return Params;
            }
        };
        Volley.newRequestQueue(getActivity().getApplicationContext()).add(stringRequest);
    }
}
