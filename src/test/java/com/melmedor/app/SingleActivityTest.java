package com.melmedor.app;

import static com.melmedor.app.MainActivityTest.row;
import static com.melmedor.app.MainActivityTest.rowsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SingleActivityTest {

    @Test
    public void listsOneSourceAndReloadsFromItsDrawer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleActivity.class)
                .putExtra("source", "jobsicle").putExtra("type", "jobs");
        SingleActivity activity = Robolectric.buildActivity(SingleActivity.class, intent).setup().get();
        assertEquals("Jobs", activity.getSupportActionBar().getTitle());
        assertEquals("Jobsicle", activity.getSupportActionBar().getSubtitle());
        ListView list = activity.findViewById(R.id.list_jobs_single);
        Backend.until(() -> !rowsOf(list).isEmpty());
        assertEquals(List.of("Accountant", "Front Office Associate", "Marine Biologist"), rowsOf(list));

        // An image ad opens its link.
        int ad = Backend.count(list) - 1;
        list.performItemClick(row(list, ad), ad, 0);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://ads.example.org/jobs-fair", link.getDataString());

        // A second source picked while the first is on its way shows only its own rows.
        NavigationView nav = activity.findViewById(R.id.nav_view);
        long replies = Backend.replies(SingleActivity.TAG);
        nav.getMenu().performIdentifierAction(R.id.nav_jobs_ibay, 0);
        nav.getMenu().performIdentifierAction(R.id.nav_tenders_sun, 0);
        Backend.until(() -> Backend.replies(SingleActivity.TAG) == replies + 2);
        assertEquals(List.of("Supply of Office Furniture", "Solar Panel Installation", "IT Equipment"), rowsOf(list));
        assertEquals("Tenders", activity.getSupportActionBar().getTitle());
        assertEquals("Sun List", activity.getSupportActionBar().getSubtitle());

        TextView empty = activity.findViewById(R.id.empty);
        nav.getMenu().performIdentifierAction(R.id.nav_job_offer, 0);
        Backend.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No jobs available.", empty.getText().toString());
        assertTrue(rowsOf(list).isEmpty());

        Backend.reply(activity.request, "<html><body>Service Unavailable</body></html>");
    }

    @Test
    public void drawerOpensTheOtherScreens() {
        SingleActivity activity = Robolectric.buildActivity(SingleActivity.class).setup().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(R.id.nav_bookamrk, 0);
        assertEquals(BookmarksActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.nav_expire, 0);
        assertEquals(ExpiringActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu.performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        menu.performIdentifierAction(R.id.nav_rate, 0);
        assertEquals("market://details?id=com.melmedor.app", shadowOf(activity).getNextStartedActivity().getDataString());

        menu.performIdentifierAction(R.id.nav_about, 0);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(((TextView) page.findViewById(R.id.about)).getText().toString().startsWith("Melmedor 1.0"));

        menu.performIdentifierAction(R.id.nav_home, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyTenthOpeningShowsAnAdAndCountsAgain() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        Robolectric.buildActivity(SingleActivity.class).setup();
        assertEquals(1, prefs.getInt("click_count", 0));
        Robolectric.buildActivity(SearchActivity.class).setup();
        assertEquals(2, prefs.getInt("click_count", 0));
        prefs.edit().putInt("click_count", 9).commit();
        Robolectric.buildActivity(SingleActivity.class).setup();
        assertEquals(1, prefs.getInt("click_count", 0));
    }
}
