/*
 * Shows the trip instructions layout. The OK button, the close area and the toolbar's home item
 * each finish the activity and return to the screen that opened it.
 */
package com.dranelio.AlaDarbi.MainActivityFragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dranelio.AlaDarbi.R;

public class TripInstructionsActicvity extends AppCompatActivity {

    private Button okBtn ;
    private LinearLayout close ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_instructions);
        okBtn = findViewById (R.id.tripInsBtn) ;
        close = findViewById (R.id.LinearLayoutTripCancel) ;
        // The OK button and the close area both just finish the screen, since it holds nothing to
        // save.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TripInstructionsActicvity.this.finish();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TripInstructionsActicvity.this.finish();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item closes this screen. Any other item falls through to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

}
