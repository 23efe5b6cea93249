// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called members only.
package com.google.android.gms.ads.nativead;

import android.net.Uri;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A custom native format ad made from its ad unit id: a video creative when the id names "video",
 * else an image one, with a web click-through.
 */
public class NativeCustomFormatAd {
    public interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    public interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }

    public static final class DisplayOpenMeasurement {
        public View view;
        public boolean started;

        public void setView(View view) { this.view = view; }
        public boolean start() { started = view != null; return started; }
    }

    private final Map<String, CharSequence> texts = new HashMap<>();
    private final Map<String, NativeAd.Image> images = new HashMap<>();
    private final DisplayOpenMeasurement openMeasurement = new DisplayOpenMeasurement();
    private final OnCustomClickListener clickListener;
    public final List<String> clickedAssets = new ArrayList<>();
    public int impressions;
    public boolean destroyed;

    public NativeCustomFormatAd(String adUnitId, OnCustomClickListener clickListener) {
        this.clickListener = clickListener;
        String base = "https://ads.example" + (adUnitId.startsWith("/") ? "" : "/") + adUnitId;
        boolean video = adUnitId.contains("video");
        texts.put("AdvertiserName", "Stand-in advertiser");
        texts.put("CreativeType", video ? "video" : "image");
        texts.put("ClickType", "web");
        texts.put("ClickURL", base + "/landing");
        texts.put("TrackingURL", base + "/impression");
        texts.put("ClickThroughCTA", "Shop now");
        texts.put("PlayStoreId", "com.example.store");
        if (video) texts.put("VideoURL", base + "/video.mp4");
        else images.put("Image", new NativeAd.Image(null, Uri.parse(base + "/image.png")));
    }

    public CharSequence getText(String assetName) { return texts.get(assetName); }
    public NativeAd.Image getImage(String assetName) { return images.get(assetName); }
    public DisplayOpenMeasurement getDisplayOpenMeasurement() { return openMeasurement; }
    /**
     * Only counts, in a public field; the real SDK reports the impression to the ad server.
     */
    public void recordImpression() { impressions++; }
    public void destroy() { destroyed = true; }

    /**
     * Only logs the asset name and calls the listener; with none set nothing opens, whereas the
     * real SDK then handles the click-through itself.
     */
    public void performClick(String assetName) {
        clickedAssets.add(assetName);
        if (clickListener != null) clickListener.onCustomClick(this, assetName);
    }
}
