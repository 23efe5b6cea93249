// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called members only.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.AdListener;
import java.util.Map;
import java.util.WeakHashMap;

/** Which listener hears the clicks of each ad a loader served. */
public final class NativeAds {
    private static final Map<Object, AdListener> LISTENERS = new WeakHashMap<>();

    private NativeAds() {}

    public static synchronized void served(Object ad, AdListener listener) {
        if (listener != null) LISTENERS.put(ad, listener);
    }

    static synchronized void clicked(Object ad) {
        AdListener listener = LISTENERS.get(ad);
        if (listener != null) listener.onAdClicked();
    }
}
