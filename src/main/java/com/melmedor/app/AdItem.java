package com.melmedor.app;

import com.google.gson.annotations.SerializedName;

/**
 * An image ad row, read by Gson from a "results" element of type "ad". A tap opens mURL.
 */
public class AdItem implements JobsList {
    @SerializedName("image")
    public String mImage;
    @SerializedName("url")
    public String mURL;

    @Override
    public boolean isItem() {
        return false;
    }

    @Override
    public boolean isAd() {
        return true;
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
