/*
 * Keeps cookies per request host in a memory cache backed by shared preferences. Both CookieJar
 * callbacks are synchronized and read through loadHostCookies, which fills the cache from
 * preferences on first use. saveFromResponse merges incoming cookies by name, domain and path, and
 * loadForRequest drops expired ones. After every change, the host's preferences entry is rewritten
 * from its persistent cookies alone. Session cookies therefore exist only in the cache for this
 * object's lifetime.
 */
package com.torsano.modules.vast.fetch2

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

/**
 * OkHttp [CookieJar] that persists cookies in shared preferences.
 * Cookies are keyed by exact host and the persistent ones are serialised
 * to a newline separated string.
 */
internal class PersistentCookieJar(context: Context) : CookieJar {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("vast-cookies", Context.MODE_PRIVATE)

    /**
     * Maps each host to all of its cookies, including session cookies. Both callbacks replace the
     * whole list.
     */
    private val cache = ConcurrentHashMap<String, MutableList<Cookie>>()

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val host = url.host
        val all = loadHostCookies(host)
        val now = System.currentTimeMillis()
        // Expiry is compared in epoch milliseconds. A cookie whose expiresAt equals now counts as
        // expired.
        val (valid, expired) = all.partition { it.expiresAt > now }
        // Cache and preferences are only rewritten when something expired, so an ordinary read
        // writes nothing.
        if (expired.isNotEmpty()) {
            cache[host] = valid.toMutableList()
            val persistent = valid.filter { it.persistent }
            prefs.edit().apply {
                if (persistent.isEmpty()) remove(key(host)) else putString(key(host), persistent.joinToString("\n", transform = ::serialise))
            }.apply()
        }
        // Hosts are looked up exactly, and matches still applies the cookie's domain, path and
        // secure rules to this URL.
        return valid.filter { it.matches(url) }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty()) return
        val host = url.host
        val store = loadHostCookies(host).toMutableList()
        // Replace by cookie identity (name+domain+path).
        cookies.forEach { incoming ->
            store.removeAll(CookieIdentityFilter(incoming))
            store += incoming
        }
        cache[host] = store
        val persistent = store.filter { it.persistent }
        val edit = prefs.edit()
        // The key is removed when no persistent cookie is left, so an empty host leaves no stored
        // entry.
        if (persistent.isEmpty()) edit.remove(key(host)) else edit.putString(key(host), persistent.joinToString("\n", transform = ::serialise))
        edit.apply()
    }

    /**
     * Returns the cached list when there is one. Otherwise it parses the stored string, and lines
     * that fail to parse are dropped.
     */
    fun loadHostCookies(host: String): List<Cookie> =
        cache[host] ?: run {
            val raw = prefs.getString(key(host), null)
            val parsed = if (raw == null) mutableListOf<Cookie>() else raw.split('\n').filter { it.isNotEmpty() }.mapNotNull { line -> parseCookie(line) }.toMutableList()
            // If another caller cached this host first, its list wins.
            cache.putIfAbsent(host, parsed) ?: parsed
        }

    // Line format: `";name;value;expiresAt;domain;path;secure;httpOnly;hostOnly"`.
    private fun parseCookie(line: String): Cookie? {
        val tokens = line.split(';')
        // serialise starts each line with ';', so a valid line has exactly nine fields and an
        // empty first one. Text fields are URL-encoded, so ';' inside a value cannot add fields.
        if (tokens.size != 9 || tokens[0] != "") return null
        // A non-numeric expiry or a value the builder rejects turns the whole line into null.
        return runCatching {
            val builder = Cookie.Builder()
                .name(URLDecoder.decode(tokens[1], Charsets.UTF_8.name()))
                .value(URLDecoder.decode(tokens[2], Charsets.UTF_8.name()))
                .expiresAt(tokens[3].toLong())
                .path(URLDecoder.decode(tokens[5], Charsets.UTF_8.name()))
            val domain = URLDecoder.decode(tokens[4], Charsets.UTF_8.name())
            // The stored hostOnly flag picks the builder method, so a host-only cookie stays
            // host-only after reloading.
            if (tokens[8].toBoolean()) builder.hostOnlyDomain(domain) else builder.domain(domain)
            if (tokens[6].toBoolean()) builder.secure()
            if (tokens[7].toBoolean()) builder.httpOnly()
            builder.build()
        }.getOrNull()
    }

    /**
     * Lowercasing means hosts that differ only in case share one preferences entry.
     */
    private fun key(host: String) = "host::${host.lowercase()}"

    private fun serialise(cookie: Cookie): String = buildString {
        append(';'); append(URLEncoder.encode(cookie.name, Charsets.UTF_8.name())); append(';')
        append(URLEncoder.encode(cookie.value, Charsets.UTF_8.name())); append(';')
        append(cookie.expiresAt); append(';')
        append(URLEncoder.encode(cookie.domain, Charsets.UTF_8.name())); append(';')
        append(URLEncoder.encode(cookie.path, Charsets.UTF_8.name())); append(';')
        append(cookie.secure); append(';')
        append(cookie.httpOnly); append(';')
        append(cookie.hostOnly)
    }

    companion object
}
