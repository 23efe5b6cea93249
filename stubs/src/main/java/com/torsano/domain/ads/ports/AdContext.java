// Stand-in for the host SDK's ad context: what the host knows about the place an ad is asked for.
// Java getters, so that both `isActive` and `isActive()` read it from Kotlin; the host sets the rest.
package com.torsano.domain.ads.ports;

import android.app.Activity;
import android.content.Context;

import com.torsano.domain.entities.theme.builders.UiTheme;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.JobKt;

public class AdContext {
    private final Context context;
    private final CompletableJob cancellationSignal = JobKt.Job(null);
    private Activity activity;
    private boolean active = true;
    private boolean muted;
    private boolean forStories = true;
    private String storyId = "story-1";
    private String pageId = "page-1";
    private UiTheme.Theme uiTheme = new UiTheme.Theme();

    public AdContext(Context context) {
        this.context = context;
    }

    public Context getContext() { return context; }
    public CompletableJob getCancellationSignal() { return cancellationSignal; }
    public Activity getActivity() { return activity; }
    public void setActivity(Activity activity) { this.activity = activity; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public boolean isMuted() { return muted; }
    public void setMuted(boolean muted) { this.muted = muted; }
    public boolean isForStories() { return forStories; }
    public void setForStories(boolean forStories) { this.forStories = forStories; }
    public String getStoryId() { return storyId; }
    public void setStoryId(String storyId) { this.storyId = storyId; }
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public UiTheme.Theme getUiTheme() { return uiTheme; }
    public void setUiTheme(UiTheme.Theme uiTheme) { this.uiTheme = uiTheme; }
}
