package com.melmedor.app;

import com.google.gson.annotations.SerializedName;

/**
 * A date header row, read by Gson from a "results" element of type "date".
 */
public class Header implements JobsList {
    @SerializedName("date")
    public String mHeader;

    @Override
    public boolean isItem() {
        return false;
    }

    @Override
    public boolean isAd() {
        return false;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public boolean isNativeAd() {
        return false;
    }
}
