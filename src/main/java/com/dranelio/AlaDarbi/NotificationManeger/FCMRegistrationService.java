/*
 * Runs as a started service that registers this device for push messages. It reads the current
 * Firebase instance token, stores it in the session, and posts it with the user id to the device
 * registration endpoint. The service stops itself from both the success and the error callback, so
 * each start lasts until its one request finishes.
 */
package com.dranelio.AlaDarbi.NotificationManeger;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dranelio.AlaDarbi.AppConfig;
import com.dranelio.AlaDarbi.SessionManager;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

public class FCMRegistrationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final SessionManager session = new SessionManager(getApplicationContext());
        final String token = FirebaseInstanceId.getInstance().getToken();
        // Saved before the request is sent, so the session holds the token even when the post
        // fails.
        session.saveDeviceToken(token);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_REGISTER_DEVICE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        stopSelf();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stopSelf();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> Params = new HashMap<String, String>();
                Params.put("customerID", session.getUserId());
                Params.put("token", token);
                return Params;
            }
        };
        Volley.newRequestQueue(this).add(stringRequest);

        // START_NOT_STICKY means the system does not recreate the service if it is killed before
        // the request finishes; registration waits for the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; binding to it is not supported.
        return null;
    }
}
