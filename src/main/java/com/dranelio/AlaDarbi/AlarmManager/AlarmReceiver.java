/*
 * Takes a broadcast that carries a process id, posts that id to
 * AppConfig.URL_UPDATE_PROCESS_AFTER_START and, without waiting for the reply, shows a
 * notification that opens ShowSingleProcessActivity for the same process. The id's hash code
 * serves as both the PendingIntent request code and the notification id, so each process gets its
 * own notification and its own tap target.
 */
package com.dranelio.AlaDarbi.AlarmManager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dranelio.AlaDarbi.AppConfig;
import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.ShowSingleProcessActivity;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

// fired at the trip's start time by the alarm TripRequestListAdapterClass sets when a request is accepted
public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "processes";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast must carry a "processId" extra; if it is absent the value is null and the
        // hashCode() calls below throw.
        final String ProcessIdHolder = intent.getStringExtra("processId");

        // the process is marked as started (status 1)
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_UPDATE_PROCESS_AFTER_START,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> Params = new HashMap<>();
                Params.put("processId", ProcessIdHolder);
                return Params;
            }
        };
        // Both listeners are empty, so the server's answer and any network failure are ignored,
        // and the notification below is shown either way.
        Volley.newRequestQueue(context.getApplicationContext()).add(stringRequest);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and posting to CHANNEL_ID there needs the channel;
        // creating it again on each alarm does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "العمليات", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent i = new Intent(context, ShowSingleProcessActivity.class);
        i.putExtra("ProcessId", ProcessIdHolder);
        // The activity gets the id under "ProcessId", with a capital P. With the id's hash as
        // request code there is one PendingIntent per process, so FLAG_UPDATE_CURRENT only
        // refreshes extras for that same process; FLAG_IMMUTABLE is required on Android 12 and
        // later.
        PendingIntent pi = PendingIntent.getActivity(context, ProcessIdHolder.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_local_shipping_black_24dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("انطلقت الرحلة، العملية رقم " + ProcessIdHolder + "#")
                .setContentIntent(pi)
                .setAutoCancel(true);
        // With the same hash as notification id, a second alarm for the same process replaces its
        // notification instead of adding another.
        notificationManager.notify(ProcessIdHolder.hashCode(), builder.build());
    }
}
