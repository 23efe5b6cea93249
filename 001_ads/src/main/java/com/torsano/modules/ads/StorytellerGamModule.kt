/*
 * Loads Google Ad Manager ads for the Storyteller SDK and routes user activity on custom-format
 * ads to tracking tasks. getInstance builds one module per key and wires its lazy dependencies
 * through bind. Publishers then call an init overload to supply the ad unit resolver, template
 * ids, key-value pairs, publisher-provided id and request builder hook. Each request checks that
 * the AdContext is active, resolves an ad unit id, builds an AdLoader and merges client and
 * tracking key-value pairs into the request. It fires onAdRequested just before loading. Native
 * and banner results go to binder coroutines on the module scope, while custom-format ads are
 * mapped in place and cached so later click, fade and dismiss events can find them.
 */
package com.torsano.modules.ads

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.torsano.Storyteller
import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.entities.StorytellerCustomNativeTemplateIds
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot
import com.torsano.domain.ads.ports.StorytellerAdProviderCapability
import com.torsano.domain.ads.ports.StorytellerAdRequestTrackingModule
import com.torsano.domain.ads.ports.StorytellerGoogleAdSource
import com.torsano.domain.entities.StorytellerUserActivity
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.modules.ads.admob.AdRequests
import com.torsano.modules.ads.admob.BottomBannerAdListener
import com.torsano.modules.ads.admob.GamAdListener
import com.torsano.modules.ads.admob.GamModuleFactory
import com.torsano.modules.ads.admob.NativeAdBinder
import com.torsano.modules.ads.banner.BannerAdBindingLambda
import com.torsano.modules.ads.banner.BottomBannerAdBindingLambda
import com.torsano.modules.ads.banner.GamRequestLoader
import com.torsano.modules.ads.registry.RegistryHolder
import com.torsano.modules.ads.registry.RegistryMap
import com.torsano.modules.ads.customformat.ActionFactoryHolder
import com.torsano.modules.ads.customformat.AdCache
import com.torsano.modules.ads.customformat.AdTrackingParams
import com.torsano.modules.ads.customformat.ClearAdsTask
import com.torsano.modules.ads.customformat.CoroutineScopeHolder
import com.torsano.modules.ads.customformat.CustomNativeAdsManagerProvider
import com.torsano.modules.ads.customformat.ImageClickTask
import com.torsano.modules.ads.customformat.ImpressionTask
import com.torsano.modules.ads.customformat.MeasurementStartTask
import com.torsano.modules.ads.customformat.MeasurementViewTask
import com.torsano.modules.ads.customformat.ModelFactoryHolder
import com.torsano.modules.ads.customformat.ActionBuilder.buildAction
import com.torsano.modules.ads.customformat.toTrimmedString
import com.torsano.modules.ads.logger.AndroidLogger
import com.torsano.modules.ads.logger.DelegatingLogger as Logger
import com.torsano.modules.ads.logger.NoOpLogger
import com.torsano.modules.ads.media.NativeAdLayoutController
import com.torsano.modules.ads.media.ViewFactoryHolder
import com.torsano.modules.ads.mappers.AdResponseMapper
import com.torsano.remote.ads.StorytellerAdTrackingPixel
import dagger.Lazy
import dagger.internal.DoubleCheck
import dagger.internal.InstanceFactory
import dagger.internal.Preconditions
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * There is one instance per key in the companion's instances map. The injected constructor takes
 * only the application context. The lateinit dependencies stay unset until bind runs, so a request
 * or activity call on an instance that was never bound throws UninitializedPropertyAccessException
 * when it first reads one of them.
 */
@Keep
@Singleton
class StorytellerGamModule
    @Inject
    constructor(
        private val applicationContext: Context,
    ) : StorytellerAdRequestTrackingModule, StorytellerAdProviderCapability {
        override val adProvider: Storyteller.StorytellerAdProvider = Storyteller.StorytellerAdProvider.GAM

        // Its analyticsValue is written into the adResponseInfo of every custom-format ad this
        // module maps.
        override val googleAdSource: StorytellerGoogleAdSource = StorytellerGoogleAdSource.GAM

        // Dependencies
        internal lateinit var bannerAdsManagerLazy: Lazy<RegistryMap>
        // The custom-format load callback and onUserActivityOccurred both read the cache through
        // this same Lazy. Because DoubleCheck.lazy memoizes, they see one AdCache instance per
        // module once it is resolved.
        private lateinit var customNativeAdsManagerLazy: Lazy<AdCache>
        // Kept internal, like bannerAdsManagerLazy and kvpProvider, so code outside this class in
        // the same module can reach it through the instance passed to the binders and listeners.
        internal lateinit var nativeAdsManagerLazy: Lazy<NativeAdLayoutController>
        // Its buildTrackingParams result is appended after the client pairs in every request. On a
        // duplicate key the tracking value replaces the client value.
        internal lateinit var kvpProvider: Lazy<AdTrackingParams>

        // Publisher configuration
        private var adUnitId: String? = null
        // The default returns null, so before any init call resolveAdUnitId falls through to
        // adUnitId.
        private var adUnit: (StorytellerAdRequestInfo) -> String? = { null }
        // While this is null, both the stories and clips template ids resolve to an empty string,
        // and no custom-format ad is registered on the loader.
        private var templateIds: StorytellerCustomNativeTemplateIds? = null
        // While this is null, every bottom banner request ends in onError with "Bottom banner ad
        // unit is not configured" and never loads.
        private var bottomBannerAdUnit: ((StorytellerAdRequestInfo) -> String?)? = null

        // The getter rereads enableAdTracking on every access. If ad tracking is turned off at
        // runtime, requests send an empty client map without discarding the stored lambda, and
        // turning it back on restores the lambda. The private setter means only init replaces it.
        var clientKeyValuePairs: () -> Map<String, String> = { mapOf() }
            get() = if (!Storyteller.eventTrackingOptions.enableAdTracking) ({ mapOf() }) else field
            private set

        // This uses the same tracking gate as clientKeyValuePairs. With ad tracking disabled, the
        // getter yields a lambda returning null, so AdRequests.buildRequest receives null whatever
        // init stored.
        var publisherProvidedId: () -> String? = { null }
            get() = if (!Storyteller.eventTrackingOptions.enableAdTracking) ({ null }) else field
            private set

        // Passed as the builder hook to AdRequests.buildRequest, together with the request info,
        // for both standard and bottom banner requests. The default does nothing.
        var configureAdRequestBuilder: (StorytellerAdRequestInfo, AdManagerAdRequest.Builder) -> Unit = { _, _ -> }
            private set

        /**
         * When non-null, this selects the asynchronous path in loadGamRequest. The two init families
         * keep the pair exclusive: each family sets one configurer and resets the other.
         */
        @JvmField
        internal var configureAsyncAdRequestBuilder: ((StorytellerAdRequestInfo, AdManagerAdRequest.Builder, StorytellerAdRequestEnrichmentCompletion<AdManagerAdRequest.Builder>) -> Unit)? = null

        // Binder coroutines run on the main dispatcher. The SupervisorJob keeps one failing binder
        // from cancelling the scope, which would otherwise make every later launch on it a no-op.
        private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

        // This must run before any ad or user-activity call because it fills the lateinit fields.
        // initInstance calls it right after creating the module and before registering it.
        internal fun bind(
            customNativeAdsManagerLazy: Lazy<AdCache>,
            bannerAdsManagerLazy: Lazy<RegistryMap>,
            nativeAdsManagerLazy: Lazy<NativeAdLayoutController>,
            kvpProvider: Lazy<AdTrackingParams>,
        ) {
            this.customNativeAdsManagerLazy = customNativeAdsManagerLazy
            this.bannerAdsManagerLazy = bannerAdsManagerLazy
            this.nativeAdsManagerLazy = nativeAdsManagerLazy
            this.kvpProvider = kvpProvider
        }

        // The shorter overloads all delegate to the six-argument init, filling a missing
        // publisherProvidedId with a null-returning lambda and a missing builder hook with a
        // no-op. Any call replaces every setting, so an omitted argument resets that setting to
        // its default rather than keeping an earlier value.
        fun init(
            adUnit: (adRequestInfo: StorytellerAdRequestInfo) -> String,
            templateIds: StorytellerCustomNativeTemplateIds? = null,
            keyValuePairs: () -> Map<String, String> = { mapOf() },
            bottomBannerAdUnit: ((adRequestInfo: StorytellerAdRequestInfo) -> String)? = null,
        ) {
            init(
                adUnit = adUnit,
                templateIds = templateIds,
                keyValuePairs = keyValuePairs,
                bottomBannerAdUnit = bottomBannerAdUnit,
                publisherProvidedId = { null },
                configureAdRequestBuilder = { _, _ -> },
            )
        }

        // This variant takes a request builder hook but no publisher-provided id, which is reset
        // to return null.
        fun init(
            adUnit: (adRequestInfo: StorytellerAdRequestInfo) -> String,
            templateIds: StorytellerCustomNativeTemplateIds? = null,
            keyValuePairs: () -> Map<String, String> = { mapOf() },
            bottomBannerAdUnit: ((adRequestInfo: StorytellerAdRequestInfo) -> String)? = null,
            configureAdRequestBuilder: (
                StorytellerAdRequestInfo,
                AdManagerAdRequest.Builder,
            ) -> Unit,
        ) {
            init(
                adUnit = adUnit,
                templateIds = templateIds,
                keyValuePairs = keyValuePairs,
                bottomBannerAdUnit = bottomBannerAdUnit,
                publisherProvidedId = { null },
                configureAdRequestBuilder = configureAdRequestBuilder,
            )
        }

        // This variant takes a publisher-provided id but no builder hook, which is reset to a
        // no-op.
        fun init(
            adUnit: (adRequestInfo: StorytellerAdRequestInfo) -> String,
            templateIds: StorytellerCustomNativeTemplateIds? = null,
            keyValuePairs: () -> Map<String, String> = { mapOf() },
            bottomBannerAdUnit: ((adRequestInfo: StorytellerAdRequestInfo) -> String)? = null,
            publisherProvidedId: () -> String?,
        ) {
            init(
                adUnit = adUnit,
                templateIds = templateIds,
                keyValuePairs = keyValuePairs,
                bottomBannerAdUnit = bottomBannerAdUnit,
                publisherProvidedId = publisherProvidedId,
                configureAdRequestBuilder = { _, _ -> },
            )
        }

        // Stores every setting without validating it. keyValuePairs, publisherProvidedId and the
        // ad unit resolvers are invoked on each request, not here, so they may return different
        // values from one request to the next.
        fun init(
            adUnit: (adRequestInfo: StorytellerAdRequestInfo) -> String,
            templateIds: StorytellerCustomNativeTemplateIds? = null,
            keyValuePairs: () -> Map<String, String> = { mapOf() },
            bottomBannerAdUnit: ((adRequestInfo: StorytellerAdRequestInfo) -> String)? = null,
            publisherProvidedId: () -> String?,
            configureAdRequestBuilder: (
                StorytellerAdRequestInfo,
                AdManagerAdRequest.Builder,
            ) -> Unit,
        ) {
            this.adUnit = adUnit
            this.templateIds = templateIds
            // The assignment goes through the private setter. The enableAdTracking gate applies
            // only when the property is read, so the stored lambda is kept even while tracking is
            // off.
            this.clientKeyValuePairs = keyValuePairs
            this.publisherProvidedId = publisherProvidedId
            this.bottomBannerAdUnit = bottomBannerAdUnit
            this.configureAdRequestBuilder = configureAdRequestBuilder
            // Clearing the async configurer makes loadGamRequest build and load immediately, with no
            // wait for a completion call.
            this.configureAsyncAdRequestBuilder = null
        }

        fun init(
            adUnit: (StorytellerAdRequestInfo) -> String?,
            templateIds: StorytellerCustomNativeTemplateIds? = null,
            keyValuePairs: () -> Map<String, String> = { emptyMap() },
            bottomBannerAdUnit: ((StorytellerAdRequestInfo) -> String?)? = null,
            configureAdRequestBuilder: (
                StorytellerAdRequestInfo,
                AdManagerAdRequest.Builder,
                StorytellerAdRequestEnrichmentCompletion<AdManagerAdRequest.Builder>
            ) -> Unit
        ) {
            // The three-argument lambda type routes this call to the asynchronous full init, again
            // without a publisher id.
            init(
                adUnit,
                templateIds,
                keyValuePairs,
                bottomBannerAdUnit,
                { null },
                configureAdRequestBuilder
            )
        }

        fun init(
            adUnit: (StorytellerAdRequestInfo) -> String?,
            templateIds: StorytellerCustomNativeTemplateIds? = null,
            keyValuePairs: () -> Map<String, String> = { emptyMap() },
            bottomBannerAdUnit: ((StorytellerAdRequestInfo) -> String?)? = null,
            publisherProvidedId: () -> String?,
            configureAdRequestBuilder: (
                StorytellerAdRequestInfo,
                AdManagerAdRequest.Builder,
                StorytellerAdRequestEnrichmentCompletion<AdManagerAdRequest.Builder>
            ) -> Unit
        ) {
            this.adUnit = adUnit
            this.templateIds = templateIds
            this.clientKeyValuePairs = keyValuePairs
            this.publisherProvidedId = publisherProvidedId
            this.bottomBannerAdUnit = bottomBannerAdUnit
            // The sync configurer is reset to a no-op; loadGamRequest chooses the async path from the
            // non-null field set on the next line.
            this.configureAdRequestBuilder = { _, _ -> }
            this.configureAsyncAdRequestBuilder = configureAdRequestBuilder
        }


        // returns an adUnitId to be used for ad requests by
        // first checking for a dynamic id and falling back to the static id
        // if neither is provided, the user probably hasn't initialized the module
        internal fun resolveAdUnitId(adRequestInfo: StorytellerAdRequestInfo): String? {
            // first check for a dynamic id
            return adUnit(adRequestInfo) ?:
            // fall back to the static id
            adUnitId
        }

        // When no bottom banner resolver was given, this returns null, and
        // getBottomBannerAdInternal then reports an error instead of building a loader.
        internal fun resolveBottomBannerAdUnitId(adRequestInfo: StorytellerAdRequestInfo): String? =
            bottomBannerAdUnit?.invoke(adRequestInfo)

        // Public entry without request tracking: onAdRequested is a no-op, so the caller learns
        // nothing between validation and load.
        override fun getAd(
            adContext: AdContext,
            adRequestInfo: StorytellerAdRequestInfo,
            onComplete: (ad: StorytellerAd) -> Unit,
            onAdFallbackRequest: (error: StorytellerAdLoadError) -> Unit,
            onError: (error: StorytellerAdLoadError) -> Unit,
        ) {
            getAdInternal(
                adContext = adContext,
                adRequestInfo = adRequestInfo,
                onAdRequested = {},
                onComplete = onComplete,
                onError = onError,
            )
        }

        // This interface override forwards to the public getAd above and so takes the same
        // untracked path.
        override fun getAd(
            adContext: AdContext,
            slot: AdSlot,
            adRequestInfo: StorytellerAdRequestInfo,
            onComplete: (ad: StorytellerAd) -> Unit,
            onAdFallbackRequest: (error: StorytellerAdLoadError) -> Unit,
            onError: (error: StorytellerAdLoadError) -> Unit,
        ) {
            getAd(
                adContext = adContext,
                adRequestInfo = adRequestInfo,
                onComplete = onComplete,
                onAdFallbackRequest = onAdFallbackRequest,
                onError = onError,
            )
        }

        // Follows the same path as getAd, except that onAdRequested receives the resolved ad unit
        // id just before loadAd. It is never called when the request stops early because of an
        // inactive context or a missing ad unit id.
        override fun getAdWithRequestTracking(
            adContext: AdContext,
            slot: AdSlot,
            adRequestInfo: StorytellerAdRequestInfo,
            onAdRequested: (adUnitId: String) -> Unit,
            onComplete: (ad: StorytellerAd) -> Unit,
            onAdFallbackRequest: (error: StorytellerAdLoadError) -> Unit,
            onError: (error: StorytellerAdLoadError) -> Unit,
        ) {
            getAdInternal(
                adContext = adContext,
                adRequestInfo = adRequestInfo,
                onAdRequested = onAdRequested,
                onComplete = onComplete,
                onError = onError,
            )
        }

        // Only ads found in the custom-format cache by adId get tracking tasks, so activity for
        // native or banner ads that were never stored there is ignored. Every tracking launch also
        // requires enableAdTracking. The dismiss check at the end runs regardless of adId and
        // tracking settings. For example, FADE_IN with a cached ad, a null adView and tracking on
        // launches only ImpressionTask.
        override fun onUserActivityOccurred(
            type: StorytellerUserActivity.EventType,
            data: StorytellerUserActivity,
        ) {
            // Resolving the Lazy here creates the AdCache on first use, even when the event turns
            // out to be a no-op.
            val manager = customNativeAdsManagerLazy.get()
            val adId = data.adId
            if (adId != null) {
                when (type) {
                    StorytellerUserActivity.EventType.STARTED_PLAYING_AD -> {
                        // Lookups hit only ads stored in ads by the custom-format callback in
                        // getAdInternal. An unknown id, or one cleared by a dismiss, makes the event a
                        // no-op.
                        manager.ads[adId]?.let { ad ->
                            if (Storyteller.eventTrackingOptions.enableAdTracking) {
                                // Fire-and-forget on the tracking scope. The event handler returns
                                // before the impression is recorded, and nothing here waits for it.
                                manager.tracker.scope.launch { ImpressionTask(ad).run() }
                            }
                        }
                    }

                    // Opening needs the view, because measurement is attached to it with setView
                    // before start(). Without a view, nothing is started.
                    StorytellerUserActivity.EventType.OPENED_AD -> {
                        val adView = data.adView
                        if (adView != null) {
                            manager.ads[adId]?.let { ad ->
                                if (Storyteller.eventTrackingOptions.enableAdTracking) {
                                    manager.tracker.scope.launch { MeasurementStartTask(ad, adView).run() }
                                }
                            }
                        }
                    }

                    StorytellerUserActivity.EventType.CLICKED_AD -> {
                        manager.ads[adId]?.let { ad ->
                            if (Storyteller.eventTrackingOptions.enableAdTracking) {
                                // Tracking tasks launch on the tracker's own scope, not on the
                                // module's main scope, so they are not tied to binder coroutines.
                                manager.tracker.scope.launch { ImageClickTask(ad).run() }
                            }
                        }
                    }

                    // For FADE_IN, an impression is launched whenever the ad is cached, and
                    // measurement start additionally requires a non-null adView.
                    StorytellerUserActivity.EventType.FADE_IN -> {
                        val adView = data.adView
                        manager.ads[adId]?.let { ad ->
                            if (Storyteller.eventTrackingOptions.enableAdTracking) {
                                manager.tracker.scope.launch { ImpressionTask(ad).run() }
                            }
                            if (adView != null) {
                                if (Storyteller.eventTrackingOptions.enableAdTracking) {
                                    manager.tracker.scope.launch { MeasurementStartTask(ad, adView).run() }
                                }
                            }
                        }
                    }

                    // For FADE_OUT, only the measurement view task runs, and only when both the
                    // adView and the cached ad are present.
                    StorytellerUserActivity.EventType.FADE_OUT -> {
                        val adView = data.adView
                        if (adView != null) {
                            manager.ads[adId]?.let { ad ->
                                if (Storyteller.eventTrackingOptions.enableAdTracking) {
                                    manager.tracker.scope.launch { MeasurementViewTask(ad, adView).run() }
                                }
                            }
                        }
                    }

                    else -> {
                        // no-op
                    }
                }
            }
            // Any of the three dismiss events launches ClearAdsTask on the manager's scope. This
            // happens even with a null adId or with ad tracking disabled.
            if (type == StorytellerUserActivity.EventType.DISMISSED_AD || type == StorytellerUserActivity.EventType.DISMISSED_STORY || type == StorytellerUserActivity.EventType.DISMISSED_CLIP) {
                manager.scope.launch { ClearAdsTask(manager).run() }
            }
        }

        // Untracked bottom banner entry; onAdRequested is a no-op.
        override fun getBottomBannerAd(
            adContext: AdContext,
            adRequestInfo: StorytellerAdRequestInfo,
            onComplete: (ad: StorytellerAd) -> Unit,
            onError: (error: StorytellerAdLoadError) -> Unit,
        ) {
            getBottomBannerAdInternal(
                adContext = adContext,
                adRequestInfo = adRequestInfo,
                onAdRequested = {},
                onComplete = onComplete,
                onError = onError,
            )
        }

        // Tracked bottom banner entry; onAdRequested receives the bottom banner ad unit id just
        // before loadAd.
        override fun getBottomBannerAdWithRequestTracking(
            adContext: AdContext,
            adRequestInfo: StorytellerAdRequestInfo,
            onAdRequested: (adUnitId: String) -> Unit,
            onComplete: (ad: StorytellerAd) -> Unit,
            onError: (error: StorytellerAdLoadError) -> Unit,
        ) {
            getBottomBannerAdInternal(
                adContext = adContext,
                adRequestInfo = adRequestInfo,
                onAdRequested = onAdRequested,
                onComplete = onComplete,
                onError = onError,
            )
        }

        // Shared body of both standard getAd paths. It checks for an inactive context first and a
        // missing ad unit id second. Each failure reports through onError and returns before any
        // loader is built or onAdRequested fires.
        private fun getAdInternal(
            adContext: AdContext,
            adRequestInfo: StorytellerAdRequestInfo,
            onAdRequested: (adUnitId: String) -> Unit,
            onComplete: (ad: StorytellerAd) -> Unit,
            onError: (error: StorytellerAdLoadError) -> Unit,
        ) {
            if (!adContext.isActive) {
                Logger.warn("Skipping GAM request because AdContext is no longer active")
                onError(
                    StorytellerAdLoadError(
                        message = "Skipping GAM request because AdContext is no longer active",
                    ),
                )
                return
            }

            Logger.info("Requesting Standard ad")
            // resolve the ad unit id
            val resolvedAdUnitId = resolveAdUnitId(adRequestInfo)
            if (resolvedAdUnitId == null) {
                // log and return an error if the ad unit id is not set
                val errorMessage = "Ad unit id is not set"
                Logger.warn(errorMessage)
                onError(StorytellerAdLoadError(message = errorMessage))
                return
            }

            // Native video starts muted when the context is muted, with custom controls requested.
            val videoOptions =
                VideoOptions.Builder()
                    .setCustomControlsRequested(true)
                    .setStartMuted(adContext.isMuted)
                    .build()

            // The banner size is recomputed on every request from the current display metrics, so
            // it follows rotation.
            val adSize = getAdSize(adContext.context)
            val adOptions =
                NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build()

            // custom native template id for stories or clips
            val templateId =
                (if (adContext.isForStories) templateIds?.stories else templateIds?.clips)?.trim() ?: ""

            // Example: with isForStories true and templateIds.stories set to " abc ", the id trims
            // to "abc". A null templateIds, or a null or whitespace-only entry, gives an empty id,
            // which is logged as "<blank>" and leaves the custom format unregistered.
            val displayedTemplate = if (templateId.isEmpty()) "<blank>" else templateId
            Logger.info(
                StringBuilder()
                    .append("Requesting an ad with template id: ")
                    .append(displayedTemplate)
                    .append(", ad unit id: ")
                    .append(resolvedAdUnitId)
                    .toString(),
            )

            // shared between the load callbacks and the ad listener
            val nativeAdResponseId = Ref.ObjectRef<String?>()
            // A fresh pair of mutable boxes is made per request. The native box goes to
            // NativeAdBinder and the banner box to BannerAdBindingLambda, and both go to
            // GamAdListener, so each side refers to the same slot while concurrent requests never
            // share one.
            val bannerAdResponseId = Ref.ObjectRef<String?>()

            // The loader accepts a native ad or an Ad Manager banner of adSize, and whichever
            // format is served triggers its callback. Each callback rechecks isActive because the
            // context can go inactive while the request is in flight. A dropped ad is destroyed,
            // and onComplete is never called for it.
            val adLoader =
                AdLoader.Builder(applicationContext, resolvedAdUnitId)
                    .forNativeAd { nativeAd ->
                        if (!adContext.isActive) {
                            Logger.warn("Dropping native ad because AdContext is inactive")
                            nativeAd.destroy()
                            return@forNativeAd
                        }

                        // launch in a coroutine to perform async operations
                        scope.launch {
                            NativeAdBinder(
                                    adContext,
                                    nativeAd,
                                    nativeAdResponseId,
                                    this@StorytellerGamModule,
                                    adRequestInfo,
                                    resolvedAdUnitId,
                                    onComplete,
                            ).bind()
                        }
                    }
                    .forAdManagerAdView({ bannerAdView ->
                        Logger.info("Banner ad loaded")
                        // This is the same inactive-context guard as for native ads. The banner
                        // view is destroyed before returning, so nothing holds it.
                        if (!adContext.isActive) {
                            Logger.warn("Dropping banner ad because AdContext is inactive")
                            bannerAdView.destroy()
                            return@forAdManagerAdView
                        }

                        // launch in a coroutine to perform async operations
                        scope.launch {
                            BannerAdBindingLambda(
                                    adContext,
                                    bannerAdView,
                                    bannerAdResponseId,
                                    this@StorytellerGamModule,
                                    resolvedAdUnitId,
                                    onComplete,
                                    adRequestInfo,
                            )()
                        }
                    }, adSize)
                    .withAdManagerAdViewOptions(
                        AdManagerAdViewOptions.Builder().build(),
                    )

            // Only attempt to load custom native formats if provided
            if (templateId.isNotEmpty()) {
                // AdLoader.Builder mutates itself and returns itself, so this call registers the
                // custom format on adLoader even though its result is not reassigned.
                adLoader
                    .forCustomFormatAd(
                        templateId,
                        { customFormatAd ->
                            Logger.info("Custom format ad loaded")
                            // Unlike native and banner ads, the custom-format ad is mapped
                            // directly inside the callback rather than in a coroutine on the
                            // module scope.
                            val manager = customNativeAdsManagerLazy.get()
                            val errorResponse: (String) -> Unit = { errorMessage ->
                                onError(StorytellerAdLoadError(message = errorMessage))
                            }

                            // The same adResponseInfo, built from the ad unit id and the GAM
                            // analytics value, is attached to both image and video ads.
                            val adResponseInfo =
                                AdResponseMapper.toAdResponseInfo(
                                    resolvedAdUnitId,
                                    null,
                                    googleAdSource.analyticsValue,
                                )
                            // A random UUID becomes both the StorytellerAd id and the cache key,
                            // so later user activity must carry this id for onUserActivityOccurred
                            // to find the ad.
                            val adId = UUID.randomUUID().toString()
                            // Asset values are trimmed strings and may be absent. Later checks
                            // treat a missing image, video or click type as null.
                            val advertiserName = customFormatAd.getText(ADVERTISER_NAME)?.toTrimmedString()
                            val imageUrl = customFormatAd.getImage(IMAGE)?.uri?.toTrimmedString()
                            val videoUrl = customFormatAd.getText(VIDEO_URL).toTrimmedString()
                            val clickType = customFormatAd.getText(CLICK_TYPE).toTrimmedString()
                            val clickUrl = customFormatAd.getText(CLICK_URL).toTrimmedString()
                            val playStoreId = customFormatAd.getText(PLAY_STORE_ID).toTrimmedString()
                            val clickCta = customFormatAd.getText(CLICK_CTA).toTrimmedString()
                            val trackingUrl = customFormatAd.getText(TRACKING_URL)?.toTrimmedString()

                            // There is at most one pixel. It is tied to OPENED_AD and added only
                            // when a TrackingURL asset is present.
                            val trackingPixels = ArrayList<StorytellerAdTrackingPixel>()
                            if (trackingUrl != null) {
                                trackingPixels.add(
                                    StorytellerAdTrackingPixel(StorytellerUserActivity.EventType.OPENED_AD, trackingUrl),
                                )
                            }
                            // The image ad takes priority. With both image and video present an
                            // image ad is built, and with neither the result is null and onError
                            // receives "Failed to map custom native ad". In both branches an
                            // action is built only when ClickType is non-empty; otherwise the ad
                            // has no action.
                            val mappedAd: StorytellerAd? =
                                when {
                                    // image check first, can be image only
                                    imageUrl != null ->
                                        StorytellerAd.createImageAd(
                                            adId,
                                            advertiserName,
                                            trackingPixels,
                                            imageUrl,
                                            action =
                                                if (!clickType.isNullOrEmpty()) {
                                                    buildAction(clickType, clickUrl, clickCta, playStoreId)
                                                } else {
                                                    null
                                                },
                                            adResponseInfo = adResponseInfo,
                                        )

                                    // fallback to video
                                    videoUrl != null ->
                                        StorytellerAd.createVideoAd(
                                            adId,
                                            advertiserName,
                                            trackingPixels,
                                            videoUrl,
                                            action =
                                                if (!clickType.isNullOrEmpty()) {
                                                    buildAction(clickType, clickUrl, clickCta, playStoreId)
                                                } else {
                                                    null
                                                },
                                            adResponseInfo = adResponseInfo,
                                        )

                                    // no constructible ad type matched
                                    else -> {
                                        null
                                    }
                                }

                            // The raw customFormatAd is cached under mappedAd.id, which equals
                            // adId, before onComplete runs. A caller that reacts to completion
                            // straight away can therefore already be matched by
                            // onUserActivityOccurred.
                            if (mappedAd != null) {
                                manager.ads[mappedAd.id] = customFormatAd
                                onComplete(mappedAd)
                            } else {
                                errorResponse("Failed to map custom native ad")
                            }
                        },
                        { clickedAd, assetName ->
                            Logger.info(
                                StringBuilder()
                                    .append("Click events are handled natively ")
                                    .append(clickedAd)
                                    .append(' ')
                                    .append(assetName)
                                    .toString(),
                            )
                        },
                    )
            }

            // build fixes the listener and native options. GamAdListener gets both response-id
            // boxes and onError, and the native options carry the video settings built above.
            val adLoaderInstance =
                adLoader
                    .withAdListener(
                        GamAdListener(
                            nativeAdResponseId,
                            bannerAdResponseId,
                            this,
                            resolvedAdUnitId,
                            onError,
                        ),
                    )
                    .withNativeAdOptions(adOptions)
                    .build()

            // configure ad request with key value pairs
            val kvPairs = clientKeyValuePairs() + kvpProvider.get().buildTrackingParams(adRequestInfo)
            // Right-hand entries win when the maps are merged. For example, client pairs {"a":"1"}
            // plus tracking pairs {"a":"2"} send a=2. Both lambdas are read now, so the current
            // tracking setting applies.
            // onAdRequested fires just before loadAd, so request tracking records the attempt even
            // if loading later fails through the listener.
            loadGamRequest(adContext, adRequestInfo, resolvedAdUnitId, kvPairs, publisherProvidedId(), onAdRequested, adLoaderInstance::loadAd)
        }

        /**
         * Builds the request and hands it to loadAd. The sync path does so right away on the caller's
         * thread. The async path first waits on the main scope for the host to finish enriching the
         * builder.
         */
        private fun loadGamRequest(
            adContext: AdContext,
            adRequestInfo: StorytellerAdRequestInfo,
            adUnitId: String,
            keyValuePairs: Map<String, String>,
            publisherProvidedId: String?,
            onAdRequested: (String) -> Unit,
            loadAd: (AdManagerAdRequest) -> Unit
        ) {
            // The configurer is read once into a local, so an init call made during a request cannot
            // switch this request between paths.
            val asyncConfigurer = configureAsyncAdRequestBuilder
            if (asyncConfigurer == null) {
                // Custom targeting is turned off here; the merged key-value pairs and the publisher id
                // passed in are what get applied.
                val adRequest = AdRequests.buildRequest(keyValuePairs, publisherProvidedId) { builder ->
                    configureAdRequestBuilder(adRequestInfo, builder)
                }
                // onAdRequested always fires just before loadAd, so callers see the ad unit id only
                // for requests that are really sent.
                onAdRequested(adUnitId)
                loadAd(adRequest)
                return
            }

            // The client enriches the request asynchronously before it is sent. The host's completion
            // decides the request: onSuccess sends its builder, onNoFill and onFailure the plain one.
            scope.launch {
                GamRequestLoader.load(
                    keyValuePairs,
                    publisherProvidedId,
                    adContext,
                    onAdRequested,
                    adUnitId,
                    loadAd,
                    asyncConfigurer,
                    adRequestInfo
                )
            }
        }

        // Dimensions are converted from pixels to dp and truncated by toInt. Example phone:
        // 1080x2340 px at density 2.625 gives 411x891 dp. The smallest width is below 600, so 891
        // is used, and 891 * 0.46153846 = 411.2 truncates to 411, which the min with the width
        // leaves at 411.
        private fun getAdSize(context: Context): AdSize {
            val displayMetrics = context.resources.displayMetrics
            val density = displayMetrics.density
            val adWidthPixels = context.resources.displayMetrics.widthPixels
            val adWidth = (adWidthPixels / density).toInt()
            var adHeight = (context.resources.displayMetrics.heightPixels / density).toInt()

            // On tablets, limit by the smaller screen dimension
            val displayHeight =
                if (context.resources.configuration.smallestScreenWidthDp >= 600) {
                    // Example tablet: 1600x2560 px at density 2 gives 800x1280 dp. The smallest
                    // width is 800, so displayHeight is 800, and 800 * 0.46153846 = 369.2
                    // truncates to 369, below the width of 800.
                    minOf(adWidth, adHeight)
                } else {
                    adHeight
                }

            // Take 6/13 of the height for the banner ad, capped to the screen width
            adHeight = minOf((displayHeight * 0.46153846f).toInt(), adWidth)

            // The capped value is passed as the int argument of
            // getPortraitInlineAdaptiveBannerAdSize together with the context.
            return AdSize.getPortraitInlineAdaptiveBannerAdSize(context, adHeight)
        }

        // The guards mirror getAdInternal: an inactive context, then a missing bottom banner ad
        // unit id, each ending in onError before any loader is built. Only Ad Manager banners are
        // accepted here, with no native or custom formats.
        private fun getBottomBannerAdInternal(
            adContext: AdContext,
            adRequestInfo: StorytellerAdRequestInfo,
            onAdRequested: (adUnitId: String) -> Unit,
            onComplete: (ad: StorytellerAd) -> Unit,
            onError: (error: StorytellerAdLoadError) -> Unit,
        ) {
            if (!adContext.isActive) {
                Logger.warn(
                    "Skipping bottom banner GAM request because AdContext is no longer active",
                )
                onError(
                    StorytellerAdLoadError(
                        message =
                            "Skipping bottom banner GAM request because AdContext is no longer active",
                    ),
                )
                return
            }

            val resolvedBottomBannerAdUnitId = resolveBottomBannerAdUnitId(adRequestInfo)
            if (resolvedBottomBannerAdUnitId == null) {
                val errorMessage = "Bottom banner ad unit is not configured"
                Logger.warn(errorMessage)
                onError(StorytellerAdLoadError(message = errorMessage))
                return
            }

            Logger.info(
                "Requesting bottom banner ad with ad unit id: $resolvedBottomBannerAdUnitId",
            )

            // One box is shared between BottomBannerAdBindingLambda and BottomBannerAdListener, and
            // it is fresh for every request.
            val bannerAdResponseId = Ref.ObjectRef<String?>()

            val adLoader =
                AdLoader.Builder(applicationContext, resolvedBottomBannerAdUnitId)
                    .forAdManagerAdView({ bannerAdView ->
                        Logger.info("Bottom banner ad loaded")
                        // The context may have gone inactive during the load. The banner is then
                        // destroyed and onComplete is never called.
                        if (!adContext.isActive) {
                            Logger.warn("Dropping bottom banner ad because AdContext is inactive")
                            bannerAdView.destroy()
                            return@forAdManagerAdView
                        }

                        scope.launch {
                            BottomBannerAdBindingLambda(
                                    adContext,
                                    bannerAdView,
                                    bannerAdResponseId,
                                    this@StorytellerGamModule,
                                    resolvedBottomBannerAdUnitId,
                                    onComplete,
                                    adRequestInfo,
                            )()
                        }
                    }, AdSize(300, 50), AdSize(320, 50))
                    .withAdListener(
                        BottomBannerAdListener(
                            bannerAdResponseId,
                            this,
                            resolvedBottomBannerAdUnitId,
                            onError,
                        ),
                    )
                    .build()

            // The merge matches the standard request, with tracking pairs overriding client pairs
            // on duplicate keys and the same enableAdTracking gate applying.
            val requestKeyValuePairs =
                clientKeyValuePairs() + kvpProvider.get().buildTrackingParams(adRequestInfo)
            // onAdRequested fires just before loadAd, so the attempt is reported even if the load
            // later fails.
            loadGamRequest(adContext, adRequestInfo, resolvedBottomBannerAdUnitId, requestKeyValuePairs, publisherProvidedId(), onAdRequested, adLoader::loadAd)
        }

        // Holds the custom-format asset keys, the instance registry and the factory that builds
        // and wires each keyed module.
        @Keep
        companion object {
            const val LONG_PRESS_THRESHOLD = 500

            // custom ad keys
            const val ADVERTISER_NAME = "AdvertiserName"
            const val CREATIVE_TYPE = "CreativeType"
            /**
             * These asset names are looked up on the custom-format ad. They must match the field
             * names of the Ad Manager template, or the lookups return nothing and mapping may
             * fail.
             */
            const val VIDEO_URL = "VideoURL"
            const val CLICK_URL = "ClickURL"
            const val TRACKING_URL = "TrackingURL"
            const val IMAGE = "Image"
            const val CLICK_TYPE = "ClickType"
            const val PLAY_STORE_ID = "PlayStoreId"
            const val CLICK_CTA = "ClickThroughCTA"

            /**
             * A static map of modules, each keeping a Context. The annotation suppresses the lint
             * warning about that.
             */
            @SuppressLint("StaticFieldLeak")
            @Volatile
            private var instances: MutableMap<String, StorytellerGamModule> = ConcurrentHashMap()

            const val DEFAULT_AD_DURATION = 5
            /**
             * getInstance uses this key when it is given null or no key.
             */
            const val DEFAULT_KEY = "default"

            // builds the dependency graph and registers the new instance under the key
            private fun initInstance(
                applicationContext: Context,
                key: String,
            ): StorytellerGamModule {
                // checkNotNull throws on a null context, and checkBuilderRequirement throws if the
                // requirement is absent, so a module is never built without a context.
                val context = Preconditions.checkNotNull(applicationContext)
                Preconditions.checkBuilderRequirement(context, Context::class.java)
                val contextFactory = InstanceFactory.create(context)
                // Each provider is wrapped in DoubleCheck, so within one initInstance call it
                // builds its value at most once. Each key gets its own wrappers, and therefore its
                // own module and AdCache.
                val moduleProvider = DoubleCheck.provider<StorytellerGamModule>(GamModuleFactory(contextFactory))
                val trackerProvider = DoubleCheck.provider<CoroutineScopeHolder>(ActionFactoryHolder.factory)
                val customNativeAdsManagerProvider =
                    DoubleCheck.provider<AdCache>(CustomNativeAdsManagerProvider(trackerProvider))
                val bannerAdsManagerProvider = DoubleCheck.provider<RegistryMap>(RegistryHolder.factory)
                val nativeAdsManagerProvider = DoubleCheck.provider<NativeAdLayoutController>(ViewFactoryHolder.factory)
                // bind runs before the module is put in the map, so any instance that getInstance
                // can return already has its Lazy fields set.
                val module = moduleProvider.get()
                module.bind(
                    customNativeAdsManagerLazy = DoubleCheck.lazy<AdCache>(customNativeAdsManagerProvider),
                    bannerAdsManagerLazy = DoubleCheck.lazy<RegistryMap>(bannerAdsManagerProvider),
                    nativeAdsManagerLazy = DoubleCheck.lazy<NativeAdLayoutController>(nativeAdsManagerProvider),
                    kvpProvider = DoubleCheck.lazy<AdTrackingParams>(ModelFactoryHolder.factory),
                )
                // Registers the module under the resolved key. Only a locked miss in getInstance
                // reaches here, so an existing entry is not replaced through that path.
                instances[key] = module
                Logger.info("StorytellerGam instance initialized")
                return module
            }

            /**
             * The lookup is double-checked: a lock-free read first, then a second read inside
             * synchronized before building. A null key maps to "default", so getInstance(ctx,
             * null) and getInstance(ctx) return the same module. The context argument is ignored
             * once an instance exists for the key.
             */
            @Keep
            fun getInstance(
                applicationContext: Context,
                key: String? = DEFAULT_KEY,
                enableDebugLogging: Boolean = true,
            ): StorytellerGamModule {
                val resolvedKey = key ?: DEFAULT_KEY
                // Check if an instance already exists with the given key
                val instance =
                    instances[resolvedKey] ?: synchronized(this) {
                        instances[resolvedKey] ?: initInstance(applicationContext, resolvedKey)
                    }
                // Logger.delegate is global and replaced on every call, so the enableDebugLogging
                // value of the most recent caller decides logging for all instances.
                Logger.delegate =
                    if (enableDebugLogging) {
                        AndroidLogger()
                    } else {
                        NoOpLogger()
                    }
                return instance
            }
        }
    }
