/*
 * Builds the single Retrofit client used for API calls and lets its base URL be swapped at
 * runtime. The companion creates the instance on first use with a random URL from ServerConfig,
 * and every service from createApiService shares that Retrofit. resetBaseUrl rewrites Retrofit's
 * private fields in place instead of building a new client.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(private val baseUrl: String) {
    private val retrofit: Retrofit

    init {
        val sslParams = HttpsUtils()

        val builder = HttpLogInterceptor.Builder()
        // The loggable flag is read once here, so a later AppLog.setConsoleEnabled does not change
        // this interceptor.
        val logInterceptor = builder.loggable(AppLog.isConsoleEnabled())
            .enableRequestLog()
            .requestTag(LogState.NET_REQUEST_TAG)
            .enableResponseLog()
            .responseTag(LogState.NET_RESPONSE_TAG)
            .build()

        // Interceptors run in the order added, so the log interceptor sees headers added by
        // HeaderInterceptor; NO_PROXY keeps requests off any system proxy.
        val client = OkHttpClient.Builder()
            .addInterceptor(HeaderInterceptor)
            .addInterceptor(ProxyRetryInterceptor())
            .addInterceptor(logInterceptor)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .sslSocketFactory(sslParams.sslContext().socketFactory, sslParams.trustManager())
            .proxy(Proxy.NO_PROXY)
            .build()

        val gson: Gson = GsonBuilder().setLenient().create()

        // The ApiService methods return NResponse or String instead of Call, so they depend on
        // these adapter factories, which Retrofit asks in the order added.
        retrofit = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(NResponseCallAdapterFactory())
            .addCallAdapterFactory(StringCallAdapterFactory())
            .client(client)
            .baseUrl(baseUrl)
            .build()

        AppLog.info("Api", "set ApiBaseUrl = $baseUrl")
    }

    companion object {
        private var instance: ApiClient

        init {
            instance = ApiClient(ServerConfig.randomApiUrl())
        }

        fun getInstance(): ApiClient = instance

        fun getBaseUrl(): String = instance.retrofit.baseUrl().toString()

        fun createApiService(): ApiService = instance.retrofit.create(ApiService::class.java)

        fun resetBaseUrl(baseUrl: String) {
            try {
                // A malformed URL throws here, before any field is changed.
                val newUrl = HttpUrl.get(baseUrl)
                val urlField = instance.retrofit.javaClass.getDeclaredField("baseUrl")
                urlField.isAccessible = true
                urlField.set(instance.retrofit, newUrl)

                val cacheField = instance.retrofit.javaClass.getDeclaredField("serviceMethodCache")
                cacheField.isAccessible = true
                val cache = cacheField.get(instance.retrofit) as MutableMap<*, *>
                // Parsed service methods keep the base URL they were parsed with, so the cache is
                // emptied to make each method's next call use the new URL.
                cache.clear()

                AppLog.info("Api", "reset ApiBaseUrl = $baseUrl")
            } catch (e: Exception) {
                e.printStackTrace()
                // The caller learns that requests still go to the old URL.
                throw e
            }
        }
    }
}
