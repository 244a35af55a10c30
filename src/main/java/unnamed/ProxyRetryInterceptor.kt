/*
 * Sends API calls through a list of interchangeable base addresses, moving to the next base when a
 * call throws or returns a non-success status. intercept decides whether a request qualifies,
 * proxyWithFallback rewrites the URL and retries, and proceedCapturing turns thrown errors into a
 * ProxyResult. If no base answered, the last error feeds a built timeout response. With fewer than
 * two bases configured, requests pass straight through.
 */
package unnamed

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class ProxyRetryInterceptor : Interceptor {
    private val tag = "l0"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var result = ProxyResult()
        val urls = ServerConfig.getApiUrls()
        var response: Response?
        if (urls.size > 1) {
            val url = request.url().toString()
            var findAPI: String? = null
            for (eu in urls) {
                if (url.contains(eu)) {
                    findAPI = eu
                    break
                }
            }
            response = null
            if (findAPI != null) {
                result = proxyWithFallback(chain, request, urls)
                response = result.response
            } else {
                // An address outside the API bases goes out unchanged.
                response = chain.proceed(request)
            }
            // A null response means every call that was tried threw, so the last captured error
            // goes to TimeoutResponseHelper to build the response returned in place of an
            // exception.
            if (response == null) {
                response = TimeoutResponseHelper.buildTimeoutResponse(request, result.error)
            }
        } else {
            response = chain.proceed(request)
        }
        return response!!
    }

    /**
     * Trace with bases [A, B] and a request on A: on elseUrl A it sends to A and records A. If
     * that fails, on elseUrl B it finds A already tried, replaces A with B in the URL, sends again
     * and records B. proxiedUrls keeps each base from being sent twice, and the loop stops at the
     * first success or when the URL matches no base.
     */
    private fun proxyWithFallback(
        chain: Interceptor.Chain,
        originalRequest: Request,
        urls: Array<String>
    ): ProxyResult {
        var result = ProxyResult()
        val proxiedUrls: MutableSet<String?> = LinkedHashSet()
        var request = originalRequest
        for (elseUrl in urls) {
            var proxyUrl = findMatchingKeyword(request, urls)
            if (!proxiedUrls.contains(proxyUrl)) {
                // The previous response is closed before it is replaced, so its body and
                // connection are released.
                if (result.response != null) {
                    try {
                        result.response!!.close()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                result = proceedCapturing(chain, request)
                if (proxyUrl != null) {
                    proxiedUrls.add(proxyUrl)
                }
            }
            val res = result.response
            if (res != null && res.isSuccessful || proxyUrl == null) {
                break
            }
            if (proxiedUrls.contains(elseUrl)) {
                continue
            }
            val url = request.url().toString()
            // replace swaps every occurrence of the matched base, case-sensitively.
            val newUrl = url.replace(proxyUrl, elseUrl, false)
            request = request.newBuilder().url(newUrl).build()
            proxyUrl = findMatchingKeyword(request, urls)
            if (!proxiedUrls.contains(proxyUrl)) {
                if (result.response != null) {
                    try {
                        result.response!!.close()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                result = proceedCapturing(chain, request)
                if (proxyUrl == null) {
                    continue
                }
                proxiedUrls.add(proxyUrl)
            }
        }
        return result
    }

    private fun findMatchingKeyword(original: Request, intercepts: Array<String>): String? {
        val url = original.url().toString()
        for (str in intercepts) {
            if (url.contains(str)) {
                return str
            }
        }
        return null
    }

    /**
     * Catching Throwable makes one unreachable base count as a failure rather than abort the
     * failover loop; the error is kept for the timeout response.
     */
    private fun proceedCapturing(chain: Interceptor.Chain, request: Request): ProxyResult {
        val result = ProxyResult()
        try {
            result.response = chain.proceed(request)
        } catch (e: Throwable) {
            result.error = e
            e.printStackTrace()
        }
        return result
    }

    /**
     * Outcome of one call: response is null exactly when proceed threw, and error then holds the
     * throwable.
     */
    class ProxyResult {
        var response: Response? = null
        var error: Throwable? = null
    }
}
