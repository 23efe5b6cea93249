// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called members only.
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();
    private final AdapterResponseInfo loaded;
    private final Bundle responseExtras = new Bundle();

    public ResponseInfo(AdapterResponseInfo loaded, String mediationGroupName) {
        this.loaded = loaded;
        if (mediationGroupName != null) responseExtras.putString("mediation_group_name", mediationGroupName);
    }

    public String getResponseId() { return responseId; }
    public AdapterResponseInfo getLoadedAdapterResponseInfo() { return loaded; }
    /**
     * Lists only the loaded adapter, or none; the real SDK lists every ad source its mediation
     * waterfall tried.
     */
    public List<AdapterResponseInfo> getAdapterResponses() { return loaded == null ? Collections.emptyList() : Collections.singletonList(loaded); }
    public Bundle getResponseExtras() { return responseExtras; }
}
