/*
 * Lists the signed-in user's trips and lets the user open or cancel them. getMyTrips posts the
 * session user id to the getMyTrip endpoint, parses the JSON array in the reply into Trip objects
 * in TripList, and tells the adapter to redraw. Tapping a row opens TripActivity with that trip's
 * fields as extras. Long-pressing a row opens a context menu whose delete item asks for
 * confirmation, then posts to cancelTrip and fades out and removes the row. TripList is shared by
 * the adapter, the click handlers and every network callback, and it is always changed in place
 * before notifyDataSetChanged is called.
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
import com.dranelio.AlaDarbi.Trip;
import com.dranelio.AlaDarbi.TripActivityFragments.TripActivity;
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

public class MyTripsFragment extends Fragment {

    /**
     * Endpoint names such as getMyTrip and cancelTrip are appended to this base to form each
     * request URL.
     */
    private static final String BASE_URL = "http://api.example:5003/";
    private SessionManager session;
    private ListView TripListView;
    private TextView tripListEmpty;
    /**
     * Backing list for the adapter. Row positions from clicks and context menus index straight
     * into it, so its order must match what the ListView shows.
     */
    private List<Trip> TripList;
    private TripListAdapterClass adapter;
    /**
     * Volley queue used by both the load request and the cancel request.
     */
    private RequestQueue queue;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_my_trips, container, false);
        session = new SessionManager(getActivity().getApplicationContext());
        // The queue is created only when missing, so a recreated view reuses the fragment's
        // existing queue instead of starting another one.
        if (queue == null) queue = Volley.newRequestQueue(getActivity().getApplicationContext());
        tripListEmpty = view.findViewById(R.id.textViewTrip);
        TripListView = view.findViewById(R.id.listviewTrip);
        // A fresh list and adapter are built on every onCreateView, so any trips from an earlier
        // view are dropped until getMyTrips refills them.
        TripList = new ArrayList<>();
        adapter = new TripListAdapterClass(TripList, getActivity());
        TripListView.setAdapter(adapter);
        progressBar = view.findViewById(R.id.progressBar);
        TripListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity().getApplicationContext(), TripActivity.class);
                // The row's fields are passed as plain extras under these keys, so the next screen
                // does not need to fetch the trip again.
                intent.putExtra("ID", TripList.get(position).getTripId());
                intent.putExtra("SDescription", TripList.get(position).description);
                intent.putExtra("SFrom", TripList.get(position).from);
                intent.putExtra("STo", TripList.get(position).To);
                intent.putExtra("startDate", TripList.get(position).startDate);
                intent.putExtra("Price", TripList.get(position).Price);
                intent.putExtra("statusNo", TripList.get(position).statusNo);
                startActivity(intent);
            }
        });

        // Registering the list makes a long-press call onCreateContextMenu, and the chosen item
        // then goes to onContextItemSelected.
        registerForContextMenu(TripListView);
        swipeRefreshLayout = view.findViewById(R.id.swiperefreshlayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner shows while the reload runs. getMyTrips's callbacks hide it on
                // success, on "false" and on a network error.
                progressBar.setVisibility(View.VISIBLE);
                refresh();
            }
        });
        // Initial load. Rows appear only after the asynchronous reply has filled TripList.
        getMyTrips();
        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is built only for the trip list. menuInfo is cast to AdapterContextMenuInfo
        // because the menu was registered on an AdapterView.
        if (v.getId() == R.id.listviewTrip) {
            getActivity().getMenuInflater().inflate(R.menu.menu_list_trip, menu);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The header names the long-pressed trip's from and to places, looked up by the row
            // position.
            menu.setHeaderTitle("الرحلة من : " + TripList.get(info.position).getFrom() + " إلى " + TripList.get(info.position).getTo());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the row that was long-pressed, used as an index into TripList.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.delete_trip:
                // A trip with status "1" is tied to a shipment and cannot be cancelled
                if (TripList.get(info.position).getStatusNo().equals("1")) {
                    Toast.makeText(getActivity().getApplicationContext(), "لا يمكنك حذف الرحلة لارتباطها بشحنة أخرى", Toast.LENGTH_LONG).show();
                } else {
                    // Both the id and the position are passed: the position is used to animate the
                    // visible row, and the id is used to find the trip to remove.
                    tripCancel(TripList.get(info.position).getTripId(), info.position);
                }
                return true;
            default:
                return super.onContextItemSelected(item);

        }
    }

    /**
     * Shows a yes/no dialog. Only "yes" sends the cancel request, and the list changes only after
     * the server answers with status "true".
     */
    private void tripCancel(final String TripId, final int index) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("إلغاء رحلة");
        alertDialog.setMessage("هل أنت متأكد من أنك تريد إلغاء هذه الرحلة ؟");

        alertDialog.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // the fragment may be detached before the answer comes
                final Context context = getActivity().getApplicationContext();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, BASE_URL + "cancelTrip",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject JSONResponse = new JSONObject(response);
                                    if (JSONResponse.getString("status").equals("true")) {
                                        // Fade the row out, then remove it from the list once the animation is nearly done
                                        Animation animation = AnimationUtils.loadAnimation(context,
                                                android.R.anim.fade_out);
                                        // The fade runs 350 ms, while the removal below is posted
                                        // at 250 ms, so the list updates just before the fade
                                        // ends.
                                        animation.setDuration(350);
                                        // the row may have been scrolled out of view meanwhile
                                        View row = TripListView.getChildAt(index - TripListView.getFirstVisiblePosition());
                                        if (row != null)
                                            row.startAnimation(animation);
                                        // The Handler is created inside a Volley response
                                        // callback, which runs on the main thread, so the runnable
                                        // also runs there and may touch the views.
                                        Handler handle = new Handler();
                                        handle.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // the list may have changed since the dialog opened
                                                for (int i = 0; i < TripList.size(); i++)
                                                    if (TripList.get(i).getTripId().equals(TripId)) { TripList.remove(i); break; }
                                                adapter.notifyDataSetChanged();
                                                // Removing the last trip shows the empty label
                                                // again.
                                                if (TripList.isEmpty()) {
                                                    tripListEmpty.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }, 250);
                                        // A "true" reply is confirmed straight away, before the
                                        // delayed removal runs.
                                        Toast.makeText(context, "تم إلغاء الإعلان بنجاح", Toast.LENGTH_LONG).show();
                                    } else if (JSONResponse.getString("status").equals("false")) {
                                        // Status values other than "true" or "false" show nothing.
                                        Toast.makeText(context, "لقذ حدث خطأ ، الرجاء المحاولة لاحقاً", Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    // A reply that cannot be parsed is only logged, so the user
                                    // sees no message and the row stays.
                                    e.printStackTrace();
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(context, "مشكلة في الاتصال بالانترنت", Toast.LENGTH_LONG).show();
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        // The superclass result is ignored. The form body carries only TripId.
                        super.getParams();
                        Map<String, String> Params = new HashMap<>();
                        Params.put("TripId", TripId);
                        return Params;
                    }
                };
                // The request is queued only from the "yes" handler.
                queue.add(stringRequest);
            }
        });

        alertDialog.setNegativeButton("لا", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // "No" just closes the dialog, so no request is sent and the list is unchanged.
                dialog.cancel();
            }
        });
        alertDialog.show();

    }

    /**
     * Posts customerID to getMyTrip. On "true", it rebuilds TripList from the JSON array held as a
     * string in "message". On "false" or a network error, it shows a message in the empty label.
     */
    private void getMyTrips() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, BASE_URL + "getMyTrip",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JSONResponse = new JSONObject(response);
                            if (JSONResponse.getString("status").equals("true")) {
                                try {
                                    // Clearing first keeps repeated loads from duplicating rows.
                                    TripList.clear();
                                    // "message" is read as a string and parsed again, so the array
                                    // arrives as text inside the outer object.
                                    JSONArray jsonArray = new JSONArray(JSONResponse.getString("message"));
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Trip trip = new Trip();
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        // getString throws if any key is missing. Trips added
                                        // before that point stay in the list: if the third of
                                        // three entries lacks Price, two rows show along with the
                                        // error toast.
                                        trip.setTripId(jsonObject.getString("ID"));
                                        trip.setDescription(jsonObject.getString("Description"));
                                        trip.setFrom(jsonObject.getString("TFrom"));
                                        trip.setTo(jsonObject.getString("TTo"));
                                        trip.setStartDate(jsonObject.getString("startDate"));
                                        trip.setPrice(jsonObject.getString("Price"));
                                        trip.setCreationDate(jsonObject.getString("creationDate"));
                                        trip.setStatusNo(jsonObject.getString("statusNo"));

                                        TripList.add(trip);
                                    }

                                    progressBar.setVisibility(View.GONE);
                                    // The empty label is hidden even if the array had no entries.
                                    tripListEmpty.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    progressBar.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                    // The toast takes its context from the label's view rather
                                    // than from the activity.
                                    Toast.makeText(tripListEmpty.getContext(), "لقد حدث خطأ ، الرجاء المحاولة مرة أخرى", Toast.LENGTH_LONG).show();
                                }
                            } else if (JSONResponse.getString("status").equals("false")) {
                                progressBar.setVisibility(View.GONE);
                                // A "false" status reuses the empty label for the no-trips text.
                                tripListEmpty.setText("لا توجد لديك رحلات");
                                tripListEmpty.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // Malformed top-level JSON is only logged, and the spinner and labels
                            // are left as they were.
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        // Any Volley error, not only a lost connection, shows the no-connection
                        // text in the empty label.
                        tripListEmpty.setText("لا يوجد اتصال بالإنترنت");
                        tripListEmpty.setVisibility(View.VISIBLE);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<>();
                // The customer id comes from the session, so the list shows only this user's
                // trips.
                Params.put("customerID", session.getUserId());
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Clears the rows at once so stale trips vanish, then starts a new load.
     */
    private synchronized void refresh() {
        tripListEmpty.setVisibility(View.GONE);
        TripList.clear();
        adapter.notifyDataSetChanged();
        getMyTrips();
        // The swipe indicator stops right away while the request is still running. The progress
        // bar shown by onRefresh marks the wait instead.
        swipeRefreshLayout.setRefreshing(false);
    }
}
