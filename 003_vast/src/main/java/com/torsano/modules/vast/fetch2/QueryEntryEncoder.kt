/*
 * Encodes one entry as a name=value query pair with form URL encoding. A space becomes '+', and
 * '&' or '=' inside either part is escaped.
 */
package com.torsano.modules.vast.fetch2

import java.net.URLEncoder

internal class QueryEntryEncoder(private val urlBuilder: QueryUrlBuilder) : (Map.Entry<String, String>) -> String {
    override fun invoke(entry: Map.Entry<String, String>): String {
        val name = entry.key
        val value = entry.value
        return buildString {
            append(URLEncoder.encode(name, Charsets.UTF_8.name()))
            append('=')
            append(URLEncoder.encode(value, Charsets.UTF_8.name()))
        }
    }
}
