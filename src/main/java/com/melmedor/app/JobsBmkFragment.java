/*
 * Shows the user's bookmarked jobs in a pull-to-refresh list fetched by POST from a backend,
 * sending a Firebase token and an API key. One StringRequest, built with the fragment, is queued
 * for the first load and for every refresh; its reply is parsed into headers, jobs and image ads,
 * handed to JobsAdapter, and used to show or hide the empty message. Tapping a job opens
 * JobDetailsActivity and stores its position in the MyPrefs preferences. When the fragment becomes
 * visible again, a stored item_deleted flag of 1 removes that row locally and clears both keys.
 * Tapping an image ad opens its link with ACTION_VIEW.
 */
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkError;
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

public class JobsBmkFragment extends Fragment {

    public static final String TAG = "Job Fragment";
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    /**
     * Declared before request, so it is already set when the request field's initializer runs;
     * placed below it, the request would get a null URL.
     */
    String url = "https://api.backend.example/melmedor/api/get-bookmark.php";
    /**
     * The one list shared with the adapter; loads, refreshes and deletions change it in place and
     * then call setData.
     */
    private ArrayList<JobsList> mJobsItems = new ArrayList<JobsList>();
    private JobsAdapter adapter;
    private SwipeRefreshLayout jobsSwipeRefreshLayout;
    int mCurCheckPosition = 0;
    Context mContext;
    private View rootView;
    private ProgressBar pBar;
    SharedPreferences sharedpreferences;
    String refreshedToken;
    FloatingActionButton fab_totop;
    private TextView tvEmpty;
    /**
     * Copies of the MyPrefs values read in onResume; as int fields they start at 0 until a stored
     * value is read.
     */
    int item_deleted;
    int item_index;
    /**
     * Holds the most recent instance made by newInstance.
     */
    private static JobsBmkFragment jobsFragment;

    public static Fragment newInstance() {
        jobsFragment = new JobsBmkFragment();
        return jobsFragment;
    }
    public JobsBmkFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    /**
     * Built once per fragment and reused for every load; Volley calls getParams only when it
     * sends, so the token current at that moment is used each time.
     */
    StringRequest request = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i(TAG, "response " + response);
                    // Each reply replaces the rows, so a view made anew or a load sent while
                    // another is on its way lists every bookmark once.
                    mJobsItems.clear();
                    // parseData also updates the empty message from this reply.
                    mJobsItems.addAll(parseData(response));
                    adapter.setData(mJobsItems);
                    // Posting puts the stop behind the spinner start that onCreateView also posts,
                    // so the spinner ends in the off state.
                    jobsSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            jobsSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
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
                    // Only network failures show a toast; server errors and timeouts just stop the
                    // spinner.
                    if (error instanceof NetworkError) {
                        Toast.makeText(getActivity().getApplicationContext(), "Cannot connect to Internet. Please check your connection!", Toast.LENGTH_LONG).show();
                    }
                }
            }) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "jobs");
            // The token is read when the request is sent, so it must be set before loadData runs.
            // Before Firebase has made one, an empty token asks for a list with no bookmarks.
            params.put("token", refreshedToken == null ? "" : refreshedToken);
            // getString needs the fragment attached to a context at the time the request is sent.
            params.put("api_key", getString(R.string.api_key));
            return params;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jobs_list, container, false);

        Context context = view.getContext();
        ListView listView = view.findViewById(R.id.list_jobs);
        jobsSwipeRefreshLayout = view.findViewById(R.id.jobs_swipe_refresh_layout);
        rootView = view.findViewById(R.id.main_content);

        mContext = this.getContext();
        // Job rows use fragment_jobs, and the adapter shares mJobsItems by reference.
        adapter = new JobsAdapter(this.getContext(), R.layout.fragment_jobs);
        adapter.setData(mJobsItems);
        listView.setAdapter(adapter);

        tvEmpty = view.findViewById(R.id.empty);
        tvEmpty.setVisibility(View.GONE);

        // Fetched before loadData so getParams has it, though it may still be null here.
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        // Queued before the views below are looked up; Volley delivers the reply later on the main
        // thread, so tvEmpty and the swipe layout are set by then.
        loadData();

        pBar = view.findViewById(R.id.pBar);
        pBar.setVisibility(View.INVISIBLE);

        fab_totop = view.findViewById(R.id.to_top);
        fab_totop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumping to position 5 first keeps the smooth scroll to the top short, however
                // far down the list is.
                listView.setSelection(5);
                listView.smoothScrollToPosition(0);
            }
        });
        fab_totop.hide();

        // Shows the spinner for the first load; posted so it runs once the layout is attached.
        jobsSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });

        jobsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared before re-requesting, and the list told so.
                mJobsItems.clear();
                adapter.setData(mJobsItems);
                // The same request object is queued again.
                NetworkRequest.getInstance(context).addToRequestQueue(request);
                jobsSwipeRefreshLayout.setRefreshing(true);
            }
        });

        // MyPrefs carries the deleted flag and the tapped position between this list and the
        // details screen.
        sharedpreferences = mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Clearing the flag for each new view keeps an old deletion from removing a row of a
        // freshly loaded list.
        editor.putInt("item_deleted", 0);
        editor.commit();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Headers and native-ad rows fall through both checks, so tapping them does
                // nothing.
                JobsList listItem = (JobsList) adapterView.getItemAtPosition(position);

                if (listItem.isItem()) {
                    // Title, company and URL are read back from the row's text views, so they are
                    // exactly what the adapter displayed; only the id comes from the Job itself.
                    String url = ((TextView) view.findViewById(R.id.jobURL)).getText().toString();
                    String title = ((TextView) view.findViewById(R.id.jobTitle)).getText().toString();
                    String company = ((TextView) view.findViewById(R.id.jobCompany)).getText().toString();
                    String id = ((Job) adapterView.getItemAtPosition(position)).mID;

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    // The position counts headers and ads too, so it matches the index into
                    // mJobsItems that onResume removes.
                    editor.putInt("item_index", position);
                    editor.commit();

                    Intent intent = new Intent(getContext(), JobDetailsActivity.class);
                    intent.putExtra("job_url", url);
                    intent.putExtra("job_title", title);
                    intent.putExtra("job_company", company);
                    intent.putExtra("type", "jobs");
                    intent.putExtra("id", id);
                    startActivity(intent);
                }

                else if(listItem.isAd()) {
                    Uri adURL = Uri.parse(((AdItem) adapterView.getItemAtPosition(position)).mURL);
                    Intent intent = new Intent(Intent.ACTION_VIEW, adURL);
                    startActivity(intent);

                }
            }

        });

        return view;
    }

    public void loadData() {
        // Goes through the shared queue from NetworkRequest.
        NetworkRequest.getInstance(this.getContext()).addToRequestQueue(request);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When a pager makes this page visible while it is already resumed, onResume runs again so
        // a pending deletion is applied.
        if (isVisibleToUser  && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden pages skip the deletion check.
        if (!getUserVisibleHint()) {
            return;
        }

        if(sharedpreferences.contains("item_deleted")) {
            item_deleted = sharedpreferences.getInt("item_deleted", 0);
        }
        if(sharedpreferences.contains("item_index")) {
            item_index = sharedpreferences.getInt("item_index", -1);
        }

        // Example: tapping the row at position 3 stores item_index 3; if item_deleted is 1 on
        // return, mJobsItems.remove(3) drops it, and the keys reset to 0 and -1 so a later resume
        // removes nothing.
        if(item_index > -1) {
            if(item_deleted == 1) {
                mJobsItems.remove(item_index);
                adapter.setData(mJobsItems);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("item_deleted", 0);
                editor.putInt("item_index", -1);
                editor.commit();
                // Removing the last bookmark brings back the empty message.
                showEmptyView(mJobsItems);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnListFragmentInteractionListener {
    }

    private ArrayList<JobsList> parseData(String jsonString) {
        Log.d(TAG, "parseData");
        Gson gson = new GsonBuilder().create();
        JsonParser parser = new JsonParser();

        ArrayList<JobsList> jobsItems = new ArrayList<JobsList>();

        try {
            // A body that is not a JSON object with a "results" array, such as an error page,
            // gives no rows.
            JsonObject baseObject = parser.parse(jsonString).getAsJsonObject();
            JsonArray results = baseObject.getAsJsonArray("results");

            // Example: results with types item, date, video, ad give a Job, a Header and an
            // AdItem; the unknown type is skipped.
            for (JsonElement obj : results) {
                JsonObject itemObject = obj.getAsJsonObject();
                // A missing type gives null here, and the resulting NullPointerException is caught
                // below.
                String strType = itemObject.get("type").getAsString();
                if(strType.equals("item")) {
                    Job item = gson.fromJson(obj, Job.class);
                    jobsItems.add(item);
                }
                else if(strType.equals("date")) {
                    Header item = gson.fromJson(obj, Header.class);
                    jobsItems.add(item);
                }
                else if(strType.equals("ad")) {
                    AdItem item = gson.fromJson(obj, AdItem.class);
                    jobsItems.add(item);
                }
            }
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException ex) {
            // Rows parsed before the failure are kept, and parsing stops at the first bad element.
            Log.e(TAG, "unable to parse trade token JSON " + ex.toString());
        }
        // The empty message reflects only this response, before its rows go into the list.
        showEmptyView(jobsItems);

        // A copy is returned, and the caller adds its rows into mJobsItems.
        return new ArrayList<>(jobsItems);
    }

    /**
     * Judges whichever list it is given: the parsed reply, or the shared list after a deletion.
     */
    private void showEmptyView(ArrayList jobItems) {
        if (jobItems.isEmpty()) {
            tvEmpty.setText("You haven't bookmarked any job.");
            tvEmpty.setVisibility(View.VISIBLE);
        }
        else {
            tvEmpty.setVisibility(View.GONE);
        }
    }
}
