/*
 * Shows the signed-in user's notifications in a list and opens the matching trip, shipment or
 * process screen when one is tapped. On creation it clears the app's posted notifications from the
 * status bar. It then posts the user id from SessionManager to the notifications endpoint through
 * a Volley queue. The response handler appends parsed Notification objects to NotificationList,
 * which the adapter reads directly, and calls notifyDataSetChanged. A swipe-down refresh empties
 * the lists and fetches again, and each outcome of the request toggles the progress bar and the
 * empty-state text.
 */
package com.dranelio.AlaDarbi;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.ShipmentActivityFragments.ShipmentActivity;
import com.dranelio.AlaDarbi.TripActivityFragments.TripActivity;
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

public class NotificationListActivity extends AppCompatActivity {

    private RequestQueue queue;
    private TextView NotificationTextView;
    private ListView NotificationListView;
    private ProgressBar NotificationProgressBar;
    private NotificationListAdapterClass adapter;
    private List<Notification> NotificationList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SessionManager session;
    String userId;
    boolean error = false;
    private List<String> MessageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText("إشعارات");

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // Tints the back arrow white. This depends on setDisplayHomeAsUpEnabled above having given
        // the toolbar a navigation icon to tint.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Dismisses every notification this app has posted, so none stay in the status bar while
        // they are listed here.
        notificationManager.cancelAll();

        session = new SessionManager(this);

        queue = Volley.newRequestQueue(this);
        NotificationTextView = findViewById(R.id.textViewNotification);
        NotificationListView = findViewById(R.id.listviewNotification);
        NotificationProgressBar = findViewById(R.id.progressBarNotification);

        NotificationList = new ArrayList<>();
        MessageList = new ArrayList<>();

        // The adapter gets the same list object that the response handler fills and refresh
        // clears. Those edits plus notifyDataSetChanged are all it needs to update.
        adapter = new NotificationListAdapterClass(NotificationList, this);
        NotificationListView.setAdapter(adapter);


        NotificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The click action picks the screen and the id passed. "ProcessActivity" sends the
                // process id under "ProcessId". The trip and shipment actions send their id under
                // "ID" with index 1, or index 2 for the "Accepted" variants. A tap on an unmatched
                // action does nothing.
                if (NotificationList.get(position).getClickAction().equals("ProcessActivity")) {
                    startActivity(new Intent(NotificationListActivity.this, ShowSingleProcessActivity.class)
                            .putExtra("ProcessId", NotificationList.get(position).getProcessID()));
                } else if (NotificationList.get(position).getClickAction().equals("TripActivity")) {
                    startActivity(new Intent(NotificationListActivity.this, TripActivity.class)
                            .putExtra("index", 1)
                            .putExtra("ID", NotificationList.get(position).getTripID()));
                } else if (NotificationList.get(position).getClickAction().equals("TripActivityAccepted")) {
                    startActivity(new Intent(NotificationListActivity.this, TripActivity.class)
                            .putExtra("index", 2)
                            .putExtra("ID", NotificationList.get(position).getTripID()));
                } else if (NotificationList.get(position).getClickAction().equals("ShipmentActivity")) {
                    startActivity(new Intent(NotificationListActivity.this, ShipmentActivity.class)
                            .putExtra("index", 1)
                            .putExtra("ID", NotificationList.get(position).getShipmentID()));
                } else if (NotificationList.get(position).getClickAction().equals("ShipmentActivityAccepted")) {
                    startActivity(new Intent(NotificationListActivity.this, ShipmentActivity.class)
                            .putExtra("index", 2)
                            .putExtra("ID", NotificationList.get(position).getShipmentID()));
                }


            }
        });

        swipeRefreshLayout = findViewById(R.id.swiperefreshlayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Shows the progress bar while the new fetch runs; the response or error handler
                // hides it again.
                NotificationProgressBar.setVisibility(View.VISIBLE);
                refresh();
            }
        });

        getNotificationList();

    }

    private void getNotificationList() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_GET_MY_NOTIFICATIONS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            // Status arrives as the string "true" or "false". With any other value
                            // neither branch runs and the progress bar stays visible.
                            if (JSONResponse.getString("status").equals("true")) {
                                try {
                                    // The message field holds the notification array as a JSON
                                    // string, so it is parsed a second time into a JSONArray.
                                    JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Notification notification = new Notification();
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        notification.setID(jsonObject.getString("ID"));
                                        notification.setMessage(jsonObject.getString("message"));
                                        notification.setTripID(jsonObject.getString("tripID"));
                                        notification.setShipmentID(jsonObject.getString("shipmentID"));
                                        notification.setProcessID(jsonObject.getString("processID"));
                                        notification.setCreationDate(jsonObject.getString("creationDate"));
                                        notification.setCustomerID(jsonObject.getString("customerID"));
                                        notification.setClickAction(jsonObject.getString("clickAction"));

                                        // MessageList gets each message text in the same order, so
                                        // index i in it matches index i in NotificationList.
                                        MessageList.add(jsonObject.getString("message"));
                                        NotificationList.add(notification);
                                    }
                                    // A successful parse hides the empty-state text even when the
                                    // array has no items.
                                    NotificationProgressBar.setVisibility(View.GONE);
                                    NotificationTextView.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    NotificationProgressBar.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(NotificationListActivity.this, "لقد حدث خطأ ، الرجاء المحاولة مرة أخرى", Toast.LENGTH_LONG).show();
                                }
                            } else if (JSONResponse.getString("status").equals("false")) {
                                // When the server reports no notifications, the empty-state text
                                // is shown in place of the list.
                                NotificationProgressBar.setVisibility(View.GONE);
                                NotificationTextView.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every Volley failure, such as a timeout or an HTTP error status, is
                        // reported as a connection problem. The empty-state label's text is
                        // replaced with the same message.
                        Toast.makeText(NotificationListActivity.this, "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                        NotificationProgressBar.setVisibility(View.GONE);
                        NotificationTextView.setText("لا يوجد اتصال بالإنترنت");
                        NotificationTextView.setVisibility(View.VISIBLE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<>();
                // The only form field sent is the customer id from the stored session.
                Params.put("customerID", session.getUserId());
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Clears both lists and redraws before fetching, so the new response is not appended after the
     * old rows. The swipe spinner stops as soon as the request is queued; the progress bar shown
     * in onRefresh covers the wait.
     */
    private synchronized void refresh() {
        NotificationTextView.setVisibility(View.GONE);
        NotificationList.clear();
        MessageList.clear();
        adapter.notifyDataSetChanged();
        getNotificationList();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen, as back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen; the default back handling that follows would finish it as well.
        finish();
        super.onBackPressed();
    }
}
