package com.melmedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Switch;

import com.android.volley.NetworkDispatcher;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void switchesRestoreAndStoreTheirSettings() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        prefs.edit().putString("smart_noti", "1").putString("jobs", "0").putString("jobsicle", "1")
                .putString("sun_tenders", "0").commit();

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch smart = activity.findViewById(R.id.switch_smart_noti);
        Switch jobs = activity.findViewById(R.id.switch_jobs);
        Switch jobsicle = activity.findViewById(R.id.switch_job_jobsicle);
        Switch tenderSun = activity.findViewById(R.id.switch_tender_sun);
        assertTrue(smart.isChecked());
        assertFalse(jobs.isChecked());
        assertTrue(jobsicle.isChecked());
        assertFalse(jobsicle.isEnabled());
        assertFalse(tenderSun.isChecked());
        assertTrue(tenderSun.isEnabled());

        // A master switch turns its sources on and off with it.
        jobs.performClick();
        assertTrue(jobsicle.isEnabled());
        assertEquals("1", prefs.getString("jobs", ""));
        jobs.performClick();
        assertFalse(jobsicle.isEnabled());
        assertFalse(((Switch) activity.findViewById(R.id.switch_jobmv)).isEnabled());
        assertEquals("0", prefs.getString("jobs", ""));

        tenderSun.performClick();
        assertEquals("1", prefs.getString("sun_tenders", ""));
        smart.performClick();
        assertEquals("0", prefs.getString("smart_noti", ""));
    }

    @Test
    public void tapReachesTheBackendWithTheDeviceToken() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch sun = activity.findViewById(R.id.switch_job_sun);
        sun.performClick();
        String kept = "{\"token\":\"" + FirebaseInstanceId.getInstance().getToken() + "\",\"key\":\"sun_jobs\",\"value\":\"0\"}";
        Backend.until(() -> ShadowLog.getLogsForTag(SettingsActivity.TAG).stream()
                .anyMatch(log -> log.msg.equals("Response from server: " + kept)));

        // More taps go through the app's one request queue and start no more threads.
        long dispatchers = dispatchers();
        sun.performClick();
        sun.performClick();
        assertEquals(dispatchers, dispatchers());
    }

    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }
}
