// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called members only.
package com.google.android.gms.ads;

public final class VideoOptions {
    public final boolean customControlsRequested;
    public final boolean startMuted;

    private VideoOptions(Builder builder) {
        customControlsRequested = builder.customControlsRequested;
        startMuted = builder.startMuted;
    }

    public static final class Builder {
        private boolean customControlsRequested;
        private boolean startMuted = true;
        public Builder setCustomControlsRequested(boolean requested) { customControlsRequested = requested; return this; }
        public Builder setStartMuted(boolean muted) { startMuted = muted; return this; }
        public VideoOptions build() { return new VideoOptions(this); }
    }
}
