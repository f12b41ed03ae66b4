/*
 * Reuses TripActivity's screen for a shipment, replacing its toolbar title and the fragment it
 * creates for each tab.
 */
package com.dranelio.AlaDarbi.ShipmentActivityFragments;

import android.support.v4.app.Fragment;

import com.dranelio.AlaDarbi.TripActivityFragments.DetailsFragment;
import com.dranelio.AlaDarbi.TripActivityFragments.TripActivity;

// the trip screen's three tabs for a shipment: details, the trips offered, accepted
public class ShipmentActivity extends TripActivity {

    @Override
    protected String getToolbarTitle() {
        return "الشحنة";
    }

    @Override
    protected Fragment getTab(int position) {
        // Position 0 gives details, 1 gives the trips offered, and any other position gives the
        // accepted list.
        if (position == 0)
            return new DetailsFragment();
        else if (position == 1)
            return new ShipmentRequestFragment();
        return new ShipmentAcceptedFragment();
    }
}
