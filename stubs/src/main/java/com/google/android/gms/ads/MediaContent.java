// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called members only.
package com.google.android.gms.ads;

public class MediaContent {
    private final VideoController videoController;
    private final float aspectRatio;
    private final float duration;

    public MediaContent(boolean hasVideo, float aspectRatio, float duration) {
        this.videoController = new VideoController(hasVideo);
        this.aspectRatio = aspectRatio;
        this.duration = duration;
    }

    public boolean hasVideoContent() { return videoController.hasVideoContent(); }
    public float getAspectRatio() { return aspectRatio; }
    public float getDuration() { return duration; }
    public VideoController getVideoController() { return videoController; }
}
