// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called members only.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A banner: shows a plain labelled box once loaded; a click on it is reported to the listener. */
public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private ResponseInfo responseInfo;
    private OnPaidEventListener onPaidEventListener;
    private final VideoController videoController = new VideoController(false);
    private boolean paused;

    protected BaseAdView(Context context) {
        super(context);
        setOnClickListener(view -> { if (adListener != null) adListener.onAdClicked(); });
    }

    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public AdSize getAdSize() { return adSize; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public VideoController getVideoController() { return videoController; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }
    public boolean isPaused() { return paused; }
    public void pause() { paused = true; }
    public void resume() { paused = false; }
    public void destroy() { removeAllViews(); adListener = null; }

    protected void load(AdRequest request) {
        StandInAdService.lastRequest = request;
        String unit = adUnitId;
        StandInAdService.post(() -> {
            AdListener listener = adListener;
            if (!StandInAdService.hasFill(unit)) {
                if (listener != null) listener.onAdFailedToLoad(StandInAdService.noFill(unit));
                return;
            }
            fill(unit);
            if (listener != null) listener.onAdLoaded();
            // The paid event follows the ad being shown, in a later task than the load.
            StandInAdService.post(() -> {
                if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(new AdValue(AdValue.PrecisionType.ESTIMATED, "USD", 1500L));
            });
        });
    }

    /** Shows the banner for [unit] at once, as an ad that the loader has already answered with. */
    void fill(String unit) {
        responseInfo = StandInAdService.responseInfo(unit);
        removeAllViews();
        TextView label = new TextView(getContext());
        label.setText("Banner ad " + (adSize == null ? "" : adSize + " ") + "for " + unit);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
