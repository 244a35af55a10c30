/*
 * Builds a synthetic HTTP 408 response for a failed request, so the failure can travel the OkHttp
 * chain as a normal response.
 */
package unnamed

import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class TimeoutResponseHelper {

    companion object ResponseFactory {
        //408 code means time out
        private const val HTTP_TIMEOUT = 408

        fun buildTimeoutResponse(request: Request, e: Throwable?): Response {
            // E.g. a SocketTimeoutException with message "timeout" gives "SocketTimeoutException,
            // timeout"; a null error gives "request time out".
            val msg = e?.let {
                "${it::class.java.simpleName}, ${it.message}"
            } ?: "request time out"
            return Response.Builder()
                .code(HTTP_TIMEOUT)
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .message(msg)
                .body(ResponseBody.create(null, ""))
                .build()
        }
    }
}
