package com.melmedor.app;

import static com.melmedor.app.MainActivityTest.row;
import static com.melmedor.app.MainActivityTest.rowsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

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
        shadowOf(details).clickMenuItem(R.id.action_bookmark);
        Backend.until(() -> "Bookmarked".equals(ShadowToast.getTextOfLatestToast()));

        ActivityController<BookmarksActivity> bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup();
        ListView jobs = ExpiringActivityTest.list(bookmarks.get(), JobsBmkFragment.class);
        Backend.until(() -> !rowsOf(jobs).isEmpty());
        assertEquals(List.of("Marine Biologist"), rowsOf(jobs));

        jobs.performItemClick(row(jobs, 0), 0, 0);
        Intent again = shadowOf(bookmarks.get()).getNextStartedActivity();
        bookmarks.pause();
        JobDetailsActivity removing = Robolectric.buildActivity(JobDetailsActivity.class, again).setup().get();
        shadowOf(removing).clickMenuItem(R.id.action_unbookmark);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        Backend.until(() -> prefs.getInt("item_deleted", 0) == 1);

        bookmarks.resume();
        assertTrue(rowsOf(jobs).isEmpty());
        TextView empty = ((View) jobs.getParent().getParent()).findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("You haven't bookmarked any job.", empty.getText().toString());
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
