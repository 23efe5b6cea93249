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
import com.torsano.domain.entities.ads.StorytellerAd
import com.torsano.domain.entities.ads.StorytellerAdResponseInfo
import com.torsano.modules.vast.release.StorytellerGamVastModuleFactory
import com.torsano.modules.vast.release.StorytellerVastModuleFactory
import com.torsano.modules.vast.release.VastLoadCoroutine
import com.torsano.modules.vast.release.VastParamsMerger
import com.torsano.modules.vast.release.releaseSlot
import com.torsano.modules.vast.fetch.VastAdsManager
import com.torsano.modules.vast.fetch.VastModuleConfig
import com.torsano.modules.vast.fetch2.StorytellerVastErrorCallbackDispatcher
import com.torsano.modules.vast.di.ClientModule
import com.torsano.modules.vast.di.UrlFormatterModule
import com.torsano.modules.vast.di.EventModule
import com.torsano.modules.vast.di.TrackingModule
import com.torsano.modules.vast.di.AdRepositoryFactory
import com.torsano.modules.vast.di.VastHttpClientFactory
import com.torsano.modules.vast.di.UrlBuilderFactory
import com.torsano.modules.vast.di.VersionModule
import com.torsano.modules.vast.di.WrapperResolverFactory
import com.torsano.modules.vast.di.ParserModule
import com.torsano.modules.vast.di.OkHttpClientFactory
import com.torsano.modules.vast.di.ErrorDispatcherFactory
import com.torsano.modules.vast.di.ObservabilityFactory
import com.torsano.modules.vast.flags.FlagHolder
import com.torsano.modules.vast.telemetry.StorytellerVastObservability
import com.torsano.modules.vast.observability.VastObservabilityEvent
import com.torsano.modules.vast.observability.VastObservabilityLogger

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

import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * VAST ad module for the Storyteller SDK.
 *
 * ## Getting started
 *
 * 1. Retrieve the shared module instance with [Companion.getInstance] (pass a key to support
 *    multiple independent configurations within the same process).
 * 2. Call [init] to configure the [baseUrl] and request-parameters provider.
 *
 * ### Java usage
 * ```java
 * StorytellerVastModule module = StorytellerVastModule.Companion.getInstance(applicationContext);
 * module.init(
 *     "https://proxy.example.com/vast",
 *     adRequestInfo -> Map.of(
 *         "us_privacy", "1YNN",
 *         "channel",    "sports"
 *     ),
 *     UrlFormat.PathSegment
 * );
 * ```
 */
@Singleton
@Keep
public class StorytellerVastModule @Inject public constructor(
    private val applicationContext: Context,
    internal val vastAdsManager: VastAdsManager,
    private val deferredErrors: StorytellerVastErrorCallbackDispatcher,
    private val observability: StorytellerVastObservability,
) : StorytellerModule, StorytellerAdProviderCapability {
    /**
     * Identifies this module to the SDK as the VAST provider.
     */
    override val adProvider: StorytellerAdProvider
        get() = StorytellerAdProvider.VAST

    /**
     * Null because this module does not take ads from a Google source.
     */
    override val googleAdSource: StorytellerGoogleAdSource?
        get() = null

    // ── Configuration ──────────────────────────────────────────────────────────

    /**
     * Active configuration, set by [init]. `@Volatile` ensures visibility across
     * load-coroutine threads.
     */
    @Volatile
    private var config: VastModuleConfig? = null

    // Long-lived scope for the module's coroutines, running on the IO dispatcher.
    private val moduleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Configures the module. Must be called before ads are requested.
     *
     * @param baseUrl   Base URL of the VAST endpoint, e.g. `"https://proxy.example.com/vast"`.
     * @param requestParameters Provider of additional parameters for each ad request.
     * @param urlFormat How [StorytellerAdRequestInfo] fields are encoded into the request URL.
     *                  See [UrlFormat].
     *
     * @see StorytellerAdRequestInfo
     */
    public fun init(
        baseUrl: String,
        requestParameters: (StorytellerAdRequestInfo) -> Map<String, String>,
        urlFormat: UrlFormat = UrlFormat.PathSegment,
    ) {
        // The whole configuration is replaced in one write, so a request never sees a mix of old
        // and new values. Calling init again affects only requests that read the config
        // afterwards.
        config = VastModuleConfig(
            baseUrl = baseUrl,
            requestParameters = VastParamsMerger(requestParameters),
            urlFormat = urlFormat,
        )
        // The message is built on every call but logged only when the process-wide debug flag is
        // on.
        val message = "StorytellerVastModule initialised: baseUrl=$baseUrl format=$urlFormat"
        if (FlagHolder.enabled) {
            Log.i("StorytellerVast", message)
        }
    }

    /**
     * Builds the VAST-shaped [StorytellerAdLoadError] for a fast-path failure
     * (module `init()` not called, a slot-less `getAd` invocation or an unsupported ad type).
     */
    public fun vastLoadError(message: String): StorytellerAdLoadError = StorytellerAdLoadError(
        message = message,
        responseInfo = StorytellerAdResponseInfo(adType = "vast"),
    )

    // ── StorytellerModule ──────────────────────────────────────────────────────

    override fun getAd(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onAdFallbackRequest: (StorytellerAdLoadError) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        // Ads are only loaded through the slot-aware overload; this one fails closed.
        onError(vastLoadError("VAST module requires the slot-aware getAd overload; running on an outdated SDK."))
    }

    override fun getAd(
        adContext: AdContext,
        slot: AdSlot,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onAdFallbackRequest: (StorytellerAdLoadError) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        // The volatile config is read once into a local, so this request uses one configuration
        // even if init runs at the same time. When it is missing, onError fires on the caller's
        // thread and nothing is launched.
        val cfg = config ?: run {
            onError(vastLoadError("StorytellerVastModule not initialised — call init() first"))
            return
        }

        // Signals the end of this request attempt to the slot-release listener.
        val gate = CompletableDeferred<Unit>()

        // The listener and the load below share the same gate, which marks the end of this request
        // attempt.
        moduleScope.launch { releaseSlot(slot, gate, this@StorytellerVastModule, deferredErrors) }

        // Because the scope uses SupervisorJob, a failing load does not cancel other loads or the
        // slot listener. Callbacks may run off the caller's thread.
        moduleScope.launch {
            VastLoadCoroutine(this@StorytellerVastModule, adContext, slot, adRequestInfo, cfg, gate, onComplete, onError).load()
        }
    }

    /**
     * The banner request always fails, and onComplete is never called.
     */
    override fun getBottomBannerAd(
        adContext: AdContext,
        adRequestInfo: StorytellerAdRequestInfo,
        onComplete: (StorytellerAd) -> Unit,
        onError: (StorytellerAdLoadError) -> Unit,
    ) {
        onError(vastLoadError("Bottom banner ads are not supported by StorytellerVastModule."))
    }

    /**
     * Intentionally a no-op.
     */
    override fun onUserActivityOccurred(type: StorytellerUserActivity.EventType, data: StorytellerUserActivity) {
        // No per-user activity tracking required for VAST.
    }

    @Keep
    public companion object {

        /**
         * 5,000 ms, i.e. 5 seconds.
         */
        const val REQUEST_TIMEOUT_MS = 5_000L
        /**
         * Maximum number of VAST wrapper hops.
         */
        const val MAX_WRAPPER_DEPTH: Int = 5
        /**
         * Maximum accepted URL length.
         */
        const val MAX_URL_LENGTH: Int = 2_048

        /**
         * The key used when no key, or a null key, is given.
         */
        private const val DEFAULT_KEY = "default"

        /**
         * Each cached module holds the Context it was created with. Entries are only ever added,
         * so every instance lives as long as the process.
         */
        @SuppressLint("StaticFieldLeak")
        private val instances = ConcurrentHashMap<String, StorytellerVastModule>()

        /**
         * Returns the shared module instance keyed by the default identifier `"default"`.
         *
         * ### Java usage
         * ```java
         * StorytellerVastModule module = StorytellerVastModule.Companion.getInstance(applicationContext);
         * ```
         */
        @Keep
        public fun getInstance(applicationContext: Context): StorytellerVastModule =
            getInstanceInternal(applicationContext, DEFAULT_KEY)

        /**
         * Returns the shared module instance for the given [key], creating it if necessary.
         * A `null` key selects the default instance.
         *
         * Multiple keys allow independent VAST configurations (e.g. different proxy endpoints)
         * to coexist in the same process.
         *
         * ### Java usage
         * ```java
         * StorytellerVastModule module = StorytellerVastModule.Companion.getInstance(context, "default");
         * ```
         *
         * @param key A namespace identifier for this instance (e.g. `"default"`, `"test"`).
         */
        @Keep
        public fun getInstance(applicationContext: Context, key: String?): StorytellerVastModule =
            getInstanceInternal(applicationContext, key)

        /**
         * Returns the default module instance and turns the module's debug logs on or off.
         */
        @Keep
        public fun getInstance(applicationContext: Context, enableDebugLogging: Boolean): StorytellerVastModule {
            // The flag is process-wide and is set before the lookup. It therefore affects every
            // key's instance, including one that already exists.
            FlagHolder.enabled = enableDebugLogging
            return getInstanceInternal(applicationContext, DEFAULT_KEY)
        }

        /**
         * Returns the shared module instance for [key] and turns the module's debug logs on or off.
         *
         * ### Java usage
         * ```java
         * StorytellerVastModule module = StorytellerVastModule.Companion.getInstance(context, "default", true);
         * ```
         */
        @Keep
        public fun getInstance(applicationContext: Context, key: String?, enableDebugLogging: Boolean): StorytellerVastModule {
            // As above, the flag changes logging for all instances, not just the one for key.
            FlagHolder.enabled = enableDebugLogging
            return getInstanceInternal(applicationContext, key)
        }

        /**
         * computeIfAbsent builds at most one module per key, and concurrent callers get the same
         * one. The Context from the first call for a key is kept, and later contexts are ignored.
         * A null key and the no-key overloads share the "default" instance.
         */
        private fun getInstanceInternal(applicationContext: Context, key: String?): StorytellerVastModule =
            instances.computeIfAbsent(key ?: DEFAULT_KEY) { createInstance(applicationContext) }

        // Builds the module's dependency graph.
        private fun createInstance(applicationContext: Context): StorytellerVastModule {
            // Throws if a null Context arrives, for example from Java.
            val context = Preconditions.checkNotNull(applicationContext)
            // Fails with a builder-requirement error when the Context is absent.
            Preconditions.checkBuilderRequirement(context, Context::class.java)
            val contextFactory = InstanceFactory.create(context)
            // DoubleCheck caches each provider's first result, so every dependency is a single
            // object within this graph. Each key gets its own separate graph.
            val pathSegmentProvider = DoubleCheck.provider<UrlFormatter>(ClientModule.clientProvider)
            val queryStringProvider = DoubleCheck.provider<UrlFormatter>(UrlFormatterModule.urlFormatterProvider)
            val urlBuilderProvider = DoubleCheck.provider<UrlBuilder>(UrlBuilderFactory(pathSegmentProvider, queryStringProvider))
            // One OkHttp client is shared by both the VAST HTTP client and the error dispatcher.
            val okHttpClientProvider = DoubleCheck.provider<OkHttpClient>(OkHttpClientFactory(contextFactory))
            val vastHttpClientProvider = DoubleCheck.provider<VastHttpClient>(VastHttpClientFactory(okHttpClientProvider))
            val parserProvider = DoubleCheck.provider<VastDocumentParser>(VersionModule.versionProvider)
            val errorDispatcherProvider = DoubleCheck.provider<DeferredErrorDispatcher>(ErrorDispatcherFactory(okHttpClientProvider))
            val wrapperResolverProvider = DoubleCheck.provider<WrapperResolver>(
                WrapperResolverFactory(vastHttpClientProvider, parserProvider, errorDispatcherProvider),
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
                    errorDispatcherProvider,
                ),
            )
            // The module is built by its factory from the cached providers, so it gets the same
            // manager, dispatcher and observability objects as the rest of this graph.
            val moduleProvider = DoubleCheck.provider<StorytellerVastModule>(
                StorytellerVastModuleFactory(
                    contextFactory,
                    vastAdsManagerProvider,
                    errorDispatcherProvider,
                    observabilityProvider,
                ),
            )
            // The GAM module provider is built alongside the VAST one but not used here.
            DoubleCheck.provider<StorytellerGamVastModule>(
                StorytellerGamVastModuleFactory(
                    contextFactory,
                    vastAdsManagerProvider,
                    errorDispatcherProvider,
                    observabilityProvider,
                ),
            )
            // The graph is resolved lazily here, and the providers are not kept after this call.
            return moduleProvider.get()
        }
    }

    /**
     * Read-only view of the module's observability event stream.
     */
    public fun diagnostics(): kotlinx.coroutines.flow.SharedFlow<VastObservabilityEvent> =
        (observability as VastObservabilityLogger).events.asSharedFlow()
}
