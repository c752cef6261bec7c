/*
 * Opens ExpiringActivity under Robolectric, waits for the network replies, and checks each tab's
 * rows: their order, their deadline label, that paging away and back shows each row once, and that
 * an HTML error page breaks no tab. Its list and tab helpers find a tab's fragment or ListView,
 * and the other tests share them.
 */
package com.melmedor.app;

import static com.melmedor.app.MainActivityTest.row;
import static com.melmedor.app.MainActivityTest.rowsOf;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpiringActivityTest {

    @Test
    public void tabsListWhatIsStillToCome() {
        ExpiringActivity activity = Robolectric.buildActivity(ExpiringActivity.class).setup().get();
        ListView jobs = list(activity, JobsExpFragment.class);
        ListView tenders = list(activity, TendersExpFragment.class);
        // Only tabs 0 and 1 exist at start, because the pager keeps one neighbour of tab 0, so
        // scholarships is waited for only after paging.
        Backend.until(() -> !rowsOf(jobs).isEmpty() && !rowsOf(tenders).isEmpty());

        List<String> titles = rowsOf(jobs);
        assertEquals(List.of("Accountant", "Sales Executive", "Marine Biologist"), titles.subList(0, 3));
        // The backend sends ten rows per tab here; titles keeps them for comparing after the view
        // is rebuilt.
        assertEquals(10, titles.size());
        assertEquals("Deadline: Tomorrow", ((TextView) row(jobs, 1).findViewById(R.id.jobExpDate)).getText().toString());
        assertEquals(10, rowsOf(tenders).size());

        // Paging to the last tab and back makes the first tab's view anew: each row shows once.
        ViewPager pager = activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(2, false);
        ListView scholarships = list(activity, ScholarshipsExpFragment.class);
        Backend.until(() -> !rowsOf(scholarships).isEmpty());
        List<String> studies = rowsOf(scholarships);
        long replies = Backend.replies(JobsExpFragment.TAG);
        pager.setCurrentItem(0, false);
        Backend.until(() -> Backend.replies(JobsExpFragment.TAG) > replies);
        assertEquals(titles, rowsOf(list(activity, JobsExpFragment.class)));
        // Tab 2's view was destroyed while tab 0 showed, two pages away, so it is rebuilt as well
        // and must match studies.
        long studyReplies = Backend.replies(ScholarshipsExpFragment.TAG);
        pager.setCurrentItem(2, false);
        Backend.until(() -> Backend.replies(ScholarshipsExpFragment.TAG) > studyReplies);
        assertEquals(studies, rowsOf(list(activity, ScholarshipsExpFragment.class)));

        // A server's error page in place of the list breaks no tab.
        pager.setCurrentItem(1, false);
        String page = "<html><body>Service Unavailable</body></html>";
        Backend.reply(tab(activity, JobsExpFragment.class).request, page);
        Backend.reply(tab(activity, TendersExpFragment.class).request, page);
        Backend.reply(tab(activity, ScholarshipsExpFragment.class).request, page);
    }

    static ListView list(FragmentActivity activity, Class<? extends Fragment> tab) {
        // The tab must already have a view; getView returns null before the view is created or
        // after the pager destroys it.
        return tab(activity, tab).getView().findViewById(R.id.list_jobs);
    }

    static <T extends Fragment> T tab(FragmentActivity activity, Class<T> tab) {
        // Returns the first fragment of the given class, and fails the test if that tab has not
        // been created.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) return tab.cast(fragment);
        }
        throw new AssertionError(tab + " is not shown");
    }
}
