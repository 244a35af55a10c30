/*
 * Lets Retrofit service methods return a plain String. The adapter runs the call synchronously on
 * the calling thread and returns the body, or an empty string when the body is null or an
 * IOException is thrown.
 */
package unnamed

import java.io.IOException
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Response
import retrofit2.Retrofit

class StringCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Only a raw String return type matches; returning null lets Retrofit try its other
        // adapter factories.
        if (returnType == String::class.java) {
            return StringCallAdapter()
        }
        return null
    }

    inner class StringCallAdapter : CallAdapter<String, String> {
        override fun adapt(call: Call<String>): String {
            return try {
                val response: Response<String> = call.execute()
                response.body() ?: ""
            } catch (e: IOException) {
                e.printStackTrace()
                ""
            }
        }

        override fun responseType(): Type {
            return String::class.java
        }
    }
}
