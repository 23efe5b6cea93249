/*
 * A predicate that matches cookies with the same name, domain and path as the given cookie. Value,
 * expiry and flags are not compared.
 */
package com.torsano.modules.vast.fetch2

import okhttp3.Cookie

internal class CookieIdentityFilter(private val cookie: Cookie) : (Cookie) -> Boolean {
    override fun invoke(other: Cookie): Boolean =
        other.name == cookie.name &&
            other.domain == cookie.domain &&
            other.path == cookie.path
}
