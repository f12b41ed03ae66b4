/*
 * Collects a name, phone number and password, then hands off to RegisterVerificationActivity with
 * a random four-digit code. signup() runs local checks (empty fields, name format, terms accepted,
 * phone pattern) and POSTs the phone number to ask whether it is already registered. Only when the
 * server answers status "false" does validationPassword check the length and start verification
 * with the code and form values as Intent extras. The phone TextWatcher shapes input as "+966 5X
 * XXX XXXX", and signup strips that back to nine digits for the pattern check. The submit button
 * is disabled during the request and re-enabled on each reply.
 */
package com.dranelio.AlaDarbi.LoginAndRegister;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.MainActivityFragments.MainActivity;
import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.SessionManager;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private  TextView termANdCondition;
    private  RadioButton accept;

    private SessionManager session;
    private Button submitRegister;

    private EditText phone,password, username;
    private Boolean CheckEditText ;

    /**
     * Written by validationPassword to record whether the last password met the six-character
     * minimum.
     */
    private  boolean isHaveSixDigitNow=true;
    private RequestQueue queue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);


        // This check runs before the views are looked up. finish() does not return from onCreate,
        // so the rest of this method still executes.
        session = new SessionManager(getApplicationContext());

        // Check if user is already logged in or not
        if (session.isLoggedIn() ) {
            // User is already logged in. Take them to main activity
            Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        phone = findViewById(R.id.id_signup_phone);
        password = findViewById(R.id.id_signup_password);
        username = findViewById(R.id.id_signup_name);
        submitRegister= findViewById(R.id.buttonSubmitRegister);
        termANdCondition=findViewById(R.id.id_signup_term);

        //Emoji not work in this editText
        username.requestFocus();  //to automatically focus
        // Only the name field gets the filter; any pasted or typed chunk that contains a symbol or
        // surrogate character is dropped whole.
        username.setFilters(new InputFilter[] { new EmojiExcludeFilter() });

        accept=findViewById(R.id.id_signup_accept);



        RadioGroup radioGroup =findViewById(R.id.radioGroupSignup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any change in the group clears the "accept terms" error set by
                // CheckEditTextIsEmptyOrNot.
                accept.setError(null);
            }
        });




        submitRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signup();
            }
        });

        termANdCondition.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, StandardsAndConditionsActicvity.class);
                startActivity(intent);
            }
        });


        phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // Shows the format hint when the field is focused while empty; otherwise losing
                // focus hides the keyboard.
                if (hasFocus && phone.getText().toString().isEmpty()) {
                    phone.setError("(5XXXXXXXX) " +
                            "أدخل رقم الجوال بدون أصفار بالبداية", null);
                } else
                    if (!hasFocus) {
                        hideKeyboard(view);
                    }
            }
        });


        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The minimum-length rule appears as a hint every time the password field gains
                // focus.
                if (hasFocus) {
                    password.setError(
                            " يجب أن يكون طول كلمة المرور ست خانات أو أكثر", null);
                } else {
                    hideKeyboard(v);
                }
            }

        });

        username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }

        });

        phone.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same shaping as on the login screen, and again only when text grows or is
                // replaced: "5" becomes "+966 5", and spaces are added at lengths 7 and 11, giving
                // e.g. "+966 50 123 4567".
                if(before <= count) {
                    if (s.toString().length() == 1) {
                        phone.setText("+966 " + s);

                    } else if (s.toString().length() == 7) {

                        phone.setText(s +" ");
                    }
                    else if (s.toString().length() == 11) {
                        phone.setText(s + " ");
                    }

                    phone.setSelection(phone.getText().length());
                }
            }
        });

    }

    /**
     * Rejects the whole inserted range if any single character's type is OTHER_SYMBOL or
     * SURROGATE. Emoji outside the Basic Multilingual Plane arrive as surrogate pairs, so the
     * second check catches them.
     */
    private class EmojiExcludeFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {

                int type = Character.getType(source.charAt(i));
                //reject input containing emoji or other symbol characters
                if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {

                    // An empty replacement discards everything being inserted in this edit.
                    return "";//drop the inserted text
                }
            }

            // Per the InputFilter contract, null keeps the source text unchanged.
            return null;
        }
    }



    /**
     * Flow: local field checks, then the phone pattern check, then a server lookup of the number.
     * A "false" status continues to validationPassword, which launches verification.
     */
    public synchronized void signup(){

        CheckEditTextIsEmptyOrNot();

        if(CheckEditText) {
            String phoneText = phone.getText().toString();
            // Skips the "+966 " prefix and removes spaces: "+966 50 123 4567" yields "501234567".
            // Text shorter than five characters gives "", which fails the pattern.
            String phoneNumber = phoneText.length() >= 5 ? phoneText.substring(5).replace(" ","") : "";
            if (  CheckPhoneNumber(phoneNumber)) {

                submitRegister.setEnabled(false);

                // The queue is created lazily on the first valid submit and reused after that.
                if (queue == null) queue = Volley.newRequestQueue(getApplicationContext());

                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example:5003/userExit",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject JSONResponse = new JSONObject(response);
                                    // A "true" status means the number is already registered, so
                                    // the error goes on the phone field and nothing else happens.
                                    if (JSONResponse.getString("status").equals("true")) {

                                        submitRegister.setEnabled(true);
                                        phone.setError("هذا الرقم مسجل سابقاً");
                                    } else if (JSONResponse.getString("status").equals("false")) {

                                        // Only a "false" status moves on; validationPassword also
                                        // re-enables the button.
                                        validationPassword();


                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    submitRegister.setEnabled(true);
                                    Toast.makeText(getApplicationContext(), "لقد حدث خطأ ، الرجاء المحاولة مرة أخرى", Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network and HTTP errors re-enable the button so the user can
                                // retry.
                                submitRegister.setEnabled(true);
                                Toast.makeText(getApplicationContext(), "لا يوجد اتصال بالإنترنت", Toast.LENGTH_LONG).show();
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {


                        super.getParams();
                        // This sends only the "+" removed, so "+966 50 123 4567" goes out as
                        // "966501234567", including the country code.
                        Map<String, String> Params = new HashMap<>();
                        // the POST parameters:
                        Params.put("phoneNumber", phone.getText().toString().substring(1).replace(" ", ""));

                        return Params;
                    }
                };
                queue.add(stringRequest);

            } else {

                // Reached when the nine digits do not match the allowed mobile prefixes; no
                // request is sent.
                phone.setError("الرقم المدخل غير صحيح");

            }
        }
    }


    private static String generateCODE(){

         // nextDouble() is in [0, 1), so the product truncates to 0..8999 and adding 1000 gives
         // 1000..9999. For example, 0.25 gives 2250 + 1000 = 3250, so the code always has four
         // digits.
         return  String.valueOf((int)(new SecureRandom().nextDouble()*9000.0) + 1000);


    }


    /**
     * Called only after the server reports the number as free. It checks the six-character minimum
     * and, if that passes, starts verification.
     */
    private void validationPassword(){

        boolean isHaveSixDigit=false;

        if(password.getText().toString().length()>=6)
            isHaveSixDigit=true;

        String errorMsg="";

        if(!isHaveSixDigit) {
            errorMsg += " يجب أن يكون طول كلمة المرور ست خانات أو أكثر";
            isHaveSixDigitNow=false;
        }
        else
            isHaveSixDigitNow=true;


        password.setError(errorMsg);
        // Re-enabled whether or not the password passes, because the server round trip is
        // finished.
        submitRegister.setEnabled(true);

        if(isHaveSixDigit){
            password.setError(null);

            // Same phone form as the existence request: the "+" is dropped and spaces removed,
            // e.g. "966501234567".
            String stringPhone = phone.getText().toString().substring(1).replace(" ","");
            String stringPassword = password.getText().toString();
            String stringUsername= username.getText().toString();
            String CODE=generateCODE();


            // The code and form values travel as extras; PASSWORD is sent as typed.
            Intent intent = new Intent(RegisterActivity.this, RegisterVerificationActivity.class);

                    intent.putExtra("CODE",CODE);
                    intent.putExtra("PHONE",stringPhone);
                    intent.putExtra("PASSWORD",stringPassword);
                    intent.putExtra("USERNAME",stringUsername);
            startActivity(intent);
        }

    }


    /**
     * Every rule is checked without stopping early, so all field errors appear together.
     * CheckEditText ends true only if none fails.
     */
    private  void CheckEditTextIsEmptyOrNot(){

        //hold the data from the  editText fields and check validate for all  editText
        String phoneHolder = phone.getText().toString();
        String passwordHolder = password.getText().toString();
        String usernameHolder= username.getText().toString();
        boolean acceptHolder=  accept.isChecked();
        // Gives "" when the name is acceptable (or empty); anything else is the message to show.
        String chechUserName=ValidationUserName(usernameHolder);

        CheckEditText = true;

        // Checking all fields
        if(TextUtils.isEmpty(phoneHolder)) {
            CheckEditText = false;
            phone.setError("ادخل رقم الجوال");
        }

        if(TextUtils.isEmpty(passwordHolder)) {
            CheckEditText = false;
            password.setError("ادخل كلمة المرور ");
        }


        if(TextUtils.isEmpty(usernameHolder)) {
            CheckEditText = false;
            username.setError("ادخل الاسم");
        }
        else
        if(!chechUserName.equals("")) {
            CheckEditText = false;
            username.setError(chechUserName);
        }

        if(!acceptHolder) {
            CheckEditText = false;
            accept.setError("يجب عليك الموفقة على الشروط والأحكام");
        }

    }





    private String ValidationUserName(String userName){

        String errorMsg="";

        if(userName.isEmpty())
            return errorMsg;


        // Splitting on a single space means extra words are ignored. Only the first two parts are
        // checked, each needing at least three characters.
        String bits[] = userName.split(" ");

         // Split never returns an empty array for a non-empty string here, so this catches
         // one-word names: "Ali" gives one part and the first-and-last-name message.
         if (bits.length== 0 || bits.length== 1 )
             errorMsg += "يجب إدخال الاسم الاول واسم العائلة";


        else if(bits[0].length() <3)
            errorMsg += "يجب أن يكون الاسم الأول أطول من ثلاثة أحرف";

        else  if(bits[1].length() <3)
            errorMsg += "يجب أن يكون اسم العائلة أطول من ثلاثة أحرف";



        return errorMsg;
    }

    private boolean    CheckPhoneNumber(String phoneNumber) {

        // Nine digits in total: 5 followed by 0 or 3-9, then seven more. "501234567" matches;
        // "521234567" and "0501234567" do not.
        String pattern = "^((50)|(53)|(54)|(55)|(56)|(57)|(58)|(59))[0-9]{7}";

        return phoneNumber.matches(pattern);
    }


    /** Hide Keyboard*/
    private void hideKeyboard(View view) {
        // Hides the soft keyboard for the window of the view that lost focus.
        InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
