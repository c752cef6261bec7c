/*
 * Turns incoming Firebase data messages into Android notifications. onMessageReceived drops
 * messages without a usable type and hands the rest to sendNotification, which branches on that
 * type. Bookmark and other messages post fixed-id notifications that open BookmarksActivity or
 * MainActivity. Jobs, tenders and scholarships either update one grouped summary, whose
 * per-category counts persist in the MyPrefs SharedPreferences, or post one notification per item
 * that opens JobDetailsActivity. Every branch recreates the same low-importance channel on Android
 * O and later before posting, and getBitmapFromURL downloads large icons synchronously, so a slow
 * server delays the notification.
 */
package com.melmedor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";
    /**
     * Reassigned to the MyPrefs file on each grouped jobs, tenders or scholarships message; the
     * other branches never touch it.
     */
    SharedPreferences sharedpreferences;

    /**
     * Written by exactly one of the three category branches in the grouped path and then copied
     * into contentText, so it only carries text within a single call.
     */
    String msgContent;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Logs the sender and the whole data payload at debug level; this map holds every key the
        // branches below read: type, title, message, tickerText, largeIcon, subtitle, url and id.
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Notification Message Body: " + remoteMessage.getData().toString());

        // Only "uninstall" and messages with no type are filtered here. Every other type goes to
        // sendNotification, which acts only on "bookmark", "other", "jobs", "tenders" and
        // "scholarships" and posts nothing for any other value.
        String type = remoteMessage.getData().get("type");           //Check if type is "uninstall"
        if(type != null && !type.equals("uninstall")) {
            sendNotification(remoteMessage);
        }
    }

    /**
     * Expects a non-null type, which onMessageReceived guarantees; a direct call with a message
     * lacking type would throw at the first equals. Each branch reads its own keys from the data
     * map, and a missing key just passes null on to the builder or intent extra.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        String type = remoteMessage.getData().get("type");

        // Fetched once and shared by every branch for both channel creation and notify.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Bookmark messages always use notification id 1 and request code 1, so each new one
        // replaces the previous bookmark notification, and FLAG_UPDATE_CURRENT refreshes that
        // single PendingIntent instead of creating another.
        if(type.equals("bookmark")) {
            Intent intent = new Intent(MyFirebaseMessagingService.this, BookmarksActivity.class);
            // SINGLE_TOP together with CLEAR_TOP reuses an existing BookmarksActivity and clears
            // anything above it, rather than stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String bmpTitle = remoteMessage.getData().get("title");
            String bmpMessage = remoteMessage.getData().get("message");
            String bmpTickerText = remoteMessage.getData().get("tickerText");
            String bmpLargeIconURL = remoteMessage.getData().get("largeIcon");

            PendingIntent pIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this,1,intent,PendingIntent.FLAG_UPDATE_CURRENT);

            // Channels exist only on API 26 and later; there the channel's low importance and
            // disabled lights and vibration govern the notification, while below 26 the builder's
            // setLights, null sound and null vibration are what take effect.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelName = getString(R.string.channel_name);
                String channelDescription = getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_LOW;
                // All branches share channel "melmedor_channel_03". Once a channel exists on a
                // device, recreating it only updates name and description, so new importance,
                // light or vibration settings need a new channel id.
                NotificationChannel notificationChannel = new NotificationChannel("melmedor_channel_03", channelName, importance);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                long[] pattern = { 0, 0, 0, 0, 0, 0, 0, 0,  0 };
                notificationChannel.setVibrationPattern(pattern);
                notificationManager.createNotificationChannel(notificationChannel);

                // getBitmapFromURL runs here, before build, so the network fetch blocks this call;
                // when the URL is malformed or the download fails the large icon is null and the
                // notification still posts without it.
                Notification noti = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setLargeIcon(getBitmapFromURL(bmpLargeIconURL))
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                        .setContentTitle(bmpTitle)
                        .setContentText(bmpMessage)
                        .setTicker(bmpTickerText)
                        .setAutoCancel(true)
                        .setLights(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark), 500, 2000)
                        .setSound(null)
                        .setVibrate(null)
                        .setContentIntent(pIntent)
                        .setChannelId("melmedor_channel_03").build();

                notificationManager.notify(1, noti);
            }else {
                // Same notification as the O branch minus setChannelId, which devices below API 26
                // do not use.
                Notification noti = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setLargeIcon(getBitmapFromURL(bmpLargeIconURL))
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                        .setContentTitle(bmpTitle)
                        .setContentText(bmpMessage)
                        .setTicker(bmpTickerText)
                        .setAutoCancel(true)
                        .setLights(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark), 500, 2000)
                        .setSound(null)
                        .setVibrate(null)
                        .setContentIntent(pIntent)
                        .build();

                notificationManager.notify(1, noti);
            }
        }else if(type.equals("other")) {                                               //Notification BaseStyle Template
            // Other messages open MainActivity on page 0 and always use id 2 and request code 2,
            // so a newer one replaces the previous; unlike bookmarks they carry no large icon.
            Intent intent = new Intent(MyFirebaseMessagingService.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("page_id", 0);

            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("message");
            String tickerText = remoteMessage.getData().get("tickerText");

            PendingIntent pIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this,2,intent,PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelName = getString(R.string.channel_name);
                String channelDescription = getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel("melmedor_channel_03", channelName, importance);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                long[] pattern = { 0, 0, 0, 0, 0, 0, 0, 0,  0 };
                notificationChannel.setVibrationPattern(pattern);
                notificationManager.createNotificationChannel(notificationChannel);

                Notification noti = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setTicker(tickerText)
                        .setAutoCancel(true)
                        .setLights(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark), 500, 2000)
                        .setSound(null)
                        .setVibrate(null)
                        .setContentIntent(pIntent)
                        .setChannelId("melmedor_channel_03").build();

                notificationManager.notify(2, noti);
            } else {
                Notification noti = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setTicker(tickerText)
                        .setAutoCancel(true)
                        .setLights(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark), 500, 2000)
                        .setSound(null)
                        .setVibrate(null)
                        .setContentIntent(pIntent)
                        .build();

                notificationManager.notify(2, noti);
            }
        }else if(type.equals("jobs") || type.equals("tenders") || type.equals("scholarships")) {              //Check if type is "jobs", "tenders" or "scholarships"
            // Grouped mode keeps one running count per category in MyPrefs; only the counter for
            // the arriving type is incremented and written back, and none of them is reset in this
            // class.
            sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            String smartNoti = sharedpreferences.getString("smart_noti", "");
            int jobCount = sharedpreferences.getInt("job_count", 0);
            int tenderCount = sharedpreferences.getInt("tender_count", 0);
            int scholarshipCount = sharedpreferences.getInt("scholarship_count", 0);

            // Any smart_noti value other than "1", including the "" default for a missing key,
            // falls through to one notification per item.
            if(smartNoti.equals("1")) {       //Check if Grouped notification is enabled
                Intent intent = new Intent(MyFirebaseMessagingService.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("page_id", 0);

                int notificationUniqueID = 0;

                // The arriving category leads the text and the others follow only when non-zero.
                // Example: stored jobs 2, tenders 1, scholarships 0 and a jobs message give
                // jobCount 3, the text "3 new jobs · 1 new tender" and a badge number of 4.
                if(type.equals("jobs")) {
                    jobCount += 1;
                    msgContent = jobCount + " new job" + (jobCount > 1 ? "s" : "");
                    if(tenderCount > 0) {
                        msgContent = msgContent + " \u00B7 " + tenderCount + " new tender" + (tenderCount > 1 ? "s" : "");
                    }
                    if(scholarshipCount > 0) {
                        msgContent = msgContent + " \u00B7 " + scholarshipCount + " new scholarship" + (scholarshipCount > 1 ? "s" : "");
                    }

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putInt("job_count", jobCount);
                    // commit writes synchronously, so the stored count is updated before the
                    // notification is posted; the other two counts are only read.
                    editor.commit();
                }else if(type.equals("tenders")) {
                    tenderCount += 1;
                    msgContent = tenderCount + " new tender" + (tenderCount > 1 ? "s" : "");
                    if(jobCount > 0) {
                        msgContent = msgContent + " \u00B7 " + jobCount + " new job" + (jobCount > 1 ? "s" : "");
                    }
                    if(scholarshipCount > 0) {
                        msgContent = msgContent + " \u00B7 " + scholarshipCount + " new scholarship" + (scholarshipCount > 1 ? "s" : "");
                    }

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putInt("tender_count", tenderCount);
                    editor.commit();
                }else if(type.equals("scholarships")) {
                    scholarshipCount += 1;
                    msgContent = scholarshipCount + " new scholarship" + (scholarshipCount > 1 ? "s" : "");
                    if(jobCount > 0) {
                        msgContent = msgContent + " \u00B7 " + jobCount + " new job" + (jobCount > 1 ? "s" : "");
                    }
                    if(tenderCount > 0) {
                        msgContent = msgContent + " \u00B7 " + tenderCount + " new tender" + (tenderCount > 1 ? "s" : "");
                    }

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putInt("scholarship_count", scholarshipCount);
                    editor.commit();
                }

                String contentText = msgContent;
                String contentTitle = "Melmedor";

                // Request code 0 and notification id 0 are fixed, so each grouped message replaces
                // the same summary notification rather than adding another.
                PendingIntent pIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

                Intent deleteIntent = new Intent(MyFirebaseMessagingService.this, MyBroadcastReceiver.class);
                // Dismissing the summary sends a broadcast to MyBroadcastReceiver through this
                // PendingIntent.
                PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(getApplicationContext(),0,deleteIntent,0);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String channelName = getString(R.string.channel_name);
                    String channelDescription = getString(R.string.channel_description);
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel notificationChannel = new NotificationChannel("melmedor_channel_03", channelName, importance);
                    notificationChannel.setDescription(channelDescription);
                    notificationChannel.enableLights(false);
                    notificationChannel.enableVibration(false);
                    long[] pattern = { 0, 0, 0, 0, 0, 0, 0, 0,  0 };
                    notificationChannel.setVibrationPattern(pattern);
                    notificationManager.createNotificationChannel(notificationChannel);

                    // setNumber sums the local counts, which already include the increment just
                    // made, so the badge equals the persisted total across all three categories.
                    Notification noti = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                            .setContentTitle(contentTitle)
                            .setContentText(contentText)
                            .setTicker(contentText)
                            .setAutoCancel(true)
                            .setLights(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark), 500, 2000)
                            .setSound(null)
                            .setVibrate(null)
                            .setNumber(jobCount + tenderCount + scholarshipCount)
                            .setContentIntent(pIntent)
                            .setDeleteIntent(pendingDeleteIntent)
                            .setChannelId("melmedor_channel_03").build();

                    notificationManager.notify(0, noti);
                }else {
                    Notification noti = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                            .setContentTitle(contentTitle)
                            .setContentText(contentText)
                            .setTicker(contentText)
                            .setAutoCancel(true)
                            .setLights(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark), 500, 2000)
                            .setSound(null)
                            .setVibrate(null)
                            .setNumber(jobCount + tenderCount + scholarshipCount)
                            .setContentIntent(pIntent)
                            .setDeleteIntent(pendingDeleteIntent)
                            .build();

                    // notificationUniqueID is still 0 here, so devices below API 26 post under the
                    // same id as the O branch.
                    notificationManager.notify(notificationUniqueID, noti);
                }
            }
            else {                      //Notification BaseStyle Template
                // Non-grouped mode opens JobDetailsActivity with the item's url, title, message
                // (passed as job_company), type and id; fromNoti is the string "TRUE", not a
                // boolean.
                Intent intent = new Intent(MyFirebaseMessagingService.this, JobDetailsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("job_url", remoteMessage.getData().get("url"));
                intent.putExtra("job_title", remoteMessage.getData().get("title"));
                intent.putExtra("job_company", remoteMessage.getData().get("message"));
                intent.putExtra("type", remoteMessage.getData().get("type"));
                intent.putExtra("id", remoteMessage.getData().get("id"));
                intent.putExtra("fromNoti", "TRUE");

                String title = remoteMessage.getData().get("title");
                String message = remoteMessage.getData().get("message");
                String tickerText = remoteMessage.getData().get("tickerText");
                String info = remoteMessage.getData().get("subtitle");
                String largeIconURL = remoteMessage.getData().get("largeIcon");

                // The payload id must parse as an int: a missing or non-numeric id throws
                // NumberFormatException, which nothing here catches, so no notification is posted.
                // The parsed id serves as both request code and notification id, giving each item
                // its own notification and its own PendingIntent extras; ids 0, 1 and 2 coincide
                // with the grouped, bookmark and other notification ids and replace those
                // notifications.
                int notificationUniqueID = Integer.parseInt(remoteMessage.getData().get("id"));

                PendingIntent pIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this,notificationUniqueID,intent,PendingIntent.FLAG_UPDATE_CURRENT);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String channelName = getString(R.string.channel_name);
                    String channelDescription = getString(R.string.channel_description);
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel notificationChannel = new NotificationChannel("melmedor_channel_03", channelName, importance);
                    notificationChannel.setDescription(channelDescription);
                    notificationChannel.enableLights(false);
                    notificationChannel.enableVibration(false);
                    long[] pattern = { 0, 0, 0, 0, 0, 0, 0, 0,  0 };
                    notificationChannel.setVibrationPattern(pattern);
                    notificationManager.createNotificationChannel(notificationChannel);

                    // Besides the downloaded large icon, this per-item variant adds the payload's
                    // subtitle as sub-text.
                    Notification noti = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setLargeIcon(getBitmapFromURL(largeIconURL))
                            .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                            .setContentTitle(title)
                            .setContentText(message)
                            .setTicker(tickerText)
                            .setAutoCancel(true)
                            .setSubText(info)
                            .setLights(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark), 500, 2000)
                            .setSound(null)
                            .setVibrate(null)
                            .setContentIntent(pIntent)
                            .setChannelId("melmedor_channel_03").build();

                    notificationManager.notify(notificationUniqueID, noti);
                }else {
                    Notification noti = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setLargeIcon(getBitmapFromURL(largeIconURL))
                            .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                            .setContentTitle(title)
                            .setContentText(message)
                            .setTicker(tickerText)
                            .setAutoCancel(true)
                            .setSubText(info)
                            .setLights(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark), 500, 2000)
                            .setSound(null)
                            .setVibrate(null)
                            .setContentIntent(pIntent)
                            .build();

                    notificationManager.notify(notificationUniqueID, noti);
                }
            }
        }
    }

    /**
     * Opens an HTTP connection, decodes the response body as a bitmap and returns it, or returns
     * null when the URL is malformed or any I/O step fails; decodeStream itself also yields null
     * for data that is not an image. It is static and synchronous, so the caller waits for the
     * whole download.
     */
    public static Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            // The cast assumes an http or https URL; another scheme yields a different connection
            // class and a ClassCastException that the IOException handler does not catch.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream, and the finally block then disconnects whether
            // decoding succeeded, failed or getInputStream threw.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Returning null lets callers pass the result straight to setLargeIcon.
            return null;
        }
    }
}
