/*
 * Offers two ways to send a shipment: the search button opens the trip search screen, and the
 * create button opens the add-shipment screen. The first time create is tapped, it also opens an
 * instructions screen, and a boolean in private preferences keeps that from happening again. The
 * toolbar shows a fixed title and an up arrow that closes this activity.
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

import com.dranelio.AlaDarbi.R;
import com.dranelio.AlaDarbi.SearchActivity.TripSearchActivity;

public class CreateNewShipmentActivity extends AppCompatActivity {


    private Button searchShipmentButton;
    private Button createShipmentButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_shipment);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        TextView title = myToolbar.findViewById(R.id.toolbar_title);
        title.setText("إرسال شحنة");

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // Tints the up arrow white. This relies on setDisplayHomeAsUpEnabled(true) above having
        // given the toolbar a navigation icon.
        myToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        searchShipmentButton = findViewById(R.id.searchShipmentButton);
        searchShipmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateNewShipmentActivity.this, TripSearchActivity.class);
                startActivity(intent);
            }
        });


        createShipmentButton = findViewById(R.id.createShipmentButton);
        createShipmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add screen is started before the instructions screen, so the instructions
                // land on top and show first. Going back from them reveals the add screen.
                startActivity(new Intent(CreateNewShipmentActivity.this, AddShipmentActivity.class));
                // The flag is saved before the instructions open, so they show only once even if
                // the user leaves them at once. apply() writes in the background, so the click is
                // not held up.
                SharedPreferences settings = getSharedPreferences("ShipmentInstructions", MODE_PRIVATE);
                boolean skipMessage = settings.getBoolean("shipmentInstructionsSkip", false);
                if(!skipMessage){
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("shipmentInstructionsSkip", true);
                    editor.apply();
                    startActivity(new Intent(CreateNewShipmentActivity.this,ShipmentInstructionsActicvity.class));
                }
            }
        });
    }

    /**
     * The up arrow arrives as android.R.id.home. Finishing returns to whichever screen started
     * this one. All other items go to the default handling.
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
