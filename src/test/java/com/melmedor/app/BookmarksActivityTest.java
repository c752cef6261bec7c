/*
 * Drives JobDetailsActivity and BookmarksActivity under Robolectric against a backend reached over
 * the network, pumping the main looper with Backend.until until each reply lands. The first test
 * bookmarks an item, sees it listed, taps during a pull, pages away and back, then un-bookmarks it
 * and checks that the resumed list is empty and shows its message. The others feed the tabs null
 * tokens and an HTML error page, and check where Back leads from a notification.
 */
package com.melmedor.app;

import static com.melmedor.app.MainActivityTest.row;
import static com.melmedor.app.MainActivityTest.rowsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.StringRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {

    @Test
    public void bookmarkShowsAndUnbookmarkDropsTheRow() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), JobDetailsActivity.class)
                .putExtra("job_url", "https://jobs.example.org/108").putExtra("job_title", "Marine Biologist")
                .putExtra("job_company", "Reef Watch").putExtra("type", "jobs").putExtra("id", "108");
        JobDetailsActivity details = Robolectric.buildActivity(JobDetailsActivity.class, open).setup().get();
        assertEquals("Marine Biologist", ((TextView) details.findViewById(R.id.jobTitle)).getText().toString());
        assertEquals("Reef Watch", ((TextView) details.findViewById(R.id.jobCompany)).getText().toString());
        // clickMenuItem calls onOptionsItemSelected with this id, so the add request is posted
        // just as a real tap would post it.
        shadowOf(details).clickMenuItem(R.id.action_bookmark);
        Backend.until(() -> "Bookmarked".equals(ShadowToast.getTextOfLatestToast()));

        ActivityController<BookmarksActivity> bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup();
        ListView shown = ExpiringActivityTest.list(bookmarks.get(), JobsBmkFragment.class);
        Backend.until(() -> !rowsOf(shown).isEmpty());
        assertEquals(List.of("Marine Biologist"), rowsOf(shown));

        // A tap while a pull's reply is on its way finds the list already empty.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) shown.getParent();
        // The refresh listener is called directly, as a pull would call it, and the row is tapped
        // at once; the test passes only if that tap throws nothing, and the wait then sees the
        // reply's rows.
        Backend.<SwipeRefreshLayout.OnRefreshListener>listener(swipe, SwipeRefreshLayout.class, "mListener").onRefresh();
        tapFirstRow(shown);
        Backend.until(() -> !rowsOf(shown).isEmpty());

        // Paging to the last tab and back makes the first tab's view anew: each row shows once.
        ViewPager pager = bookmarks.get().findViewById(R.id.viewpager);
        // Without smooth scrolling the move is immediate; tab 2 is two pages from tab 0, beyond
        // the one page the pager keeps by default on each side.
        pager.setCurrentItem(2, false);
        // Taking the count first makes the wait below stop only on a reply to the rebuilt tab.
        long replies = Backend.replies(JobsBmkFragment.TAG);
        pager.setCurrentItem(0, false);
        Backend.until(() -> Backend.replies(JobsBmkFragment.TAG) > replies);
        // The list is looked up again because the old ListView belonged to the destroyed view.
        ListView jobs = ExpiringActivityTest.list(bookmarks.get(), JobsBmkFragment.class);
        assertEquals(List.of("Marine Biologist"), rowsOf(jobs));

        jobs.performItemClick(row(jobs, 0), 0, 0);
        Intent again = shadowOf(bookmarks.get()).getNextStartedActivity();
        bookmarks.pause();
        JobDetailsActivity removing = Robolectric.buildActivity(JobDetailsActivity.class, again).setup().get();
        shadowOf(removing).clickMenuItem(R.id.action_unbookmark);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // The flag shows that the delete reply arrived, since onResponse sets it only for
        // un-bookmarks.
        Backend.until(() -> prefs.getInt("item_deleted", 0) == 1);

        bookmarks.resume();
        assertTrue(rowsOf(jobs).isEmpty());
        // The message view is looked up two parents above the list, past the SwipeRefreshLayout.
        TextView empty = ((View) jobs.getParent().getParent()).findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("You haven't bookmarked any job.", empty.getText().toString());
    }

    /** A finger put down and lifted on the list's first row. */
    private static void tapFirstRow(ListView list) {
        // x is half the row width and y is the row's middle, both in the list's frame; for a
        // 48-pixel first row, y = 0 + 48 / 2 = 24. Down at 0 ms and up at 10 ms with no move make
        // a tap, not a long press.
        View row = list.getChildAt(0);
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void noTokenYetOrAnErrorPageBreaksNoTab() throws Exception {
        // Tab 1 keeps both its neighbours alive, so all three bookmark fragments exist for tab()
        // to find.
        BookmarksActivity activity = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        JobsBmkFragment jobs = ExpiringActivityTest.tab(activity, JobsBmkFragment.class);
        TendersBmkFragment tenders = ExpiringActivityTest.tab(activity, TendersBmkFragment.class);
        ScholarshipsBmkFragment scholarships = ExpiringActivityTest.tab(activity, ScholarshipsBmkFragment.class);

        // Before Firebase has made the device's token, the lists ask with an empty one.
        jobs.refreshedToken = tenders.refreshedToken = scholarships.refreshedToken = null;
        // getBody encodes the params anew on each call, so it sees the null tokens set just above.
        for (StringRequest request : List.of(jobs.request, tenders.request, scholarships.request)) {
            // token=& means the token field is sent with an empty value and another field follows
            // it.
            assertTrue(new String(request.getBody(), StandardCharsets.UTF_8).contains("token=&"));
        }

        String page = "<html><body>Service Unavailable</body></html>";
        // The HTML page goes straight to each tab's listener; the test passes if no tab throws on
        // it.
        Backend.reply(jobs.request, page);
        Backend.reply(tenders.request, page);
        Backend.reply(scholarships.request, page);
    }

    @Test
    public void leavingDetailsOpenedFromANotificationGoesHome() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), JobDetailsActivity.class)
                .putExtra("type", "jobs").putExtra("id", "101").putExtra("fromNoti", "TRUE");
        JobDetailsActivity details = Robolectric.buildActivity(JobDetailsActivity.class, open).setup().get();
        details.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertTrue(details.isFinishing());
    }
}
