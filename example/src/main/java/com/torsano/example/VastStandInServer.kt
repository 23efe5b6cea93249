// Stand-in for the VAST ad servers and Google Ad Manager's VAST endpoint, which can't be reached
// from here: a local HTTPS server on loopback that serves the VAST files it is given.
package com.torsano.example

import java.io.File
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * Serves `<name>.xml` from [vastFiles] for a request whose first path segment is `name`, with
 * `{{BASE}}` replaced by this server's base URL and a `vast_uid` cookie (`<port>-<count>`) set. Any path under
 * `/error`, `/pixel` or `/media` answers 200 with no body; any other path answers 404. Each request
 * is kept in [requests], and printed when [echo] is on.
 */
class VastStandInServer(private val vastFiles: File, private val echo: Boolean = false) : AutoCloseable {
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer()
    private var cookieCounter = 0

    init {
        server.useHttps(certificates.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                if (echo) println("  [server] ${request.method} ${request.path} cookie=${request.getHeader("Cookie")}")
                val name = request.requestUrl!!.pathSegments.first()
                val file = File(vastFiles, "$name.xml")
                return when {
                    name in setOf("error", "pixel", "media") -> MockResponse()
                    file.isFile -> MockResponse()
                        .setHeader("Content-Type", "application/xml")
                        .addHeader("Set-Cookie", "vast_uid=${server.port}-${++cookieCounter}; Max-Age=3600; Path=/")
                        .setBody(file.readText().replace("{{BASE}}", baseUrl))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
    }

    /** `https://localhost:<port>`, with no trailing slash. */
    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    /** The requests whose path starts with [prefix], in arrival order. */
    fun paths(prefix: String): List<String> = requests.mapNotNull { it.path }.filter { it.startsWith(prefix) }

    override fun close() = server.shutdown()

    companion object {
        /**
         * One certificate for localhost, trusted through the standard JVM settings
         * (`javax.net.ssl.trustStore`), so the modules' own TLS code is used unchanged.
         */
        private val certificates: HandshakeCertificates by lazy {
            val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
            val trustStore = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("vast-stand-in", held.certificate)
            }
            val file = File.createTempFile("vast-stand-in", ".p12").apply { deleteOnExit() }
            file.outputStream().use { trustStore.store(it, "changeit".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            HandshakeCertificates.Builder().heldCertificate(held).build()
        }
    }
}
