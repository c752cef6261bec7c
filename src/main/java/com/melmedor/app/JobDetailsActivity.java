/*
 * Shows one listing from the extras of the Intent that opened it: the title, the company, and the
 * page at job_url in a WebView. Its menu posts a bookmark or un-bookmark for this device through
 * the shared Volley queue, sending the item's type and id, the device's Firebase token and the API
 * key as form fields. A successful un-bookmark leaves item_deleted = 1 in MyPrefs. Back and Up
 * lead to MainActivity when fromNoti is TRUE.
 */
package com.melmedor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one job, tender or scholarship and its page, and bookmarks or un-bookmarks it for this
 * device.
 */
public class JobDetailsActivity extends AppCompatActivity {
    public static final String TAG = "Job Details";
    /**
     * type and id name the item in every bookmark request; type is also the toolbar title.
     */
    private String type;
    private String id;
    /**
     * Holds the fromNoti extra; only the exact string TRUE changes what Back does.
     */
    private String fromNoti;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        id = intent.getStringExtra("id");
        fromNoti = intent.getStringExtra("fromNoti");
        // The raw type extra, such as jobs, becomes the title as it stands.
        getSupportActionBar().setTitle(type);

        ((TextView) findViewById(R.id.jobTitle)).setText(intent.getStringExtra("job_title"));
        ((TextView) findViewById(R.id.jobCompany)).setText(intent.getStringExtra("job_company"));
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl(intent.getStringExtra("job_url"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.action_bookmark) {
            bookmark("https://api.backend.example/melmedor/api/add-bookmark.php", false);
            return true;
        } else if (itemId == R.id.action_unbookmark) {
            bookmark("https://api.backend.example/melmedor/api/delete-bookmark.php", true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts this item for the device's token. After an un-bookmark, item_deleted = 1 tells the
     * bookmark list that opened this screen to drop its row.
     */
    private void bookmark(String url, final boolean delete) {
        // The token is read once per tap, when the request is built, and captured for getParams.
        final String token = FirebaseInstanceId.getInstance().getToken();
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, "response " + response);
                if (delete) {
                    // commit writes synchronously, so the flag is stored before the toast shows
                    // and before this screen can be left.
                    SharedPreferences.Editor editor = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
                    editor.putInt("item_deleted", 1);
                    editor.commit();
                }
                Toast.makeText(getApplicationContext(), delete ? "Bookmark removed" : "Bookmarked", Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a NetworkError shows a message; other failures, such as an error status
                // from the server, pass without one and leave the flag unchanged.
                if (error instanceof NetworkError) {
                    Toast.makeText(getApplicationContext(), "Cannot connect to Internet. Please check your connection!", Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley encodes these as a form body when it sends the POST; both URLs get the
                // same four fields.
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", type);
                params.put("id", id);
                params.put("token", token);
                params.put("api_key", getString(R.string.api_key));
                return params;
            }
        };
        // Goes through the app-wide queue; the reply is delivered on the main thread, where the
        // toasts can be shown.
        NetworkRequest.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Opened from a notification, leaving goes to the main screen rather than out of the app.
     */
    @Override
    public void onBackPressed() {
        // Comparing from the constant side lets a missing extra, which reads as null, fall through
        // to the normal Back.
        if ("TRUE".equals(fromNoti)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
