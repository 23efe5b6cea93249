// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called members only.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * What the stand-in serves. An ad unit id whose path holds "nofill" has nothing to serve and gets a
 * no-fill error; any other gets an ad of the kind its path names ("banner", "custom", "native"),
 * made from the request. Answers come on the main looper, as the real SDK's do.
 */
public final class StandInAdService {
    public static final String DOMAIN = "com.google.android.gms.ads";

    /** The request the stand-in answered last, so a host can see what it was sent. */
    public static volatile AdRequest lastRequest;
    /** The ad or banner view the stand-in served last. */
    public static volatile Object lastServed;

    private StandInAdService() {}

    static boolean hasFill(String adUnitId) {
        return adUnitId != null && !adUnitId.isEmpty() && !adUnitId.contains("nofill");
    }

    static LoadAdError noFill(String adUnitId) {
        return new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill for " + adUnitId + ".", DOMAIN, new ResponseInfo(null, null));
    }

    static ResponseInfo responseInfo(String adUnitId) {
        return new ResponseInfo(new AdapterResponseInfo("Stand-in ad network", 12L), "stand-in group for " + adUnitId);
    }

    static void fill(BaseAdView view, String adUnitId) {
        view.fill(adUnitId);
    }

    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
