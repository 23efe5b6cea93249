package com.torsano.modules.vast.fetch2

import com.torsano.modules.vast.UrlFormat
import com.torsano.modules.vast.error.BlankUrlError
import com.torsano.modules.vast.error.InvalidScheme
import com.torsano.modules.vast.error.UrlTooLong
import com.torsano.modules.vast.error.VastException

class UrlBuilder (
  private val pathSegment: UrlFormatter,
  private val queryString: UrlFormatter
) {
  fun build(url: String?, params: Map<String, String>, format: UrlFormat): String {
    val baseUrl = url
    // This rejects null, "" and whitespace-only URLs.
    if (baseUrl.isNullOrBlank()) {
      throw VastException(BlankUrlError)
    }

    val formatter = when(format) {
      UrlFormat.QueryString -> queryString
      UrlFormat.PathSegment -> pathSegment
    }

    val formattedUrl = formatter.format(baseUrl, params)
    // The scheme is checked after formatting, on the final string, and case is ignored.
    if (!formattedUrl.startsWith("https://", ignoreCase = true)) {
      throw VastException(InvalidScheme(formattedUrl))
    }

    // 2048 characters is allowed, and 2049 throws.
    if (formattedUrl.length > 2048) {
      throw VastException(UrlTooLong(formattedUrl.length))
    }

    return formattedUrl
  }
}
