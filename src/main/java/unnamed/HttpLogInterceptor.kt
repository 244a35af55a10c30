/*
 * OkHttp interceptor that logs the request's method and URL before passing it down the chain, and
 * the response's code and URL after. Each direction is logged only when the builder's master
 * switch and that direction's flag are both set.
 */
package unnamed

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request and response line under the configured tags when loggable.
 */
class HttpLogInterceptor private constructor(private val builder: Builder) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // loggable(true) alone logs nothing; enableRequestLog is also needed.
        if (builder.loggable && builder.requestLog) {
            AppLog.info(builder.requestTag, "${request.method()} ${request.url()}")
        }
        val response = chain.proceed(request)
        if (builder.loggable && builder.responseLog) {
            // Logs the URL of response.request(), which can differ from the original request's URL
            // after redirects followed further down the chain.
            AppLog.info(builder.responseTag, "${response.code()} ${response.request().url()}")
        }
        return response
    }

    /**
     * Defaults to everything off, with tags from LogState. The interceptor keeps this builder
     * itself, so changing its fields after build still changes what is logged.
     */
    class Builder {
        internal var loggable = false
        internal var requestLog = false
        internal var responseLog = false
        internal var requestTag = LogState.NET_REQUEST_TAG
        internal var responseTag = LogState.NET_RESPONSE_TAG

        fun loggable(loggable: Boolean) = apply { this.loggable = loggable }
        fun enableRequestLog() = apply { requestLog = true }
        fun requestTag(tag: String) = apply { requestTag = tag }
        fun enableResponseLog() = apply { responseLog = true }
        fun responseTag(tag: String) = apply { responseTag = tag }
        fun build() = HttpLogInterceptor(this)
    }
}
