package com.melmedor.app;

import static com.melmedor.app.MainActivityTest.row;
import static com.melmedor.app.MainActivityTest.rowsOf;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
        Backend.until(() -> !rowsOf(jobs).isEmpty() && !rowsOf(tenders).isEmpty());

        List<String> titles = rowsOf(jobs);
        assertEquals(List.of("Accountant", "Sales Executive", "Marine Biologist"), titles.subList(0, 3));
        assertEquals(10, titles.size());
        assertEquals("Deadline: Tomorrow", ((TextView) row(jobs, 1).findViewById(R.id.jobExpDate)).getText().toString());
        assertEquals(10, rowsOf(tenders).size());
    }

    static ListView list(androidx.fragment.app.FragmentActivity activity, Class<? extends Fragment> tab) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) return fragment.getView().findViewById(R.id.list_jobs);
        }
        throw new AssertionError(tab + " is not shown");
    }
}
