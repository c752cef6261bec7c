package com.melmedor.app;

import static com.melmedor.app.MainActivityTest.row;
import static com.melmedor.app.MainActivityTest.rowsOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void submittedKeywordListsEveryCategory() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_jobs_single);
        // A keyword submitted while the one before is on its way shows only its own results.
        activity.searchView.setQuery("teacher", true);
        activity.searchView.setQuery("marine", true);
        Backend.until(() -> Backend.replies(SearchActivity.TAG) == 2);
        assertEquals(List.of("Marine Harbour Repair Works", "PhD in Marine Science", "Marine Biologist"), rowsOf(list));

        List<String> types = new ArrayList<>();
        for (int i = 0; i < Backend.count(list); i++) {
            list.performItemClick(row(list, i), i, 0);
            Intent details = shadowOf(activity).getNextStartedActivity();
            assertEquals(JobDetailsActivity.class.getName(), details.getComponent().getClassName());
            types.add(details.getStringExtra("type"));
        }
        assertEquals(List.of("tenders", "scholarships", "jobs"), types);

        TextView empty = activity.findViewById(R.id.empty);
        activity.searchView.setQuery("no such words", true);
        Backend.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No matching results found.", empty.getText().toString());

        Backend.reply(activity.request, "<html><body>Service Unavailable</body></html>");
    }
}
