/*
 * Searches listings by a typed keyword and shows the matches in a list, with swipe-to-refresh, a
 * back-to-top button and an ad shown on every tenth launch counted in preferences. onCreate builds
 * the list and its listeners and updates the launch counter but sends no request.
 * onCreateOptionsMenu wires the SearchView: a submit stores the keyword and calls loadData, which
 * clears the list and queues the one shared POST request whose getParams reads keyword at send
 * time. The response listener replaces the list with parsed rows, and parseData switches the 'no
 * results' text on or off.
 */
package com.melmedor.app;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchActivity extends AppCompatActivity {
    private JobsAdapter adapter;
    private ProgressBar pBar;
    private TextView tvEmpty;
    public SearchView searchView;
    public static final String TAG = "Search Fragment";
    /**
     * Instance initializers run in textual order, so this is set before the request field further
     * down captures it.
     */
    private String url = "https://api.jobsboard.example/api/search1.php";
    FloatingActionButton fab_totop;
    /**
     * keyword is null until the first submit; refresh and getParams send whatever it holds at that
     * moment.
     */
    private String source, keyword;
    private InterstitialAd mInterstitialAd;
    SwipeRefreshLayout jobsSwipeRefreshLayout;
    private ArrayList<JobsList> mJobsItems = new ArrayList<>();
    int page = 1;
  //  Startapp click counter
    SharedPreferences sharedpreferences;
    /**
     * A launch counter stored under "click_count" in the "MyPrefs" preferences.
     */
    int click_count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setSubtitle("Jobs / Tenders / Scholarships");
        // The ad SDK is set up here, ahead of the showAd call at the end of onCreate.
        StartAppSDK.init(this,getString(R.string.startapp_id), false);
        StartAppAd.disableSplash();
        final ListView lv = findViewById(R.id.list_jobs_single);

        adapter = new JobsAdapter(this, R.layout.fragment_jobs);
        adapter.setData(mJobsItems);
        lv.setAdapter(adapter);

        // Hidden until a reply parses to no rows.
        tvEmpty = findViewById(R.id.empty);
        tvEmpty.setVisibility(View.GONE);
        pBar = findViewById(R.id.pBar);
        pBar.setVisibility(View.INVISIBLE);
        fab_totop = findViewById(R.id.to_top);
        fab_totop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumping to row 5 first keeps the smooth scroll to row 0 short.
                lv.setSelection(5);

                lv.smoothScrollToPosition(0);
            }
        });
        fab_totop.hide();

        // If click on item in listview open details
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JobsList item = (JobsList) parent.getItemAtPosition(position);
                // Rows of type item open details; ad rows open their link; other rows ignore the
                // click.
                if (item.isItem()) {
                    TextView url = view.findViewById(R.id.jobURL);
                    String job_url = url.getText().toString();

                    TextView title = view.findViewById(R.id.jobTitle);
                    String job_title = title.getText().toString();
                    TextView company = view.findViewById(R.id.jobCompany);
                    String job_company = company.getText().toString();

                    Job item_id = (Job) parent.getItemAtPosition(position);
                    String job_id = item_id.mID;
                    // The type comes from each row, so results of different kinds open details
                    // with their own type.
                    String job_type = item_id.mType;

                    Intent open_detail = new Intent(getApplicationContext(), JobDetailsActivity.class);
                    open_detail.putExtra("job_url", job_url);
                    open_detail.putExtra("job_title", job_title);
                    open_detail.putExtra("job_company", job_company);
                    open_detail.putExtra("type", job_type);
                    open_detail.putExtra("id", job_id);
                    startActivity(open_detail);

                } else if (item.isAd()) {
                    // The ad's URL is opened with ACTION_VIEW, so whichever app handles the link
                    // shows it.
                    String url = ((AdItem) item).mURL;
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });
        jobsSwipeRefreshLayout = findViewById(R.id.single_swipe_refresh_layout);
        // Refresh sends the request again with the last submitted keyword.
        jobsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mJobsItems.clear();
                adapter.setData(mJobsItems);
                page = 1;
                // fetch the items list
                NetworkRequest.getInstance(getApplicationContext()).addToRequestQueue(request);
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });
        // The extras are only used to decide whether to log the endpoint.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Log.i(TAG, url);
        }
        //startapp click counter.
        sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // On the first launch 1 is stored while the field stays 0, so the ad check below fails.
        if (!sharedpreferences.contains("click_count")) {

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("click_count", 1);
            // Commit the edits!
            editor.commit();
        } else {

            // Each later launch adds one: the launch that reads 9 stores 10 and shows the ad.
            click_count = sharedpreferences.getInt("click_count", 0);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("click_count", ++click_count);
            editor.commit();
        }
        // After an ad the stored value resets to 1, so the next launch stores 2 and the next ad
        // comes 9 launches later.
        if (click_count == 10) {
            StartAppAd.showAd(this);
            click_count =1;
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("click_count", click_count);
            editor.commit();
        }

    }

    /**
     * Returns str with each letter run recased and every other character kept in place.
     */
    private String capitalize(String str) {
        StringBuffer stringBuffer = new StringBuffer();
        // Case-insensitive, so each run of letters gets an upper first letter and lower rest.
        // "hello WORLD" becomes "Hello World", and "abc1def" becomes "Abc1Def".
        Pattern p = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(str);
        while (m.find()) {
            // The replacement holds only letters, so appendReplacement's $ and backslash escapes
            // never come up; the text between matches is copied unchanged.
            m.appendReplacement(stringBuffer,
                    m.group(1).toUpperCase() + m.group(2).toLowerCase());
        }
        // appendTail adds whatever follows the last match, or the whole string if nothing matched.
        return m.appendTail(stringBuffer).toString();
    }

    /**
     * Old results are cleared and the empty text hidden before the request, so only the spinner
     * shows while waiting.
     */
    private void loadData() {
        mJobsItems.clear();
        tvEmpty.setVisibility(View.GONE);
        adapter.setData(mJobsItems);
        jobsSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });
        NetworkRequest.getInstance(getBaseContext()).addToRequestQueue(request);
        Log.i(TAG, "url: " + url);
    }

    /**
     * Built once and reused for every search; getParams supplies the current keyword each time it
     * is sent.
     */
    StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.i(TAG, "response " + response);
            // Each reply replaces the list. A keyword submitted while another's reply is on its
            // way sends the request again, and its reply, which comes last, stays.
            mJobsItems.clear();
            mJobsItems.addAll(parseData(response));
            adapter.setData(mJobsItems);
            jobsSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    jobsSwipeRefreshLayout.setRefreshing(false);
                }
            });
            // Hides the bottom progress bar, which this screen shows nowhere else.
            pBar.setVisibility(View.INVISIBLE);

        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            jobsSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    jobsSwipeRefreshLayout.setRefreshing(false);
                }
            });
            // Both indicators are cleared on failure, as on success, so another search or refresh
            // can start.
            pBar.setVisibility(View.INVISIBLE);
            Log.i(TAG, "error url " + url);
            Log.i(TAG, "error " + error);
            // Only NetworkError and its subclasses show a toast; other failures are only logged.
            if (error instanceof NetworkError) {
                Toast.makeText(getApplicationContext(), "Cannot connect to Internet. Please check your connection!", Toast.LENGTH_LONG).show();
            }
        }

    }) {
        @Override
        protected Map<String, String> getParams() {

            Map<String, String> params = new HashMap<String, String>();
            // The type sent is always "jobs", whatever the kinds of row in the results.
            params.put("type", "jobs");

            params.put("api_key", getString(R.string.api_key));
            // Read when the request is sent, so the latest submitted keyword is used.
            params.put("keyword", keyword);

            return params;
        }
    };


    /**
     * Parses the "results" array, keeping any rows built before an error, since the empty catch
     * falls through.
     */
    private ArrayList<JobsList> parseData(String response) {
        Log.d(TAG, "parseData");
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        JsonParser jsonParser = new JsonParser();

        ArrayList<JobsList> items = new ArrayList<JobsList>();
        try {
            // A body that is not a JSON object with a "results" array, such as an error page,
            // gives no rows.
            JsonArray jArray = jsonParser.parse(response).getAsJsonObject().getAsJsonArray("results");
            for (JsonElement result : jArray) {
                String type = result.getAsJsonObject().get("type").getAsString();
                if (type.equals("item")) {
                    Job a = gson.fromJson(result, Job.class);
                    items.add(a);
                } else if (type.equals("date")) {
                    Header d = gson.fromJson(result, Header.class);
                    items.add(d);
                } else if (type.equals("ad")) {
                    // Ads here come from the server data as AdItem, so the click handler can read
                    // their mURL; unlike the scholarships list, no ad is inserted.
                    AdItem ad = gson.fromJson(result, AdItem.class);
                    items.add(ad);
                }
            }
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException e) {
        }
        // Called from each response, so the empty text tracks the latest reply.
        showEmptyView(items);
        return new ArrayList<JobsList>(items);
    }

    /**
     * Set empty view TextView if Job list is empty else set visibility View.GONE
     */
    private void showEmptyView(ArrayList<JobsList> phpJobsItems) {
        // An empty list, whether from no matches or from a body that failed to parse, shows the
        // same message.
        if (phpJobsItems.isEmpty()) {
            tvEmpty.setText("No matching results found.");
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's Up button just goes back.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflating the Options Menu with items from the menu object
        inflater.inflate(R.menu.menu_search, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) SearchActivity.this.
                        getSystemService(Context.SEARCH_SERVICE);
        // Get the SearchView and set the searchable configuration
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // The SearchView is the menu item's action view, so it exists only after the menu is
        // inflated.
        searchView = (SearchView) searchMenuItem.getActionView();
        // Assumes current activity is the searchable activity
        searchView.setQueryHint("Title / Company");
        // The width cap comes from a dimension resource.
        searchView.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.searchview_width));
        // The searchable configuration is looked up for this activity's own component.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // The title is hidden while the search box is open, so it does not compete for toolbar
        // space.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        });
        // Returning false keeps the SearchView's own close behaviour after the title comes back.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // The keyword must be stored before loadData, because getParams reads it when the
                // request is sent.
                keyword = s;
                loadData();
                // Returning false also leaves the SearchView's default submit action in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone triggers no search; only a submit does.
                return false;
            }
        });
        // Returning true shows the inflated menu.
        return true;
    }
}
