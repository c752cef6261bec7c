/*
 * Builds the start screen: the three-tab pager, a side drawer and an options menu, each sending
 * taps to other screens. setupTabs must run after setContentView, since it looks up the Toolbar,
 * pager and tabs in that layout, and before the drawer toggle, which ties the drawer to that
 * Toolbar. Most drawer entries call openSingle with a source string and a category; the rest open
 * bookmarks, expiring items, about, a share sheet or the store listing.
 */
package com.melmedor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

/**
 * The start screen: Jobs, Tenders and Scholarships tabs, the side menu and the options menu.
 */
public class MainActivity extends TabsActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = setupTabs(JobsFragment.newInstance(), TendersFragment.newInstance(),
                ScholarshipsFragment.newInstance());
        // Notifications open the tab named by page_id.
        viewPager.setCurrentItem(getIntent().getIntExtra("page_id", 0));

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle draws the menu icon on the Toolbar and opens the drawer on a tap; syncState
        // matches the icon to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, findViewById(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer taps come back to this activity's onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Search and settings open their own screens; any other id goes on to TabsActivity, which
        // turns Up into Back.
        if (id == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes before any new screen starts, so it is shut when the user comes back.
        drawer.closeDrawer(GravityCompat.START);

        // Home is this screen, so it only closes the drawer.
        if (id == R.id.nav_bookamrk) {
            startActivity(new Intent(this, BookmarksActivity.class));
        } else if (id == R.id.nav_expire) {
            startActivity(new Intent(this, ExpiringActivity.class));
        } else if (id == R.id.nav_jobs_melmedor) {
            openSingle("melmedor", "jobs");
        } else if (id == R.id.nav_jobs_jobsicle) {
            openSingle("jobsicle", "jobs");
        } else if (id == R.id.nav_jobs_vazeefamv) {
            openSingle("vazeefa.mv", "jobs");
        } else if (id == R.id.nav_jobs_ibay) {
            openSingle("ibay", "jobs");
        } else if (id == R.id.nav_jobs_maldives) {
            openSingle("job-maldives", "jobs");
        } else if (id == R.id.nav_career_maldives) {
            openSingle("career-maldives", "jobs");
        } else if (id == R.id.nav_jobs_sun) {
            openSingle("sun", "jobs");
        } else if (id == R.id.nav_jobs_avas) {
            openSingle("avas", "jobs");
        } else if (id == R.id.nav_jobs_mihaaru) {
            openSingle("mihaaru", "jobs");
        } else if (id == R.id.nav_jobs_gazette) {
            openSingle("gazette", "jobs");
        } else if (id == R.id.nav_job_offer) {
            openSingle("job-offer", "jobs");
        } else if (id == R.id.nav_job_mv) {
            openSingle("jobmv", "jobs");
        } else if (id == R.id.nav_tenders_melmedor) {
            openSingle("melmedor", "tenders");
        } else if (id == R.id.nav_tenders_sun) {
            openSingle("sun", "tenders");
        } else if (id == R.id.nav_tenders_avas) {
            openSingle("avas", "tenders");
        } else if (id == R.id.nav_tenders_mihaaru) {
            openSingle("mihaaru", "tenders");
        } else if (id == R.id.nav_tenders_gazette) {
            openSingle("gazette", "tenders");
        } else if (id == R.id.nav_scholarships_portal) {
            openSingle("scholarship-portal", "scholarships");
        } else if (id == R.id.nav_scholarships_dhe) {
            openSingle("dhe", "scholarships");
        } else if (id == R.id.nav_scholarships_gazette) {
            openSingle("gazette", "scholarships");
        } else if (id == R.id.nav_share) {
            // An ACTION_SEND text/plain intent wrapped in a chooser, so the user picks the app
            // that shares the subject and text.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Melmedor");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Job and Tender alerts from Maldives https://play.google.com/store/apps/details?id=com.melmedor.app");
            startActivity(Intent.createChooser(sendIntent, "Share via"));
        } else if (id == R.id.nav_rate) {
            // A market: URI built from this package's own name opens the store page for whichever
            // build is installed.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }
        // Returning true for every id marks the tapped entry as the selected one in the drawer.
        return true;
    }

    /**
     * Starts SingleActivity with a source string and a category of jobs, tenders or scholarships
     * as extras; for example, the gazette tenders entry passes source gazette and type tenders.
     */
    private void openSingle(String source, String type) {
        Intent intent = new Intent(this, SingleActivity.class);
        intent.putExtra("source", source);
        intent.putExtra("type", type);
        startActivity(intent);
    }
}
