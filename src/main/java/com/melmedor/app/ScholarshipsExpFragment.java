/*
 * Shows a pull-to-refresh list of expiring scholarships that a single reusable POST request
 * fetches from the backend. onCreateView binds an adapter to mJobsItems, queues the request, and
 * wires up swipe refresh, row clicks and a scroll-to-top button. The response listener swaps
 * mJobsItems for the rows parseData builds and stops the spinner. Rows are jobs, date headers or
 * ads: a job row opens JobDetailsActivity and an ad row opens its link in a browser. mJobsItems is
 * the one list shared by the adapter, the refresh handler and the response listener.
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

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScholarshipsExpFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    public static final String TAG = "Scholarships Fragment";

    private JobsAdapter adapter;
    private SwipeRefreshLayout jobsSwipeRefreshLayout;
    private OnListFragmentInteractionListener mListener;

    FloatingActionButton fab_totop;
    /**
     * This must stay above the request field, because field initializers run in textual order and
     * the request reads url when it is built.
     */
    String url = "https://api.backend.example/api/expiring.php";
    /**
     * The adapter shows this list directly, so clearing or refilling it changes the visible rows
     * once setData is called.
     */
    private ArrayList<JobsList> mJobsItems = new ArrayList<JobsList>();
    int mCurCheckPosition = 1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ScholarshipsExpFragment() {
    }


    @SuppressWarnings("unused")
    public static ScholarshipsExpFragment newInstance() {
        ScholarshipsExpFragment fragment = new ScholarshipsExpFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_jobs_list, container, false);

        final ListView listView = view.findViewById(R.id.list_jobs);
        final Context context = view.getContext();
        jobsSwipeRefreshLayout = view.findViewById(R.id.jobs_swipe_refresh_layout);
        final View main = view.findViewById(R.id.main_content);

        // The adapter gets mJobsItems itself rather than a copy, so later changes to the list show
        // up after each setData call.
        adapter = new JobsAdapter(getContext(), R.layout.fragment_jobs);
        adapter.setData(mJobsItems);
        listView.setAdapter(adapter);

        // The request is queued before the spinner is shown. The spinner only stops when the
        // response or error listener posts setRefreshing(false).
        loadData();

        ProgressBar pBar = view.findViewById(R.id.pBar);
        pBar.setVisibility(View.INVISIBLE);

        // Refresh layout
        jobsSwipeRefreshLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Posted so that it runs once the layout is attached and laid out, which
                        // lets the spinner appear on the first draw.
                        jobsSwipeRefreshLayout.setRefreshing(true);
                    }
                }
        );

        jobsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The rows go at once, and the list is told so, until the reply brings them
                // again.
                mJobsItems.clear();
                adapter.setData(mJobsItems);
                // The same request object is queued again with each swipe, so every refresh sends
                // the same parameters.
                NetworkRequest.getInstance(context).addToRequestQueue(request);
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });

        // Listen for item click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Header rows are neither items nor ads, so clicking one does nothing.
                final JobsList currentItem = (JobsList) adapterView.getItemAtPosition(position);
                if (currentItem.isItem()) {
                    // The URL, title and company are read from the clicked row's TextViews, not
                    // from the Job object, so the extras carry whatever the adapter displayed.
                    TextView urlTextView = view.findViewById(R.id.jobURL);
                    String jobUrl = urlTextView.getText().toString();

                    TextView jobTitle = view.findViewById(R.id.jobTitle);
                    String title_str = jobTitle.getText().toString();

                    TextView jobCompany = view.findViewById(R.id.jobCompany);
                    String company_str = jobCompany.getText().toString();

                    // This cast holds because parseData only builds a Job for elements whose type
                    // is "item".
                    Job item = (Job) adapterView.getItemAtPosition(position);

                    String id_str = item.mID;

                    // Open the details screen for the selected item
                    Intent intent = new Intent(getContext(), JobDetailsActivity.class);
                    intent.putExtra("job_url", jobUrl);
                    intent.putExtra("job_title", title_str);
                    intent.putExtra("job_company", company_str);
                    // The type extra is always "scholarships", whichever row was clicked.
                    intent.putExtra("type", "scholarships");
                    intent.putExtra("id", id_str);

                    startActivity(intent);
                } else if (currentItem.isAd()) {
                    // The ad's mURL is handed to an ACTION_VIEW intent, so any app that handles
                    // the URI's scheme can open it.
                    String url = ((AdItem) currentItem).mURL;
                    Uri webpage = Uri.parse(url);

                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(intent);
                }

            }
        });

        fab_totop = view.findViewById(R.id.to_top);
        fab_totop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Jumping to row 5 first keeps the smooth scroll to the top short, however far
                // down the list was.
                listView.setSelection(5);
                listView.smoothScrollToPosition(0);
            }
        });

        fab_totop.hide();

        // Show the to-top button when scrolling up, hide it otherwise
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private LinearLayout lBelow;
            // Starts at 0, so the first onScroll call sets the baseline without showing the
            // button.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every change of scroll state, including coming to rest, hides the button again.
                isScrollCompleted();
            }

            private void isScrollCompleted() {
                fab_totop.hide();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, going from first visible row 7 to row 5 shows the button, while
                // going from 5 to 7 hides it. An unchanged row leaves it as it was.
                if (this.mLastFirstVisibleItem < firstVisibleItem) {
                    fab_totop.hide();
                }
                if (this.mLastFirstVisibleItem > firstVisibleItem) {
                    fab_totop.show();
                }
                this.mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        return view;
    }

    private void loadData() {
        NetworkRequest.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * This is built once, at construction, and shared by the first load and every refresh. Its
     * listeners write to mJobsItems and the refresh layout, so the view must exist before a reply
     * arrives.
     */
    StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.i(TAG, "response " + response);
            // Each reply replaces the rows, so a view made anew or a load sent while another is
            // on its way lists every scholarship once.
            mJobsItems.clear();
            mJobsItems.addAll(parseData(response));
            adapter.setData(mJobsItems);

            jobsSwipeRefreshLayout.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            jobsSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
            );

        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            // A failure only stops the spinner. The rows stay as they were, which after a swipe
            // means the list stays empty.
            jobsSwipeRefreshLayout.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            jobsSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
            );
        }
    }) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "scholarships");
            // getString reads the key from the fragment's resources, so the fragment must still be
            // attached when Volley asks for the body.
            params.put("api_key", getString(R.string.api_key));
            return params;
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnListFragmentInteractionListener {
    }

    /**
     * Turns a response of the form {"results": [...]} into rows, using each element's "type" to
     * pick Job, Header or AdItem. Elements with any other type are skipped. An exception stops the
     * loop, and the rows built so far are returned.
     */
    private ArrayList<JobsList> parseData(String response) {
        Log.d(TAG, "parseData");

        Gson gson = new GsonBuilder().create();

        //Use GSON to deserialize the response JSON and add to the ArrayList
        ArrayList<JobsList> mJobs = new ArrayList<>();
        try {
            // A body that is not a JSON object with a "results" array, such as an error page,
            // gives no rows.
            JsonObject jsonObject =
                    new JsonParser().parse(response).getAsJsonObject();
            // If "results" is missing, this returns null, and the for-each below throws a
            // NullPointerException that is caught, so no rows come back.
            JsonArray JobsArray = jsonObject.getAsJsonArray("results");

            for (JsonElement jobsElement : JobsArray) {
                JsonObject mJobsItem = jobsElement.getAsJsonObject();
                // An element without "type" gives a NullPointerException here, and a non-object
                // element gives an IllegalStateException on the line above. Either one ends the
                // loop.
                String mType = mJobsItem.get("type").getAsString();
                switch (mType) {
                    case "item": {
                        Job mJob = gson.fromJson(jobsElement, Job.class);
                        mJobs.add(mJob);
                        break;
                    }
                    case "date": {
                        Header mHeader = gson.fromJson(jobsElement, Header.class);
                        mJobs.add(mHeader);
                        break;
                    }
                    case "ad": {
                        AdItem mAdItem = gson.fromJson(jobsElement, AdItem.class);
                        mJobs.add(mAdItem);
                        break;
                    }
                }
            }
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException e) {
            // The error is only logged, so a failed parse shows up to the user as an empty or
            // short list.
            Log.e(TAG, "unable to parse trade token JSON " + e.toString());
        }

        // copy the parsed items to a new instance of ArrayList
        return new ArrayList<JobsList>(mJobs);
    }
}
