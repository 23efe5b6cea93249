/*
 * Builds a URL by adding each param as a percent-encoded name=value path segment, with segments
 * joined by slashes. For each entry, PercentEntryFormatter calls back into percentEncode.
 */
package com.torsano.modules.vast.fetch2

/** URL builder that appends render params as path segments — e.g. `.../key=val/key2=val2`. */
internal class PathParamsUrlBuilder : UrlFormatter {

    override fun format(baseUrl: String, params: Map<String, String>): String {
        if (params.isEmpty()) return baseUrl
        val suffix = buildString {
            params.entries.joinTo(this, separator = "/", transform = PercentEntryFormatter(this@PathParamsUrlBuilder))
        }
        val trimmed = baseUrl.trimEnd('/')
        return "$trimmed/$suffix"
    }

    internal fun percentEncode(value: String): String {
        val out = StringBuilder(value.length)
        for (b in value.toByteArray(Charsets.UTF_8)) {
            // Masking with 0xFF reads each UTF-8 byte as unsigned 0..255. Multi-byte characters
            // therefore never fall in the kept ranges and are escaped byte by byte, e.g. "é"
            // becomes "%C3%A9".
            val c = (b.toInt() and 0xFF).toChar()
            when {
                c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' -> out.append(c)
                // Only these marks and ASCII letters and digits stay literal. '=' becomes %3D and
                // '/' becomes %2F, so neither can split a segment.
                c == '-' || c == '.' || c == '_' || c == '~' || c == ',' -> out.append(c)
                else -> {
                    out.append('%')
                    out.append((b.toInt() and 0xFF).toString(16).uppercase().padStart(2, '0'))
                }
            }
        }
        return out.toString()
    }
}
