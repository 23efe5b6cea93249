/*
 * Listens to a native ad request for clicks and failures. A click forwards the ad's response ID to
 * the native ads manager. A failure is logged and turned into a `StorytellerAdLoadError`. The
 * response ID reference and the completion flag are supplied by the caller, so this listener works
 * alongside `NativeAdHandler`, which fills in the ID.
 */
package com.torsano.modules.ads.admob

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.modules.ads.StorytellerAdMobModule
import com.torsano.modules.ads.mappers.AdResponseMapper
import com.torsano.modules.ads.mappers.LoadAdErrorMapper
import com.torsano.modules.ads.logger.DelegatingLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal class NativeAdListener(
  private val responseIdRef: Ref.ObjectRef<String?>,
  private val module: StorytellerAdMobModule,
  private val completed: AtomicBoolean,
  private val adUnitId: String,
  private val onLoadError: (StorytellerAdLoadError) -> Unit
) : AdListener() {

  override fun onAdClicked() {
    super.onAdClicked()
    // Clicks are dropped until the response ID has been stored in the shared reference.
    val responseId = responseIdRef.element ?: return

    val manager = module.nativeAdsManagerLazy.get()
    DelegatingLogger.instance.info("Ad clicked")

    // `emitAdClicked` runs in the manager's own coroutine scope because this callback cannot suspend.
    manager.scope.launch {
      manager.emitAdClicked(responseId)
    }
  }

  override fun onAdFailedToLoad(loadAdError: LoadAdError) {
    super.onAdFailedToLoad(loadAdError)
    // A failure is reported only if this call flips the caller's flag; if another holder of the
    // flag already set it, the error is ignored.
    if (!completed.compareAndSet(false, true)) {
      DelegatingLogger.instance.warn("Ignoring duplicate AdMob native ad error callback")
      return
    }

    DelegatingLogger.instance.warn("Failed to load AdMob native ad, error: ${LoadAdErrorMapper.describeLoadError(loadAdError)}")
    val rawAdResponseInfo =
      AdResponseMapper.toAdResponseInfo(adUnitId, loadAdError.responseInfo, module.googleAdSource.analyticsValue)
    onLoadError(
      StorytellerAdLoadError(
        code = loadAdError.code,
        domain = loadAdError.domain,
        message = loadAdError.message,
        responseInfo = rawAdResponseInfo
      )
    )
  }
}
