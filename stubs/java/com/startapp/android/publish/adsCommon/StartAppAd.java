// Stand-in for the StartApp ad SDK, an ad service that is not rebuilt here: no ad server is
// reachable, so showAd shows nothing.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {
    public static void disableSplash() {
    }

    public static boolean showAd(Context context) {
        return false;
    }
}
