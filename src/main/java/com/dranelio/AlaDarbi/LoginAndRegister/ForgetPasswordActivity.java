/*
 * Lets a user ask the server to recover a password by phone number. As the user types, a
 * TextWatcher shapes the digits into a "+966 55 123 4567" style layout. On submit a non-empty
 * field is reduced to bare digits and posted to AppConfig.URL_FORGET_PASSWORD. The server's
 * message is shown as a toast, and the screen closes only when the reply's status is "true".
 */
package com.dranelio.AlaDarbi.LoginAndRegister;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.AppConfig;
import com.dranelio.AlaDarbi.R;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends AppCompatActivity {

    private EditText PHONE;
    private Button btnSubmit;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        TextView mTitle = myToolbar.findViewById(R.id.toolbar_title);
        mTitle.setText("استعادة كلمة المرور");

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        // getNavigationIcon() is non-null here only because home-as-up was enabled just above; the
        // line tints that arrow white.
        myToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        PHONE = findViewById(R.id.id_forget_phone);
        PHONE.requestFocus();
        PHONE.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The text is reformatted only when it did not shrink, so deleting never puts
                // separators back. Typing a first digit 5 gives "+966 5". At 7 characters ("+966
                // 55") a space is appended, and again at 11 ("+966 55 123"), which leads to "+966
                // 55 123 4567". Each setText calls this method again with before and count set to
                // the old and new lengths, and the new lengths (6, 8, 12) match none of the three
                // cases, so it does not loop.
                if (before <= count) {
                    if (s.toString().length() == 1) {
                        PHONE.setText("+966 " + s);
                    } else if (s.toString().length() == 7) {
                        PHONE.setText(s + " ");
                    } else if (s.toString().length() == 11) {
                        PHONE.setText(s + " ");
                    }
                    // setText leaves the cursor at the start, so it is moved back to the end for
                    // the next keystroke.
                    PHONE.setSelection(PHONE.getText().length());
                }
            }
        });

        btnSubmit = findViewById(R.id.btnForgetPassword);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked before sending; there is no length or format check
                // here.
                if (TextUtils.isEmpty(PHONE.getText().toString()))
                    PHONE.setError("ادخل رقم الجوال");
                else
                    sendRequest();
            }
        });
    }

    private void sendRequest() {

        // Disabling the button blocks a second request while one is running; both listeners enable
        // it again.
        btnSubmit.setEnabled(false);
        progressDialog = ProgressDialog.show(ForgetPasswordActivity.this, "جاري التحميل...", null, true, true);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_FORGET_PASSWORD,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        btnSubmit.setEnabled(true);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            Toast.makeText(getApplicationContext(), "" + jsonResponse.getString("message"), Toast.LENGTH_LONG).show();
                            // The status is compared as the string "true". The server's message is
                            // toasted in either case. A reply that is not valid JSON is dropped
                            // with no message, after the dialog has been dismissed and the button
                            // enabled again.
                            if (jsonResponse.getString("status").equals("true"))
                                finish();
                        } catch (JSONException e) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        btnSubmit.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> Params = new HashMap<String, String>();
                // Drops the first character (the "+") and every space, so "+966 55 123 4567" is
                // sent as "966551234567".
                Params.put("phoneNumber", PHONE.getText().toString().substring(1).replace(" ", ""));
                return Params;
            }
        };
        // A new Volley queue is created for every submission.
        Volley.newRequestQueue(this).add(stringRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
