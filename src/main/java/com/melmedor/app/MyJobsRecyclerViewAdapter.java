/*
 * Shows a list of JobsList entries in a RecyclerView where position 0 is always drawn as a header
 * view and every later position as a job row. setData supplies both the list and the Context that
 * Glide uses, so it has to run before any row binds. Job rows are bound by casting each entry to
 * Job and filling its text fields, a logo loaded by Glide and a site icon picked from the job's
 * website string.
 */
package com.melmedor.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class MyJobsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int ITEM_TYPE_HEADER = 0;
    private static final int ITEM_TYPE_JOB = 1;

    private ArrayList<JobsList> data;

    /**
     * Set only by setData and needed by Glide during binding.
     */
    Context mContext;

    public void setData(Context mContext, ArrayList<JobsList> data) {
        this.data = data;
        this.mContext = mContext;
        notifyDataSetChanged();
    }
    /**
     * Returns null when no list is set; a position outside the list throws from ArrayList.get.
     */
    public JobsList getItem(int position) {
        if(data == null){
            return null;
        }
        return data.get(position);
    }

    /**
     * Counts every entry, including the first, which sits under the header slot and is never bound
     * as a job.
     */
    @Override
    public int getItemCount() {
        if (data == null) {
            return 0;
        }
        return data.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the two types returned by getItemViewType reach here; any other value throws.
        switch (viewType) {
            case ITEM_TYPE_HEADER:
                return new HeaderVH(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.headerview, parent, false));
            case ITEM_TYPE_JOB:
                return new JobVH(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_jobs, parent, false));
        }
        throw new RuntimeException("Unexpected item type.");
    }

    /* Note: we have to cast param #1 to the respective ViewHolder class here
         to be able to access the attributes we created in those! */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header rows get nothing bound, so the list's first element is never read here.
        if (getItemViewType(position) == ITEM_TYPE_JOB) {
            // Every entry after position 0 must be a Job; any other JobsList there fails this cast
            // with a ClassCastException.
            Job item = (Job)getItem(position);
            JobVH itemHolder = (JobVH)holder;
            itemHolder.item = item;

            String logo = item.mLogo;
            Glide.with(mContext).load(logo).into(itemHolder.iconView);

            itemHolder.titleView.setText(item.mTitle);
            itemHolder.companyView.setText(item.mCompany);
            itemHolder.URLView.setText(item.mURL);
            itemHolder.ExpDateView.setText(item.mExpDate);

            String website = item.mWebsite;
            // A null mWebsite throws NullPointerException in this String switch; unknown values
            // fall back to the launcher icon.
            switch (website) {
                case "ibay":
                    itemHolder.websiteView.setImageResource(R.mipmap.ibay);
                    break;
                case "mihaaru":
                    itemHolder.websiteView.setImageResource(R.mipmap.mihaaru);
                    break;
                case "jobsicle":
                    itemHolder.websiteView.setImageResource(R.mipmap.jobsicle);
                    break;
                case "avas":
                    itemHolder.websiteView.setImageResource(R.mipmap.avas);
                    break;
                case "vazeefa.mv":
                    itemHolder.websiteView.setImageResource(R.mipmap.vazeefa);
                    break;
                case "sun":
                    itemHolder.websiteView.setImageResource(R.mipmap.sun);
                    break;
                default:
                    itemHolder.websiteView.setImageResource(R.mipmap.ic_launcher);
                    break;
            }
        }
    }

    /**
     * Depends only on position, not on the entry's isHeader flag.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) return ITEM_TYPE_HEADER;
        return ITEM_TYPE_JOB;
    }



    /* ViewHolder for our first, standard type */
    public static class JobVH extends RecyclerView.ViewHolder {
        /**
         * Set on each bind so the holder carries the Job it currently shows.
         */
        public Job item;
        public final ImageView iconView;
        public final TextView titleView;
        public final TextView companyView;
        public final TextView URLView;
        public final TextView ExpDateView;
        public final ImageView websiteView;

        /**
         * Looks up each child view once at creation so binding only sets content.
         */
        public JobVH(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.ivIcon);
            titleView = itemView.findViewById(R.id.jobTitle);
            companyView = itemView.findViewById(R.id.jobCompany);
            URLView = itemView.findViewById(R.id.jobURL);
            ExpDateView = itemView.findViewById(R.id.jobExpDate);
            websiteView = itemView.findViewById(R.id.ivWebsite);
        }
    }

    /* ViewHolder for our header */
    public static class HeaderVH extends RecyclerView.ViewHolder {

        public HeaderVH(View itemView) {
            super(itemView);
        }
    }
}
