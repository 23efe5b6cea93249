// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called members only.
package com.google.android.gms.ads;

/** Plays nothing: keeps the state a player would have and calls the lifecycle callbacks. */
public class VideoController {
    public static final int PLAYBACK_STATE_UNKNOWN = 0;
    public static final int PLAYBACK_STATE_PLAYING = 1;
    public static final int PLAYBACK_STATE_PAUSED = 2;
    public static final int PLAYBACK_STATE_ENDED = 3;

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoPlay() {}
        public void onVideoPause() {}
        public void onVideoEnd() {}
        public void onVideoMute(boolean isMuted) {}
    }

    private final boolean hasVideo;
    private boolean customControlsEnabled;
    private boolean muted = true;
    private int playbackState = PLAYBACK_STATE_UNKNOWN;
    private VideoLifecycleCallbacks callbacks;

    public VideoController(boolean hasVideo) { this.hasVideo = hasVideo; }

    /**
     * What the loader's video options ask of the player: the start mute state, and custom controls
     * where the creative allows them.
     */
    void applyOptions(VideoOptions options, boolean creativeAllowsCustomControls) {
        customControlsEnabled = hasVideo && options.customControlsRequested && creativeAllowsCustomControls;
        muted = options.startMuted;
    }

    public boolean hasVideoContent() { return hasVideo; }
    public boolean isCustomControlsEnabled() { return customControlsEnabled; }
    public boolean isMuted() { return muted; }
    public int getPlaybackState() { return playbackState; }
    public VideoLifecycleCallbacks getVideoLifecycleCallbacks() { return callbacks; }
    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) { this.callbacks = callbacks; }

    public void play() {
        if (!hasVideo || playbackState == PLAYBACK_STATE_PLAYING) return;
        playbackState = PLAYBACK_STATE_PLAYING;
        if (callbacks != null) callbacks.onVideoPlay();
    }

    public void pause() {
        if (playbackState != PLAYBACK_STATE_PLAYING) return;
        playbackState = PLAYBACK_STATE_PAUSED;
        if (callbacks != null) callbacks.onVideoPause();
    }

    public void mute(boolean mute) {
        if (muted == mute) return;
        muted = mute;
        if (callbacks != null) callbacks.onVideoMute(mute);
    }

    /** What the player does when the video reaches its end. */
    public void end() {
        playbackState = PLAYBACK_STATE_ENDED;
        if (callbacks != null) callbacks.onVideoEnd();
    }
}
