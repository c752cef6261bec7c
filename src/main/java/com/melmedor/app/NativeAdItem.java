/*
 * A JobsList entry that marks a native ad slot: isNativeAd returns true and the other three flags
 * return false.
 */
package com.melmedor.app;

public class NativeAdItem implements JobsList {

    @Override
    public boolean isAd() {
        return false;
    }

    @Override
    public boolean isNativeAd() {
        return true;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isItem() {
        return false;
    }
}
