package com.torsano.modules.vast

import androidx.annotation.Keep

/**
 * Controls how [StorytellerAdRequestInfo] fields are encoded into the outgoing VAST request URL.
 *
 * Used from Kotlin and Java alike as `UrlFormat.PathSegment` / `UrlFormat.QueryString`.
 */
@Keep
public enum class UrlFormat {
    /**
     * Encode the fields as path segments appended to [VastModuleConfig.baseUrl].
     */
    PathSegment,

    /**
     * Encode the fields as query parameters appended to [VastModuleConfig.baseUrl].
     */
    QueryString,
}
