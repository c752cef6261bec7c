/*
 * Shows a screen with the app's name, its installed version and the about text, under a Toolbar
 * whose Up arrow acts as Back.
 */
package com.melmedor.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * A plain screen with the app's name, version and what it does.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("About");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String version = "";
        try {
            // Reads the version name of this very package; if the lookup throws, version keeps its
            // initial value and the text still shows, with only the app name before the space.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        TextView about = findViewById(R.id.about);
        about.setText(getString(R.string.app_name) + " " + version + "\n\n" + getString(R.string.about_text));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow reports android.R.id.home, and routing it to onBackPressed returns to
        // whichever screen opened this one.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
