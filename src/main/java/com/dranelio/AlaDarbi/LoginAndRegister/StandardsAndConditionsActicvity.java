/*
 * Shows the terms-and-conditions layout under a toolbar whose custom title view is filled in. Its
 * white up arrow closes the screen.
 */
package com.dranelio.AlaDarbi.LoginAndRegister;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.dranelio.AlaDarbi.R;

public class StandardsAndConditionsActicvity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standards_and_conditions);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        TextView title = myToolbar.findViewById(R.id.toolbar_title);
        title.setText("الشروط والأحكام");

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        // The up-arrow drawable exists only because home-as-up was enabled just above; it is
        // tinted white here.
        myToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen instead of moving to a declared parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
