/*
 * Shows tenders about to expire, fetched with one POST request held in a field, and opens a tapped
 * tender in JobDetailsActivity or a tapped ad in an outside viewer. onCreateView hands the adapter
 * the field list mJobsItems and queues the request; a swipe clears that list and queues the same
 * request again, and the response listener refills it from parseData. The request sends only a
 * type and the API key. A scroll listener shows the back-to-top button while the list moves up and
 * hides it otherwise.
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

/**
 * A fragment showing the expiring tenders.
 */
public class TendersExpFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    public static final String TAG = "Tender Fragment";
    private SwipeRefreshLayout jobsSwipeRefreshLayout;
    private JobsAdapter adapter;
    /**
     * The request field's initializer reads this value, and instance fields are set in declaration
     * order, so this field must stay above request.
     */
    String url = "https://api.tenders.example/melmedor/api/expiring.php";
    FloatingActionButton fab_totop;

    private OnListFragmentInteractionListener mListener;

    /**
     * The adapter holds this list; the refresh and response code change it in place and call
     * setData again. As a field it outlasts a rebuilt view.
     */
    private ArrayList<JobsList> mJobsItems = new ArrayList<>();

    int mCurCheckPosition = 1;
    private ProgressBar pBar;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TendersExpFragment() {
    }

    /**
     * Sets no arguments, so getArguments() in onCreate returns null for instances made here.
     */
    public static TendersExpFragment newInstance() {
        TendersExpFragment fragment = new TendersExpFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jobs_list, container, false);

        final Context context = view.getContext();
        final ListView listView = view.findViewById(R.id.list_jobs);
        jobsSwipeRefreshLayout = view.findViewById(R.id.jobs_swipe_refresh_layout);

        adapter = new JobsAdapter(this.getContext(),R.layout.fragment_jobs);
        adapter.setData(mJobsItems);
        listView.setAdapter(adapter);

        // The refresh indicator turned on below is turned off only by this request's response or
        // error listener.
        loadData();

        pBar = view.findViewById(R.id.pBar);
        pBar.setVisibility(View.INVISIBLE);

        // Posting defers the call until the layout is attached and measured, so the indicator
        // draws.
        jobsSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });

        jobsSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The rows go at once, and the list is told so, until the reply brings
                        // them again.
                        mJobsItems.clear();
                        adapter.setData(mJobsItems);
                        // The same request object is queued again; its parameters are rebuilt on
                        // every send.
                        NetworkRequest.getInstance(context).addToRequestQueue(request);
                        jobsSwipeRefreshLayout.setRefreshing(true);
                    }
                }
        );

        listView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    // Only item and ad rows react; a row for which neither isItem() nor isAd() is
                    // true does nothing when tapped.
                    JobsList item = (JobsList) adapter.getItemAtPosition(position);

                    if (item.isItem()){
                        TextView urlView = view.findViewById(R.id.jobURL);
                        String job_url = urlView.getText().toString();
                        String job_title;
                        String job_company;

                        TextView titleView = view.findViewById(R.id.jobTitle);
                        job_title = titleView.getText().toString();

                        TextView companyView = view.findViewById(R.id.jobCompany);
                        job_company = companyView.getText().toString();

                        // The id comes from the Job object, while URL, title and company come from
                        // the row's TextViews.
                        Job selectedItem = (Job) adapter.getItemAtPosition(position);
                        String job_id = selectedItem.mID;

                        Intent intent = new Intent(getContext(), JobDetailsActivity.class);
                        intent.putExtra("job_url", job_url);
                        intent.putExtra("job_title", job_title);
                        intent.putExtra("job_company", job_company);
                        intent.putExtra("type", "tenders");
                        intent.putExtra("id", job_id);
                        startActivity(intent);
                    }else if (item.isAd()){
                        // The ad's mURL goes to whatever app handles ACTION_VIEW for it.
                        Uri page = Uri.parse(((AdItem) item).mURL);
                        Intent intent = new Intent(Intent.ACTION_VIEW, page);
                        startActivity(intent);
                    }
                }
            }
        );

        fab_totop = view.findViewById(R.id.to_top);
        fab_totop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumping to row 5 first keeps the smooth scroll to row 0 short on a long list.
                listView.setSelection(5);
                listView.smoothScrollToPosition(0);
            }
        });
        fab_totop.hide();

        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
            // Only mLastFirstVisibleItem is read; it remembers the first visible row from the
            // previous onScroll call.
            private int currentFirstVisibleItem, currentVisibleItemCount, totalItem, currentScrollState;
            private int mLastFirstVisibleItem;
            private LinearLayout lBelow;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;

                // A larger first visible row means the list moved down, so the button hides; a
                // smaller one, for example 7 after 9, means it moved up and the button shows.
                // Equal values change nothing.
                if (mLastFirstVisibleItem < firstVisibleItem) {
                    fab_totop.hide();
                }
                if (mLastFirstVisibleItem > firstVisibleItem) {
                    fab_totop.show();
                }
                mLastFirstVisibleItem = firstVisibleItem;
            }

            // Runs on every scroll state change, start or stop, so the button shows only while
            // later onScroll calls report upward movement.
            private void isScrollCompleted() {
                fab_totop.hide();
            }
        });

        return view;
    }

    /**
     * Built once per fragment instance during construction; its listeners write to this fragment's
     * fields, and getParams runs each time the queue sends it.
     */
    StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.i(TAG, "response " + response);

            // Replaces the current list, so a view made anew or a load sent while another is on
            // its way lists every tender once.
            mJobsItems.clear();
            mJobsItems.addAll(parseData(response));
            adapter.setData(mJobsItems);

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
            // On error the list stays as it is, which after a swipe is the cleared list.
            jobsSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    jobsSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }) {
        @Override
        protected Map<String, String> getParams() {
            Map<String,String> parameters = new HashMap<>();
            parameters.put("type", "tenders");
            // getString needs the fragment to be attached when the request is sent.
            parameters.put("api_key", getString(R.string.api_key));

            return parameters;
        }
    };

    private void loadData(){
        // Add the request to the RequestQueue.
        NetworkRequest.getInstance(getContext()).addToRequestQueue(request);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Maps each "results" entry by its "type": "item" to Job, "date" to Header, "ad" to AdItem;
     * other types are skipped, so [date, item, poll] gives a Header and then a Job.
     */
    private ArrayList<JobsList> parseData(String s){
        Log.d(TAG, "parseData");

        Gson gson = new GsonBuilder()
                .create();

        JsonParser parser = new JsonParser();
        ArrayList<JobsList> itemList = new ArrayList<JobsList>();

        try {
            // A body that is not a JSON object with a "results" array, such as an error page,
            // gives no rows.
            JsonObject jsonObject = parser.parse(s).getAsJsonObject();
            JsonArray jsonArray = jsonObject.getAsJsonArray("results");

            // An entry without "type" throws inside the loop; the catch sits outside it, so rows
            // already added stay and the rest are dropped.
            for(JsonElement item : jsonArray) {
                JsonObject anObject = item.getAsJsonObject();

                String type = anObject.get("type").getAsString();

                switch (type) {
                    case "item":
                        Job j = gson.fromJson(item, Job.class);
                        itemList.add(j);
                        break;
                    case "date":
                        Header h = gson.fromJson(item, Header.class);
                        itemList.add(h);
                        break;
                    case "ad":
                        AdItem ad = gson.fromJson(item, AdItem.class);
                        itemList.add(ad);
                        break;
                }
            }
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException e) {
            Log.e(TAG, "unable to parse trade token JSON " + e.toString());
        }

        // Returns a new list, which the response listener copies into mJobsItems with addAll.
        return new ArrayList<JobsList>(itemList);
    }

    public interface OnListFragmentInteractionListener {
    }
}
