// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called members only.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAdService;

/**
 * A native ad made from its ad unit id: a video when the id names "video", else an image; no call
 * to action when it names "nocta".
 */
public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {
        private final Drawable drawable;
        private final Uri uri;

        public Image(Drawable drawable, Uri uri) {
            this.drawable = drawable;
            this.uri = uri;
        }

        public Drawable getDrawable() { return drawable; }
        public Uri getUri() { return uri; }
    }

    private final String headline;
    private final String body;
    private final String callToAction;
    private final Image icon;
    private final MediaContent mediaContent;
    private final ResponseInfo responseInfo;
    private OnPaidEventListener onPaidEventListener;
    private boolean destroyed;

    public NativeAd(String adUnitId, ResponseInfo responseInfo) {
        boolean video = adUnitId.contains("video");
        this.headline = (video ? "Video" : "Image") + " ad from " + adUnitId;
        this.body = "A native ad the stand-in served for " + adUnitId;
        this.callToAction = adUnitId.contains("nocta") ? null : "Learn more";
        this.icon = new Image(new ColorDrawable(Color.rgb(0xF5, 0x7C, 0x00)), Uri.parse("https://ads.example/icon.png"));
        this.mediaContent = new MediaContent(video, video ? 9f / 16f : 16f / 9f, video ? 15.5f : 0f);
        this.responseInfo = responseInfo;
    }

    public String getHeadline() { return headline; }
    public String getBody() { return body; }
    public String getCallToAction() { return callToAction; }
    public Image getIcon() { return icon; }
    public MediaContent getMediaContent() { return mediaContent; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }
    public boolean isDestroyed() { return destroyed; }
    public void destroy() { destroyed = true; }

    /** What the SDK does when the ad's impression is recorded: it reports the ad's revenue. */
    public void recordImpression() {
        StandInAdService.post(() -> {
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(new AdValue(AdValue.PrecisionType.PRECISE, "USD", 2500L));
        });
    }
}
