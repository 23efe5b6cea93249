/*
 * Supplies Storyteller with AdMob native and banner ads, keeping one module per string key that is
 * built on first use and bound to two lazily created helpers. A caller gets an instance with
 * getInstance and configures ad unit providers and targeting through init. Each ad request then
 * checks that the AdContext is active and resolves ad unit ids from the request info. It tries a
 * primary unit and, when one exists, a single fallback of the other format. Native ads load
 * through an AdLoader whose ad callback and listener share a loaded flag and an ad reference,
 * while banners are launched on the module's main-thread scope. Every request carries the client
 * key-value pairs as AdMob network extras unless ad tracking is turned off globally.
 */
package com.torsano.modules.ads

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import androidx.annotation.Keep
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.torsano.Storyteller
import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot
import com.torsano.domain.ads.ports.StorytellerAdRequestTrackingModule
import com.torsano.domain.ads.ports.StorytellerGoogleAdSource
import com.torsano.domain.entities.StorytellerUserActivity
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.modules.ads.admob.AdMobModuleFactory
import com.torsano.modules.ads.admob.AdUnit
import com.torsano.modules.ads.admob.AdUnitType
import com.torsano.modules.ads.admob.BannerAdLoader
import com.torsano.modules.ads.admob.DefaultNativeAdUnitProvider
import com.torsano.modules.ads.admob.NativeAdHandler
import com.torsano.modules.ads.admob.NativeAdListener
import com.torsano.modules.ads.cache.CacheFactoryHolder
import com.torsano.modules.ads.cache.ConcurrentMapHolder
import com.torsano.modules.ads.logger.AndroidLogger
import com.torsano.modules.ads.logger.DelegatingLogger
import com.torsano.modules.ads.logger.NoOpLogger
import com.torsano.modules.ads.media.NativeAdLayoutController
import com.torsano.modules.ads.media.ViewFactoryHolder
import dagger.Lazy
import dagger.internal.DoubleCheck
import dagger.internal.InstanceFactory
import dagger.internal.Preconditions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Loads AdMob native and banner ads for Storyteller.
 */
@Singleton
@Keep
class StorytellerAdMobModule @Inject internal constructor(
    private val applicationContext: Context,
) : StorytellerAdRequestTrackingModule {
    override val googleAdSource = StorytellerGoogleAdSource.ADMOB

    /**
     * Assigned only by bind, which initInstance calls before the instance is published, so
     * instances from getInstance always have these set; reading them on an unbound instance throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var bannerAdsManagerLazy: Lazy<ConcurrentMapHolder>
    internal lateinit var nativeAdsManagerLazy: Lazy<NativeAdLayoutController>

    /**
     * Runs banner loading and native ad handling on the main thread; the SupervisorJob keeps one
     * failed child coroutine from cancelling the scope or its other children.
     */
    @JvmField
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * These five settings are replaced together by init; until init runs, native requests use
     * DefaultNativeAdUnitProvider and no banner or bottom banner unit is available.
     */
    private var nativeAdUnit: (StorytellerAdRequestInfo) -> String? = DefaultNativeAdUnitProvider
    private var enableBannerAdPriority: Boolean = false
    private var bannerAdUnit: ((StorytellerAdRequestInfo) -> String)? = null
    private var bottomBannerAdUnit: ((StorytellerAdRequestInfo) -> String)? = null
    private var clientKeyValuePairs: () -> Map<String, String> = { emptyMap() }

    @Keep
    companion object {
        /**
         * Used by getInstance when the caller passes no key or a null key.
         */
        const val DEFAULT_KEY = "default"

        /**
         * Called only inside getInstance's synchronized block after the map lookup missed, so each
         * key is built at most once.
         */
        private fun initInstance(
            applicationContext: Context,
            key: String,
        ): StorytellerAdMobModule {
            // Builds the module's dependency graph
            val context = Preconditions.checkNotNull(applicationContext)
            Preconditions.checkBuilderRequirement(context, Context::class.java)
            val contextFactory = InstanceFactory.create(context)
            // DoubleCheck.provider memoizes the first get(), so each provider here yields a single
            // shared object for this graph.
            val moduleProvider = DoubleCheck.provider<StorytellerAdMobModule>(AdMobModuleFactory(contextFactory))
            val bannerAdsManagerProvider = DoubleCheck.provider<ConcurrentMapHolder>(CacheFactoryHolder.factory)
            val nativeAdsManagerProvider = DoubleCheck.provider<NativeAdLayoutController>(ViewFactoryHolder.factory)
            val instance = moduleProvider.get()
            // Binding happens before the instance is stored in the map, so no other caller can
            // receive a module whose lateinit helpers are still unset.
            instance.bind(DoubleCheck.lazy<ConcurrentMapHolder>(bannerAdsManagerProvider), DoubleCheck.lazy<NativeAdLayoutController>(nativeAdsManagerProvider))
            instances[key] = instance
            DelegatingLogger.info("StorytellerAdMobModule instance initialized")
            return instance
        }

        /**
         * Holds one module per key; a second key gets its own module with its own configuration
         * and scope.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instances: MutableMap<String, StorytellerAdMobModule> = ConcurrentHashMap()

        /**
         * The context is used only when the key has no instance yet; later calls with the same key
         * return the existing module and ignore the context they pass.
         */
        @Keep
        fun getInstance(
            applicationContext: Context,
            key: String? = DEFAULT_KEY,
            enableDebugLogging: Boolean = true,
        ): StorytellerAdMobModule {
            val instanceKey = key ?: DEFAULT_KEY
            // Double-checked lookup: the unsynchronized read serves the common case, and the
            // second read inside the lock stops two threads from both building a module for a new
            // key.
            val instance =
                instances[instanceKey] ?: synchronized(this) {
                    instances[instanceKey] ?: initInstance(applicationContext, instanceKey)
                }

            // Set the appropriate logger (Android or NoOp)
            val logger = if (enableDebugLogging) AndroidLogger() else NoOpLogger()
            DelegatingLogger.delegate = logger

            return instance
        }
    }

    internal fun bind(
        bannerAdsManagerLazy: Lazy<ConcurrentMapHolder>,
        nativeAdsManagerLazy: Lazy<NativeAdLayoutController>,
    ) {
        this.bannerAdsManagerLazy = bannerAdsManagerLazy
        this.nativeAdsManagerLazy = nativeAdsManagerLazy
    }

    /**
     * Initialize the StorytellerAdMobModule with global configuration
     * 
     * @param nativeAdUnit Function that provides the ad unit ID for native ads based on the request info
     * @param bannerAdUnit Optional function that provides the ad unit ID for banner ads. If null, banner fallback is disabled
     * @param bottomBannerAdUnit Optional function that provides the ad unit ID for the bottom anchored banner
     * @param enableBannerAdPriority If true, prefer banner ads over native ads (default: false, native preferred)
     * @param keyValuePairs Function that provides key-value pairs for ad targeting
     */
    fun init(
        nativeAdUnit: (StorytellerAdRequestInfo) -> String,
        bannerAdUnit: ((StorytellerAdRequestInfo) -> String)? = null,
        bottomBannerAdUnit: ((StorytellerAdRequestInfo) -> String)? = null,
        enableBannerAdPriority: Boolean = false,
        keyValuePairs: () -> Map<String, String> = { emptyMap() },
    ) {
        // Every argument overwrites the stored value, so calling init again without bannerAdUnit
        // or bottomBannerAdUnit clears a previously set provider and resets banner priority to
        // false.
        this.nativeAdUnit = nativeAdUnit
        this.enableBannerAdPriority = enableBannerAdPriority
        this.bannerAdUnit = bannerAdUnit
        this.bottomBannerAdUnit = bottomBannerAdUnit
        this.clientKeyValuePairs = keyValuePairs
        DelegatingLogger.info("StorytellerAdMobModule initialized (banner priority enabled: $enableBannerAdPriority, banner fallback available: ${bannerAdUnit != null})")
    }

    /**
     * Plain request without tracking: passes a no-op onAdRequested so the shared path needs no
     * null checks.
     */
    override fun getAd(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onAdFallbackRequest: (StorytellerAdLoadError) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        getAdInternal(
            adContext = adContext,
            adRequestInfo = adRequestInfo,
            onAdRequested = {},
            onComplete = onComplete,
            onAdFallbackRequest = onAdFallbackRequest,
            onError = onError,
        )
    }

    /**
     * The slot is not used; this overload behaves exactly like the one without a slot.
     */
    override fun getAd(
        adContext: AdContext,
        slot: AdSlot,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onAdFallbackRequest: (StorytellerAdLoadError) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        getAd(
            adContext = adContext,
            adRequestInfo = adRequestInfo,
            onComplete = onComplete,
            onAdFallbackRequest = onAdFallbackRequest,
            onError = onError,
        )
    }

    /**
     * The slot is ignored here as well; onAdRequested receives the ad unit id of each attempt, so
     * it can fire twice when a fallback is tried.
     */
    override fun getAdWithRequestTracking(
        adContext: AdContext,
        slot: AdSlot,
        adRequestInfo: StorytellerAdRequestInfo,
        onAdRequested: (String) -> Unit,
        onComplete: (StorytellerAd) -> Unit,
        onAdFallbackRequest: (StorytellerAdLoadError) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        getAdInternal(
            adContext = adContext,
            adRequestInfo = adRequestInfo,
            onAdRequested = onAdRequested,
            onComplete = onComplete,
            onAdFallbackRequest = onAdFallbackRequest,
            onError = onError,
        )
    }

    /**
     * Bottom banners never fall back to another format, so this path has no onAdFallbackRequest
     * callback.
     */
    override fun getBottomBannerAd(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        getBottomBannerAdInternal(
            adContext = adContext,
            adRequestInfo = adRequestInfo,
            onAdRequested = {},
            onComplete = onComplete,
            onError = onError,
        )
    }

    override fun getBottomBannerAdWithRequestTracking(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onAdRequested: (String) -> Unit,
        onComplete: (StorytellerAd) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        getBottomBannerAdInternal(
            adContext = adContext,
            adRequestInfo = adRequestInfo,
            onAdRequested = onAdRequested,
            onComplete = onComplete,
            onError = onError,
        )
    }

    override fun onUserActivityOccurred(
        type: StorytellerUserActivity.EventType,
        data: StorytellerUserActivity,
    ) {
        // User activity is not used by this module
    }

    /**
     * Returns the client key-value pairs provider, or an empty provider if ad tracking is disabled.
     */
    private fun getClientKeyValuePairs(): () -> Map<String, String> {
        // The tracking flag is read on every call, so changing it takes effect on the next request
        // without calling init again.
        return if (!Storyteller.eventTrackingOptions.enableAdTracking) {
            { emptyMap() }
        } else {
            clientKeyValuePairs
        }
    }

    /**
     * Internal implementation of getAd that supports both regular and request-tracked ad requests.
     */
    private fun getAdInternal(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onAdRequested: (String) -> Unit,
        onComplete: (StorytellerAd) -> Unit,
        onAdFallbackRequest: (StorytellerAdLoadError) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        // Requests for a context that is no longer active fail at once through onError, without
        // invoking any ad unit provider.
        if (!adContext.isActive()) {
            val errorMessage = "Skipping AdMob ad request because AdContext is no longer active"
            DelegatingLogger.warn(errorMessage)
            onError.invoke(StorytellerAdLoadError(message = errorMessage))
            return
        }

        val nativeAdUnitId = nativeAdUnit.invoke(adRequestInfo)
        if (nativeAdUnitId == null) {
            val error = "AdMob ad unit id is not set"
            DelegatingLogger.warn(error)
            onError.invoke(StorytellerAdLoadError(message = error))
            return
        }

        // The banner provider is invoked even when banner priority is off, because the banner unit
        // can still serve as the native fallback.
        val bannerAdUnitId = bannerAdUnit?.invoke(adRequestInfo)

        // Determine ad loading order based on priority setting
        val adUnits =
            if (enableBannerAdPriority && bannerAdUnitId != null) {
                // Banner first, native fallback
                listOf(
                    AdUnit(type = AdUnitType.BANNER, adUnitId = bannerAdUnitId),
                    AdUnit(type = AdUnitType.NATIVE, adUnitId = nativeAdUnitId),
                )
            } else {
                // Native first (default), banner fallback if available
                listOfNotNull(
                    AdUnit(type = AdUnitType.NATIVE, adUnitId = nativeAdUnitId),
                    bannerAdUnitId?.let { AdUnit(type = AdUnitType.BANNER, adUnitId = it) },
                )
            }

        // Example: with priority on and both providers set, the list is [BANNER, NATIVE] and the
        // banner loads first. With priority on but no banner provider, the list is [NATIVE] and
        // fallback is null. With priority off and a banner provider, the list is [NATIVE, BANNER].
        // The list always holds at least the native unit, so first() cannot fail.
        val primary = adUnits.first()
        val fallback = adUnits.getOrNull(1)

        // Dispatches one attempt to the loader for its format; the inline banner path needs no
        // request info because its size comes from the screen.
        fun loadAttempt(
            attempt: AdUnit,
            onFailure: (StorytellerAdLoadError) -> Unit,
        ) {
            when (attempt.type) {
                AdUnitType.NATIVE ->
                    loadNativeAd(
                        adContext = adContext,
                        adUnitId = attempt.adUnitId,
                        adRequestInfo = adRequestInfo,
                        onAdRequested = onAdRequested,
                        onComplete = onComplete,
                        onError = onFailure,
                    )
                AdUnitType.BANNER ->
                    loadInlineBannerAd(
                        adContext = adContext,
                        adUnitId = attempt.adUnitId,
                        onAdRequested = onAdRequested,
                        onComplete = onComplete,
                        onError = onFailure,
                    )
            }
        }

        // The primary's failure handler decides whether to retry; the fallback gets onError
        // directly, so there are never more than two attempts.
        loadAttempt(
            attempt = primary,
            onFailure = { error ->
                if (fallback != null) {
                    // The caller is told about the primary's error before the fallback request
                    // starts, and at most once per getAd call.
                    onAdFallbackRequest.invoke(error)
                    DelegatingLogger.info(
                        "${primary.type} ad failed (${error.message}), trying ${fallback.type} " +
                            "fallback with ad unit: ${fallback.adUnitId}",
                    )
                    loadAttempt(
                        attempt = fallback,
                        onFailure = onError,
                    )
                } else {
                    // With no fallback configured, the primary's error goes straight to the
                    // caller.
                    onError.invoke(error)
                }
            },
        )
    }

    private fun loadNativeAd(
        adContext: AdContext,
        adUnitId: String,
        adRequestInfo: StorytellerAdRequestInfo,
        onAdRequested: (String) -> Unit,
        onComplete: (StorytellerAd) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        DelegatingLogger.info("Requesting AdMob native ad with ad unit id: $adUnitId")

        // Start-muted mirrors the context's mute state at the moment of the request; a later mute
        // change does not affect this ad.
        val videoOptions =
            VideoOptions
                .Builder()
                .setCustomControlsRequested(true)
                .setStartMuted(adContext.isMuted())
                .build()

        val nativeAdOptions =
            NativeAdOptions
                .Builder()
                .setVideoOptions(videoOptions)
                .build()

        // Set by the first native ad that passes the active check. It is shared with the listener
        // so both sides know whether an ad was delivered.
        val onAdSuccessfullyLoaded = AtomicBoolean(false)
        // Shared between the ad handler and the ad listener
        val nativeAdRef = Ref.ObjectRef<String?>()

        val adLoader =
            AdLoader
                .Builder(applicationContext, adUnitId)
                .forNativeAd { ad: NativeAd ->
                    if (!adContext.isActive()) {
                        // A late ad for an inactive context is destroyed and this path calls
                        // neither onComplete nor the loaded flag, so it cannot block a later ad.
                        val error = "Dropping AdMob native ad because AdContext is inactive"
                        DelegatingLogger.warn(error)
                        ad.destroy()
                        return@forNativeAd
                    }

                    // compareAndSet lets only the first delivered ad through; any further callback
                    // for the same loader destroys its ad instead of completing twice.
                    if (!onAdSuccessfullyLoaded.compareAndSet(false, true)) {
                        val error = "Ignoring duplicate AdMob native ad callback"
                        DelegatingLogger.warn(error)
                        ad.destroy()
                        return@forNativeAd
                    }
                    // Processing of the accepted ad moves onto the module's main-thread scope, and
                    // onComplete is handed to that handler rather than called here.
                    scope.launch {
                        NativeAdHandler(
                            adContext = adContext,
                            ad = ad,
                            responseIdRef = nativeAdRef,
                            module = this@StorytellerAdMobModule,
                            info = adRequestInfo,
                            adUnitId = adUnitId,
                            onAdCreated = onComplete,
                        ).handle()
                    }
                }.withAdListener(
                    NativeAdListener(
                        responseIdRef = nativeAdRef,
                        module = this,
                        completed = onAdSuccessfullyLoaded,
                        adUnitId = adUnitId,
                        onLoadError = onError,
                    ),
                ).withNativeAdOptions(nativeAdOptions)
                .build()

        // Built per attempt, so the key-value provider is evaluated again for each request,
        // including a fallback.
        val adRequest = buildAdRequest()
        // onAdRequested fires after the loader is fully built and just before loadAd, once per
        // attempt.
        onAdRequested.invoke(adUnitId)
        adLoader.loadAd(adRequest)
    }

    private fun loadInlineBannerAd(
        adContext: AdContext,
        adUnitId: String,
        onAdRequested: (String) -> Unit,
        onComplete: (StorytellerAd) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        DelegatingLogger.info("Requesting AdMob inline banner ad with ad unit id: $adUnitId")
        // Inline banners are sized from the current screen on every request, unlike the fixed-size
        // bottom banner.
        loadBannerAd(
            adContext = adContext,
            adUnitId = adUnitId,
            adSize = calculateAdaptiveBannerSize(adContext.context),
            onAdRequested = onAdRequested,
            onComplete = onComplete,
            onError = onError,
        )
    }

    private fun getBottomBannerAdInternal(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onAdRequested: (String) -> Unit,
        onComplete: (StorytellerAd) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        if (!adContext.isActive()) {
            val errorMessage = "Skipping AdMob bottom banner request because AdContext is no longer active"
            DelegatingLogger.warn(errorMessage)
            onError.invoke(StorytellerAdLoadError(message = errorMessage))
            return
        }

        // The bottom banner provider is optional; a null provider or a provider returning null
        // ends the request with onError before anything is loaded.
        val bottomBannerAdUnitId = bottomBannerAdUnit?.invoke(adRequestInfo)
        if (bottomBannerAdUnitId == null) {
            val error = "AdMob bottom banner ad unit is not configured"
            DelegatingLogger.warn(error)
            onError.invoke(StorytellerAdLoadError(message = error))
            return
        }

        DelegatingLogger.info("Requesting AdMob bottom banner ad with ad unit id: $bottomBannerAdUnitId")
        // The bottom banner always uses a fixed 320 by 50 size, whatever the screen dimensions.
        loadBannerAd(
            adContext = adContext,
            adUnitId = bottomBannerAdUnitId,
            adSize = AdSize(320, 50),
            onAdRequested = onAdRequested,
            onComplete = onComplete,
            onError = onError,
        )
    }

    private fun loadBannerAd(
        adContext: AdContext,
        adUnitId: String,
        adSize: AdSize,
        onAdRequested: (String) -> Unit,
        onComplete: (StorytellerAd) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        // Banner loading runs as a coroutine on the main-thread scope; this method returns before
        // the ad is requested.
        scope.launch {
            BannerAdLoader(
                adContext = adContext,
                onLoadError = onError,
                module = this@StorytellerAdMobModule,
                onRequest = onAdRequested,
                adUnitId = adUnitId,
                adSize = adSize,
                onAdCreated = onComplete,
            ).load()
        }
    }

    /**
     * Public so other loaders can build requests with the same targeting; with tracking disabled
     * or no pairs it returns a request with no extras.
     */
    fun buildAdRequest(): AdRequest {
        // The first call returns the provider function and the second call invokes it to get the
        // current map.
        val keyValuePairs = getClientKeyValuePairs()()
        return if (keyValuePairs.isNotEmpty()) {
            // Build with AdMob extras bundle if KV pairs exist
            val adMobExtras =
                Bundle().apply {
                    // Example: a map of {"team" to "home"} becomes a Bundle with the string extra
                    // team=home, attached as AdMob adapter network extras.
                    keyValuePairs.forEach { (key, value) ->
                        putString(key, value)
                    }
                }
            AdRequest
                .Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, adMobExtras)
                .build()
        } else {
            AdRequest.Builder().build()
        }
    }

    /**
     * Example, phone at density 2.625 with 1080 by 1837 pixels: width is 411 dp and height is 699
     * dp. The effective height is 699, and 699 × 0.46153846 truncates to 322, which is below 411.
     * The result is a portrait inline adaptive banner 322 dp wide.
     */
    private fun calculateAdaptiveBannerSize(context: Context): AdSize {
        val density = context.resources.displayMetrics.density
        // Converting pixels to dp with toInt truncates, so 1080 / 2.625 = 411.43 becomes 411.
        val screenWidthDp = (context.resources.displayMetrics.widthPixels / density).toInt()
        val screenHeightDp = (context.resources.displayMetrics.heightPixels / density).toInt()

        // Check if device is tablet based on smallest screen width
        val isTablet = context.resources.configuration.smallestScreenWidthDp >= 600

        // On tablets the shorter side is used, so in landscape 1280 by 800 dp the height is 800
        // and the width becomes 369 instead of following the longer edge. Phones use the raw
        // height in both orientations.
        val effectiveHeightDp =
            if (isTablet) {
                minOf(screenWidthDp, screenHeightDp)
            } else {
                screenHeightDp
            }

        // Card width scaled from the effective height, capped at the screen width
        val targetCardWidth = minOf((effectiveHeightDp * 0.46153846f).toInt(), screenWidthDp)

        // The adaptive call chooses the banner height for the given width; only the width is
        // computed here.
        return AdSize.getPortraitInlineAdaptiveBannerAdSize(context, targetCardWidth)
    }
}
