package com.melmedor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.google.firebase.iid.FirebaseInstanceId;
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
 * Shows the scholarships bookmarked for this device. The list is fetched with the Firebase token.
 * A row is removed locally when the details screen reports a deletion through the "MyPrefs" keys
 * "item_deleted" and "item_index".
 */
public class ScholarshipsBmkFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    public static final String TAG = "Scholarships Fragment";

    private JobsAdapter adapter;
    private TextView tvEmpty;
    private SwipeRefreshLayout jobsSwipeRefreshLayout;
    private OnListFragmentInteractionListener mListener;

    FloatingActionButton fab_totop;
    /**
     * This must stay declared above the request field. Field initializers run in order, so the
     * request is built with whatever url holds at that point.
     */
    String url = "https://api.backend.example/api/get-bookmark.php";
    String refreshedToken;
    Context mContext;
    private ArrayList<JobsList> mJobsItems = new ArrayList<JobsList>();
    int mCurCheckPosition = 1;
    int item_deleted;
    SharedPreferences sharedpreferences;
    int item_index;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ScholarshipsBmkFragment() {
    }


    @SuppressWarnings("unused")
    public static ScholarshipsBmkFragment newInstance() {
        ScholarshipsBmkFragment fragment = new ScholarshipsBmkFragment();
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

        mContext = getContext();
        adapter = new JobsAdapter(getContext(), R.layout.fragment_jobs);
        adapter.setData(mJobsItems);
        listView.setAdapter(adapter);

        tvEmpty = view.findViewById(R.id.empty);
        tvEmpty.setVisibility(View.GONE);

        // The token is stored in a field because getParams reads it when the request body is
        // built, not when the request is created. Only whether a token exists is logged.
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token obtained: " + (refreshedToken != null));

        // This queues the single request instance declared below. onResponse puts the reply's
        // rows in mJobsItems in place of any it held.
        loadData();

        ProgressBar pBar = view.findViewById(R.id.pBar);
        pBar.setVisibility(View.INVISIBLE);

        fab_totop = view.findViewById(R.id.to_top);
        fab_totop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listView.setSelection(5);
                listView.smoothScrollToPosition(0);
            }
        });
        fab_totop.hide();

        // Refresh layout
        jobsSwipeRefreshLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Posted so the spinner is switched on through the view's message queue
                        // once the layout is attached, rather than during inflation.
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
                NetworkRequest.getInstance(context).addToRequestQueue(request);
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });

        // Reset the deleted-bookmark flag
        sharedpreferences = mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // This clears any stale deletion flag on view creation. Without it, onResume could remove
        // a row from the freshly loaded list.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("item_deleted", 0);
        editor.commit();

        // Listen for item click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                final JobsList currentItem = (JobsList) adapterView.getItemAtPosition(position);
                if (currentItem.isItem()) {
                    TextView urlTextView = view.findViewById(R.id.jobURL);
                    String jobUrl = urlTextView.getText().toString();

                    TextView jobTitle = view.findViewById(R.id.jobTitle);
                    String title_str = jobTitle.getText().toString();

                    TextView jobCompany = view.findViewById(R.id.jobCompany);
                    String company_str = jobCompany.getText().toString();

                    Job item = (Job) adapterView.getItemAtPosition(position);

                    String id_str = item.mID;

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    // The adapter position is saved because onResume uses it as an index into
                    // mJobsItems. It counts headers and ads as well as items.
                    editor.putInt("item_index", position);
                    editor.commit();

                    // Open the details screen for the selected item
                    Intent intent = new Intent(getContext(), JobDetailsActivity.class);

                    intent.putExtra("job_url", jobUrl);
                    intent.putExtra("job_title", title_str);
                    intent.putExtra("job_company", company_str);
                    // The details screen gets the same type value that this fragment posts to the
                    // server.
                    intent.putExtra("type", "scholarships");
                    intent.putExtra("id", id_str);

                    startActivity(intent);
                } else if (currentItem.isAd()) {
                    // Ads skip the details screen and open their URL in whatever app handles
                    // ACTION_VIEW.
                    String url = ((AdItem) currentItem).mURL;
                    Uri webpage = Uri.parse(url);

                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(intent);
                }

            }
        });

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            //Only manually call onResume if fragment is already visible
            //Otherwise allow natural fragment lifecycle to call onResume
            onResume();
        }
    }

    // Refresh fragment after item deleted
    @Override
    public void onResume() {
        super.onResume();

        // Only the visible page consumes the deletion flag, so a hidden page never removes a row.
        if (!getUserVisibleHint()) {
            return;
        }

        if (sharedpreferences.contains("item_deleted")) {
            item_deleted = sharedpreferences.getInt("item_deleted", 0);
        }
        if (sharedpreferences.contains("item_index")) {
            item_index = sharedpreferences.getInt("item_index", -1);
        }
        // A row is removed only when a non-negative index was stored and the flag is 1. For
        // example, item_index 3 with item_deleted 1 removes the fourth row.
        if (item_index > -1 && item_deleted == 1) {
            // refresh code
            mJobsItems.remove(item_index);
            adapter.setData(mJobsItems);

            // Reset local variables values after item removed from list in settings file
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("item_deleted", 0);
            editor.putInt("item_index", -1);
            editor.commit();

            // Show/Hide empty view
            showEmptyView(mJobsItems);
        }
    }

    public void loadData() {
        NetworkRequest.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * One request object serves the first load and every swipe refresh. Each response replaces
     * the rows in mJobsItems.
     */
    StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.i(TAG, "response " + response);
            // Each reply replaces the rows, so a view made anew or a load sent while another is
            // on its way lists every bookmark once.
            mJobsItems.clear();
            mJobsItems.addAll(parseData(response));
            adapter.setData(mJobsItems);

            // The spinner is stopped on both success and error, so a failed request never leaves
            // it spinning.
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
            // Before Firebase has made a token, an empty one asks for a list with no bookmarks.
            params.put("token", refreshedToken == null ? "" : refreshedToken);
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
     * Expects an object with a "results" array. Each element's "type" selects Job, Header or
     * AdItem, and unknown types are skipped. A bad element stops parsing and
     * the rows parsed so far are returned.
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
            JsonArray JobsArray = jsonObject.getAsJsonArray("results");

            for (JsonElement jobsElement : JobsArray) {
                JsonObject mJobsItem = jobsElement.getAsJsonObject();
                String mType = mJobsItem.get("type").getAsString();
                if (mType.equals("item")) {
                    Job mJob = gson.fromJson(jobsElement, Job.class);
                    mJobs.add(mJob);
                } else if (mType.equals("date")) {
                    Header mHeader = gson.fromJson(jobsElement, Header.class);
                    mJobs.add(mHeader);
                } else if (mType.equals("ad")) {
                    AdItem mAdItem = gson.fromJson(jobsElement, AdItem.class);
                    mJobs.add(mAdItem);
                }
            }
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException e) {
            Log.e(TAG, "unable to parse trade token JSON " + e.toString());
        }

        // Show/Hide empty view
        showEmptyView(mJobs);

        // copy the parsed items to a new instance of ArrayList
        return new ArrayList<JobsList>(mJobs);
    }

    private void showEmptyView(ArrayList mJobs) {
        if (mJobs.isEmpty()) {
            tvEmpty.setText("You haven't bookmarked any scholarship.");
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

}
