package com.melmedor.app;

import com.google.gson.annotations.SerializedName;

/**
 * A job, tender or scholarship row, read by Gson from a "results" element of type "item".
 */
public class Job implements JobsList {
    @SerializedName("id")
    public String mID;
    @SerializedName("title")
    public String mTitle;
    @SerializedName("company")
    public String mCompany;
    @SerializedName("url")
    public String mURL;
    @SerializedName("logo")
    public String mLogo;
    @SerializedName("website")
    public String mWebsite;
    @SerializedName("exp_date")
    public String mExpDate;
    /**
     * The item's own category: jobs, tenders or scholarships. "type" is the row kind.
     */
    @SerializedName("category")
    public String mType;

    @Override
    public boolean isItem() {
        return true;
    }

    @Override
    public boolean isAd() {
        return false;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isNativeAd() {
        return false;
    }
}
