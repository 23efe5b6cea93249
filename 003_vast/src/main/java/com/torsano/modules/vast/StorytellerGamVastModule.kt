/*
 * Exposes a Storyteller ad module that asks a Google Ad Manager VAST endpoint for video ads, built
 * around one cached instance per key. The companion object wires the dependency graph by hand, and
 * getInstance caches the result in a concurrent map. A caller configures the module with init,
 * which stores an immutable VastModuleConfig holding the base URL and per-request parameter
 * lambdas. Each slot-aware getAd reads that config once and starts two coroutines on the module's
 * IO scope, a slot release task and a load task, which share one CompletableDeferred. The
 * companion also builds the ordered GAM query map: fixed defaults, screen size, an incrementing
 * correlator, encoded custom targeting, then caller overrides.
 */
package com.torsano.modules.vast

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import com.torsano.Storyteller.StorytellerAdProvider
import com.torsano.domain.ads.entities.StorytellerAdLoadError
import com.torsano.domain.ads.entities.StorytellerAdRequestInfo
import com.torsano.domain.ads.ports.AdContext
import com.torsano.domain.ads.ports.AdSlot
import com.torsano.domain.ads.ports.StorytellerAdProviderCapability
import com.torsano.domain.ads.ports.StorytellerGoogleAdSource
import com.torsano.domain.ads.ports.StorytellerModule
import com.torsano.domain.entities.StorytellerUserActivity
import com.torsano.domain.entities.StorytellerUserActivity.EventType
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.domain.entities.ads.StorytellerAdResponseInfo
import com.torsano.modules.vast.di.AdRepositoryFactory
import com.torsano.modules.vast.di.ClientModule
import com.torsano.modules.vast.di.ErrorDispatcherFactory
import com.torsano.modules.vast.di.EventModule
import com.torsano.modules.vast.di.ObservabilityFactory
import com.torsano.modules.vast.di.OkHttpClientFactory
import com.torsano.modules.vast.di.ParserModule
import com.torsano.modules.vast.di.TrackingModule
import com.torsano.modules.vast.di.UrlBuilderFactory
import com.torsano.modules.vast.di.UrlFormatterModule
import com.torsano.modules.vast.di.VastHttpClientFactory
import com.torsano.modules.vast.di.VersionModule
import com.torsano.modules.vast.di.WrapperResolverFactory
import com.torsano.modules.vast.fetch.VastAdsManager
import com.torsano.modules.vast.fetch.VastModuleConfig
import com.torsano.modules.vast.fetch2.StorytellerVastErrorCallbackDispatcher
import com.torsano.modules.vast.flags.FlagHolder
import com.torsano.modules.vast.observability.VastObservabilityEvent
import com.torsano.modules.vast.observability.VastObservabilityLogger
import com.torsano.modules.vast.release.StorytellerGamVastModuleFactory
import com.torsano.modules.vast.release.StorytellerVastModuleFactory
import com.torsano.modules.vast.release.VastRequestParams
import com.torsano.modules.vast.release.GamVastLoadCoroutine
import com.torsano.modules.vast.release.releaseSlot
import com.torsano.modules.vast.telemetry.StorytellerVastObservability
import com.torsano.modules.vast.data.network.DeferredErrorDispatcher
import com.torsano.modules.vast.mapping.AdMapper
import com.torsano.modules.vast.tracking.UrlRedactor
import okhttp3.OkHttpClient
import com.torsano.modules.vast.selection.MediaSelector
import com.torsano.modules.vast.fetch2.UrlBuilder
import com.torsano.modules.vast.fetch2.UrlFormatter
import com.torsano.modules.vast.fetch2.WrapperResolver
import com.torsano.modules.vast.data.network.VastHttpClient
import com.torsano.modules.vast.parser.VastDocumentParser
import dagger.internal.DoubleCheck
import dagger.internal.InstanceFactory
import dagger.internal.Preconditions
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Pluggable Storyteller ad module that delivers Google Ad Manager VAST creatives.
 *
 * @lifecycle Application-scoped - call [getInstance] once; instances are cached by key.
 */
@Singleton
@Keep
class StorytellerGamVastModule
/**
 * The dependencies come from the hand-built provider graph in createInstance, so the objects
 * passed here are the same ones shared with the VastAdsManager in that graph.
 */
@Inject
constructor(
    private val applicationContext: Context,
    val vastAdsManager: VastAdsManager,
    private val deferredErrors: StorytellerVastErrorCallbackDispatcher,
    private val observability: StorytellerVastObservability,
) : StorytellerModule, StorytellerAdProviderCapability {
    // Identifies this module to the host SDK as the VAST provider. Every load error built by
    // vastLoadError also names "vast" as its mediation network.
    override val adProvider: StorytellerAdProvider = StorytellerAdProvider.VAST
    override val googleAdSource: StorytellerGoogleAdSource? = null

    /**
     * Set by [init]; nullable so [getAd] can detect an uninitialized module and emit a clear
     * error instead of crashing.
     */
    @Volatile private var config: VastModuleConfig? = null

    // SupervisorJob keeps a failure in one launched child from cancelling its sibling or the scope
    // itself. Because of this, a failing release task does not cancel the matching load task.
    private val moduleScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Stream of VAST observability events emitted by this module. */
    fun diagnostics(): SharedFlow<VastObservabilityEvent> =
        (observability as VastObservabilityLogger).events.asSharedFlow()

    /**
     * Configure the GAM request shape. Call once after [getInstance].
     *
     * [contentUrl], [customParams] and [tagParameters] are optional; supply your own lambdas
     * when the customer needs values for them.
     *
     * @param adUnit Per-request GAM ad unit path. The SDK substitutes the live value on every
     * ad load.
     * @param descriptionUrl Per-request description URL.
     * @param contentUrl Optional per-request content URL forwarded to GAM as `url`.
     * @param customParams Per-request custom targeting key-values forwarded to GAM as
     * `cust_params`, encoded as standard URL-encoded key-value pairs.
     * @param tagParameters Lowest-priority per-request escape hatch. Entries are appended after
     * SDK defaults and client [customParams]; duplicate keys are overwritten.
     */
    fun init(
        adUnit: (StorytellerAdRequestInfo) -> String,
        descriptionUrl: (StorytellerAdRequestInfo) -> String,
        contentUrl: (StorytellerAdRequestInfo) -> String? = { null },
        customParams: (StorytellerAdRequestInfo) -> Map<String, String> = { emptyMap() },
        tagParameters: (StorytellerAdRequestInfo) -> Map<String, String> = { emptyMap() },
    ) {
        // Replaces any earlier config completely, so calling init again swaps in the new lambdas
        // for later requests. Requests already running keep the snapshot they read. The base URL
        // can be redirected through the system property, and otherwise falls back to the GAM
        // endpoint.
        config = VastModuleConfig(
            baseUrl = System.getProperty(GAM_VAST_BASE_URL_PROPERTY, GAM_VAST_BASE_URL),
            requestParameters = GamRequestParamsBuilder(
                adUnit = adUnit,
                descriptionUrl = descriptionUrl,
                contentUrl = contentUrl,
                customParams = customParams,
                tagParameters = tagParameters,
            ),
            urlFormat = UrlFormat.QueryString,
        )
        // FlagHolder.enabled is a process-wide flag written by the getInstance overloads that take
        // enableDebugLogging, so it reflects the most recent of those calls.
        if (FlagHolder.enabled) {
            Log.i(TAG, "StorytellerGamVastModule initialised")
        }
    }

    // This overload has no AdSlot, so it always reports an error through onError. It never tries a
    // load and never invokes onComplete or onAdFallbackRequest.
    override fun getAd(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onAdFallbackRequest: (StorytellerAdLoadError) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        onError(vastLoadError("GAM VAST module requires the slot-aware getAd overload; running on an outdated SDK."))
    }

    override fun getAd(
        adContext: AdContext,
        slot: AdSlot,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onAdFallbackRequest: (StorytellerAdLoadError) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        // Reads the volatile field once, so a concurrent init cannot hand this request a mix of
        // old and new settings.
        val snapshot = config
        // Without init, the request ends here with a descriptive error and no coroutines are
        // launched.
        if (snapshot == null) {
            onError(vastLoadError("StorytellerGamVastModule not initialised - call init() first"))
            return
        }

        // The release coroutine and the load coroutine both get this deferred, which links the two
        // tasks for this slot.
        val completion = CompletableDeferred<Unit>()
        // This runs concurrently with the load launched below. The launch order does not guarantee
        // which coroutine executes first on the IO dispatcher.
        moduleScope.launch { releaseSlot(slot, completion, this@StorytellerGamVastModule, deferredErrors) }

        moduleScope.launch {
            GamVastLoadCoroutine(
                this@StorytellerGamVastModule,
                adContext,
                slot,
                adRequestInfo,
                snapshot,
                completion,
                onComplete,
                onError,
            ).load()
        }
    }

    // Banner ads are not handled by this module, so every call fails at once through onError.
    override fun getBottomBannerAd(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        onError(vastLoadError("Bottom banner ads are not supported by StorytellerGamVastModule."))
    }

    override fun onUserActivityOccurred(
        type: EventType,
        data: StorytellerUserActivity,
    ) {
    }

    // Wraps a message in a load error whose response info carries the "vast" network name, so the
    // host can tell where the failure came from.
    fun vastLoadError(message: String): StorytellerAdLoadError =
        StorytellerAdLoadError(
            message = message,
            responseInfo = StorytellerAdResponseInfo(mediationNetworkName = AD_PROVIDER_VAST),
        )

    @Keep
    companion object {
        // Used as the mediationNetworkName on every error built by vastLoadError.
        private const val AD_PROVIDER_VAST: String = "vast"
        private const val TAG = "StorytellerVast"
        private const val GAM_VAST_BASE_URL = "https://pubads.g.doubleclick.net/gampad/ads"
        // A system property that points the module at another VAST endpoint, such as a local test server.
        private const val GAM_VAST_BASE_URL_PROPERTY = "storyteller.gamVastBaseUrl"
        // Used when getInstance receives no key or a null key, so those callers all share one
        // instance.
        private const val DEFAULT_KEY: String = "default"

        // These are the GAM query keys written by buildGamRequestParameters. The value constants
        // below are the fixed values paired with them.
        private const val PARAM_AD_UNIT = "iu"
        private const val PARAM_OUTPUT = "output"
        private const val PARAM_ENVIRONMENT = "env"
        private const val PARAM_GDFP_REQUEST = "gdfp_req"
        private const val PARAM_SIZE = "sz"
        private const val PARAM_CORRELATOR = "correlator"
        private const val PARAM_DESCRIPTION_URL = "description_url"
        private const val PARAM_CONTENT_URL = "url"
        private const val PARAM_VIDEO_PLAY_AUTOMATIC = "vpa"
        private const val PARAM_VIDEO_PLAY_MUTED = "vpmute"
        private const val PARAM_CUSTOM_TARGETING = "cust_params"

        private const val OUTPUT_VAST = "vast"
        private const val ENVIRONMENT_VIDEO_PLAYER = "vp"
        private const val GDFP_REQUEST_ENABLED = "1"
        private const val VIDEO_PLAY_AUTOMATIC = "auto"
        private const val MUTED_VALUE = "1"
        private const val UNMUTED_VALUE = "0"
        private const val UTF_8 = "UTF-8"

        // Holds one module per key for the life of the process, and nothing in this class ever
        // removes an entry. Only the Context passed on the first call for a key is used to build
        // that instance. Later calls return the cached module regardless of their Context
        // argument.
        @SuppressLint("StaticFieldLeak")
        private val instances = ConcurrentHashMap<String, StorytellerGamVastModule>()
        // Seeded once from the current time; never resets.
        private val correlatorSeed = AtomicLong(System.currentTimeMillis())

        @Keep
        fun getInstance(applicationContext: Context): StorytellerGamVastModule =
            getInstanceInternal(applicationContext, DEFAULT_KEY)

        @Keep
        fun getInstance(
            applicationContext: Context,
            key: String?,
        ): StorytellerGamVastModule = getInstanceInternal(applicationContext, key)

        @Keep
        fun getInstance(
            applicationContext: Context,
            enableDebugLogging: Boolean,
        ): StorytellerGamVastModule {
            // Sets the global debug flag before the lookup, so it changes logging for every cached
            // instance, not just the one returned.
            FlagHolder.enabled = enableDebugLogging
            return getInstanceInternal(applicationContext, DEFAULT_KEY)
        }

        @Keep
        fun getInstance(
            applicationContext: Context,
            key: String?,
            enableDebugLogging: Boolean,
        ): StorytellerGamVastModule {
            FlagHolder.enabled = enableDebugLogging
            return getInstanceInternal(applicationContext, key)
        }

        // Any null key collapses to DEFAULT_KEY, so getInstance(ctx) and getInstance(ctx, null)
        // return the same module.
        private fun getInstanceInternal(
            applicationContext: Context,
            key: String?,
        ): StorytellerGamVastModule {
            val resolvedKey = key ?: DEFAULT_KEY
            // computeIfAbsent builds a module only when the key is missing, and ConcurrentHashMap
            // makes that check-and-insert atomic. Two threads racing on the same new key therefore
            // still receive the same instance.
            return instances.computeIfAbsent(resolvedKey, GamModuleFactory(applicationContext))
        }

        // Each call builds a complete, separate object graph, so modules under different keys
        // share no HTTP client, parser or observability logger. Inside one graph, each DoubleCheck
        // provider memoizes its value. That means the OkHttpClient, VastHttpClient, parser and
        // deferred error dispatcher are each created once and reused by every factory that depends
        // on them.
        internal fun createInstance(applicationContext: Context): StorytellerGamVastModule {
            // Fails fast if the Context is null, before any provider is created.
            val context = Preconditions.checkNotNull(applicationContext)
            Preconditions.checkBuilderRequirement(context, Context::class.java)
            val contextFactory = InstanceFactory.create(context)
            val pathSegmentProvider = DoubleCheck.provider<UrlFormatter>(ClientModule.clientProvider)
            val queryStringProvider = DoubleCheck.provider<UrlFormatter>(UrlFormatterModule.urlFormatterProvider)
            val urlBuilderProvider = DoubleCheck.provider<UrlBuilder>(UrlBuilderFactory(pathSegmentProvider, queryStringProvider))
            val okHttpClientProvider = DoubleCheck.provider<OkHttpClient>(OkHttpClientFactory(contextFactory))
            val vastHttpClientProvider = DoubleCheck.provider<VastHttpClient>(VastHttpClientFactory(okHttpClientProvider))
            val parserProvider = DoubleCheck.provider<VastDocumentParser>(VersionModule.versionProvider)
            // The deferred error dispatcher reuses the same OkHttpClient provider as the VAST HTTP
            // client, so both send requests through one client instance.
            val deferredErrorsProvider = DoubleCheck.provider<DeferredErrorDispatcher>(ErrorDispatcherFactory(okHttpClientProvider))
            val wrapperResolverProvider = DoubleCheck.provider<WrapperResolver>(
                WrapperResolverFactory(vastHttpClientProvider, parserProvider, deferredErrorsProvider),
            )
            val mediaFileSelectorProvider = DoubleCheck.provider<MediaSelector>(ParserModule.parserFactory)
            val mapperProvider = DoubleCheck.provider<AdMapper>(EventModule.eventProvider)
            val redactorProvider = DoubleCheck.provider<UrlRedactor>(TrackingModule.trackingProvider)
            val observabilityProvider = DoubleCheck.provider<StorytellerVastObservability>(ObservabilityFactory(redactorProvider))
            val vastAdsManagerProvider = DoubleCheck.provider<VastAdsManager>(
                AdRepositoryFactory(
                    urlBuilderProvider,
                    vastHttpClientProvider,
                    parserProvider,
                    wrapperResolverProvider,
                    mediaFileSelectorProvider,
                    mapperProvider,
                    observabilityProvider,
                    deferredErrorsProvider,
                ),
            )
            DoubleCheck.provider<StorytellerVastModule>(
                StorytellerVastModuleFactory(contextFactory, vastAdsManagerProvider, deferredErrorsProvider, observabilityProvider),
            )
            // The returned module receives the same memoized ads manager, error dispatcher and
            // observability providers that AdRepositoryFactory uses. As a result, diagnostics()
            // and the ads manager observe one shared logger.
            return DoubleCheck.provider<StorytellerGamVastModule>(
                StorytellerGamVastModuleFactory(contextFactory, vastAdsManagerProvider, deferredErrorsProvider, observabilityProvider),
            ).get()
        }

        /**
         * Builds the GAM VAST request query parameters for a single ad request.
         */
        internal fun buildGamRequestParameters(
            adContext: AdContext,
            adRequestInfo: StorytellerAdRequestInfo,
            adUnit: (StorytellerAdRequestInfo) -> String,
            descriptionUrl: (StorytellerAdRequestInfo) -> String,
            contentUrl: (StorytellerAdRequestInfo) -> String?,
            customParams: (StorytellerAdRequestInfo) -> Map<String, String>,
            tagParameters: (StorytellerAdRequestInfo) -> Map<String, String>,
        ): Map<String, String> {
            // A LinkedHashMap keeps insertion order, and overwriting a key changes its value but
            // not its position. The write order therefore sets precedence: fixed defaults first,
            // then VastRequestParams entries, then tagParameters, which win on any duplicate key.
            // For example, tagParameters {"sz": "640x480", " ": "x"} replaces the computed size in
            // its original slot and drops the blank key.
            val params = linkedMapOf<String, String>()
            params[PARAM_AD_UNIT] = adUnit(adRequestInfo)
            params[PARAM_OUTPUT] = OUTPUT_VAST
            params[PARAM_ENVIRONMENT] = ENVIRONMENT_VIDEO_PLAYER
            params[PARAM_GDFP_REQUEST] = GDFP_REQUEST_ENABLED
            // The size is left out entirely when neither the window nor the display metrics give
            // positive dimensions.
            resolveRequestSize(adContext)?.let { size -> params[PARAM_SIZE] = size }
            // The correlator draws a fresh value on every request. With a seed of 1000, the first
            // request sends "1001" and the next sends "1002", even across different module
            // instances.
            params[PARAM_CORRELATOR] = nextCorrelator()
            params[PARAM_DESCRIPTION_URL] = descriptionUrl(adRequestInfo)
            // A null or blank content URL omits the url parameter instead of sending an empty
            // value.
            contentUrl(adRequestInfo)?.takeIf { it.isNotBlank() }?.let { url -> params[PARAM_CONTENT_URL] = url }
            params[PARAM_VIDEO_PLAY_AUTOMATIC] = VIDEO_PLAY_AUTOMATIC
            // A muted ad context sends vpmute=1, and an unmuted one sends vpmute=0.
            params[PARAM_VIDEO_PLAY_MUTED] = if (adContext.isMuted) MUTED_VALUE else UNMUTED_VALUE
            // Custom targeting is URL-encoded into a single string value. The cust_params key is
            // added only when at least one entry survives the filtering in encodeCustomParams.
            encodeCustomParams(customParams(adRequestInfo))?.let { params[PARAM_CUSTOM_TARGETING] = it }
            VastRequestParams.buildVastParams(adContext).forEach { (key, value) -> params[key] = value }
            val tagParams = tagParameters(adRequestInfo)
            tagParams
                .filterKeys { it.isNotBlank() }
                .forEach { (key, value) -> params[key] = value }
            return params
        }

        // Suppose the decor view is measured at 1080 by 2340: the result is "1080x2340". If the
        // decor view is missing or has a zero side, the activity's display metrics are used, or
        // the application context's metrics when there is no activity. If those also have a
        // non-positive side, the method returns null.
        private fun resolveRequestSize(adContext: AdContext): String? {
            // Prefer the measured decor view size; fall back to the display metrics only if
            // the window decor view isn't measured yet.
            val decorView = adContext.activity?.window?.decorView
            if (decorView != null && decorView.width > 0 && decorView.height > 0) {
                return "${decorView.width}x${decorView.height}"
            }
            val metrics =
                adContext.activity?.resources?.displayMetrics
                    ?: adContext.context.resources.displayMetrics
            val width = metrics.widthPixels
            val height = metrics.heightPixels
            if (width <= 0 || height <= 0) return null
            return "${width}x$height"
        }

        // incrementAndGet is atomic, so concurrent requests never receive the same correlator, and
        // the values only increase from the time-based seed.
        private fun nextCorrelator(): String = correlatorSeed.incrementAndGet().toString()

        // Drops any pair whose key or value is blank, encodes both parts, and joins the pairs with
        // "&". For example, {"genre": "sci fi", "k": ""} becomes "genre=sci+fi". An empty map, or
        // one whose entries are all filtered out, yields null.
        private fun encodeCustomParams(params: Map<String, String>): String? {
            val encoded =
                params
                    .filter { (key, value) -> key.isNotBlank() && value.isNotBlank() }
                    .entries
                    .joinToString("&") { (key, value) ->
                        "${encode(key)}=${encode(value)}"
                    }
            return encoded.takeIf { it.isNotBlank() }
        }

        // URLEncoder applies form encoding, so a space becomes "+" and reserved characters such as
        // "=" and "&" become percent escapes. This keeps them from breaking the
        // key=value&key=value structure.
        internal fun encode(value: String): String = URLEncoder.encode(value, UTF_8)
    }
}
