/*
 * Shows the tenders bookmarked under this device's Firebase instance token, fetched with one POST
 * request held in a field, and opens a tapped tender in JobDetailsActivity or a tapped ad in an
 * outside viewer. onCreateView hands the adapter the field list mJobsItems, queues the request and
 * starts the refresh indicator; each swipe clears that list and queues the same request again, and
 * the response listener refills it from parseData. Two "MyPrefs" keys link a tap to a later
 * resume: a tap stores the row position in item_index, and when item_deleted reads 1, onResume
 * removes that row. onCreateView resets item_deleted to 0 each time it runs.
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
 * A fragment showing the bookmarked tenders.
 */
public class TendersBmkFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    public static final String TAG = "Tender Fragment";
    private SwipeRefreshLayout jobsSwipeRefreshLayout;
    private JobsAdapter adapter;
    /**
     * The request field's initializer reads this value, and instance fields are set in the order
     * they are declared, so this field must stay above request.
     */
    String url = "https://api.tenders.example/melmedor/api/get-bookmark.php";
    /**
     * Read inside getParams when the request is sent, not when the request is built, so a refresh
     * sends the token taken in the latest onCreateView.
     */
    String refreshedToken;
    private TextView tvEmpty;
    FloatingActionButton fab_totop;

    private OnListFragmentInteractionListener mListener;
    Context mContext;
    SharedPreferences sharedpreferences;
    /**
     * Only onResume reads these copies of the preference values; when a key is absent the field
     * keeps its earlier value, which starts at 0.
     */
    int item_deleted;
    int item_index;

    /**
     * The single list given to the adapter; the refresh and response code change it in place and
     * then call setData again. It is a field, so it outlasts a rebuilt view.
     */
    private ArrayList<JobsList> mJobsItems = new ArrayList<>();

    int mCurCheckPosition = 1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TendersBmkFragment() {
    }

    /**
     * Sets no arguments, so getArguments() in onCreate returns null for instances made here.
     */
    public static TendersBmkFragment newInstance() {
        TendersBmkFragment fragment = new TendersBmkFragment();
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

        mContext = this.getContext();

        // A new adapter is made for each view, but it is given the same mJobsItems, so rows loaded
        // before the view was rebuilt show at once.
        adapter = new JobsAdapter(this.getContext(),R.layout.fragment_jobs);
        adapter.setData(mJobsItems);

        listView.setAdapter(adapter);

        tvEmpty = view.findViewById(R.id.empty);
        tvEmpty.setVisibility(View.GONE);

        // Taken when the view is built; while it is still null, getParams sends the fallback shown
        // there.
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // The spinner set on the next lines is turned off only by the response or error listener
        // of this request.
        loadData();

        ProgressBar pBar = view.findViewById(R.id.pBar);
        pBar.setVisibility(View.INVISIBLE);

        fab_totop = view.findViewById(R.id.to_top);
        fab_totop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumping to row 5 first keeps the smooth scroll back to row 0 short on a long
                // list.
                listView.setSelection(5);
                listView.smoothScrollToPosition(0);
            }
        });
        fab_totop.hide();

        // Posting defers the call until the layout has been attached and measured, so the
        // indicator actually draws.
        jobsSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {jobsSwipeRefreshLayout.setRefreshing(true);}
        });



        jobsSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The rows go at once, and the list is told so, until the reply brings
                        // them again.
                        mJobsItems.clear();
                        adapter.setData(mJobsItems);
                        // The request object is reused, so its parameters are rebuilt from current
                        // fields on every send.
                        NetworkRequest.getInstance(context).addToRequestQueue(request);
                        jobsSwipeRefreshLayout.setRefreshing(true);
                    }
                }
        );

        SharedPreferences.Editor editor;
        // Clearing item_deleted whenever the view is built stops a flag left from an earlier
        // session from removing a row of the fresh list in onResume.
        sharedpreferences = mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        String item_deleted_key = "item_deleted";

        editor = sharedpreferences.edit();
        editor.putInt(item_deleted_key, 0);
        editor.commit();

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                        // Only item and ad rows react; a row for which neither isItem() nor isAd()
                        // is true does nothing when tapped.
                        JobsList item = (JobsList) adapter.getItemAtPosition(position);

                        if (item.isItem()){
                            // URL, title and company come from the row's TextViews as the adapter
                            // filled them, while the id comes from the Job object itself.
                            TextView urlView = view.findViewById(R.id.jobURL);
                            String job_url = urlView.getText().toString();
                            String job_title;
                            String job_company;

                            TextView titleView = view.findViewById(R.id.jobTitle);
                            job_title = titleView.getText().toString();

                            TextView companyView = view.findViewById(R.id.jobCompany);
                            job_company = companyView.getText().toString();

                            Job selectedItem = (Job) adapter.getItemAtPosition(position);
                            String job_id = selectedItem.mID;
                            String item_index_key = "item_index";

                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            // commit() writes synchronously, so the position is stored before the
                            // detail activity starts and can set item_deleted for this row.
                            editor.putInt(item_index_key, position);
                            editor.commit();

                            Intent intent = new Intent(getContext(), JobDetailsActivity.class);
                            intent.putExtra("job_url", job_url);
                            intent.putExtra("job_title", job_title);
                            intent.putExtra("job_company", job_company);
                            intent.putExtra("type", "tenders");
                            intent.putExtra("id", job_id);
                            startActivity(intent);
                        }else if (item.isAd()){
                            // The ad's mURL is handed to whatever app handles ACTION_VIEW for it.
                            Uri page = Uri.parse(((AdItem) item).mURL);
                            Intent intent = new Intent(Intent.ACTION_VIEW, page);
                            startActivity(intent);
                        }
                    }
                }
        );

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // In a pager a fragment can become visible while already resumed; calling onResume here
        // runs the removal check for the page just shown.
        if (isVisibleToUser && isResumed()) {
            //fragment visible
            onResume();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Pages that are not visible return early, so the removal check runs only on the page the
        // user sees.
        if (!this.getUserVisibleHint()) {
            return;
        }

        // on fragment resume
        String item_deleted_key = "item_deleted";
        String item_index_key = "item_index";

        if (sharedpreferences.contains(item_deleted_key))
        {
            item_deleted = sharedpreferences.getInt(item_deleted_key, 0);
        }

        if (sharedpreferences.contains(item_index_key))
        {
            item_index = sharedpreferences.getInt(item_index_key, -1);
        }

        // If the tenders shown were a header at 0 and jobs at 1 to 3 and job 2 was tapped,
        // item_index is 2; with item_deleted 1 the entry at 2 is removed, leaving three rows. Both
        // keys are then reset, to 0 and -1, so the next resume removes nothing.
        if(item_index > -1 && item_deleted == 1){
            mJobsItems.remove(item_index);
            adapter.setData(mJobsItems);

            SharedPreferences.Editor editor;
            editor = sharedpreferences.edit();
            editor.putInt(item_deleted_key, 0);
            editor.putInt(item_index_key, -1);
            editor.commit();

            showEmptyView(mJobsItems);
        }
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
            // its way lists every bookmark once.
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
            // Before Firebase has made a token, an empty one asks for a list with no bookmarks.
            parameters.put("token", refreshedToken == null ? "" : refreshedToken);
            // getString needs the fragment to be attached to a context when the request is sent.
            parameters.put("api_key", getString(R.string.api_key));

            return parameters;
        }
    };

    public void loadData(){
        // Add the request to the RequestQueue.
        NetworkRequest.getInstance(getContext()).addToRequestQueue(request);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Maps each "results" entry by its "type" field: "item" to Job, "date" to Header, "ad" to
     * AdItem; any other type is skipped, so [date, item, poll] gives a Header and then a Job.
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

            // An entry without "type" throws inside the loop; the catch sits outside it, so the
            // rows already added stay and the later entries are dropped.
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

        // Checks the newly parsed list, not `mJobsItems`; the response listener then puts the same
        // entries there.
        showEmptyView(itemList);

        // Returns a new list, which the caller copies into mJobsItems with addAll.
        return new ArrayList<JobsList>(itemList);
    }

    /**
     * Called after each parse and after a removal in onResume, so the empty message follows the
     * latest contents.
     */
    private void showEmptyView(ArrayList<JobsList> itemList) {
        if (itemList.isEmpty()){
            tvEmpty.setText("You haven't bookmarked any tender.");
            tvEmpty.setVisibility(View.VISIBLE);
        }else{
            tvEmpty.setVisibility(View.GONE);
        }
    }

    public interface OnListFragmentInteractionListener {
    }
}
