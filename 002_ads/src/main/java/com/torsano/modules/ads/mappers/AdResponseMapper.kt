/*
 * Builds a StorytellerAdResponseInfo from an ad unit id, an optional GMA ResponseInfo and a
 * request id. It picks one adapter response as the source of the ad source fields and the latency.
 * It then reads three mediation strings, checking that adapter's credentials bundle first and the
 * response extras bundle second. Any field missing from the inputs stays null.
 */
package com.torsano.modules.ads.mappers

import android.os.Bundle
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.ResponseInfo
import com.torsano.domain.entities.ads.StorytellerAdResponseInfo

/**
 * Maps GMA SDK [ResponseInfo] and related fields to [StorytellerAdResponseInfo].
 *
 * - Picks a representative [AdapterResponseInfo] from
 *   `loadedAdapterResponseInfo` or the first of `adapterResponses` that has any ad source field,
 *   or null if not available.
 * - Extracts mediation and source fields into top-level parts of [StorytellerAdResponseInfo].
 */
internal object AdResponseMapper {
    fun toAdResponseInfo(
        adUnitId: String?,
        info: ResponseInfo?,
        adRequestId: String?,
    ): StorytellerAdResponseInfo? {
        // With an ad unit id but no info, a result is still returned, carrying only adUnitId and
        // gamRequestId.
        if (adUnitId == null && info == null) return null
        // The adapter that loaded the ad is preferred. Failing that, the first adapter with any of the
        // four ad source fields set is used, so a list where none has them gives null.
        val loadedAdapterResponseInfo: AdapterResponseInfo? = info?.loadedAdapterResponseInfo ?: info?.adapterResponses?.firstOrNull { adapter ->
            adapter.adSourceName != null || adapter.adSourceId != null || adapter.adSourceInstanceName != null || adapter.adSourceInstanceId != null
        }
        // Credentials come only from the chosen adapter, so a null adapter sends each mediation lookup
        // straight to the response extras.
        val credentialsBundle = loadedAdapterResponseInfo?.credentials
        val responseExtrasBundle = info?.responseExtras

        // Each mediation field falls back per key. For example, a group name missing from credentials
        // but present in the extras is taken from the extras.
        return StorytellerAdResponseInfo(
            adUnitId = adUnitId,
            adSourceName = loadedAdapterResponseInfo?.adSourceName,
            adSourceId = loadedAdapterResponseInfo?.adSourceId,
            adSourceInstanceName = loadedAdapterResponseInfo?.adSourceInstanceName,
            adSourceInstanceId = loadedAdapterResponseInfo?.adSourceInstanceId,
            adLatencyMillis = loadedAdapterResponseInfo?.latencyMillis,
            mediationGroupName = getBundleString(credentialsBundle, ADAPTER_RESPONSE_KEY_MEDIATION_GROUP_NAME) ?: getBundleString(responseExtrasBundle, RESPONSE_EXTRAS_KEY_MEDIATION_GROUP_NAME),
            mediationABTestName = getBundleString(credentialsBundle, ADAPTER_RESPONSE_KEY_MEDIATION_AB_TEST_NAME) ?: getBundleString(responseExtrasBundle, RESPONSE_EXTRAS_KEY_MEDIATION_AB_TEST_NAME),
            mediationABTestVariant = getBundleString(credentialsBundle, ADAPTER_RESPONSE_KEY_MEDIATION_AB_TEST_VARIANT) ?: getBundleString(responseExtrasBundle, RESPONSE_EXTRAS_KEY_MEDIATION_AB_TEST_VARIANT),
            gamRequestId = adRequestId,
        )
    }
}

/**
 * Gives null for a null bundle or a missing key.
 */
private fun getBundleString(bundle: Bundle?, key: String): String? = bundle?.getString(key)

/**
 * The same key names are looked up in both bundles, with one set of constants for each source.
 */
private const val RESPONSE_EXTRAS_KEY_MEDIATION_GROUP_NAME = "mediation_group_name"
private const val RESPONSE_EXTRAS_KEY_MEDIATION_AB_TEST_NAME = "mediation_ab_test_name"
private const val RESPONSE_EXTRAS_KEY_MEDIATION_AB_TEST_VARIANT = "mediation_ab_test_variant"
private const val ADAPTER_RESPONSE_KEY_MEDIATION_GROUP_NAME = "mediation_group_name"
private const val ADAPTER_RESPONSE_KEY_MEDIATION_AB_TEST_NAME = "mediation_ab_test_name"
private const val ADAPTER_RESPONSE_KEY_MEDIATION_AB_TEST_VARIANT = "mediation_ab_test_variant"
