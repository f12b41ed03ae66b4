/*
 * Shows one trip or one shipment as a single block of text, with the host activity deciding which
 * kind. Two paths feed showDetails. If the host's intent carries an SFrom extra, the values are
 * taken from the extras; otherwise getDetails posts the intent's ID and reads the first object of
 * the reply. showDetails is the only place that reveals the text, so the progress bar stays until
 * data arrives or a failure hides it.
 */
package com.dranelio.AlaDarbi.TripActivityFragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.AppConfig;
import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.ShipmentActivityFragments.ShipmentActivity;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// details tab of TripActivity and ShipmentActivity: from the extras MyTripsFragment / MyShipmentsFragment
// pass, or from GetSingleTrip / GetSingleShipment when only the ID came (a notification)
public class DetailsFragment extends Fragment {

    private TextView textViewDetails;
    private ProgressBar progressBar;
    private boolean isTrip;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details, container, false);
        textViewDetails = view.findViewById(R.id.textViewDetails);
        progressBar = view.findViewById(R.id.progressBarDetails);
        // Every host other than ShipmentActivity counts as a trip. This flag picks the extras
        // keys, the request URL, the parameter name, the reply fields and the labels.
        isTrip = !(getActivity() instanceof ShipmentActivity);

        Intent intent = getActivity().getIntent();
        // SFrom alone decides the path. The S-prefixed keys are read for trips too; only the date
        // and the last line switch keys.
        if (intent.getStringExtra("SFrom") != null) {
            showDetails(intent.getStringExtra("SFrom"), intent.getStringExtra("STo"), intent.getStringExtra("SDescription"),
                    intent.getStringExtra(isTrip ? "startDate" : "creationDate"), intent.getStringExtra(isTrip ? "Price" : "receiverName"));
        } else {
            getDetails(intent.getStringExtra("ID"));
        }
        return view;
    }

    private void showDetails(String from, String to, String description, String date, String last) {
        // Worked case for a shipment: "books,1,0" splits into three parts and becomes "books" plus
        // the formal-papers label, while "0,0,0" becomes empty. Because split drops trailing empty
        // parts, "books,1," has two parts and is shown unchanged, as is any trip description.
        String[] separated = description.split(",");
        // a shipment's description is "<text or 0>,<formal papers 1/0>,0"
        if (!isTrip && separated.length == 3)
            description = (separated[0].equals("0") ? "" : separated[0]) + (separated[1].equals("0") ? "" : " - أوراق رسمية");
        // For a trip the last line is the price with a currency suffix; for a shipment it is the
        // receiver. The date line's label switches as well.
        textViewDetails.setText("من : " + from + "\nإلى : " + to + "\nالوصف : " + description
                + (isTrip ? "\nموعد الانطلاق : " + date + "\nالسعر : " + last + " ريال"
                          : "\nتاريخ الإضافة : " + date + "\nالمستلم : " + last));
        progressBar.setVisibility(View.GONE);
        textViewDetails.setVisibility(View.VISIBLE);
    }

    private void getDetails(final String IdHolder) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, isTrip ? AppConfig.URL_GET_SINGLE_TRIP : AppConfig.URL_GET_SINGLE_SHIPMENT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            if (JSONResponse.getString("status").equals("true")) {
                                // message carries a JSON array encoded as a string, and only its
                                // first object is read. An empty array throws a JSONException,
                                // which lands in the catch below.
                                JSONObject jsonObject = new JSONArray(JSONResponse.getString("message")).getJSONObject(0);
                                // Reply field names differ from the extras: trips use TFrom, TTo
                                // and Description here.
                                if (isTrip)
                                    showDetails(jsonObject.getString("TFrom"), jsonObject.getString("TTo"), jsonObject.getString("Description"),
                                            jsonObject.getString("startDate"), jsonObject.getString("Price"));
                                else
                                    showDetails(jsonObject.getString("SFrom"), jsonObject.getString("STo"), jsonObject.getString("SDescription"),
                                            jsonObject.getString("creationDate"), jsonObject.getString("receiverName"));
                            } else if (JSONResponse.getString("status").equals("false")) {
                                // On a "false" status the server's message is shown in place of
                                // the details.
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), "" + JSONResponse.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<>();
                // The same ID extra is sent under tripID or shipmentID, depending on the host.
                Params.put(isTrip ? "tripID" : "shipmentID", IdHolder);
                return Params;
            }
        };
        Volley.newRequestQueue(getActivity().getApplicationContext()).add(stringRequest);
    }
}
