/*
 * Builds list rows from a mixed list of JobsList entries, choosing a layout by asking each entry
 * whether it is a header, a job, an image ad or a native ad, then casting it to Header, Job or
 * AdItem as needed. The owner hands in the list through setData, which also triggers a redraw, and
 * getCount, getItem and getView all read that same list. Every row is built afresh on each getView
 * call. Job rows get a Glide-loaded logo, a deadline coloured by how near it is, a bundled font
 * for one source and a source badge. Native-ad rows request their ad from the Google Mobile Ads
 * SDK each time they are built and attach it when it arrives.
 */
package com.melmedor.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;

public class JobsAdapter extends BaseAdapter {
    /**
     * Shared with the caller by reference, because setData stores the list itself, so later
     * changes the owner makes show up after the next notifyDataSetChanged; null until setData is
     * first called.
     */
    ArrayList<JobsList> data;
    Context context;
    /**
     * Layout inflated for job rows only; headers and ads use fixed layouts.
     */
    int layoutResourceId;
    /**
     * Reset on every getView call and filled only for job rows; it is never attached to a view as
     * a tag, so it lives only while one row is being built.
     */
    private jobHolder holder;
    private LayoutInflater inflater;

    public JobsAdapter(Context context, int layoutResourceId) {
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Before setData the list is null, so the list shows no rows instead of failing.
        if (data == null) {
            return 0;
        }
        else {
            return data.size();
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, so rows cannot be told apart by id; the fragment's click
        // handler looks entries up by position instead.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the raw entry; callers cast it only after checking isItem or isAd.
        return data.get(position);
    }

    /**
     * Storing the reference and notifying makes the ListView ask for the count and the rows again.
     */
    public void setData(ArrayList<JobsList> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        holder = null;
        // getCount is zero for an empty list, so normally getView is not reached then; if it is,
        // the passed view is returned unchanged.
        if (!data.isEmpty()) {
            final JobsList jobsItem = data.get(position);
            if (jobsItem != null) {
                if(jobsItem.isHeader()) {
                    Header header = (Header) jobsItem;

                    // convertView is replaced by a fresh inflation instead of being reused,
                    // because a recycled view may have come from a row of another type.
                    convertView = inflater.inflate(R.layout.headerview,parent,false);
                    TextView tvHeader = convertView.findViewById(R.id.tvHeader);
                    tvHeader.setText(header.mHeader);
                    // The fragment's item-click handler also ignores header entries, since it acts
                    // only on job and ad entries.
                    convertView.setOnClickListener(null);
                    convertView.setOnLongClickListener(null);
                    convertView.setLongClickable(false);
                }

                else if(jobsItem.isItem()) {
                    Job job = (Job) jobsItem;
                    convertView = inflater.inflate(layoutResourceId, parent, false);
                    // A new holder per job row, used only to gather the row's views while they are
                    // filled.
                    holder = new jobHolder();

                    holder.iconView = convertView.findViewById(R.id.ivIcon);
                    holder.titleView = convertView.findViewById(R.id.jobTitle);
                    holder.companyView = convertView.findViewById(R.id.jobCompany);
                    holder.URLView = convertView.findViewById(R.id.jobURL);
                    holder.ExpDateView = convertView.findViewById(R.id.jobExpDate);
                    holder.websiteView = convertView.findViewById(R.id.ivWebsite);
                    holder.idView = convertView.findViewById(R.id.tv_job_id);

                    String strImgPath = job.mLogo;
                    // Glide fetches the logo asynchronously and sets it on the icon when it
                    // arrives.
                    Glide.with(context)
                            .load(strImgPath)
                            .into(holder.iconView);
                    holder.titleView.setText(job.mTitle);
                    holder.companyView.setText(job.mCompany);
                    holder.URLView.setText(job.mURL);
                    // A missing deadline leaves the text empty; otherwise it is prefixed, so
                    // "Today" shows as "Deadline: Today".
                    if (job.mExpDate == null) {
                        holder.ExpDateView.setText("");
                    }
                    else {
                        holder.ExpDateView.setText("Deadline: " + job.mExpDate);
                    }

                    // Only the exact values "Today" and "Tomorrow" recolour the text, to red and
                    // orange; any other date keeps the layout's colour, which holds because every
                    // row is inflated fresh.
                    if(job.mExpDate != null) {
                        if (job.mExpDate.equals("Today")) {
                            holder.ExpDateView.setTextColor(holder.ExpDateView.getContext().getResources().getColor(R.color.red));
                        }
                        if (job.mExpDate.equals("Tomorrow")) {
                            holder.ExpDateView.setTextColor(holder.ExpDateView.getContext().getResources().getColor(R.color.orange));
                        }
                    }

                    // mWebsite must not be null, since equals is called on it.
                    String strWeb = job.mWebsite;
                    // For gazette entries the title and company switch to the bundled Faruma font
                    // and right alignment, with the title at 16sp and a 10-pixel top margin on the
                    // company line.
                    if (strWeb.equals("gazette")) {
                        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Faruma.otf");
                        holder.titleView.setTypeface(font);
                        holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                        holder.titleView.setGravity(Gravity.RIGHT);
                        holder.companyView.setTypeface(font);
                        holder.companyView.setGravity(Gravity.RIGHT);
                        setMargins(holder.companyView, 0, 10, 0, 0);
                    }
                    // Maps the source name to its badge icon; gazette and dhe share one icon, and
                    // any unlisted source hides the badge instead of leaving the layout's default
                    // image.
                    if (strWeb.equals("jobsicle")) {
                        holder.websiteView.setImageResource(R.mipmap.jobsicle);
                    } else if (strWeb.equals("melmedor")) {
                        holder.websiteView.setImageResource(R.mipmap.melmedor);
                    } else if (strWeb.equals("vazeefa.mv")) {
                        holder.websiteView.setImageResource(R.mipmap.vazeefa);
                    } else if (strWeb.equals("ibay")) {
                        holder.websiteView.setImageResource(R.mipmap.ibay);
                    } else if (strWeb.equals("avas")) {
                        holder.websiteView.setImageResource(R.mipmap.avas);
                    } else if (strWeb.equals("mihaaru")) {
                        holder.websiteView.setImageResource(R.mipmap.mihaaru);
                    } else if (strWeb.equals("sun")) {
                        holder.websiteView.setImageResource(R.mipmap.sun);
                    } else if (strWeb.equals("gazette")) {
                        holder.websiteView.setImageResource(R.mipmap.nishan);
                    } else if (strWeb.equals("dhe")) {
                        holder.websiteView.setImageResource(R.mipmap.nishan);
                    } else if (strWeb.equals("job-maldives")) {
                        holder.websiteView.setImageResource(R.mipmap.job_maldives);
                    } else if (strWeb.equals("jobmv")) {
                        holder.websiteView.setImageResource(R.mipmap.jobmv);
                    } else if (strWeb.equals("career-maldives")) {
                        holder.websiteView.setImageResource(R.mipmap.career_maldives);
                    } else if (strWeb.equals("scholarship-portal")) {
                        holder.websiteView.setImageResource(R.mipmap.scholarship_portal);
                    } else if (strWeb.equals("job-offer")) {
                        holder.websiteView.setImageResource(R.mipmap.job_offer);
                    } else {
                        holder.websiteView.setVisibility(View.GONE);
                    }
                }

                else if(jobsItem.isAd()) {
                    // Image ads show only a Glide-loaded picture; the link in mURL is opened by
                    // the fragment's click handler.
                    AdItem adItem = (AdItem) jobsItem;
                    convertView = inflater.inflate(R.layout.layout_ad,parent, false);
                    ImageView imageView = convertView.findViewById(R.id.iv_ad_home);

                    String strImgPath = adItem.mImage;
                    Glide.with(context)
                            .load(strImgPath)
                            .into(imageView);
                }

                else if(jobsItem.isNativeAd()) {
                    // A new AdLoader and request are made each time this row is built, so
                    // scrolling the row away and back loads another ad into a new frame.
                    convertView = inflater.inflate(R.layout.layout_native_ad_frame,parent, false);
                    FrameLayout adFrame = convertView.findViewById(R.id.ad_frame);
                        AdLoader adLoader = new AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
                            .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                                @Override
                                public void onNativeAdLoaded(NativeAd nativeAd) {
                                    Log.i("Job Adapter", "Native ad loaded");

                                    // Runs after getView has returned, so the ad view is added to
                                    // the frame captured for this row when it was built.
                                    NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.layout_native_ad, parent, false);
                                    ImageView mainIv = adView.findViewById(R.id.ad_app_icon);
                                    NativeAd.Image icon = nativeAd.getIcon();
                                    // Without an icon the image becomes INVISIBLE rather than
                                    // GONE, so the layout keeps its space.
                                    if (icon == null) {
                                        mainIv.setVisibility(View.INVISIBLE);
                                    } else {
                                        mainIv.setImageDrawable(icon.getDrawable());
                                        mainIv.setVisibility(View.VISIBLE);
                                    }

                                    TextView headlineTV = adView.findViewById(R.id.ad_headline);
                                    headlineTV.setText(nativeAd.getHeadline());

                                    TextView mainBodyTV = adView.findViewById(R.id.ad_body);
                                    mainBodyTV.setText(nativeAd.getBody());

                                    // Headline, body and icon views are registered with the ad
                                    // view before setNativeAd, so the SDK can track impressions
                                    // and clicks on them.
                                    adView.setHeadlineView(headlineTV);
                                    adView.setBodyView(mainBodyTV);

                                    adView.setIconView(mainIv);
                                    adView.setNativeAd(nativeAd);
                                    adFrame.addView(adView);
                                }
                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    // A failed load is only logged and the frame stays empty.
                                    Log.i("Job Adapter", "Native ad failed to load " + adError);
                                }
                            })
                            .withNativeAdOptions(new NativeAdOptions.Builder()
                                    .build())
                            .build();

                    // Loading starts here and getView returns the empty frame at once; the ad
                    // fills it later.
                    adLoader.loadAd(new AdRequest.Builder().build());
                }
            }
        }
        return convertView;
    }

    /**
     * Plain holder for a job row's child views.
     */
    static class jobHolder {
        TextView titleView;
        TextView companyView;
        ImageView iconView;
        TextView URLView;
        TextView ExpDateView;
        ImageView websiteView;
        TextView idView;
    }

    /**
     * Margins are in pixels; if the view's layout params do not support margins, nothing changes.
     */
    private void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            // requestLayout makes the new margins take effect.
            v.requestLayout();
        }
    }
}
