/*
 * Links a view's layout callback to AdController's two static alignment steps for one
 * AdViewHolder. It holds the controller and the holder until the first layout change arrives.
 */
package com.torsano.modules.ads.media;

import android.view.View;

import com.torsano.modules.ads.views.AdViewHolder;

// One-shot listener: aligns the AdChoices views after the first layout pass.
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final AdViewHolder callback;
    public final AdController owner;

    public LayoutChangeListener(AdController nativeAdLayoutController, AdViewHolder adViewHolder) {
        this.owner = nativeAdLayoutController;
        this.callback = adViewHolder;
    }

    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The listener unregisters itself before aligning, so no later layout, even one that these
        // alignment calls cause, reaches it again. Clip alignment runs first, then the alignment
        // that uses the controller.
        view.removeOnLayoutChangeListener(this);
        AdController nativeAdLayoutController = this.owner;
        AdViewHolder adViewHolder = this.callback;
        nativeAdLayoutController.alignClipAdChoices(adViewHolder);
        nativeAdLayoutController.alignAdChoices(this.callback);
    }
}
