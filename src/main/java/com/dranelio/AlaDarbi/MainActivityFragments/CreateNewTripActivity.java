/*
 * Entry screen for offering a trip. Search opens the shipment search results, and create runs a
 * chain of session checks before it allows a new trip. The account-enabled value must be "1". Then
 * a registered car must exist, or the user is sent to driver registration. Then the verification
 * code decides what happens: "0" and "1" only show a toast, "3" shows a toast and reopens driver
 * registration, and "2" opens the add-trip screen and, the first time only, the trip instructions.
 * Any other code does nothing.
 */
package com.dranelio.AlaDarbi.MainActivityFragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.SearchActivity.ShowShipmentSearchResultActivity;
import com.dranelio.AlaDarbi.SessionManager;
import com.dranelio.AlaDarbi.SlideMenu.AddDriverActivity;

public class CreateNewTripActivity extends AppCompatActivity  {

    private SessionManager session;
    private Button searchTripButton;
    private Button createTripButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_trip);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        TextView title = myToolbar.findViewById(R.id.toolbar_title);
        title.setText("إضافة رحلة");

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        myToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        // The listeners read the session values at each tap, not once here, so a change made on
        // the driver screen counts when the user comes back.
        session = new SessionManager(this);

        searchTripButton = findViewById(R.id.searchButton);
        searchTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateNewTripActivity.this, ShowShipmentSearchResultActivity.class);
                startActivity(intent);
            }
        });

        createTripButton = findViewById(R.id.createButton);
        createTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact string "1" counts as enabled. Any other value skips every check
                // below and goes to the toast in the else branch.
                if(session.getUserEnable().equals("1")){
                    // Without a registered car, the verification code is never read and the user
                    // goes straight to driver registration.
                    if(!session.isCarFound()) {
                        Toast.makeText(getApplicationContext(), "لا يمكنك إضافة رحلة قبل تسجيل معلوماتك كسائق", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(CreateNewTripActivity.this, AddDriverActivity.class));
                    } else{
                        // The codes are checked in order "0", "1", "3", "2". For example, "1" only
                        // gives a long toast and opens nothing, while "3" also sends the user back
                        // to driver registration to resubmit.
                        if (session.getIsVerified().equals("0")) {
                            Toast.makeText(getApplicationContext(), "لا يمكنك إضافة رحلة قبل تسجيل معلوماتك كسائق", Toast.LENGTH_LONG).show();
                        }else if (session.getIsVerified().equals("1")) {
                            Toast.makeText(getApplicationContext(), "تتم الآن مراجعة بياناتك .. سيتم الرد عليك قريباً", Toast.LENGTH_LONG).show();
                        }else if (session.getIsVerified().equals("3")) {
                            Toast.makeText(getApplicationContext(), "عملية التحقق من بياناتك فاشلة ، قم بمراجعة خدمة العملاء لمزيد من المعلومات", Toast.LENGTH_LONG).show();
                            startActivity(new Intent(CreateNewTripActivity.this, AddDriverActivity.class));
                        } else if (session.isCarFound() && session.getIsVerified().equals("2")) {
                            startActivity(new Intent(CreateNewTripActivity.this, AddTripActivity.class));
                            // Same once-only pattern as the shipment screen, but it uses its own
                            // preferences file and key. Seeing one set of instructions does not
                            // mark the other as seen.
                            SharedPreferences settings = getSharedPreferences("TripInstructions", MODE_PRIVATE);
                            boolean skipMessage = settings.getBoolean("tripInstructionsSkip", false);
                            if(!skipMessage){
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("tripInstructionsSkip", true);
                                editor.apply();
                                startActivity(new Intent(CreateNewTripActivity.this,TripInstructionsActicvity.class));
                            }
                        }
                    }
                }
            else
                    Toast.makeText(getApplicationContext(), "حسابك غير مفعل ، قم بمراجعة خدمة العملاء", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The up arrow (android.R.id.home) finishes the activity. Other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
