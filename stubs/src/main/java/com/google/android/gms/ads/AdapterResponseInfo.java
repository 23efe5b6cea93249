// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called members only.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdapterResponseInfo {
    private final String adSourceName;
    private final long latencyMillis;

    public AdapterResponseInfo(String adSourceName, long latencyMillis) {
        this.adSourceName = adSourceName;
        this.latencyMillis = latencyMillis;
    }

    public String getAdSourceName() { return adSourceName; }
    public String getAdSourceId() { return adSourceName.toLowerCase().replace(' ', '-'); }
    public String getAdSourceInstanceName() { return adSourceName + " (default)"; }
    public String getAdSourceInstanceId() { return getAdSourceId() + "-1"; }
    public long getLatencyMillis() { return latencyMillis; }
    public Bundle getCredentials() { return new Bundle(); }
}
