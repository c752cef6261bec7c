package com.melmedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void jobsTabPagesRefreshesAndOpensItems() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JobsFragment tab = ExpiringActivityTest.tab(activity, JobsFragment.class);
        ListView jobs = tab.getView().findViewById(R.id.list_jobs);
        // The first page holds fewer than 10 rows, so the second follows by itself.
        Backend.until(() -> Backend.count(jobs) >= 10 && rowsOf(jobs).contains("Teacher (Mathematics)"));
        assertTrue(jobs.getAdapter().getItem(0) instanceof Header);
        assertTrue(jobs.getAdapter().getItem(3) instanceof NativeAdItem);
        assertEquals(0, ((ViewGroup) row(jobs, 3)).getChildCount());
        View today = row(jobs, 1);
        assertEquals("Accountant", ((TextView) today.findViewById(R.id.jobTitle)).getText().toString());
        TextView deadline = today.findViewById(R.id.jobExpDate);
        assertEquals("Deadline: Today", deadline.getText().toString());
        assertEquals(activity.getColor(R.color.red), deadline.getCurrentTextColor());
        assertEquals(activity.getColor(R.color.orange),
                ((TextView) row(jobs, 2).findViewById(R.id.jobExpDate)).getCurrentTextColor());

        // Gazette rows are in Thaana, right-aligned.
        int gazette = rowsOf(jobs).indexOf("ވަޒީފާ: އިދާރީ އޮފިސަރ") + 3;
        assertEquals("gazette", ((Job) jobs.getAdapter().getItem(gazette)).mWebsite);
        assertEquals(Gravity.RIGHT, ((TextView) row(jobs, gazette).findViewById(R.id.jobTitle)).getGravity()
                & Gravity.HORIZONTAL_GRAVITY_MASK);

        // Resting at the end of the list loads the next page, once while it is on its way.
        int loaded = Backend.count(jobs);
        AbsListView.OnScrollListener scroll = Backend.listener(jobs, AbsListView.class, "mOnScrollListener");
        scroll.onScroll(jobs, loaded - 5, 5, loaded);
        scroll.onScrollStateChanged(jobs, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        scroll.onScrollStateChanged(jobs, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(3, tab.page);
        Backend.until(() -> rowsOf(jobs).contains("Boat Captain"));

        // A swipe starts again from page 1, and a page with no rows asks for no more.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.jobs_swipe_refresh_layout);
        Backend.<SwipeRefreshLayout.OnRefreshListener>listener(swipe, SwipeRefreshLayout.class, "mListener").onRefresh();
        Backend.reply(tab.request, "{\"results\":[]}");
        assertEquals(1, tab.page);
        Backend.until(() -> rowsOf(jobs).contains("Teacher (Mathematics)"));
        assertEquals("Accountant", ((Job) jobs.getAdapter().getItem(1)).mTitle);
        assertEquals(1, Collections.frequency(rowsOf(jobs), "Accountant"));
        assertFalse(rowsOf(jobs).contains("Boat Captain"));

        jobs.performItemClick(row(jobs, 1), 1, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(JobDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("https://jobs.example.org/101", details.getStringExtra("job_url"));
        assertEquals("Accountant", details.getStringExtra("job_title"));
        assertEquals("Island Traders Pvt Ltd", details.getStringExtra("job_company"));
        assertEquals("jobs", details.getStringExtra("type"));
        assertEquals("101", details.getStringExtra("id"));

        // A server's error page, or an answer with no "results", leaves the rows as they are.
        int shown = Backend.count(jobs);
        Backend.reply(tab.request, "<html><body>Service Unavailable</body></html>");
        Backend.reply(tab.request, "{\"error\":\"Too many requests\"}");
        assertEquals(shown, Backend.count(jobs));

        // Paging to the last tab and back makes the Jobs tab's view anew: each row shows once.
        ViewPager pager = activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(2, false);
        long replies = Backend.replies(JobsFragment.TAG);
        pager.setCurrentItem(0, false);
        Backend.until(() -> Backend.replies(JobsFragment.TAG) >= replies + 2);
        assertEquals(1, Collections.frequency(rowsOf(tab.getView().findViewById(R.id.list_jobs)), "Teacher (Mathematics)"));
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The titles of the list's item rows, in order. */
    static List<String> rowsOf(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Job) titles.add(((Job) row).mTitle);
        }
        return titles;
    }

    @Test
    public void launcherOpensTabsDrawerAndOptions() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.melmedor.app");
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        assertEquals(MainActivity.class.getName(), launchers.get(0).activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(launch).setClassName("com.melmedor.app", launchers.get(0).activityInfo.name)
                        .putExtra("page_id", 1)).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Jobs", tabs.getTabAt(0).getText());
        assertEquals("Tenders", tabs.getTabAt(1).getText());
        assertEquals("Scholarships", tabs.getTabAt(2).getText());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());

        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_tenders_gazette, 0);
        Intent single = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleActivity.class.getName(), single.getComponent().getClassName());
        assertEquals("gazette", single.getStringExtra("source"));
        assertEquals("tenders", single.getStringExtra("type"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
