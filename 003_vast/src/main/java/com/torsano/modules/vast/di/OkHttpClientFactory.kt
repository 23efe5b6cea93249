/*
 * Builds an OkHttpClient that keeps cookies in a PersistentCookieJar created on the supplied
 * Context.
 */
package com.torsano.modules.vast.di

import android.content.Context
import com.torsano.modules.vast.fetch2.PersistentCookieJar
import dagger.internal.Factory
import dagger.internal.Preconditions
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

public class OkHttpClientFactory(
    private val contextProvider: Factory<Context>,
) : Factory<OkHttpClient> {
    /**
     * Redirects are followed, including those between HTTP and HTTPS. Connecting and each socket
     * read time out after 5000 ms. Each call makes a new client and a new cookie jar.
     */
    public override fun get(): OkHttpClient = Preconditions.checkNotNullFromProvides(OkHttpClient.Builder()
        .cookieJar(PersistentCookieJar(contextProvider.get()))
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(5000L, TimeUnit.MILLISECONDS)
        .readTimeout(5000L, TimeUnit.MILLISECONDS)
        .build())
}
