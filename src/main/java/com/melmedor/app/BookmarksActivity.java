/*
 * Fills TabsActivity's pager with the three bookmark tabs; the title and Up are set after
 * setupTabs, since that call makes the Toolbar the action bar.
 */
package com.melmedor.app;

import android.os.Bundle;

/**
 * The device's bookmarked jobs, tenders and scholarships, one tab each.
 */
public class BookmarksActivity extends TabsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        setupTabs(JobsBmkFragment.newInstance(), TendersBmkFragment.newInstance(), ScholarshipsBmkFragment.newInstance());
        getSupportActionBar().setTitle("Bookmarks");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
