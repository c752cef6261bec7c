/*
 * Resolves the launcher activity from the manifest, builds it under Robolectric, waits until the
 * Jobs list holds at least ten rows, and prints the action bar title, the tab titles and each
 * row's visible text.
 */
package com.melmedor.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, from the manifest's launcher entry, against the backend
 * stand-in, and prints what the first screen shows. Run by run-app.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.melmedor.app");
        // get(0) takes the first matching entry, and the cast below holds only if that entry is
        // MainActivity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class,
                launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)).setup().get();
        ListView list = ExpiringActivityTest.list(activity, JobsFragment.class);
        Backend.until(() -> Backend.count(list) >= 10);

        System.out.println("== " + activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The selected tab is bracketed, giving for example [Jobs]  Tenders  Scholarships once
            // the trailing spaces are trimmed.
            titles.append(i == tabs.getSelectedTabPosition() ? "[" + tabs.getTabAt(i).getText() + "]" : tabs.getTabAt(i).getText()).append("  ");
        }
        System.out.println(titles.toString().trim());
        for (int i = 0; i < Backend.count(list); i++) {
            // getView with a null convertView builds every row, on screen or not; dropping the
            // last " | " turns "Accountant | Reef Watch | " into "Accountant | Reef Watch".
            System.out.println(text(list.getAdapter().getView(i, null, list)).replaceAll(" \\| $", ""));
        }
    }

    /**
     * Joins a row's visible, non-empty TextViews depth first, each followed by " | ". A ViewGroup
     * with no children at all prints (ad), while a ViewGroup whose children give no text, or any
     * other view, gives an empty string.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.getVisibility() == View.VISIBLE && text.length() > 0 ? text + " | " : "";
        }
        if (view instanceof ViewGroup) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((ViewGroup) view).getChildAt(i)));
            }
            return sb.length() > 0 || ((ViewGroup) view).getChildCount() > 0 ? sb.toString() : "(ad)";
        }
        return "";
    }
}
