/*
 * Shows a trip in three swipeable tabs under a toolbar with a custom title view and a white up
 * arrow. getToolbarTitle and getTab are protected. A subclass can therefore reuse this screen with
 * its own title and fragments, while the pager, tab titles and up handling stay the same.
 */
package com.dranelio.AlaDarbi.TripActivityFragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.dranelio.AlaDarbi.R;

// tabs: 0 details, 1 requests, 2 accepted; the "index" extra picks the tab
public class TripActivity extends AppCompatActivity {

    private String[] tabTitles = {"التفاصيل", "الطلبات", "مقبولة"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        // The title goes into the toolbar's own text view, since the action bar's built-in title
        // is hidden below.
        toolbar_title.setText(getToolbarTitle());

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        ViewPager viewPager = findViewById(R.id.viewPager);
        // all three tabs stay alive, so the requests tab can hand rows to the accepted tab
        viewPager.setOffscreenPageLimit(2);
        // The pager calls getItem only for positions that have no fragment yet. The tab count
        // comes from tabTitles, so getTab must answer every index below its length.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return getTab(position);
            }

            @Override
            public int getCount() {
                return tabTitles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles[position];
            }
        });
        // Without the extra, the details tab opens; an index of 2 opens the accepted tab directly.
        viewPager.setCurrentItem(getIntent().getIntExtra("index", 0));
    }

    protected String getToolbarTitle() {
        return "الرحلة";
    }

    /**
     * Any position past 1 falls through to the accepted tab.
     */
    protected Fragment getTab(int position) {
        if (position == 0)
            return new DetailsFragment();
        else if (position == 1)
            return new TripRequestFragment();
        return new TripAcceptedFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
