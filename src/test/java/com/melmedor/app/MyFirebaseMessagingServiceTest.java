package com.melmedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void receive(String... pairs) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("backend");
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addData(pairs[i], pairs[i + 1]);
        }
        service.onMessageReceived(builder.build());
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachMessageTypeBuildsItsNotification() {
        receive("type", "uninstall");
        receive("title", "Melmedor", "message", "A message with no type");
        assertEquals(0, notifications.size());

        receive("type", "bookmark", "title", "Deadline near", "message", "A bookmarked job closes today");
        Notification bookmark = notifications.getNotification(1);
        assertEquals("A bookmarked job closes today", text(bookmark));
        assertEquals(BookmarksActivity.class.getName(), opens(bookmark).getComponent().getClassName());

        receive("type", "other", "title", "Melmedor", "message", "New sources added");
        Notification other = notifications.getNotification(2);
        assertEquals("New sources added", text(other));
        assertEquals(MainActivity.class.getName(), opens(other).getComponent().getClassName());
        assertEquals(0, opens(other).getIntExtra("page_id", -1));

        // Without smart_noti each item gets its own notification under its id.
        receive("type", "tenders", "id", "42", "title", "Road works", "message", "Ministry of Works",
                "url", "https://example.org/42", "subtitle", "Gazette",
                "largeIcon", "https://api.backend.example/images/logo.png");
        Notification item = notifications.getNotification(42);
        assertNotNull(item.getLargeIcon());
        assertEquals("Ministry of Works", text(item));
        Intent details = opens(item);
        assertEquals(JobDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("tenders", details.getStringExtra("type"));
        assertEquals("42", details.getStringExtra("id"));
        assertEquals("https://example.org/42", details.getStringExtra("job_url"));
        assertEquals("TRUE", details.getStringExtra("fromNoti"));
        assertNull(notifications.getNotification(0));
    }

    @Test
    public void groupedSummaryCountsEachCategory() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .edit().putString("smart_noti", "1").commit();

        receive("type", "jobs", "id", "7");
        assertEquals("1 new job", text(notifications.getNotification(0)));
        receive("type", "jobs", "id", "8");
        receive("type", "scholarships", "id", "9");
        Notification summary = notifications.getNotification(0);
        assertEquals("1 new scholarship \u00B7 2 new jobs", text(summary));
        assertEquals(3, summary.number);
        assertEquals(1, notifications.size());
    }

    @Test
    public void dismissedSummaryStartsCountingAgain() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .edit().putString("smart_noti", "1").commit();
        receive("type", "jobs", "id", "7");
        receive("type", "tenders", "id", "8");

        notifications.getNotification(0).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        receive("type", "jobs", "id", "9");
        assertEquals("1 new job", text(notifications.getNotification(0)));
    }
}
