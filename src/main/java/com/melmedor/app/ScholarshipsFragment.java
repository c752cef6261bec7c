/*
 * Shows a paged list of scholarship rows (jobs, date headers and ads) fetched by POST through a
 * shared Volley queue and parsed from JSON. onCreateView resets the list to page 1 and queues the
 * one StringRequest field, whose getParams reads the page field at send time. Each response
 * appends its rows and queues the next page until the list holds at least 10 rows.
 * Swipe-to-refresh restarts from page 1, and reaching the bottom while idle and not loading asks
 * for the next page. The list, adapter, page counter and request are fields shared by all of these
 * callbacks.
 */
package com.melmedor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A fragment representing a list of Items.
 */
public class ScholarshipsFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private OnListFragmentInteractionListener mListener;
    public static final String TAG = "Tender Fragment";
    /**
     * Instance initializers run in textual order, so this is set before the request field further
     * down captures it.
     */
    String url = "https://api.jobsboard.example/api/scholarships.php";
    /**
     * The one list handed to the adapter: cleared on view creation and refresh, appended to by
     * each response.
     */
    private ArrayList<JobsList> mJobsItems = new ArrayList<>();
    private JobsAdapter adapter;
    private Context mContext;
    int mCurCheckPosition = 1;
    private ProgressBar pBar;
    /**
     * A 1-based page number. It is only read inside getParams when the request is sent, so every
     * increment must come before loadData.
     */
    int page = 1;
    /**
     * Counts parsed entries over the fragment's whole life and is never reset, not even by
     * refresh, so parseData inserts its extra ad only once per fragment instance.
     */
    private int index = 0;
    FloatingActionButton fab_totop;
    private SwipeRefreshLayout jobsSwipeRefreshLayout;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ScholarshipsFragment() {
    }

    @SuppressWarnings("unused")
    public static Fragment newInstance() {
        return new ScholarshipsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            int mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jobs_list, container, false);
        // The application context outlives the activity; the error listener's toast uses it.
        mContext = getActivity().getApplicationContext();
        // Set the adapter
        final Context context = view.getContext();
        final ListView listView = view.findViewById(R.id.list_jobs);
        jobsSwipeRefreshLayout = view.findViewById(R.id.jobs_swipe_refresh_layout);
        View emptyView = view.findViewById(R.id.main_content);
        // A view made anew, as when paging back to this tab, loads the list again from page 1.
        mJobsItems.clear();
        page = 1;
        // A new adapter is made for each view but is given the same shared list.
        adapter = new JobsAdapter(getContext(), R.layout.fragment_jobs);
        adapter.setData(mJobsItems);
        listView.setAdapter(adapter);
        loadData();

        // Posted so the spinner is switched on from the view's message queue rather than during
        // inflation.
        jobsSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });
        // Refresh queues the request directly instead of calling loadData, using the view's
        // context.
        jobsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mJobsItems.clear();
                adapter.setData(mJobsItems);
                page = 1;
                // fetch the items list
                NetworkRequest.getInstance(context).addToRequestQueue(request);
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });

        // click an item in list view
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                JobsList item = (JobsList) parent.getItemAtPosition(position);

                // Rows of type item open a details screen; ad rows open their link; other rows,
                // such as date headers, do nothing on click.
                if (item.isItem()) {
                    // The URL, title and company are read back from the row's own TextViews, not
                    // from the data object.
                    TextView url = v.findViewById(R.id.jobURL);
                    String job_url = url.getText().toString();

                    TextView title = v.findViewById(R.id.jobTitle);
                    String job_title = title.getText().toString();
                    TextView company = v.findViewById(R.id.jobCompany);
                    String job_company = company.getText().toString();

                    // The same row is cast to Job to get its mID.
                    Job item_id = (Job) parent.getItemAtPosition(position);
                    String job_id = item_id.mID;

                    Intent open_detail = new Intent(getContext(), JobDetailsActivity.class);
                    open_detail.putExtra("job_url", job_url);
                    open_detail.putExtra("job_title", job_title);
                    open_detail.putExtra("job_company", job_company);
                    // The type is fixed for this screen, while the search screen passes each row's
                    // own type.
                    open_detail.putExtra("type", "scholarships");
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

        pBar = view.findViewById(R.id.pBar);
        // Its visibility also serves as the 'next page loading' flag checked in isScrollCompleted.
        pBar.setVisibility(View.INVISIBLE);

        fab_totop = view.findViewById(R.id.to_top);

        fab_totop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Jumping to row 5 first keeps the smooth scroll to row 0 short, whatever the
                // current position.
                listView.setSelection(5);
                listView.smoothScrollToPosition(0);
            }
        });
        fab_totop.hide();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Compared with each new first visible row to tell scroll direction, e.g. 10 then 8
            // means scrolling up, so the button shows.
            private int mLastFirstVisibleItem;
            private LinearLayout lBelow;
            // once the user stops scrolling, currentScrollState is SCROLL_STATE_IDLE
            // otherwise, it depends whether the user is scrolling or flinging
            private int currentScrollState;
            private int currentFirstVisibleItem;
            private int currentVisibleItemCount;
            private int totalItem;


            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;

                if (mLastFirstVisibleItem < firstVisibleItem) {

                    fab_totop.hide();
                }
                if (mLastFirstVisibleItem > firstVisibleItem) {
                    fab_totop.show();
                }
                mLastFirstVisibleItem = firstVisibleItem;
            }

            private void isScrollCompleted() {
                // The last row is visible when total minus first equals visible count, e.g. 30
                // rows, first 22, 8 visible. Requiring SCROLL_STATE_IDLE makes this fire once per
                // stop, not on every scroll frame, and none fires while a load is still on its way.
                if (((totalItem - currentFirstVisibleItem) == currentVisibleItemCount) && (currentScrollState == SCROLL_STATE_IDLE)
                        && pBar.getVisibility() != View.VISIBLE && !jobsSwipeRefreshLayout.isRefreshing()) {
                    page++;
                    loadData();
                    pBar.setVisibility(View.VISIBLE);
                }
                // Runs on every scroll state change, so the button hides whenever scrolling starts
                // or stops.
                fab_totop.hide();
            }


        });
        return view;
    }


    /**
     * Built once per fragment and reused for every page and refresh; the anonymous listeners reach
     * the fragment's fields through the enclosing instance.
     */
    StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.i(TAG, "response " + response);
            ArrayList<JobsList> rows = parseData(response);
            mJobsItems.addAll(rows);
            // The adapter is given the same list again after addAll so it picks up the new rows.
            adapter.setData(mJobsItems);
            jobsSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    jobsSwipeRefreshLayout.setRefreshing(false);
                }
            });
            // Hiding the bar lets isScrollCompleted start another page load.
            pBar.setVisibility(View.INVISIBLE);
            // Keep fetching until the list holds 10 rows or a page comes back empty. Headers and
            // ads count too, e.g. 6 jobs, 2 date headers and 1 ad give 9 and trigger another page.
            if (mJobsItems.size() < 10 && !rows.isEmpty()) {
                page++;
                loadData();
                pBar.setVisibility(View.VISIBLE);
            }
        }

    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Both indicators are cleared on failure, as on success, so refresh and scroll paging
            // can start again.
            jobsSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    jobsSwipeRefreshLayout.setRefreshing(false);
                }
            });
            pBar.setVisibility(View.INVISIBLE);
            // Only NetworkError and its subclasses show a toast; other failures just stop the
            // indicators.
            if (error instanceof NetworkError) {
                Toast.makeText(mContext, "Cannot connect to Internet. Please check your connection!", Toast.LENGTH_LONG).show();
            }
        }

    }) {
        @Override
        protected Map<String, String> getParams() {

            Map<String, String> params = new HashMap<String, String>();
            // Read when the request is sent, so one request object serves every page.
            params.put("page", String.valueOf(page));
            params.put("api_key", getString(R.string.api_key));

            return params;
        }
    };

    private void loadData() {
        // fetch the items list
        NetworkRequest.getInstance(getContext()).addToRequestQueue(request);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public interface OnListFragmentInteractionListener {
    }

    /**
     * Turns a response body into rows, keeping any rows built before a parse error, since the
     * catch falls through to the return.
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
                if (index == 3) {
                    // Insert an ad item before the fourth parsed entry
                    items.add(new NativeAdItem());
                }
                // Counting after the check puts the ad before the fourth entry overall: if page 1
                // held only 2 entries, the ad goes before the second entry of page 2.
                index++;
                // An entry without "type" throws NullPointerException here, which ends the loop
                // but keeps the rows already added.
                String type = result.getAsJsonObject().get("type").getAsString();
                // Entries of any other type are skipped.
                switch (type) {
                    case "date":
                        Header d = gson.fromJson(result, Header.class);
                        items.add(d);
                        break;
                    case "ad":
                        // Server ad entries become a NativeAdItem, and the entry's other fields
                        // are ignored.
                        items.add(new NativeAdItem());
                        break;
                    case "item":
                        Job a = gson.fromJson(result, Job.class);
                        items.add(a);
                        break;
                }
            }
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException e) {
            Log.e(TAG, "unable to parse trade token JSON " + e.toString());
        }

        // The caller receives a separate list from items.
        return new ArrayList<JobsList>(items);
    }
}
