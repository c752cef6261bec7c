/*
 * Fetches expiring jobs with a POST to a fixed endpoint, turns the JSON reply into job,
 * date-header and ad rows, and shows them through a JobsAdapter in a ListView inside a
 * swipe-to-refresh layout. One StringRequest is built along with the fragment and reused.
 * onCreateView queues it once, and each pull-to-refresh queues it again. Its reply handler refills
 * the shared mJobsItems list and stops the spinner. Tapping a job row opens JobDetailsActivity,
 * tapping an ad row opens its link, and a floating button scrolls back to the top.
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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A fragment representing a list of expiring jobs.
 */
public class JobsExpFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    public static final String TAG = "Job Fragment";


    private JobsAdapter adapter;
    /**
     * Declared above request so that request's field initializer, which runs after this one, reads
     * the address rather than null.
     */
    String url = "https://api.jobsite.example/app/api/expiring.php";
    /**
     * The one list that the adapter is handed through setData and that the reply handler and the
     * refresh listener clear and refill.
     */
    private ArrayList<JobsList> mJobsItems = new ArrayList<>();
    int mCurCheckPosition = 0;
    private SwipeRefreshLayout jobsSwipeRefreshLayout;
    private View rootView;
    FloatingActionButton fab_totop;
    private ProgressBar pBar;


    private static JobsExpFragment  jobsFragment;


    /**
     * Each call makes a new fragment, keeps it in the static jobsFragment field (replacing any
     * earlier one) and returns it.
     */
    public static Fragment newInstance() {
        jobsFragment = new JobsExpFragment();
        return jobsFragment;
    }


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public JobsExpFragment() {
    }

    /**
     * Volley form-encodes the map from getParams into the POST body when it sends the request.
     * Because the same object is queued again on every refresh, the parameters are built afresh
     * for each send.
     */
    StringRequest request = new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.i(TAG, "response " + response);
            // Each reply replaces the rows, so a view made anew or a load sent while another is
            // on its way lists every job once.
            mJobsItems.clear();
            mJobsItems.addAll(parseData(response));
            adapter.setData(mJobsItems);
            // Posting to the view's queue stops the spinner on the main thread after any pending
            // layout work.
            jobsSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    jobsSwipeRefreshLayout.setRefreshing(false);
                }
            });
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
            // Only NetworkError kinds get a toast; any other VolleyError, such as a server error,
            // just stops the spinner.
            if (error instanceof NetworkError) {
                Toast.makeText(getActivity().getApplicationContext(), "Cannot connect to Internet. Please check your connection!", Toast.LENGTH_LONG).show();
            }
        }
    }) {
        @Override
        protected Map<String, String> getParams() {
            // The body carries two fields: a fixed type of "jobs" and the API key read from string
            // resources, which needs the fragment attached when the request is sent.
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "jobs");
            params.put("api_key", getString(R.string.api_key));
            return params;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_jobs_list, container, false);


        final Context context = view.getContext();
        final ListView listView = view.findViewById(R.id.list_jobs);
        jobsSwipeRefreshLayout = view.findViewById(R.id.jobs_swipe_refresh_layout);

        rootView = view.findViewById(R.id.main_content);

        // The adapter is given mJobsItems before the first load so the reply handler only has to
        // refill that list and call setData again.
        adapter = new JobsAdapter(getContext(), R.layout.fragment_jobs);
        adapter.setData(mJobsItems);
        listView.setAdapter(adapter);

        // The first load goes out here, and the refreshing spinner posted below marks it as in
        // progress.
        loadData();

        pBar = view.findViewById(R.id.pBar);
        // The progress bar stays hidden: this fragment shows the refresh spinner instead.
        pBar.setVisibility(View.INVISIBLE);

        jobsSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });

        jobsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
                // The rows go at once, and the list is told so, until the reply brings them
                // again.
                mJobsItems.clear();
                adapter.setData(mJobsItems);
                // The same request object is queued again, so its listeners and parameters are
                // those defined in the field above.
                NetworkRequest.getInstance(context).addToRequestQueue(request);
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                JobsList item = (JobsList) parent.getItemAtPosition(position);

                if(item.isItem()) {

                    // The job's URL, title and company are read from the tapped row's TextViews,
                    // so they match whatever the adapter put in them. The id comes from the row
                    // object.
                    String url = ((TextView) view.findViewById(R.id.jobURL)).getText().toString();
                    String title = ((TextView) view.findViewById(R.id.jobTitle)).getText().toString();
                    String company = ((TextView) view.findViewById(R.id.jobCompany)).getText().toString();
                    // The cast assumes that rows answering true to isItem are Job objects, as
                    // parseData builds them for type "item".
                    String id_ = ((Job) parent.getItemAtPosition(position)).mID;

                    Intent intent = new Intent(getContext(), JobDetailsActivity.class);
                    intent.putExtra("job_url", url);
                    intent.putExtra("job_title", title);
                    intent.putExtra("job_company", company);
                    intent.putExtra("type", "jobs");
                    intent.putExtra("id", id_);

                    startActivity(intent);
                } else if(item.isAd()) {

                    // Ad rows are AdItem objects from parseData. Their link goes to whatever app
                    // handles ACTION_VIEW for that URI.
                    String url = ((AdItem)item).mURL;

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
                // Jumping to row 5 first keeps the smooth scroll to row 0 short, however far down
                // the list is.
                listView.setSelection(5);
                listView.smoothScrollToPosition(0);
            }
        });

        // The button starts hidden and only onScroll shows it.
        fab_totop.hide();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // The previous first visible row, used to tell direction. Example: 7 then 4 means the
            // list moved up, so the button is shown. 4 then 7 hides it.
            private int mLastFirstVisibleItem;
            int currentFirstVisibleItem;
            int currentVisibleItemCount;
            int totalItem;
            int currentScrollState;
            LinearLayout lBelow;


            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
                totalItem = totalItemCount;
                // Hide the "to top" button when scrolling down, show it when scrolling up
                if (mLastFirstVisibleItem < firstVisibleItem) {
                    fab_totop.hide();
                }
                if (mLastFirstVisibleItem > firstVisibleItem) {
                    fab_totop.show();
                }
                mLastFirstVisibleItem = firstVisibleItem;

            }

            // Called on every scroll-state change, so the button also hides whenever scrolling
            // starts or stops.
            private void isScrollCompleted() {
                fab_totop.hide();
            }
        });


        return view;
    }


    /**
     * Queues the shared request on the queue that NetworkRequest keeps for this context.
     */
    private void loadData() {
        NetworkRequest.getInstance(getContext()).addToRequestQueue(request);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns rows in reply order: "item" becomes Job, "date" becomes Header, "ad" becomes AdItem,
     * and any other type is skipped.
     */
    private ArrayList<JobsList> parseData(String response) {
        Log.d(TAG, "parseData");
        Gson gson = new GsonBuilder().create();

        JsonParser parser = new JsonParser();
        ArrayList<JobsList> items = new ArrayList<>();

        // A body that is not a JSON object with a "results" array, such as an error page, gives no
        // rows. A conversion failure ends the loop, and elements converted before it are still
        // returned.
        try {
            JsonObject mainJsonObject = parser.parse(response).getAsJsonObject();

            JsonArray jsonArray = mainJsonObject.getAsJsonArray("results");

            for (JsonElement jsonItem : jsonArray) {
                // An element without a "type" field throws NullPointerException here, which ends
                // the loop through the catch below.
                String type = jsonItem.getAsJsonObject().get("type").getAsString();
                if (type.equals("item")) {
                    Job job = gson.fromJson(jsonItem, Job.class);
                    items.add(job);
                } else if (type.equals("date")) {
                    Header item = gson.fromJson(jsonItem, Header.class);
                    items.add(item);
                } else if (type.equals("ad")) {
                    AdItem item = gson.fromJson(jsonItem, AdItem.class);
                    items.add(item);
                }

            }
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException ex) {
            Log.e(TAG, "unable to parse trade token JSON " + ex.toString());

        }

        // The rows are returned in a new list, so later changes to items do not reach the caller.
        return new ArrayList<>(items);
    }


    /**
     * An interface with no methods, typed by the unused mListener field.
     */
    public interface OnListFragmentInteractionListener {
    }
}
