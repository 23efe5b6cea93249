package com.torsano.modules.vast.fetch2

/** URL builder that appends render params as a `?key=value&…` query string, keeping any useful existing query. */
internal class QueryUrlBuilder : UrlFormatter {

    override fun format(baseUrl: String, params: Map<String, String>): String {
        // Params go before any fragment (`#…`), so the URL is rebuilt from
        // the raw string, rewriting only the query and fragment segments.
        val (prefix, fragment) = splitAtFragment(baseUrl)

        // Keep existing query pairs, dropping only `key=` pairs whose value
        // is blank.
        val (beforeQuery, existingQuery) = prefix.indexOf('?').let { i ->
            if (i < 0) prefix to null else prefix.substring(0, i) to prefix.substring(i + 1)
        }
        val usefulQuery = existingQuery?.split('&')
            ?.filter { pair -> pair.indexOf('=').let { eq -> if (eq < 0) true else pair.substring(eq + 1).isNotBlank() } }
            ?.takeIf { it.isNotEmpty() }
            ?.joinToString("&")
        val basePrefix = when {
            usefulQuery != null -> "$beforeQuery?$usefulQuery"
            else -> beforeQuery
        }

        val entries = params.filterValues { it.isNotBlank() }
        if (entries.isEmpty()) return basePrefix + fragment

        val (head, _) = splitAtFragment(basePrefix + fragment)
        val alreadyQuery = head.contains('?')
        val separator = if (alreadyQuery) '&' else '?'

        val query = entries.entries.joinToString("&", transform = QueryEntryEncoder(this))
        return "$head$separator$query$fragment"
    }

    private fun splitAtFragment(url: String): Pair<String, String> {
        val idx = url.indexOf('#')
        return if (idx < 0) url to "" else url.substring(0, idx) to url.substring(idx)
    }
}
