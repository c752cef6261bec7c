package com.melmedor.app;

import android.os.Bundle;

/**
 * Jobs, tenders and scholarships whose deadline is near, one tab each.
 */
public class ExpiringActivity extends TabsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        setupTabs(JobsExpFragment.newInstance(), TendersExpFragment.newInstance(), ScholarshipsExpFragment.newInstance());
        getSupportActionBar().setTitle("Expiring");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
