/*
 * Confirms a new user's phone number before the account is created. The previous screen passes the
 * expected code, the phone, the password and the name as extras. The code is sent to that phone by
 * SMS from this device once SEND_SMS is granted, either straight away or from the permission
 * callback. The typed code is compared on the device with the expected one, and only a match posts
 * the registration. A successful reply is stored through SessionManager, starts
 * FCMRegistrationService and replaces the whole task with MainActivity.
 */
package com.dranelio.AlaDarbi.LoginAndRegister;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.AppConfig;
import com.dranelio.AlaDarbi.MainActivityFragments.MainActivity;
import com.dranelio.AlaDarbi.NotificationManeger.FCMRegistrationService;
import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.SessionManager;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterVerificationActivity extends AppCompatActivity {

    private EditText verificationCode;
    private Button btnVerify;
    /**
     * These hold the extras from the previous screen. PHONE is kept without a leading "+": the "+"
     * is added for display and for the SMS, but the number is posted as it is.
     */
    private String CODE, PHONE, PASSWORD, USERNAME;

    private SessionManager session;
    private ProgressDialog progressDialog;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_verification);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        TextView mTitle = myToolbar.findViewById(R.id.toolbar_title);
        mTitle.setText("تأكيد رقم الجوال");
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        CODE = getIntent().getStringExtra("CODE");
        PHONE = getIntent().getStringExtra("PHONE");
        PASSWORD = getIntent().getStringExtra("PASSWORD");
        USERNAME = getIntent().getStringExtra("USERNAME");

        session = new SessionManager(getApplicationContext());
        // One queue serves the whole activity and is reused by every register() attempt.
        queue = Volley.newRequestQueue(this);

        TextView info = findViewById(R.id.textViewVerificationInfo);
        info.setText("تم إرسال رمز التحقق برسالة نصية إلى الرقم +" + PHONE);

        verificationCode = findViewById(R.id.id_verification_code);
        verificationCode.requestFocus();
        btnVerify = findViewById(R.id.btnVerify);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces around the input are ignored. If the CODE extra is missing it is null,
                // which equals() never matches, so registration cannot start.
                if (verificationCode.getText().toString().trim().equals(CODE))
                    register();
                else
                    verificationCode.setError("رمز التحقق غير صحيح");
            }
        });

        // Request code 0 links this prompt to the check in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED) {
            sendCode();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.SEND_SMS},
                    0);
        }
    }

    private void sendCode() {
        // No sent or delivery PendingIntents are passed, so nothing reports back whether the SMS
        // actually went out.
        SmsManager.getDefault().sendTextMessage("+" + PHONE, null,
                "رمز التحقق الخاص بك في تطبيق على دربي: " + CODE, null, null);
    }

    private void register() {

        // The button stays disabled while the request runs and is enabled again on every failure
        // path.
        btnVerify.setEnabled(false);
        progressDialog = ProgressDialog.show(RegisterVerificationActivity.this, "جاري التحميل...", null, true, true);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_REGISTER,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.getString("status").equals("true")) {

                                // On success "message" is a string that holds a JSON array of user
                                // rows; the first row is used.
                                JSONObject user = new JSONArray(jsonResponse.getString("message")).getJSONObject(0);
                                String nationalId = user.getString("nationalID");
                                // The third argument is true when nationalID is a non-empty
                                // string; isEnable and isVerified are passed on as the server's
                                // strings.
                                session.setLogin(true, user.getString("ID"), !nationalId.isEmpty(),
                                        user.getString("phoneNumber"), user.getString("fullName"),
                                        user.getString("isEnable"), user.getString("isVerified"));
                                Toast.makeText(getApplicationContext(), "تم التسجيل بنجاح", Toast.LENGTH_LONG).show();

                                startService(new Intent(RegisterVerificationActivity.this, FCMRegistrationService.class));

                                Intent intent = new Intent(RegisterVerificationActivity.this, MainActivity.class);
                                // NEW_TASK together with CLEAR_TASK clears every activity in the
                                // task, this one included, so Back from MainActivity does not
                                // return here.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                // A status other than "true" enables the button again and shows
                                // the server's message.
                                btnVerify.setEnabled(true);
                                Toast.makeText(getApplicationContext(), "" + jsonResponse.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply only enables the button again and shows no
                            // message.
                            btnVerify.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        btnVerify.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> Params = new HashMap<String, String>();
                Params.put("phoneNumber", PHONE);
                Params.put("password", PASSWORD);
                Params.put("fullName", USERNAME);
                return Params;
            }
        };
        queue.add(stringRequest);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grantResults, as when the prompt is dismissed, counts as a denial. No code is
        // sent, and the user only gets a toast asking to allow SMS; there is no new prompt.
        if (requestCode == 0) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendCode();
            } else {
                Toast.makeText(getApplicationContext(), "قم بالسماح لهذا التطبيق بإرسال الرسائل لتستطيع الإكمال", Toast.LENGTH_LONG).show();
            }
        }
    }
}
