/*
 * Turns a cookie into one text line that can be stored and later split back into its nine fields.
 */
package com.torsano.modules.vast.fetch2

import java.net.URLEncoder
import kotlin.text.Charsets
import okhttp3.Cookie

/**
 * Serialises one [Cookie] to a `;`-separated string, prefixed with the format version `v1`.
 */
internal class SerialiseOneReference(private val receiver: PersistentCookieJar) : (Cookie) -> String {
    override fun invoke(cookie: Cookie): String {
        // Text fields are URL-encoded, so a ';' inside a name, value, domain or path becomes %3B
        // and cannot be taken for a separator; numbers and booleans are written as they are.
        val parts = listOf(
            "v1",
            URLEncoder.encode(cookie.name, Charsets.UTF_8.name()),
            URLEncoder.encode(cookie.value, Charsets.UTF_8.name()),
            cookie.expiresAt.toString(),
            URLEncoder.encode(cookie.domain, Charsets.UTF_8.name()),
            URLEncoder.encode(cookie.path, Charsets.UTF_8.name()),
            cookie.secure.toString(),
            cookie.httpOnly.toString(),
            cookie.hostOnly.toString(),
        )
        return parts.joinToString(";")
    }
}
