/*
 * Adds fixed identification, device and signature headers to every outgoing OkHttp request, then
 * forwards it down the chain. Any throwable from the chain becomes a synthetic 408 response from
 * TimeoutResponseHelper, so callers see an unsuccessful response instead of an exception.
 */
package unnamed

import android.os.Build
import com.evmeria.sdk.LSAccelerator
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Description：http header to be added interceptor
 *
 */
object HeaderInterceptor : Interceptor {
    private const val SALT = "YOUR_SALT"
    private const val BUSI_TYPE = "YOUR_BUSI_TYPE"
    /**
     * App name is resolved once on first use; "evmeria" is the fallback when none is found.
     */
    private val lazyAppName by lazy {
        DeviceInfoUtil.getAppName(LSAccelerator.context) ?: "evmeria"
    }

    private fun getAppName() = lazyAppName

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val newBuild = request.newBuilder()

        // The timestamp is captured once so the timeStamp header and the sign are built from the
        // same value; for a timestamp of "123" the sign is the lowercase md5 of "11", the salt and
        // "123" joined.
        val timeStamp = "${System.currentTimeMillis()}"

        //signature algo: md5( [reqChannel] + [salt] + [timeStamp] ) -> lowercase
        val sign = "11${SALT}${timeStamp}".let {
            Md5Utils.md5(it)
        }.lowercase()


        newBuild.addHeader("appId", "YOUR_APP_ID")
        newBuild.addHeader("appName", HeaderValueEncoder.encode(getAppName()))
        newBuild.addHeader("platform", "2")
        // Keep this equal to the "11" prefix in the sign above, since the signature covers it.
        newBuild.addHeader("reqChannel", "11")
        newBuild.addHeader("busiType", BUSI_TYPE)
        newBuild.addHeader("timeStamp", timeStamp)
        newBuild.addHeader("sign", sign)
        //server api ver
        newBuild.addHeader("version", "7")
        newBuild.addHeader("mobileBrand", HeaderValueEncoder.encode(Build.BRAND))
        newBuild.addHeader("mobileModel", HeaderValueEncoder.encode(Build.MODEL))
        newBuild.addHeader("osVersion", HeaderValueEncoder.encode(Build.VERSION.RELEASE))
        return try {
            chain.proceed(newBuild.build())
        } catch (e: Throwable) {
            TimeoutResponseHelper.ResponseFactory.buildTimeoutResponse(request, e)
        }
    }

}
