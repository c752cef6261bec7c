/*
 * Shows one list of jobs, tenders or scholarships from a chosen source, fetched by one reusable
 * POST request and rebuilt from each JSON reply. The caller's extras or a drawer item set type and
 * source, and loadData clears the list, sets the toolbar titles and queues the request, whose
 * getParams reads those two fields at send time. The response listener passes the body to
 * parseData, which turns each result into a job row, date header or ad row and updates the empty
 * message, then hands the list to the adapter. A preferences counter, raised each time the
 * activity is created, shows a full-screen ad when it reaches 10.
 */
package com.melmedor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SingleActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{
    public static final String TAG = "Single Fragment";
    /**
     * Holds a value such as "jobs", "tenders" or "scholarships"; it is read when the request is
     * sent, for the toolbar title, in the empty message and as an extra for the details screen.
     */
    private String type;
    /**
     * Key sent to the server as "source" and turned into the toolbar subtitle by get_source.
     */
    private String source;
    private JobsAdapter adapter;
    /**
     * One list serves the whole life of the activity: each load clears and refills it and gives it
     * to the adapter again, rather than making a new list.
     */
    private ArrayList<JobsList> mJobsItems = new ArrayList<>();
    private InterstitialAd mInterstitialAd;
    private TextView tvEmpty;
    /**
     * Must stay declared above request, because instance fields are set in order from top to
     * bottom and the request reads url when it is built; declared below it, the request would be
     * built with null.
     */
    private String url = "https://api.jobs-service.example/melmedor/api/single.php";
    private SwipeRefreshLayout jobsSwipeRefreshLayout;
    private ProgressBar pBar;
    FloatingActionButton fab_totop;
    int page = 1;
    SharedPreferences sharedpreferences;
    /**
     * Holds the count last read from or written to the "click_count" preference in onCreate; on
     * the very first launch only the preference is written and this stays 0.
     */
    int click_count;

    /**
     * Built once with the activity and queued again for every load and refresh; its listeners use
     * adapter, pBar and jobsSwipeRefreshLayout, so it must not be queued before onCreate has set
     * them.
     */
    StringRequest request = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i(TAG, "response " + response);
                    // Each reply replaces the list. A source picked while another's reply is on
                    // its way sends the request again, and its reply, which comes last, stays.
                    mJobsItems.clear();
                    mJobsItems.addAll(parseData(response));
                    adapter.setData(mJobsItems);
                    // Posted rather than called directly, so it runs after the setRefreshing(true)
                    // that loadData also posts and cannot be undone by it.
                    jobsSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            jobsSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    pBar.setVisibility(ProgressBar.INVISIBLE);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    jobsSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            jobsSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    pBar.setVisibility(ProgressBar.INVISIBLE);
                    Log.i(TAG, "error url " + url);
                    Log.i(TAG, "error " + error);
                    // Only connection failures get a toast; server errors, timeouts and other
                    // errors are just logged, and the list stays as loadData or the refresh
                    // cleared it, without the empty message, which is only set in parseData.
                    if (error instanceof NetworkError) {
                        Toast.makeText(getApplicationContext(),
                                "Cannot connect to Internet. Please check your connection!",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("type", type);
            params.put("source", source);
            params.put("api_key", getString(R.string.api_key));
            return params;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single);

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // jobs list item
        final ListView listView = findViewById(R.id.list_jobs_single);
        adapter = new JobsAdapter(SingleActivity.this, R.layout.fragment_jobs);
        adapter.setData(mJobsItems);
        listView.setAdapter(adapter);

        tvEmpty = findViewById(R.id.empty);
        tvEmpty.setVisibility(View.GONE);

        pBar = findViewById(R.id.pBar);
        pBar.setVisibility(ProgressBar.INVISIBLE);

        // go to top button
        fab_totop = findViewById(R.id.to_top);
        fab_totop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps to row 5 first, so the smooth scroll to the top covers only a few rows
                // instead of animating through the whole list.
                listView.setSelection(5);
                listView.smoothScrollToPosition(0);
            }
        });
        // Starts hidden; onScroll shows it once the user scrolls back up.
        fab_totop.hide();
        // on list item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows are job items, ad items or date headers; a header matches neither branch
                // below, so tapping one does nothing.
                JobsList selectedItem = (JobsList) adapterView.getItemAtPosition(i);

                if (selectedItem.isItem()) {
                    // Title, company and link are taken from the tapped row's text views, so the
                    // details screen gets what the adapter displayed; the id comes from the Job
                    // object at that position.
                    String jobURL = ((TextView) view.findViewById(R.id.jobURL)).getText().toString();
                    String jobTitle = ((TextView) view.findViewById(R.id.jobTitle)).getText().toString();
                    String jobCompany = ((TextView) view.findViewById(R.id.jobCompany)).getText().toString();
                    String itemID = ((Job) adapterView.getItemAtPosition(i)).mID;

                    Intent intent = new Intent(getApplicationContext(), JobDetailsActivity.class);
                    intent.putExtra("job_url", jobURL);
                    intent.putExtra("job_title", jobTitle);
                    intent.putExtra("job_company", jobCompany);
                    intent.putExtra("type", type);
                    intent.putExtra("id", itemID);
                    startActivity(intent);
                }
                else if(selectedItem.isAd()) {
                    // Ad rows hand their link to whichever app handles its scheme instead of the
                    // details screen.
                    String jobURL = ((AdItem) selectedItem).mURL;
                    Uri webpage = Uri.parse(jobURL);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(intent);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentVisibleItemCount;
            private int currentScrollState;
            private int currentFirstVisibleItem;
            private int totalItem;
            private LinearLayout lBelow;
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                // Any change of scroll state, including the start or end of a fling, hides the
                // button; onScroll shows it again while the first visible row keeps going down.
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;

                // The first visible row compared with the last one seen gives the direction: a
                // larger index, say 11 to 12, means scrolling down and hides the button; a smaller
                // one, 12 to 11, means scrolling up and shows it; an equal one changes nothing.
                if (mLastFirstVisibleItem < firstVisibleItem)
                {
                    //disappear
                    fab_totop.hide();
                }
                if (mLastFirstVisibleItem > firstVisibleItem)
                {
                    //appear
                    fab_totop.show();
                }
                mLastFirstVisibleItem = firstVisibleItem;
            }

            private void isScrollCompleted() {
                fab_totop.hide();
            }
        });



        jobsSwipeRefreshLayout =  findViewById(R.id.single_swipe_refresh_layout);
        jobsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh empties the rows first, so the list stays blank until the
                // reply arrives, then resends the shared request with the current type and source.
                mJobsItems.clear();
                adapter.setData(mJobsItems);
                page = 1;
                NetworkRequest.getInstance(getApplicationContext()).addToRequestQueue(request);
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });

        // read the extras passed by the caller
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            source = bundle.getString("source");
            type = bundle.getString("type");

            Log.i(TAG, url);
            loadData();
        }

        // side menu
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Matches the toolbar's drawer icon to whether the drawer is open or closed right now.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        sharedpreferences = getSharedPreferences("MyPrefs",
                Context.MODE_PRIVATE);

        // Trace: the first launch stores 1 but leaves the field at 0; each later launch reads the
        // stored value, adds one and stores it, so launches two to ten store 2 through 10.
        if (!sharedpreferences.contains("click_count")) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("click_count", 1);
            editor.commit();
        } else {
            click_count = sharedpreferences.getInt("click_count", 0);
            // Adding to click count
            click_count++;
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("click_count", click_count);
            editor.commit();
        }

        // On the launch that reaches 10 the ad is shown and 1 is stored, so after the first cycle
        // the ad comes on every ninth launch; the first launch, whose field is 0, never shows it.
        if (click_count == 10) {
            //Showing Interstitial Ad
            StartAppAd.showAd(this);
            click_count = 1;
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("click_count", click_count);
            editor.commit();

        }

    }

    /**
     * Each run of letters becomes a word with its first letter upper case and the rest lower case,
     * and other characters stay in place, so "TENDERS" gives "Tenders" and "jobs list" gives "Jobs
     * List"; a null argument throws.
     */
    private String capitalize(String str) {
        StringBuffer sb = new StringBuffer();
        Matcher matcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(str);
        while(matcher.find()){
            matcher.appendReplacement(sb, matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
        }
        return matcher.appendTail(sb).toString();
    }

    /**
     * Maps a source key to its display name by exact, case-sensitive match; any other key, such as
     * "career-maldives" set by the drawer, gives "" and leaves the subtitle blank, and null
     * throws.
     */
    private String get_source(String s) {
        if (s.equals("melmedor"))
            return "Melmedor App";
        else if (s.equals("jobsicle"))
            return "Jobsicle";
        else  if (s.equals("vazeefa.mv"))
            return "Vazeefa Mv";
        else if (s.equals("ibay"))
            return "iBay";
        else if (s.equals("job-maldives"))
            return "Job Maldives";
        else if (s.equals("avas"))
            return "Avas Melmedor";
        else if (s.equals("mihaaru"))
            return "Mihaaru Connect";
        else if (s.equals("sun"))
            return "Sun List";
        else if (s.equals("gazette"))
            return "Gazette";
        else if (s.equals("dhe"))
            return "Department of Higher Education";
        else if (s.equals("job-offer"))
            return "Job Offer";
        else if (s.equals("scholarship-portal"))
            return "Scholarship Portal";
        else if (s.equals("jobmv"))
            return "Job MV";
        return "";
    }

    /**
     * Clears the rows and hides the empty message before sending, so rows from the previous source
     * never appear under the new title; type and source must be non-null, since capitalize and
     * get_source call methods on them.
     */
    private void loadData() {
        mJobsItems.clear();
        tvEmpty.setVisibility(View.GONE);
        adapter.setData(mJobsItems);
        getSupportActionBar().setTitle(capitalize(type));
        getSupportActionBar().setSubtitle(get_source(source));
        // Posted to the layout's queue instead of called directly, so it also takes effect when
        // loadData runs from onCreate before the layout has been drawn.
        jobsSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });
        NetworkRequest.getInstance(getBaseContext()).addToRequestQueue(request);
        Log.i(TAG, "url: " + url);
    }


    private ArrayList<JobsList> parseData(String response) {
        Log.d(TAG, "parseData");
        Gson gson = new GsonBuilder().create();

        JsonParser parser = new JsonParser();
        ArrayList<JobsList> temp = new ArrayList<>();

        // A JsonSyntaxException stops the loop but keeps the entries parsed before it, so a partly
        // bad response still shows its leading rows. A body that is not a JSON object with a
        // "results" array, such as an error page, gives none.
        try {
            JsonObject rootObject = parser.parse(response).getAsJsonObject();
            JsonArray data = rootObject.getAsJsonArray("results");

            for (JsonElement dataElement : data) {
                JsonObject dataObject = dataElement.getAsJsonObject();
                // Each result needs a string "type": "item" becomes a Job, "date" a Header and
                // "ad" an AdItem, and any other value is skipped without adding a row.
                String itemType = dataObject.get("type").getAsString();

                if (itemType.equals("item")) {
                    Job job = gson.fromJson(dataElement, Job.class);
                    temp.add(job);
                } else if (itemType.equals("date")) {
                    Header header = gson.fromJson(dataElement, Header.class);
                    temp.add(header);
                } else if (itemType.equals("ad")) {
                    AdItem ad = gson.fromJson(dataElement, AdItem.class);
                    temp.add(ad);
                }
            }
        }
        catch (JsonSyntaxException | IllegalStateException | NullPointerException e) {
        }

        // Runs here so the empty message follows each reply, including one that failed to parse;
        // with type "tenders" and no rows it reads "No tenders available."
        showEmptyView(temp);

        // Returns a new list; the response listener copies its entries into the shared list.
        return new ArrayList<JobsList>(temp);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes first, whichever item was tapped.
        drawer.closeDrawer(GravityCompat.START);

        if ( id == R.id.nav_home) {
            // Home leaves this screen and returns to whatever is below it on the back stack.
            onBackPressed();
        } else if (id == R.id.nav_bookamrk) {
            startActivity(new Intent(getBaseContext(), BookmarksActivity.class));

        } else if (id == R.id.nav_expire) {
            startActivity(new Intent(getBaseContext(), ExpiringActivity.class));
        } else if (id == R.id.nav_jobs_melmedor) {
            // Each source item sets both source and type before loadData, because the request, the
            // titles and the empty message all read the two fields.
            source = "melmedor";
            type = "jobs";
            loadData();

        } else if (id == R.id.nav_jobs_jobsicle) {
            source = "jobsicle";
            type = "jobs";
            loadData();

        } else if (id == R.id.nav_jobs_vazeefamv) {
            source = "vazeefa.mv";
            type = "jobs";
            loadData();

        } else if (id == R.id.nav_jobs_ibay) {
            source = "ibay";
            type = "jobs";
            loadData();

        } else if (id == R.id.nav_jobs_maldives) {
            source = "job-maldives";
            type = "jobs";
            loadData();

        } else if (id == R.id.nav_career_maldives) {
            source = "career-maldives";
            type = "jobs";
            loadData();

        } else if (id == R.id.nav_jobs_sun) {
            source = "sun";
            type = "jobs";
            loadData();

        } else if (id == R.id.nav_jobs_avas) {
            source = "avas";
            type = "jobs";
            loadData();

        } else if (id == R.id.nav_jobs_mihaaru) {
            source = "mihaaru";
            type = "jobs";
            loadData();

        } else if (id == R.id.nav_jobs_gazette) {
            source = "gazette";
            type = "jobs";
            loadData();

        } else if (id == R.id.nav_job_offer) {
            source = "job-offer";
            type = "jobs";
            loadData();

        } else if (id == R.id.nav_job_mv) {
            source = "jobmv";
            type = "jobs";
            loadData();

        } else if (id == R.id.nav_tenders_melmedor) {
            source = "melmedor";
            type = "tenders";
            loadData();

        } else if (id == R.id.nav_tenders_sun) {
            source = "sun";
            type = "tenders";
            loadData();

        } else if (id == R.id.nav_tenders_avas) {
            source = "avas";
            type = "tenders";
            loadData();

        } else if (id == R.id.nav_tenders_mihaaru) {
            source = "mihaaru";
            type = "tenders";
            loadData();

        } else if (id == R.id.nav_tenders_gazette) {
            source = "gazette";
            type = "tenders";
            loadData();

        } else if (id == R.id.nav_scholarships_portal) {
            source = "scholarship-portal";
            type = "scholarships";
            loadData();

        } else if (id == R.id.nav_scholarships_dhe) {
            source = "dhe";
            type = "scholarships";
            loadData();

        } else if (id == R.id.nav_scholarships_gazette) {
            source = "gazette";
            type = "scholarships";
            loadData();

        } else if (id == R.id.nav_share) {
            // Sends a fixed subject and text through the system chooser, so the user picks the app
            // to share with.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Melmedor");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Job and Tender alerts from Maldives https://play.google.com/store/apps/details?id=com.melmedor.app");
            startActivity(Intent.createChooser(sendIntent, "Share via"));

        } else if (id == R.id.nav_rate) {
            // Opens this package's store page through the market scheme, built from
            // getPackageName.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
            return true;

        } else if (id == R.id.nav_about) {
            startActivity(new Intent(getBaseContext(), AboutActivity.class));
        }
        // Returning true marks the tapped item as selected in the drawer.
        return true;
    }

    /**
     * Shows the message built from the current type when the list is empty, and hides it
     * otherwise.
     */
    private void showEmptyView(ArrayList<?> list) {
        if(list.isEmpty()) {
            String emptyMessage = "No " + type + " available.";
            tvEmpty.setText(emptyMessage);
            tvEmpty.setVisibility(View.VISIBLE);
        }
        else {
            tvEmpty.setVisibility(View.GONE);
        }
    }
}
