/*
 * Common type for list rows, each reporting which kind of row it is.
 */
package com.melmedor.app;

public interface JobsList {


    boolean isItem();

    boolean isAd();

    boolean isHeader();

    boolean isNativeAd();
}
