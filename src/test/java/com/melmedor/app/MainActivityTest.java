package com.melmedor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
