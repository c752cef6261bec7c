/*
 * Gives its subclasses setupTabs, which puts the Toolbar in the action bar and fills the pager and
 * tab strip with the given fragments, and it maps Up to Back for all of them. Subclasses call
 * setupTabs after setContentView, using a layout that holds toolbar, viewpager and tabs.
 */
package com.melmedor.app;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * A screen of Jobs, Tenders and Scholarships tabs under its Toolbar.
 */
public abstract class TabsActivity extends AppCompatActivity {
    private static final String[] TITLES = {"Jobs", "Tenders", "Scholarships"};

    /**
     * The pager calls setUserVisibleHint on its pages, which the bookmark lists rely on.
     */
    @SuppressWarnings("deprecation")
    protected ViewPager setupTabs(final Fragment... fragments) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getItem hands back the same instance for a position, and the pager asks only
                // when its fragment manager holds none for that position.
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles come from TITLES by position, so at most three fragments can be passed,
                // in Jobs, Tenders, Scholarships order.
                return TITLES[position];
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        return viewPager;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
