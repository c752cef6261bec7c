/*
 * Shows a paged list of jobs. Each POST carries the current page number, and each reply is parsed
 * into job, date-header and native-ad rows and appended to mJobsItems, which JobsAdapter shows in
 * a ListView. One StringRequest built along with the fragment is queued again for every page. The
 * shared page counter is read by getParams at send time: it goes up before each follow-up load and
 * goes back to 1 when the view is made or the list is pulled to refresh. More pages load by
 * themselves until 10 rows are listed, and again whenever the list comes to rest at its end. The
 * progress bar and the refresh spinner act as the flags for a load in progress. Taps open job
 * details or an ad link, and a floating button scrolls to the top.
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
import com.google.android.gms.ads.nativead.NativeAd;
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
 * A fragment representing a paged list of jobs.
 */
public class JobsFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    public static final String TAG = "Job Fragment";


    private JobsAdapter adapter;
    String url = "https://api.jobsite.example/app/api/jobs.php";
    private ArrayList<JobsList> mJobsItems = new ArrayList<>();
    int mCurCheckPosition = 0;
    /**
     * The page asked for next. It must be set before the request is queued, because getParams
     * reads it only when Volley sends the request.
     */
    int page = 1;
    /**
     * Counts parsed elements over the whole life of this fragment object. It is not reset on
     * refresh or on a new view, so the extra native-ad slot in parseData is added only once per
     * object. Example: a first page of 6 elements gets the slot before its fourth element. Later
     * pages, with index already at 6, get none.
     */
    private int index = 0;
    private View rootView;
    FloatingActionButton fab_totop;
    private SwipeRefreshLayout jobsSwipeRefreshLayout;
    private ProgressBar pBar;
    private NativeAd nativeAd;
    /**
     * Application context taken in onCreateView, used by the error toast.
     */
    private Context mContext;


    private static JobsFragment  jobsFragment;


    public static Fragment newInstance() {
        jobsFragment = new JobsFragment();
        return jobsFragment;
    }


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public JobsFragment() {
    }

    /**
     * Shared request queued for every page. Its reply appends to mJobsItems instead of replacing
     * it, so the pages build up in order.
     */
    StringRequest request = new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.i(TAG, "response " + response);
            // This page's rows are kept apart so that an empty page can stop the automatic
            // follow-up loads below.
            ArrayList<JobsList> rows = parseData(response);
            mJobsItems.addAll(rows);
            adapter.setData(mJobsItems);
            jobsSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    jobsSwipeRefreshLayout.setRefreshing(false);
                }
            });
            // Hiding the bar clears the in-progress flag that isScrollCompleted checks before
            // loading another page.
            pBar.setVisibility(View.INVISIBLE);
            // Keep loading further pages while fewer than 10 items are listed and pages bring rows
            if(mJobsItems.size() < 10 && !rows.isEmpty()) {
                // Example: a first page of 6 rows leaves 6 < 10, so page 2 is requested and its
                // rows are appended. This repeats until at least 10 rows are listed, or until a
                // page comes back empty because the server has no more.
                page++;
                loadData();
                // The bar is shown again so that reaching the list's end cannot start a second
                // load while this follow-up is in progress.
                pBar.setVisibility(View.VISIBLE);
            }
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
            // The bar is also hidden on failure, so resting at the list's end can start a new load
            // later.
            pBar.setVisibility(View.INVISIBLE);
            if (error instanceof NetworkError) {
                Toast.makeText(mContext, "Cannot connect to Internet. Please check your connection!", Toast.LENGTH_LONG).show();
            }
        }
    }) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            // Page number as a string form field, taken from page at the moment the request is
            // sent.
            params.put("page", String.valueOf(page));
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
        View view = inflater.inflate(R.layout.fragment_jobs_list, container, false);
        // The application context is kept for the toast, which can fire from a reply after this
        // call returns.
        mContext = getActivity().getApplicationContext();


        final Context context = view.getContext();
        final ListView listView = view.findViewById(R.id.list_jobs);
        jobsSwipeRefreshLayout = view.findViewById(R.id.jobs_swipe_refresh_layout);

        rootView = view.findViewById(R.id.main_content);


        // A view made anew, as when paging back to this tab, loads the list again from page 1.
        mJobsItems.clear();
        // The page goes back to 1 together with the list, so the first load asks for the first
        // page into an empty list.
        page = 1;
        adapter = new JobsAdapter(getContext(), R.layout.fragment_jobs);
        adapter.setData(mJobsItems);
        listView.setAdapter(adapter);

        // The spinner is shown for the first load. isScrollCompleted also treats it as a load in
        // progress.
        jobsSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });

        jobsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
                mJobsItems.clear();
                adapter.setData(mJobsItems);
                // Both the rows and the page number are reset before queuing, so the reply refills
                // the list starting from page 1.
                page = 1;
                NetworkRequest.getInstance(context).addToRequestQueue(request);
                // The spinner stays on until a reply arrives, which keeps the end-of-list check
                // from loading another page meanwhile.
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                JobsList item = (JobsList) parent.getItemAtPosition(position);

                if(item.isItem()) {

                    String url = ((TextView) view.findViewById(R.id.jobURL)).getText().toString();
                    String title = ((TextView) view.findViewById(R.id.jobTitle)).getText().toString();
                    String company = ((TextView) view.findViewById(R.id.jobCompany)).getText().toString();
                    // The cast relies on rows that answer true to isItem being Job objects, as
                    // parseData creates them for "item".
                    String id_ = ((Job) parent.getItemAtPosition(position)).mID;

                    Intent intent = new Intent(getContext(), JobDetailsActivity.class);
                    intent.putExtra("job_url", url);
                    intent.putExtra("job_title", title);
                    intent.putExtra("job_company", company);
                    intent.putExtra("type", "jobs");
                    intent.putExtra("id", id_);

                    startActivity(intent);
                } else if(item.isAd()) {

                    // Ad rows open their link through whichever app handles ACTION_VIEW. This
                    // needs the row to be an AdItem, which this parseData never creates.
                    String url = ((AdItem)item).mURL;

                    Uri webpage = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(intent);

                }
            }
        });


        pBar = view.findViewById(R.id.pBar);
        // The bar starts hidden, which means no page load is in progress.
        pBar.setVisibility(View.INVISIBLE);

        fab_totop = view.findViewById(R.id.to_top);

        fab_totop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Jumping to row 5 first keeps the smooth scroll to row 0 short, however long the
                // list is.
                listView.setSelection(5);
                listView.smoothScrollToPosition(0);
            }
        });

        fab_totop.hide();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Previous first visible row, compared with the new one to tell the scroll direction.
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

            // Runs on every scroll-state change. Example: 20 rows, first visible 14 and 6 visible
            // give 20 - 14 == 6, so the next page is requested once scrolling stops there, unless
            // a load is still on its way (pBar or the refresh spinner showing).
            private void isScrollCompleted() {
                // Load the next page once the list rests at its end
                if (totalItem - currentFirstVisibleItem == currentVisibleItemCount
                        && currentScrollState == SCROLL_STATE_IDLE
                        && pBar.getVisibility() != View.VISIBLE && !jobsSwipeRefreshLayout.isRefreshing())
                {
                    // Raised before loadData because getParams reads page only when the request is
                    // sent.
                    page++;
                    loadData();
                    pBar.setVisibility(View.VISIBLE);
                }

                fab_totop.hide();
            }
        });


        // The first load is queued after every listener is set, asking for page 1 with the spinner
        // already marking it as in progress.
        loadData();

        return view;
    }


    private void loadData() {
        NetworkRequest.getInstance(getContext()).addToRequestQueue(request);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Converts one reply into rows: "item" becomes Job, "date" becomes Header, "ad" becomes a
     * NativeAdItem placeholder, and any other type is skipped.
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
                // A native ad slot is placed before the fourth parsed element
                if (index == 3) {
                    // The placeholder goes into this page's rows before the element that takes
                    // index 3.
                    items.add(new NativeAdItem());
                }
                index++;
                // An element without "type" throws NullPointerException, which the catch below
                // turns into a log line.
                String type = jsonItem.getAsJsonObject().get("type").getAsString();

                switch (type) {
                    case "item":
                        Job job = gson.fromJson(jsonItem, Job.class);
                        items.add(job);
                        break;
                    case "date":
                        Header item = gson.fromJson(jsonItem, Header.class);
                        items.add(item);
                        break;
                    case "ad":
                        // The element's own fields are not read. Only a NativeAdItem slot is added
                        // in its place.
                        items.add(new NativeAdItem());
                        break;
                }

            }
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException ex) {
            Log.e(TAG, "unable to parse trade token JSON " + ex.toString());

        }

        // The rows are returned in a new list, so the caller's appends do not share storage with
        // items.
        return new ArrayList<>(items);
    }


    public interface OnListFragmentInteractionListener {
    }
}
