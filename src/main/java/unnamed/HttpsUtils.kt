/*
 * Builds a TLS SSLContext on the platform's default X509 trust manager and exposes that same
 * manager, so an HTTP client can be given both together.
 */
package unnamed

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS with the platform's default trust.
 */
class HttpsUtils {
    private val trustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system's default trusted certificates.
        factory.init(null as KeyStore?)
        // first throws if the factory returns no X509 manager.
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    fun trustManager(): X509TrustManager = trustManager

    /**
     * Each call creates a new context, and all of them share the one lazily built trust manager.
     */
    fun sslContext(): SSLContext =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
}
