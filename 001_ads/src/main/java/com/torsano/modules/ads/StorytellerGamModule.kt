/*
 * Loads Google Ad Manager ads for the player and passes player activity back to the ads it loaded.
 * getInstance keeps one module per key. initInstance builds each module once under a lock and
 * gives it lazily created managers through bind, and bind has to run before any request or
 * activity event. The host then calls one of the init overloads to set the ad unit lambdas,
 * template ids, key-value and publisher-id sources, and either a synchronous or an asynchronous
 * request configurer. getAd and getBottomBannerAd check the AdContext, resolve an ad unit, build
 * an AdLoader and hand it to loadGamRequest, which builds the AdManagerAdRequest and starts the
 * load. Custom-format ads are also stored by id, so onUserActivityOccurred can record impressions,
 * clicks and open measurement for them.
 */
package com.torsano.modules.ads

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.NativeAd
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
import com.torsano.domain.entities.StorytellerUserActivity.EventType
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.modules.ads.banner.BannerAdListener
import com.torsano.modules.ads.banner.GamAdListener
import com.torsano.modules.ads.banner.GamModuleFactory
import com.torsano.modules.ads.banner.applyTargeting
import com.torsano.modules.ads.loader.BannerAdsManager
import com.torsano.modules.ads.loader.BannerAdsManagerFactory
import com.torsano.modules.ads.customnative.AdKeyValueProvider
import com.torsano.modules.ads.customnative.AdKeyValueProviderFactory
import com.torsano.modules.ads.customnative.AdTextMapper
import com.torsano.modules.ads.customnative.AdTrackingModule
import com.torsano.modules.ads.customnative.CustomNativeAdsManager
import com.torsano.modules.ads.customnative.CustomNativeAdsManagerFactory
import com.torsano.modules.ads.logging.DebugGamLogger
import com.torsano.modules.ads.logging.GamLogger
import com.torsano.modules.ads.logging.NoOpGamLogger
import com.torsano.modules.ads.viewability.NativeAdsManager
import com.torsano.modules.ads.viewability.NativeAdsManagerFactory
import com.torsano.modules.ads.responseinfo.AdResponseInfoMapper
import com.torsano.remote.ads.StorytellerAdTrackingPixel
import dagger.Lazy
import dagger.internal.DoubleCheck
import dagger.internal.Factory
import dagger.internal.InstanceFactory
import dagger.internal.Preconditions
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * All configuration lives in mutable fields that init sets. Each request reads whatever values are
 * present when it runs, so calling init again changes every later request but not one that has
 * already started loading.
 */
@Singleton
@Keep
class StorytellerGamModule @Inject constructor(
    private val applicationContext: Context
) : StorytellerAdRequestTrackingModule, StorytellerAdProviderCapability {

    /**
     * Fixed identity values; googleAdSource.analyticsValue is also written into the response info
     * of custom-format ads.
     */
    override val adProvider: Storyteller.StorytellerAdProvider = Storyteller.StorytellerAdProvider.GAM
    override val googleAdSource: StorytellerGoogleAdSource = StorytellerGoogleAdSource.GAM

    /**
     * The lateinit manager holders are assigned only by bind. Reading any of them earlier, for
     * example by calling onUserActivityOccurred on a module that did not come from initInstance,
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var customNativeAdsManagerLazy: Lazy<CustomNativeAdsManager>
    internal lateinit var bannerAdsManagerLazy: Lazy<BannerAdsManager>
    internal lateinit var nativeAdsManagerLazy: Lazy<NativeAdsManager>
    internal lateinit var kvpProvider: Lazy<AdKeyValueProvider>

    private var adUnitId: String? = null
    /**
     * The default lambda returns null. Until init runs, resolveAdUnitId falls back to adUnitId,
     * and getAdInternal reports "Ad unit id is not set" when that is null too.
     */
    private var adUnit: (StorytellerAdRequestInfo) -> String? = { null }
    /**
     * Null means no bottom banner unit is configured, and getBottomBannerAdInternal fails every
     * request with an error.
     */
    private var bottomBannerAdUnit: ((StorytellerAdRequestInfo) -> String?)? = null
    private var templateIds: StorytellerCustomNativeTemplateIds? = null
    /**
     * The synchronous configurer mutates the builder in place just before build(). It is only used
     * while configureAsyncAdRequestBuilder is null.
     */
    @JvmField
    internal var configureAdRequestBuilder: (StorytellerAdRequestInfo, AdManagerAdRequest.Builder) -> Unit = { _, _ -> }
    /**
     * When non-null, this selects the asynchronous path in loadGamRequest. The two init families
     * keep the pair exclusive: each family sets one configurer and resets the other.
     */
    @JvmField
    internal var configureAsyncAdRequestBuilder: ((StorytellerAdRequestInfo, AdManagerAdRequest.Builder, StorytellerAdRequestEnrichmentCompletion<AdManagerAdRequest.Builder>) -> Unit)? = null
    /**
     * The raw host sources are private; requests read them through the tracking-gated getters
     * below.
     */
    private var clientKeyValuePairsSource: () -> Map<String, String> = { emptyMap() }
    private var publisherProvidedIdSource: () -> String? = { null }

    /**
     * The enableAdTracking flag is checked each time the getter runs, not when init runs. With the
     * flag off, a host source returning {"k" to "v"} is replaced by an empty map for that request.
     */
    val clientKeyValuePairs: () -> Map<String, String>
        get() = if (Storyteller.eventTrackingOptions.enableAdTracking) {
            clientKeyValuePairsSource
        } else {
            { emptyMap() }
        }

    /**
     * Same gate as clientKeyValuePairs: with ad tracking off, requests carry no publisher provided
     * id even if the host supplied one.
     */
    val publisherProvidedId: () -> String?
        get() = if (Storyteller.eventTrackingOptions.enableAdTracking) {
            publisherProvidedIdSource
        } else {
            { null }
        }

    /**
     * Stores the four lazies. Nothing here calls get(), so no manager is created until a request
     * or activity event first needs it.
     */
    internal fun bind(
        customNativeAdsManagerLazy: Lazy<CustomNativeAdsManager>,
        bannerAdsManagerLazy: Lazy<BannerAdsManager>,
        nativeAdsManagerLazy: Lazy<NativeAdsManager>,
        kvpProvider: Lazy<AdKeyValueProvider>
    ) {
        this.customNativeAdsManagerLazy = customNativeAdsManagerLazy
        this.bannerAdsManagerLazy = bannerAdsManagerLazy
        this.nativeAdsManagerLazy = nativeAdsManagerLazy
        this.kvpProvider = kvpProvider
    }

    /**
     * The per-request adUnit lambda wins. adUnitId is used only when the lambda returns null, and
     * a null from both stops the request.
     */
    internal fun resolveAdUnitId(adRequestInfo: StorytellerAdRequestInfo): String? {
        return adUnit(adRequestInfo) ?: adUnitId
    }

    /**
     * No fallback here: a null lambda or a null result both mean no bottom banner for this
     * request.
     */
    internal fun resolveBottomBannerAdUnitId(adRequestInfo: StorytellerAdRequestInfo): String? {
        return bottomBannerAdUnit?.invoke(adRequestInfo)
    }

    @Keep
    companion object {
        /**
         * The string constants that follow are asset names read from custom-format ads in
         * getAdInternal. CLICK_URL is also the asset name passed to performClick when a click is
         * reported.
         */
        const val LONG_PRESS_THRESHOLD = 500
        const val ADVERTISER_NAME = "AdvertiserName"
        const val CREATIVE_TYPE = "CreativeType"
        const val VIDEO_URL = "VideoURL"
        const val CLICK_URL = "ClickURL"
        const val TRACKING_URL = "TrackingURL"
        const val IMAGE = "Image"
        const val CLICK_TYPE = "ClickType"
        const val PLAY_STORE_ID = "PlayStoreId"
        const val CLICK_CTA = "ClickThroughCTA"

        /**
         * Keyed by the instance key. Each module holds the Context passed to getInstance. Reads
         * happen without the lock; creation happens inside synchronized(this).
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instances = mutableMapOf<String, StorytellerGamModule>()

        const val DEFAULT_AD_DURATION = 5
        /**
         * Used both as the default argument and when a caller passes an explicit null key, so null
         * and "default" share one instance.
         */
        const val DEFAULT_KEY = "default"

        /**
         * Returns the module for the key, creating it on first use. The logger delegate is
         * replaced on every call, so the most recent caller's enableDebugLogging decides logging
         * for all instances.
         */
        @Keep
        fun getInstance(
            applicationContext: Context,
            key: String? = DEFAULT_KEY,
            enableDebugLogging: Boolean = true
        ): StorytellerGamModule {
            val instanceKey = key ?: DEFAULT_KEY
            // Double-checked lookup: the fast path reads the map without locking, and the second
            // read inside the lock stops two threads racing on a new key from building two
            // modules.
            val instance = instances[instanceKey] ?: synchronized(this) {
                instances[instanceKey] ?: initInstance(applicationContext, instanceKey)
            }
            GamLogger.delegate = if (enableDebugLogging) {
                DebugGamLogger()
            } else {
                NoOpGamLogger()
            }
            return instance
        }

        /**
         * Runs only inside the companion lock from getInstance. It builds a fresh provider graph
         * for each key, so managers are never shared between instances.
         */
        private fun initInstance(applicationContext: Context, key: String): StorytellerGamModule {
            // Wires the module and its managers through Dagger's providers
            val context = Preconditions.checkNotNull(applicationContext)
            // Fails fast on a missing context before any provider is built.
            Preconditions.checkBuilderRequirement(context, Context::class.java)
            val contextFactory: Factory<Context> = InstanceFactory.create(context)
            // DoubleCheck.provider memoizes the first get(), so every provider in this graph hands
            // out one instance per key.
            val moduleProvider = DoubleCheck.provider(GamModuleFactory(contextFactory))
            val adTrackingProvider = DoubleCheck.provider(AdTrackingModule.INSTANCE)
            // The custom native manager is built with the memoized tracking provider, so it
            // receives one tracking module per key.
            val customNativeAdsManagerProvider = DoubleCheck.provider(CustomNativeAdsManagerFactory(adTrackingProvider))
            val bannerAdsManagerProvider = DoubleCheck.provider(BannerAdsManagerFactory.INSTANCE)
            val nativeAdsManagerProvider = DoubleCheck.provider(NativeAdsManagerFactory.INSTANCE)
            // The module comes from the memoized provider. It is fully constructed but unusable
            // until the bind call below.
            val module = moduleProvider.get()

            // DoubleCheck.lazy defers creation until the first get(). For example, the banner
            // manager is built only when a banner actually loads.
            module.bind(
                customNativeAdsManagerLazy = DoubleCheck.lazy(customNativeAdsManagerProvider),
                bannerAdsManagerLazy = DoubleCheck.lazy(bannerAdsManagerProvider),
                nativeAdsManagerLazy = DoubleCheck.lazy(nativeAdsManagerProvider),
                kvpProvider = DoubleCheck.lazy(AdKeyValueProviderFactory.INSTANCE)
            )

            // The new module is published to the map only after bind, so a later lock-free read in
            // getInstance never sees an unbound module.
            instances[key] = module
            GamLogger.info("StorytellerGam instance initialized")
            return module
        }
    }

    /**
     * Every init overload funnels into one of the two full versions further down: two-argument
     * configurers reach the synchronous one, and three-argument configurers, which take an
     * enrichment completion, reach the asynchronous one.
     */
    fun init(
        adUnit: (StorytellerAdRequestInfo) -> String?,
        templateIds: StorytellerCustomNativeTemplateIds? = null,
        keyValuePairs: () -> Map<String, String> = { emptyMap() },
        bottomBannerAdUnit: ((StorytellerAdRequestInfo) -> String?)? = null
    ) {
        // No publisher id and a no-op synchronous configurer, so requests go out with targeting
        // only.
        init(adUnit, templateIds, keyValuePairs, bottomBannerAdUnit, { null }, { _, _ -> })
    }

    fun init(
        adUnit: (StorytellerAdRequestInfo) -> String?,
        templateIds: StorytellerCustomNativeTemplateIds? = null,
        keyValuePairs: () -> Map<String, String> = { emptyMap() },
        bottomBannerAdUnit: ((StorytellerAdRequestInfo) -> String?)? = null,
        configureAdRequestBuilder: (StorytellerAdRequestInfo, AdManagerAdRequest.Builder) -> Unit
    ) {
        // Overload resolution on the two-argument lambda picks the synchronous full init, with a
        // publisher id source that always returns null.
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
        publisherProvidedId: () -> String?
    ) {
        // Supplies a no-op synchronous configurer, so this call also clears any asynchronous
        // configurer set earlier.
        init(adUnit, templateIds, keyValuePairs, bottomBannerAdUnit, publisherProvidedId, { _, _ -> })
    }

    fun init(
        adUnit: (StorytellerAdRequestInfo) -> String?,
        templateIds: StorytellerCustomNativeTemplateIds? = null,
        keyValuePairs: () -> Map<String, String> = { emptyMap() },
        bottomBannerAdUnit: ((StorytellerAdRequestInfo) -> String?)? = null,
        publisherProvidedId: () -> String?,
        configureAdRequestBuilder: (StorytellerAdRequestInfo, AdManagerAdRequest.Builder) -> Unit
    ) {
        this.adUnit = adUnit
        this.templateIds = templateIds
        clientKeyValuePairsSource = keyValuePairs
        publisherProvidedIdSource = publisherProvidedId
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
        publisherProvidedId: () -> String?,
        configureAdRequestBuilder: (
            StorytellerAdRequestInfo,
            AdManagerAdRequest.Builder,
            StorytellerAdRequestEnrichmentCompletion<AdManagerAdRequest.Builder>
        ) -> Unit
    ) {
        this.adUnit = adUnit
        this.templateIds = templateIds
        clientKeyValuePairsSource = keyValuePairs
        publisherProvidedIdSource = publisherProvidedId
        this.bottomBannerAdUnit = bottomBannerAdUnit
        // The sync configurer is reset to a no-op; loadGamRequest chooses the async path from the
        // non-null field set on the next line.
        this.configureAdRequestBuilder = { _, _ -> }
        this.configureAsyncAdRequestBuilder = configureAdRequestBuilder
    }

    /**
     * Passes a no-op onAdRequested, so callers of this overload are not told which ad unit was
     * requested.
     */
    override fun getAd(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onAdFallbackRequest: (StorytellerAdLoadError) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit
    ) {
        getAdInternal(adContext, adRequestInfo, { }, onComplete, onError)
    }

    override fun getAd(
        adContext: AdContext,
        slot: AdSlot,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onAdFallbackRequest: (StorytellerAdLoadError) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit
    ) {
        // Delegates to the four-callback getAd above.
        getAd(adContext, adRequestInfo, onComplete, onAdFallbackRequest, onError)
    }

    override fun getAdWithRequestTracking(
        adContext: AdContext,
        slot: AdSlot,
        adRequestInfo: StorytellerAdRequestInfo,
        onAdRequested: (String) -> Unit,
        onComplete: (StorytellerAd) -> Unit,
        onAdFallbackRequest: (StorytellerAdLoadError) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit
    ) {
        // Same load path as getAd, but onAdRequested receives the resolved ad unit id just before
        // the request is sent.
        getAdInternal(adContext, adRequestInfo, onAdRequested, onComplete, onError)
    }

    /**
     * Resolving the manager here creates it on the first event, before any adId check, so even
     * dismiss events with no adId need bind to have run.
     */
    override fun onUserActivityOccurred(type: EventType, data: StorytellerUserActivity) {
        val customNativeAdManager = customNativeAdsManagerLazy.get()

        val adId = data.adId
        // Only events with an adId can touch stored ads. The dismiss cleanup further down runs
        // whether or not an adId is present.
        if (adId != null) {
            when (type) {
                EventType.STARTED_PLAYING_AD -> {
                    // Lookups hit only ads stored in adsById by the custom-format callback in
                    // getAdInternal. An unknown id, or one cleared by a dismiss, makes the event a
                    // no-op.
                    customNativeAdManager.adsById[adId]?.let { ad ->
                        if (Storyteller.eventTrackingOptions.enableAdTracking) {
                            // Fire-and-forget on the tracking scope. The event handler returns
                            // before the impression is recorded, and nothing here waits for it.
                            customNativeAdManager.tracking.scope.launch {
                                ad.recordImpression()
                            }
                        }
                    }
                }

                EventType.CLICKED_AD -> {
                    val adView = data.adView
                    customNativeAdManager.adsById[adId]?.let { ad ->
                        if (Storyteller.eventTrackingOptions.enableAdTracking) {
                            customNativeAdManager.tracking.scope.launch {
                                // The click is reported against the ClickURL asset name, the same
                                // constant read when the ad was mapped.
                                ad.performClick(CLICK_URL)
                            }
                        }
                        // The view passed with the click is registered with open measurement only
                        // when both a view and a measurement session exist.
                        if (adView != null) {
                            if (Storyteller.eventTrackingOptions.enableAdTracking) {
                                customNativeAdManager.tracking.scope.launch {
                                    ad.displayOpenMeasurement?.setView(adView)
                                }
                            }
                        }
                    }
                }

                EventType.OPENED_AD -> {
                    val adView = data.adView
                    // Opening needs the view, because measurement is attached to it with setView
                    // before start(). Without a view, nothing is started.
                    if (adView != null) {
                        customNativeAdManager.adsById[adId]?.let { ad ->
                            if (Storyteller.eventTrackingOptions.enableAdTracking) {
                                customNativeAdManager.tracking.scope.launch {
                                    ad.displayOpenMeasurement?.let { measurement ->
                                        measurement.setView(adView)
                                        measurement.start()
                                    }
                                }
                            }
                        }
                    }
                }

                else -> Unit
            }
        }

        // Any dismissal clears every stored custom-format ad. Later events for those ids then fall
        // through the null lookups above.
        if (type == EventType.DISMISSED_AD || type == EventType.DISMISSED_STORY || type == EventType.DISMISSED_CLIP) {
            customNativeAdManager.scope.launch {
                customNativeAdManager.clearAds()
            }
        }
    }

    /**
     * Main dispatcher, so mapping and onComplete run on the main thread. SupervisorJob keeps one
     * failed mapping coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun getBottomBannerAd(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit
    ) {
        // Same no-op onAdRequested pattern as getAd, for the bottom banner slot.
        getBottomBannerAdInternal(adContext, adRequestInfo, { }, onComplete, onError)
    }

    override fun getBottomBannerAdWithRequestTracking(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onAdRequested: (String) -> Unit,
        onComplete: (StorytellerAd) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit
    ) {
        getBottomBannerAdInternal(adContext, adRequestInfo, onAdRequested, onComplete, onError)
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
            val builder = AdManagerAdRequest.Builder().applyTargeting(
                keyValuePairs = keyValuePairs,
                publisherProvidedId = publisherProvidedId,
                enableCustomTargeting = false
            )
            configureAdRequestBuilder(adRequestInfo, builder)
            val adRequest = builder.build()
            // onAdRequested always fires just before loadAd, so callers see the ad unit id only
            // for requests that are really sent.
            onAdRequested(adUnitId)
            loadAd(adRequest)
            return
        }

        // The client enriches the request asynchronously before it is sent
        scope.launch {
            val builder = AdManagerAdRequest.Builder().applyTargeting(
                keyValuePairs = keyValuePairs,
                publisherProvidedId = publisherProvidedId,
                enableCustomTargeting = false
            )
            // Suspends until the host calls the completion. The host must call it exactly once: no
            // call leaves this coroutine suspended with no request sent, and a second resume
            // throws IllegalStateException.
            val enrichedBuilder = suspendCancellableCoroutine<AdManagerAdRequest.Builder> { continuation ->
                asyncConfigurer(
                    adRequestInfo,
                    builder,
                    StorytellerAdRequestEnrichmentCompletion { continuation.resume(it) }
                )
            }
            // Enrichment can take arbitrary time, so activity is checked again. If the context
            // went inactive, the request is dropped and neither onAdRequested nor loadAd runs.
            if (!adContext.isActive) {
                return@launch
            }
            onAdRequested(adUnitId)
            loadAd(enrichedBuilder.build())
        }
    }

    /**
     * Builds one AdLoader that accepts native, banner and, when a template id is set,
     * custom-format responses. It attaches GamAdListener for failures and sends the request
     * through loadGamRequest.
     */
    private fun getAdInternal(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onAdRequested: (String) -> Unit,
        onComplete: (StorytellerAd) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit
    ) {
        // An inactive context is rejected before any ad unit is resolved or any SDK object is
        // created.
        if (!adContext.isActive) {
            GamLogger.warn("Skipping GAM request because AdContext is no longer active")
            onError(StorytellerAdLoadError(message = "Skipping GAM request because AdContext is no longer active"))
            return
        }
        GamLogger.info("Requesting Standard ad")

        val resolvedAdUnitId = resolveAdUnitId(adRequestInfo)
        if (resolvedAdUnitId == null) {
            GamLogger.warn("Ad unit id is not set")
            onError(StorytellerAdLoadError(message = "Ad unit id is not set"))
            return
        }

        // Custom controls are requested, and the mute state follows the AdContext at request time.
        val videoOptions = VideoOptions.Builder()
            .setCustomControlsRequested(true)
            .setStartMuted(adContext.isMuted)
            .build()

        // Computes the adaptive banner size offered alongside native formats; see getAdSize for
        // the arithmetic.
        val adSize = getAdSize(adContext.context)

        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()

        // Stories and clips use separate templates. A value such as "  123 " is trimmed to "123",
        // and a missing or blank id becomes "", which skips custom-format registration below.
        val rawTemplateId = if (adContext.isForStories) {
            templateIds?.stories
        } else {
            templateIds?.clips
        }?.trim().orEmpty()

        GamLogger.info(
            "Requesting an ad with template id: ${rawTemplateId.ifEmpty { "<blank>" }}, ad unit id: $resolvedAdUnitId"
        )

        // Holders shared between the load callbacks and the ad listener
        val bannerAdHolder = Ref.ObjectRef<String>()
        val gamAdHolder = Ref.ObjectRef<String>()
        val loader =
            AdLoader.Builder(applicationContext, resolvedAdUnitId).forNativeAd { nativeAd: NativeAd ->
                if (!adContext.isActive) {
                    GamLogger.warn("Dropping native ad because AdContext is inactive")
                    nativeAd.destroy()
                    return@forNativeAd
                }
                // The context can deactivate between the callback and this coroutine starting on
                // Main, so activity is checked again before mapping.
                scope.launch {
                    if (!adContext.isActive) {
                        nativeAd.destroy()
                        return@launch
                    }
                    // When mapping returns null, the coroutine ends and neither onComplete nor
                    // onError is called from here.
                    val storytellerAd = nativeAdsManagerLazy.get().mapNativeAd(
                        adContext,
                        nativeAd,
                        adRequestInfo,
                        resolvedAdUnitId
                    ) ?: return@launch
                    // The id is recorded before onComplete, so the listener's holder is filled by
                    // the time the caller sees the ad.
                    gamAdHolder.element = storytellerAd.id
                    onComplete(storytellerAd)
                }

            }.forAdManagerAdView(
                    { bannerAdView: AdManagerAdView ->
                        GamLogger.info("Banner ad loaded")
                        // Same two-stage activity check as the native path. Banner views that are
                        // no longer wanted are destroyed.
                        if (!adContext.isActive) {
                            GamLogger.warn("Dropping banner ad because AdContext is inactive")
                            bannerAdView.destroy()
                            return@forAdManagerAdView
                        }
                        scope.launch {
                            if (!adContext.isActive) {
                                bannerAdView.destroy()
                                return@launch
                            }
                            // The banner is mapped with the resolved ad unit id; a null result
                            // ends the coroutine without a callback.
                            val storytellerBannerAd = bannerAdsManagerLazy.get().mapStorytellerBannerAd(
                                bannerAdView,
                                resolvedAdUnitId,
                                adRequestInfo
                            ) ?: return@launch
                            bannerAdHolder.element = storytellerBannerAd.id
                            onComplete(storytellerBannerAd)
                        }
                    },
                    adSize
                )
                .withAdManagerAdViewOptions(
                    AdManagerAdViewOptions.Builder()
                        .build()
                )

        // Custom-format ads are accepted only for a non-empty template id, so without templateIds
        // only native and banner responses can load.
        if (rawTemplateId.isNotEmpty()) {
            loader.forCustomFormatAd(
                rawTemplateId,
                { nativeCustomFormatAd ->
                    GamLogger.info("Custom format ad loaded")
                    val manager = customNativeAdsManagerLazy.get()
                    // No mediation adapter is involved, so the response info carries only the ad
                    // unit and the provider's analytics value.
                    val mappedResponseInfo = AdResponseInfoMapper.map(
                        adUnitId = resolvedAdUnitId,
                        mediationAdapter = null,
                        provider = googleAdSource.analyticsValue
                    )

                    // A fresh random UUID identifies the ad. It becomes both the StorytellerAd id
                    // and the key in adsById used by onUserActivityOccurred.
                    val id = UUID.randomUUID().toString()
                    // Advertiser, image and tracking assets go through ?.let, so a missing asset
                    // stays null without reaching AdTextMapper.toText. The other assets hand the
                    // raw, possibly null, text straight to toText.
                    val advertiserName = nativeCustomFormatAd.getText(ADVERTISER_NAME)
                        ?.let { AdTextMapper.toText(it) }
                    val imageUri =
                        nativeCustomFormatAd.getImage(IMAGE)?.uri?.let { AdTextMapper.toText(it) }
                    val videoUrl =
                        AdTextMapper.toText(nativeCustomFormatAd.getText(VIDEO_URL))
                    val clickType =
                        AdTextMapper.toText(nativeCustomFormatAd.getText(CLICK_TYPE))
                    val clickUrl =
                        AdTextMapper.toText(nativeCustomFormatAd.getText(CLICK_URL))
                    val storePackageId =
                        AdTextMapper.toText(nativeCustomFormatAd.getText(PLAY_STORE_ID))
                    val clickCta =
                        AdTextMapper.toText(nativeCustomFormatAd.getText(CLICK_CTA))
                    val trackingUrl =
                        nativeCustomFormatAd.getText(TRACKING_URL)?.let { AdTextMapper.toText(it) }

                    // At most one pixel is added, tied to OPENED_AD, and only when the ad carries
                    // a TrackingURL asset.
                    val trackingPixels = mutableListOf<StorytellerAdTrackingPixel>()
                    trackingUrl?.let {
                        trackingPixels.add(
                            StorytellerAdTrackingPixel(
                                eventType = EventType.OPENED_AD,
                                url = trackingUrl
                            )
                        )
                    }

                    // An image takes precedence: an ad with both an Image and a VideoURL becomes
                    // an image ad. With neither, adData is null and the error branch below runs.
                    val adData = when {
                        imageUri != null -> {
                            // An empty or missing ClickType gives no action at all; otherwise the
                            // type, URL, CTA and store id together build it.
                            val clickAction = clickType?.takeIf { it.isNotEmpty() }?.let {
                                AdTextMapper.toAction(
                                    clickType = it,
                                    clickUrl = clickUrl,
                                    cta = clickCta,
                                    storePackageId = storePackageId
                                )
                            }
                            StorytellerAd.createImageAd(
                                id = id,
                                advertiserName = advertiserName,
                                trackingPixels = trackingPixels,
                                url = imageUri,
                                adAction = clickAction,
                                adResponseInfo = mappedResponseInfo
                            )
                        }

                        videoUrl != null -> {
                            // Same action rules as the image branch, applied to the video ad.
                            val clickAction = clickType?.takeIf { it.isNotEmpty() }?.let {
                                AdTextMapper.toAction(
                                    clickType = it,
                                    clickUrl = clickUrl,
                                    cta = clickCta,
                                    storePackageId = storePackageId
                                )
                            }
                            StorytellerAd.createVideoAd(
                                id = id,
                                advertiserName = advertiserName,
                                trackingPixels = trackingPixels,
                                url = videoUrl,
                                adAction = clickAction,
                                adResponseInfo = mappedResponseInfo
                            )
                        }

                        else -> {
                            null
                        }
                    }

                    // The SDK ad object is stored before onComplete, so click, impression and open
                    // events from the player can find it by the id they carry.
                    if (adData != null) {
                        manager.adsById[adData.id] = nativeCustomFormatAd
                        onComplete(adData)
                    } else {
                        onError(StorytellerAdLoadError(message = "Failed to map custom native ad"))
                    }
                }, { nativeCustomFormatAd, assetName ->
                    GamLogger.info("Click events are handled natively $nativeCustomFormatAd $assetName")
                }
            )
        }

        // Failures reach onError through GamAdListener, which also receives this module, the ad
        // unit and both holders filled by the success paths.
        val adLoader = loader.withAdListener(
                GamAdListener(
                    gamAdHolder,
                    bannerAdHolder,
                    this,
                    resolvedAdUnitId,
                    onError
                )
            )
            .withNativeAdOptions(adOptions)
            .build()

        // Client pairs are merged with provider pairs using Map plus, so the provider wins on a
        // duplicate key. For example, client "a" to "1" plus provider "a" to "2" sends "a" to "2".
        val clientKeyValuePairs = this.clientKeyValuePairs()
        loadGamRequest(
            adContext = adContext,
            adRequestInfo = adRequestInfo,
            adUnitId = resolvedAdUnitId,
            keyValuePairs = clientKeyValuePairs + kvpProvider.get().keyValuesFor(adRequestInfo),
            publisherProvidedId = this.publisherProvidedId(),
            onAdRequested = onAdRequested,
            loadAd = adLoader::loadAd
        )
    }

    /**
     * A banner-only variant with its own ad unit lambda. It has no native or custom formats and a
     * fixed size list.
     */
    private fun getBottomBannerAdInternal(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onAdRequested: (String) -> Unit,
        onComplete: (StorytellerAd) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit
    ) {
        if (!adContext.isActive) {
            GamLogger.warn("Skipping bottom banner GAM request because AdContext is no longer active")
            onError(StorytellerAdLoadError(message = "Skipping bottom banner GAM request because AdContext is no longer active"))
            return
        }

        // A missing lambda or a null result stops here with an error, before any loader is built.
        val resolvedBottomBannerAdUnitId = resolveBottomBannerAdUnitId(adRequestInfo)
        if (resolvedBottomBannerAdUnitId == null) {
            GamLogger.warn("Bottom banner ad unit is not configured")
            onError(StorytellerAdLoadError(message = "Bottom banner ad unit is not configured"))
            return
        }

        GamLogger.info("Requesting bottom banner ad with ad unit id: $resolvedBottomBannerAdUnitId")

        // Filled only after the banner maps successfully; BannerAdListener receives it along with
        // onError.
        val bottomBannerHolder = Ref.ObjectRef<String>()
        val loadedAdListener = OnAdManagerAdViewLoadedListener { bannerAdView ->
            GamLogger.info("Bottom banner ad loaded")
            // Same two-stage activity check as the main banner path: destroy on the SDK callback,
            // then check again once on Main.
            if (!adContext.isActive) {
                GamLogger.warn("Dropping bottom banner ad because AdContext is inactive")
                bannerAdView.destroy()
                return@OnAdManagerAdViewLoadedListener
            }
            scope.launch {
                if (!adContext.isActive) {
                    bannerAdView.destroy()
                    return@launch
                }
                val storytellerBannerAd = bannerAdsManagerLazy.get().mapStorytellerBannerAd(
                    bannerAdView,
                    resolvedBottomBannerAdUnitId,
                    adRequestInfo
                ) ?: return@launch
                bottomBannerHolder.element = storytellerBannerAd.id
                onComplete(storytellerBannerAd)
            }
        }

        // Only the two fixed banner sizes, 300x50 and 320x50, are offered, unlike the adaptive
        // size used by getAdInternal.
        val adLoader = AdLoader.Builder(applicationContext, resolvedBottomBannerAdUnitId)
            .forAdManagerAdView(
                loadedAdListener,
                AdSize(300, 50),
                AdSize(320, 50)
            )
            .withAdListener(
                BannerAdListener(
                    bannerAdHolder = bottomBannerHolder,
                    gamModule = this,
                    adUnitId = resolvedBottomBannerAdUnitId,
                    onError = onError
                )
            )
            .build()

        // Same merge and tracking gating as getAdInternal, so both request types carry identical
        // targeting.
        val clientKeyValuePairs = this.clientKeyValuePairs()
        loadGamRequest(
            adContext = adContext,
            adRequestInfo = adRequestInfo,
            adUnitId = resolvedBottomBannerAdUnitId,
            keyValuePairs = clientKeyValuePairs + kvpProvider.get().keyValuesFor(adRequestInfo),
            publisherProvidedId = this.publisherProvidedId(),
            onAdRequested = onAdRequested,
            loadAd = adLoader::loadAd
        )
    }

    /**
     * Works in dp: pixel sizes are divided by density and truncated. For a 1080x2340 screen at
     * density 2.625, that gives 411 by 891 dp.
     */
    private fun getAdSize(context: Context): AdSize {
        val density = context.resources.displayMetrics.density
        val adWidth = (context.resources.displayMetrics.widthPixels / density).toInt()
        var adHeight = (context.resources.displayMetrics.heightPixels / density).toInt()
        // On large screens the smaller screen dimension limits the banner size
        if (context.resources.configuration.smallestScreenWidthDp >= 600) {
            // For an 800x1280 dp tablet, smallestScreenWidthDp is 800, so adHeight becomes
            // min(800, 1280) = 800.
            adHeight = min(adWidth, adHeight)
        }
        // The width is a fixed fraction of adHeight, capped at the screen width. For the phone,
        // 891 times the factor truncates to 411 and min(411, 411) = 411. For the tablet, 800 gives
        // 369.
        val bannerWidth = min((adHeight * 0.46153846f).toInt(), adWidth)
        // The SDK derives the portrait inline adaptive banner height from this width in dp.
        return AdSize.getPortraitInlineAdaptiveBannerAdSize(context, bannerWidth)
    }
}
