/*
 * Handles phone-and-password sign-in: it checks that both fields are filled, POSTs the phone
 * number, password and a device descriptor with Volley, and on success stores the user's details
 * in SessionManager before opening MainActivity. A TextWatcher formats the phone field as it is
 * typed, and focus listeners show a hint and hide the keyboard. The CheckEditText field carries
 * the result of CheckEditTextIsEmptyOrNot into login(), so the check must run first. The login
 * button is disabled while a request is in flight and re-enabled on every failure path; on success
 * the activity finishes instead.
 */
package com.dranelio.AlaDarbi.LoginAndRegister;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class LoginActivity extends AppCompatActivity {

    private EditText PHONE,PASSWORD;
    private Button  btnLogin;


    private SessionManager session;
    /**
     * Starts false and is set to true only when a successful response carries a non-empty national
     * ID; the value is then passed to session.setLogin.
     */
    private boolean isCarFound=false;
    private String ID;
    private String userName;
    private String userphone;
    private String isEnable;
    /**
     * Defaults to "0" and is replaced by the server's isVerified value when login succeeds.
     */
    private String isVerified="0";
    private String nationalId;

    /**
     * Result of the last CheckEditTextIsEmptyOrNot call; it is null until that method first runs,
     * so login() must call it before reading the flag.
     */
    private Boolean CheckEditText ;

    private ProgressDialog progressDialog;

    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // One request queue is created per activity and reused for every login attempt.
        queue = Volley.newRequestQueue(this);
        PHONE=findViewById(R.id.id_phone1);
        PASSWORD=findViewById(R.id.id_password1);

        PHONE.requestFocus();  //to automatically focus

        PHONE.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // When the empty phone field gains focus, the format hint is shown as an error
                // message with no icon (the null drawable).
                if (hasFocus && PHONE.getText().toString().isEmpty()) {
                    PHONE.setError("(5XXXXXXXX) " +
                            "أدخل رقم الجوال بدون أصفار بالبداية", null);
                }


                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });


        PASSWORD.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }

        });


        PHONE.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Formatting runs only when text grows or is replaced, so backspacing never
                // re-inserts the prefix or spaces. Typing "5" becomes "+966 5" (6 chars). At 7
                // chars ("+966 50") a space is added, and at 11 chars ("+966 50 123") another is
                // added, giving e.g. "+966 50 123 4567". Each setText fires this listener again,
                // but the new length matches no branch.
                if(before <= count) {
                    if (s.toString().length() == 1) {
                        PHONE.setText("+966 " + s);

                    } else if (s.toString().length() == 7) {

                        PHONE.setText(s +" ");
                    }
                    else if (s.toString().length() == 11) {
                        PHONE.setText(s + " ");
                    }

                    // setText puts the cursor at the start, so it is moved back to the end and
                    // typing can continue.
                    PHONE.setSelection(PHONE.getText().length());
                }
            }
        });

        btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });


        // Placed after the listeners are set up; if a session already exists, MainActivity opens
        // and this screen finishes without showing a login.
        session = new SessionManager(getApplicationContext());

        // Check if user is already logged in or not
        if (session.isLoggedIn() ) {
            // User is already logged in. Take them to main activity
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }


    private synchronized void login(){

        // Fills CheckEditText and sets field errors; nothing is sent if either field is empty.
        CheckEditTextIsEmptyOrNot();
        if(CheckEditText) {

            // Disabled so repeated taps cannot queue duplicate requests; the failure branches
            // below re-enable it.
            btnLogin.setEnabled(false);

            progressDialog = ProgressDialog.show(LoginActivity.this,"جاري التحميل...", null, true, true);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/login",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String  response) {

                        try {

                            // Dismissed before parsing, so the dialog also closes when the JSON
                            // turns out to be malformed.
                            progressDialog.dismiss();

                            JSONObject jsonResponse = new JSONObject(response);

                            if (jsonResponse.getString("status").equals("true")) {

                                // On success the "message" field holds a JSON array encoded as a
                                // string; only its first object is read. A missing key throws
                                // JSONException, which lands in the catch below.
                                JSONArray jsonArray = new JSONArray(jsonResponse.getString("message"));
                                JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                                ID = jsonObject1.getString("ID");
                                userphone = jsonObject1.getString("phoneNumber");
                                isEnable= jsonObject1.getString("isEnable");
                                userName= jsonObject1.getString("fullName");
                                nationalId=jsonObject1.getString("nationalID");
                                isVerified=jsonObject1.getString("isVerified");

                                // A non-empty national ID marks the user as having a car. The
                                // session then stores the login flag and user fields before the
                                // FCM service and MainActivity start.
                                if(!nationalId.isEmpty())
                                    isCarFound=true;
                                // Set login success
                                session.setLogin(true,ID,isCarFound,userphone,userName,isEnable,isVerified);
                                Toast.makeText(getApplicationContext(), "تم تسجيل الدخول بنجاح", Toast.LENGTH_LONG).show();
                               Intent intent = new Intent(LoginActivity.this, FCMRegistrationService.class);
                                startService(intent);

                                Intent intent1 = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent1);
                                finish();
                            } else {
                                btnLogin.setEnabled(true);
                                // On a non-"true" status, the server's message is shown as-is and
                                // the user may retry.
                                Toast.makeText(LoginActivity.this, "" + jsonResponse.getString("message"), Toast.LENGTH_LONG).show();

                            }

                        }catch(JSONException e){
                            // Covers unparsable bodies and missing keys; the user can retry.
                            btnLogin.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "لقد حدث خطأ ، الرجاء المحاولة مرة أخرى", Toast.LENGTH_LONG).show();
                        }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any Volley error (network, timeout, HTTP error status) ends here and
                            // shows the no-connection message.
                            progressDialog.dismiss();
                            btnLogin.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                        }
                    }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    // Volley calls this when it builds the body, so it reads the fields at send
                    // time. Dropping the first character and all spaces turns "+966 50 123 4567"
                    // into "966501234567".
                    String PHONE1 = PHONE.getText().toString().substring(1).replace(" ","");

                    String PASSWORD1 =PASSWORD.getText().toString();

                    // lastOSUsed combines the device brand and SDK level, e.g.
                    // "android_<brand>_sdk_21".
                    Map<String, String> Params = new HashMap<String, String>();
                    Params.put("phoneNumber", PHONE1);
                    Params.put("password", PASSWORD1);

                    //add key=lastOSUsed android_[HUAWEI]_sdk_[21]
                    Params.put("lastOSUsed", "android_"+ Build.BRAND +"_sdk_"+ Build.VERSION.SDK_INT);

                    return Params;
                }
            };


            // Volley delivers the listeners above on the main thread, so they can touch views
            // directly.
            queue.add(stringRequest);
        }
    }


    /**
     * Takes a View so it can serve as a click handler; it opens ForgetPasswordActivity on top of
     * this screen.
     */
    public void remember(View view) {
        Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
        startActivity(intent);
    }


    public void goToSignupScreen(View view) {
        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
        startActivity(intent);
    }

    /** Hide Keyboard*/
    private void hideKeyboard(View view) {
        // Hides the soft keyboard attached to the window of the view that lost focus.
        InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Both fields are checked even when the first one fails, so all missing-field errors show at
     * once.
     */
    private void CheckEditTextIsEmptyOrNot(){

        String phoneHolder = PHONE.getText().toString();
        String passwordHolder = PASSWORD.getText().toString();

        CheckEditText = true;

        if(TextUtils.isEmpty(phoneHolder)) {
            CheckEditText = false;
            PHONE.setError("ادخل رقم الجوال");
        }

        if(TextUtils.isEmpty(passwordHolder)) {
            CheckEditText = false;
            PASSWORD.setError("ادخل كلمة المرور");
        }



    }

}
