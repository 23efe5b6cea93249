/*
 * Turns one entry into a path segment. Name and value are percent-encoded separately before the
 * literal '=' is placed between them.
 */
package com.torsano.modules.vast.fetch2

internal class PercentEntryFormatter(private val encoder: PathParamsUrlBuilder) : (Map.Entry<String, String>) -> String {
    override fun invoke(entry: Map.Entry<String, String>): String {
        val name = entry.key
        val value = entry.value
        return encoder.percentEncode(name) + '=' + encoder.percentEncode(value)
    }
}
