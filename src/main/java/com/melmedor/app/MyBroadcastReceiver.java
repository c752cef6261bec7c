package com.melmedor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives the grouped summary's delete intent: once the summary is dismissed, its counts start
 * again from 0.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
        editor.putInt("job_count", 0);
        editor.putInt("tender_count", 0);
        editor.putInt("scholarship_count", 0);
        editor.commit();
    }
}
