// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called members only.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAds;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

/**
 * Loads one ad for an ad unit. It answers with the kind the ad unit id names among those asked for:
 * "banner" a banner, "custom" a custom format ad, "native" a native ad; else with no fill. A video
 * creative whose id names "nocontrols" does not allow custom controls.
 */
public final class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) { this.builder = builder; }

    public void loadAd(AdRequest request) {
        Builder b = builder;
        StandInAdService.lastRequest = request;
        StandInAdService.post(() -> {
            String unit = b.adUnitId;
            if (!StandInAdService.hasFill(unit)) {
                if (b.adListener != null) b.adListener.onAdFailedToLoad(StandInAdService.noFill(unit));
            } else if (b.bannerListener != null && unit.contains("banner")) {
                AdManagerAdView view = new AdManagerAdView(b.context);
                view.setAdUnitId(unit);
                // Only the first requested size is set in this stub, whereas the SDK may serve an
                // ad in any of the sizes passed to forAdManagerAdView.
                if (b.bannerSizes.length > 0) view.setAdSize(b.bannerSizes[0]);
                view.setAdListener(b.adListener);
                StandInAdService.fill(view, unit);
                StandInAdService.lastServed = view;
                b.bannerListener.onAdManagerAdViewLoaded(view);
            } else if (b.customFormatListener != null && unit.contains("custom")) {
                NativeCustomFormatAd ad = new NativeCustomFormatAd(unit, b.customClickListener);
                StandInAdService.lastServed = ad;
                b.customFormatListener.onCustomFormatAdLoaded(ad);
            } else if (b.nativeListener != null && unit.contains("native")) {
                NativeAd ad = new NativeAd(unit, StandInAdService.responseInfo(unit));
                if (b.nativeAdOptions != null && b.nativeAdOptions.videoOptions != null) ad.getMediaContent().getVideoController().applyOptions(b.nativeAdOptions.videoOptions, !unit.contains("nocontrols"));
                NativeAds.served(ad, b.adListener);
                StandInAdService.lastServed = ad;
                b.nativeListener.onNativeAdLoaded(ad);
            } else if (b.adListener != null) {
                b.adListener.onAdFailedToLoad(StandInAdService.noFill(unit));
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private OnAdManagerAdViewLoadedListener bannerListener;
        private AdSize[] bannerSizes = new AdSize[0];
        private NativeCustomFormatAd.OnCustomFormatAdLoadedListener customFormatListener;
        private NativeCustomFormatAd.OnCustomClickListener customClickListener;
        private AdListener adListener;
        private NativeAdOptions nativeAdOptions;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) { nativeListener = listener; return this; }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... sizes) {
            bannerListener = listener;
            bannerSizes = sizes;
            return this;
        }

        /**
         * formatId is ignored and a later call replaces the listeners in this stub, unlike the
         * SDK, which keeps a listener per custom format id.
         */
        public Builder forCustomFormatAd(String formatId, NativeCustomFormatAd.OnCustomFormatAdLoadedListener listener,
                                         NativeCustomFormatAd.OnCustomClickListener clickListener) {
            customFormatListener = listener;
            customClickListener = clickListener;
            return this;
        }

        public Builder withAdListener(AdListener listener) { adListener = listener; return this; }
        public Builder withNativeAdOptions(NativeAdOptions options) { nativeAdOptions = options; return this; }
        /**
         * The options are dropped in this stub; the SDK applies them to the banner views it loads.
         */
        public Builder withAdManagerAdViewOptions(AdManagerAdViewOptions options) { return this; }
        public AdLoader build() { return new AdLoader(this); }
    }
}
