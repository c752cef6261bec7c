/*
 * Shows a paged list of tenders fetched by POST from a remote API and lets the user refresh, load
 * further pages and open entries. One shared Volley request is queued for each page, and its
 * parameters read the page field when it is sent, so callers change page before queuing it. Each
 * response is parsed into header, job and ad rows, appended to the shared item list, and handed to
 * the adapter. The progress bar and refresh spinner double as in-flight flags that the scroll
 * listener checks before asking for another page. Tapping a job opens a details screen, while
 * tapping an ad opens its link.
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
 * A fragment showing a paged list of tenders.
 */
public class TendersFragment extends Fragment {
    public static final String TAG="Tender Fragment";
    private static final String ARG_COLUMN_COUNT = "column-count";

    private OnListFragmentInteractionListener mListener;

    String url="https://api.tenders-server.example/melmedor/api/tenders.php";
    private SwipeRefreshLayout jobsSwipeRefreshLayout;
    private Context mContext;
    private JobsAdapter adapter;
    /**
     * Rows backing the adapter: cleared when a new view is built and on pull-to-refresh, otherwise
     * only grown as pages arrive.
     */
    private ArrayList<JobsList> mJobsItems = new ArrayList<>();
    private ProgressBar pBar;
    FloatingActionButton fab_totop;
    int mCurCheckPosition=1;

    /**
     * Page number sent with the next request; reset to 1 on a new view or refresh and incremented
     * before each further page is queued.
     */
    int page = 1;
    /**
     * Count of JSON results parsed so far, which no method here resets; parseData inserts an extra
     * ad row when it equals 3.
     */
    private int index=0;
    /**
     * A single request instance is reused for every page, so its listeners and getParams always
     * act on the fragment's current fields rather than values captured at queue time.
     */
    StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.i(TAG,"response "+response);
            ArrayList<JobsList> rows = parseData(response);
            mJobsItems.addAll(rows);
            // The whole accumulated list is passed each time, not just the rows from this page.
            adapter.setData(mJobsItems);
            jobsSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    jobsSwipeRefreshLayout.setRefreshing(false);
                }
            });
            // Hiding the bar marks the load as finished, which is one of the conditions the scroll
            // listener needs before it queues the next page.
            pBar.setVisibility(View.INVISIBLE);
            // Keep loading pages until at least 10 items are shown or a page comes back empty
            if (mJobsItems.size()<10 && !rows.isEmpty()){
                page++;
                loadData();
                // Shown again after queuing so the scroll listener sees a load in flight and
                // doesn't queue a second page at the same time.
                pBar.setVisibility(View.VISIBLE);
            }
        }
    },new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            jobsSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    jobsSwipeRefreshLayout.setRefreshing(false);
                }
            });
            pBar.setVisibility(View.INVISIBLE);
            // Other failures, such as server errors, only stop the indicators and show no message.
            if (error instanceof NetworkError){
                Toast.makeText(mContext, "Cannot connect to Internet. Please check your connection!",
                        Toast.LENGTH_LONG).show();
            }
        }
    }){
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("page",String.valueOf(page));
            // getString needs the fragment to be attached to a context when Volley builds the
            // body.
            params.put("api_key",getString(R.string.api_key));
            return params;
        }
    };
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TendersFragment() {

    }

    @SuppressWarnings("unused")
    public static Fragment newInstance() {
        return new TendersFragment();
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
        // Kept for the connection-error toast raised from the request's error callback.
        mContext =getActivity().getApplicationContext();
        final Context context = view.getContext();
        final ListView listView = view.findViewById(R.id.list_jobs);
        jobsSwipeRefreshLayout = view.findViewById(R.id.jobs_swipe_refresh_layout);
        // A view made anew, as when paging back to this tab, loads the list again from page 1.
        mJobsItems.clear();
        page=1;
        adapter = new JobsAdapter(getContext(),R.layout.fragment_jobs);
        adapter.setData(mJobsItems);
        listView.setAdapter(adapter);
        loadData();
        // setRefreshing is posted so it runs after the layout is attached; the spinner then
        // signals the first load until the response callback clears it.
        jobsSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });
        jobsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                mJobsItems.clear();
                adapter.setData(mJobsItems);
                page=1;
                // Queues the shared request directly; the list and page resets above must happen
                // first, or the reply would be appended after stale rows or fetch the wrong page.
                NetworkRequest.getInstance(context).addToRequestQueue(request);
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });

        // Set OnItemClickListener so we can be notified on item clicks
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Rows are of mixed kinds; isItem and isAd choose the handling, and any other row
                // does nothing when tapped.
                JobsList item = (JobsList) parent.getItemAtPosition(position);
                if (item.isItem()) {
                    // URL, title and company are read back from the tapped row's text views, so
                    // they are whatever the adapter bound there.
                    TextView url = view.findViewById(R.id.jobURL);
                    String jobsURL = url.getText().toString();
                    TextView title = view.findViewById(R.id.jobTitle);
                    String jobsTitle = title.getText().toString();
                    TextView company = view.findViewById(R.id.jobCompany);
                    String jobsCompany = company.getText().toString();
                    // The ID comes from the model; this cast relies on rows reporting isItem being
                    // Job instances.
                    String jobsID = ((Job) parent.getItemAtPosition(position)).mID;
                    Intent intent = new Intent(getContext(), JobDetailsActivity.class);
                    intent.putExtra("job_url",jobsURL);
                    intent.putExtra("job_title",jobsTitle);
                    intent.putExtra("job_company",jobsCompany);
                    intent.putExtra("type","tenders");
                    intent.putExtra("id",jobsID);
                    startActivity(intent);
                } else if (item.isAd()){
                    // Opens the ad's link in whatever app handles ACTION_VIEW for that URI.
                    Uri uri = Uri.parse(((AdItem)item).mURL);
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(intent);
                }
            }
        });
        pBar = view.findViewById(R.id.pBar);
        pBar.setVisibility(View.INVISIBLE);

        fab_totop = view.findViewById(R.id.to_top);
        fab_totop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumping to row 5 first keeps the smooth scroll to the top short when the list is
                // far down.
                listView.setSelection(5);
                listView.smoothScrollToPosition(0);
            }
        });
        // Starts hidden; onScroll shows it while the list moves up and hides it while it moves
        // down.
        fab_totop.hide();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private LinearLayout lBelow;

            private int currentFirstVisibleItem;
            private int currentVisibleItemCount;
            private int currentScrollState;
            private int mLastFirstVisibleItem;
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
                this.totalItem=totalItemCount;
                // The first visible row compared with its last value gives the direction: 10 then
                // 12 is moving down and hides the button, 12 then 10 moving up shows it, and equal
                // values change nothing.
                if (mLastFirstVisibleItem < firstVisibleItem){
                    fab_totop.hide();
                }
                if (mLastFirstVisibleItem > firstVisibleItem){

                    fab_totop.show();
                }
                mLastFirstVisibleItem=firstVisibleItem;
            }

            // Loads the next page once the list has been scrolled to the end
            private void isScrollCompleted(){
                // Total minus first visible equals visible count only when the last row is on
                // screen, e.g. 30 - 22 == 8; requiring the idle state fires this once per stop,
                // not during a fling, and none fires while a load is still on its way.
                if ((totalItem-currentFirstVisibleItem==currentVisibleItemCount) && this.currentScrollState== SCROLL_STATE_IDLE
                        && pBar.getVisibility()!=View.VISIBLE && !jobsSwipeRefreshLayout.isRefreshing()){
                        page++;
                        loadData();
                        pBar.setVisibility(View.VISIBLE);
                }
                // Any change of scroll state, including coming to rest, hides the button again.
                fab_totop.hide();

            }
        });
        return view;
    }
    private void loadData() {
        // Queues the shared request; the page it sends is whatever page holds when the request
        // goes out.
        NetworkRequest.getInstance(getContext()).addToRequestQueue(request);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnListFragmentInteractionListener {
    }
    /**
     * Turns one response body into rows, appending to nothing shared; the caller adds them to the
     * item list.
     */
    private ArrayList<JobsList> parseData(String response){
        Log.d(TAG,"parseData");
        Gson gson = new GsonBuilder().create();
        JsonParser parser = new JsonParser();
        ArrayList<JobsList> data = new ArrayList<>();
        try {
            // A body that is not a JSON object with a "results" array, such as an error page,
            // gives no rows.
            JsonArray jsonArray = parser.parse(response).getAsJsonObject().getAsJsonArray("results");
            for (JsonElement jobElement : jsonArray) {
                // The ad goes before the result that index counts as the fourth, e.g. results 0, 1
                // and 2 add their rows, then at 3 an ad is added first; later calls see higher
                // values and add none here.
                if (index==3) data.add(new NativeAdItem());
                index++;
                // Each result must be an object with a string "type"; a missing one throws
                // NullPointerException, which the catch below takes, ending the loop but keeping
                // rows added so far.
                String type = jobElement.getAsJsonObject().get("type").getAsString();
                switch (type) {
                    case "date":
                        data.add(gson.fromJson(jobElement, Header.class));
                        break;
                    case "item":
                        data.add(gson.fromJson(jobElement, Job.class));
                        break;
                    case "ad":
                        data.add(new NativeAdItem());
                        break;
                    // Results of other types add no row but have still advanced index.
                    default:
                        break;
                }
            }
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException e){
            Log.e(TAG,"unable to parse trade token JSON "+e.toString());
        }

        // Returns a new list holding the parsed rows, which is empty if parsing failed before any
        // row was added.
        return new ArrayList<>(data);
    }
}
