/*
 * Shows the logged-in customer's shipments, loaded from a server through Volley. Tapping a row
 * opens a detail screen, and a long-press menu lets the user cancel a shipment. One list is shared
 * by the adapter, the click handlers, the loader and the cancel flow. It is only changed in place,
 * and each change is followed by notifyDataSetChanged. GetMyShipments runs when the view is
 * created; pull-to-refresh clears the list and runs it again. Cancelling asks for confirmation,
 * posts the shipment id, and on success fades the row and then removes the matching entry.
 */
package com.dranelio.AlaDarbi.MainActivityFragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.SessionManager;
import com.dranelio.AlaDarbi.Shipment;
import com.dranelio.AlaDarbi.ShipmentActivityFragments.ShipmentActivity;
import com.dranelio.AlaDarbi.ShipmentListAdapterClass;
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

public class MyShipmentsFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Data shared with the adapter. It is cleared and refilled, never reassigned, and every change
     * is followed by notifyDataSetChanged so the rows redraw.
     */
    private List<Shipment> shipmentList;
    private ShipmentListAdapterClass adapter;
    private ListView ShipmentListView;
    private TextView shipmentListEmpty;

    private ProgressBar progressBar;
    /**
     * Created once per fragment instance. The null check in onCreateView keeps the existing queue
     * when only the view is rebuilt.
     */
    private RequestQueue queue;
    private SessionManager session;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_shipments, container, false);

        // The application context is used so the session and the queue do not hold on to the
        // activity.
        session = new SessionManager(getActivity().getApplicationContext());
        if (queue == null) queue = Volley.newRequestQueue(getActivity().getApplicationContext());

        shipmentListEmpty = view.findViewById(R.id.textViewShipment);

        ShipmentListView = view.findViewById(R.id.listviewShipment);

        // A new empty list and adapter are built each time the view is created. The fetch at the
        // end of this method fills them.
        shipmentList = new ArrayList<>();
        adapter = new ShipmentListAdapterClass(shipmentList, getActivity());
        ShipmentListView.setAdapter(adapter);

        progressBar = view.findViewById(R.id.progressBar);

        // Every field of the tapped shipment is passed as an extra. Each key matches the JSON key
        // the loader reads it from, for example "SFrom" and "STo".
        ShipmentListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), ShipmentActivity.class);
                        intent.putExtra("ID", shipmentList.get(position).ShipmentId);
                        intent.putExtra("SDescription", shipmentList.get(position).description);
                        intent.putExtra("SFrom", shipmentList.get(position).from);
                        intent.putExtra("STo", shipmentList.get(position).To);
                        intent.putExtra("creationDate", shipmentList.get(position).creationDate);
                        intent.putExtra("statusNo", shipmentList.get(position).statusNo);
                        intent.putExtra("receiverName", shipmentList.get(position).receiverName);
                        intent.putExtra("receiverPhoneNo", shipmentList.get(position).receiverPhoneNo);
                        intent.putExtra("receiveLocation", shipmentList.get(position).receiveLocation);
                        startActivity(intent);
                    }
                });

      // Lets a long press open onCreateContextMenu for the list rows.
      registerForContextMenu(ShipmentListView);

      swipeRefreshLayout = view.findViewById(R.id.swiperefreshlayout);
      swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
              // The bar shown here stays visible until the fetch's response or error handler hides
              // it.
              progressBar.setVisibility(ProgressBar.VISIBLE);
              refresh();
          }
      });

      GetMyShipments();

     return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.listviewShipment) {
            getActivity().getMenuInflater().inflate(R.menu.menu_list_shipment, menu);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle("الشحنة من : " + shipmentList.get(info.position).getFrom() + " إلى " + shipmentList.get(info.position).getTo());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // On delete, a shipment whose status is "1" cannot be cancelled and only gets a toast. Any
        // other status, such as "0", opens the confirmation dialog.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.delete_shipment:
                if(shipmentList.get(info.position).getStatusNo().equals("1"))
                    Toast.makeText(getActivity().getApplicationContext(),"لا يمكنك حذف الشحنة لارتباطها برحلة أخرى", Toast.LENGTH_LONG).show();
                else
                    shipmentCancel(shipmentList.get(info.position).getShipmentId(),info.position);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Asks the user to confirm, then posts the cancellation. The id and position are final so the
     * callbacks can use them. The position is used only for the fade animation, and the entry
     * itself is later found by id.
     */
    private void shipmentCancel(final String ShipmentId, final int index) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle("إلغاء شحنة");
        alertDialog.setMessage("هل أنت متأكد من أنك تريد إلغاء هذه الشحنة ؟");

        alertDialog.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // the fragment may be detached before the answer comes
                final Context context = getActivity().getApplicationContext();
                String requestURL = "http://shipments.example:5003/cancelShipment";

                // A form POST whose only parameter is ShipmentId.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, requestURL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject JSONResponse = new JSONObject(response);
                                    // Only the string "true" counts as success and only "false"
                                    // shows the error toast. Any other status does nothing, and a
                                    // body that is not valid JSON is only logged.
                                    if(JSONResponse.getString("status").equals("true")){

                                        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
                                        // The fade lasts 350 ms while the removal below runs after
                                        // 250 ms, so the list redraws before the fade finishes.
                                        animation.setDuration(350);
                                        // the row may have been scrolled out of view meanwhile
                                        View row = ShipmentListView.getChildAt(index - ShipmentListView.getFirstVisiblePosition());
                                        if (row != null)
                                            row.startAnimation(animation);
                                        // Volley delivers responses on the main thread, so this
                                        // Handler and its delayed removal run on the UI thread
                                        // too.
                                        Handler handle = new Handler();
                                        handle.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // the list may have changed since the dialog opened
                                                for (int i = 0; i < shipmentList.size(); i++)
                                                    if (shipmentList.get(i).getShipmentId().equals(ShipmentId)) { shipmentList.remove(i); break; }
                                                adapter.notifyDataSetChanged();
                                                // When the last shipment is removed, the empty label
                                                // shows its current text again.
                                                if(shipmentList.isEmpty())
                                                    shipmentListEmpty.setVisibility(TextView.VISIBLE);
                                            }
                                        }, 250);
                                        // The success toast appears right away, before the delayed
                                        // removal.
                                        Toast.makeText(context,"تم إلغاء الإعلان بنجاح",Toast.LENGTH_LONG).show();
                                    }
                                    else  if(JSONResponse.getString("status").equals("false")){
                                        Toast.makeText(context,"لقد حدث خطأ ، الرجاء المحاولة مرة أخرى",Toast.LENGTH_LONG).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Any Volley failure, including a timeout or an HTTP error status,
                                // gets this same toast. The list is left unchanged.
                                Toast.makeText(context, "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                            }
                        }) {

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        super.getParams();
                        Map<String, String> Params = new HashMap<>();
                        Params.put("ShipmentId", ShipmentId);
                        return Params;
                    }
                };
                queue.add(stringRequest);
            }
        });

        alertDialog.setNegativeButton("لا",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing no closes the dialog and sends nothing.
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }

    /**
     * Posts the session's customer id and rebuilds the list from the reply. On status "true", the
     * "message" field holds an array of shipment objects. On "false", the empty label shows the
     * no-shipments text. A network error shows the no-connection text. In the first two cases, and
     * on a network error, the progress bar is hidden.
     */
    private void GetMyShipments() {

        String requestURL = "http://shipments.example:5003/getMyShipment";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, requestURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            if(JSONResponse.getString("status").equals("true")){
                                try {
                                    // Clearing before the rebuild stops a repeated or refreshed
                                    // response from adding duplicate rows.
                                    shipmentList.clear();
                                    // getString coerces the value, so this works whether "message"
                                    // holds the array itself or a string that encodes it.
                                    JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                    for (int i = 0; i < jsonArray.length(); i++)
                                    {
                                        // Each entry must have all nine keys, or getString throws.
                                        // The entries added before the bad one stay in the list.
                                        Shipment S = new Shipment();
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        S.setShipmentId(jsonObject.getString("ID"));
                                        S.setDescription(jsonObject.getString("SDescription"));
                                        S.setFrom(jsonObject.getString("SFrom"));
                                        S.setTo(jsonObject.getString("STo"));
                                        S.setCreationDate(jsonObject.getString("creationDate"));
                                        S.setStatusNo(jsonObject.getString("statusNo"));
                                        S.setReceiveLocation(jsonObject.getString("receiveLocation"));
                                        S.setReceiverPhoneNo(jsonObject.getString("receiverPhoneNo"));
                                        S.setReceiverName(jsonObject.getString("receiverName"));
                                        shipmentList.add(S);
                                    }
                                    progressBar.setVisibility(ProgressBar.GONE);
                                    shipmentListEmpty.setVisibility(TextView.GONE);
                                    adapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    progressBar.setVisibility(ProgressBar.GONE);
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(shipmentListEmpty.getContext(), "لقد حدث خطأ ، الرجاء المحاولة مرة أخرى", Toast.LENGTH_LONG).show();
                                }
                            }
                            else  if(JSONResponse.getString("status").equals("false")){
                                // No list change is needed here. A refresh has already cleared it,
                                // and on first load it starts empty.
                                progressBar.setVisibility(ProgressBar.GONE);
                                shipmentListEmpty.setText("لا توجد لديك شحنات");
                                shipmentListEmpty.setVisibility(TextView.VISIBLE);
                            }

                        } catch (JSONException e) {
                            // A reply that is not valid JSON is only logged.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(ProgressBar.GONE);
                        shipmentListEmpty.setText("لا يوجد اتصال بالإنترنت");
                        shipmentListEmpty.setVisibility(TextView.VISIBLE);
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        super.getParams();
                        Map<String, String> Params = new HashMap<>();
                        // The customer id comes from the session and is read when Volley builds
                        // the request body.
                        Params.put("customerID", session.getUserId());
                        return Params;
                    }
        };
        queue.add(stringRequest);
    }

    /**
     * Hides the empty label and clears the old rows at once, then starts a new fetch. The swipe
     * spinner is stopped straight away, so the progress bar set in onRefresh is what shows loading
     * until the reply arrives.
     */
    private synchronized void refresh() {
        shipmentListEmpty.setVisibility(TextView.GONE);
        shipmentList.clear();
        adapter.notifyDataSetChanged();
        GetMyShipments();
        swipeRefreshLayout.setRefreshing(false);
    }

}
