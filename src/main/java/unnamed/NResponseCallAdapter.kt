/*
 * Adapts a Retrofit call into an NResponse by executing it synchronously on the calling thread and
 * setting a status from the outcome.
 */
package unnamed

import com.evmeria.sdk.bean.NResponse
import com.evmeria.sdk.bean.Status
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter

class NResponseCallAdapter<R : Any>(
    private val responseType: Type
) : CallAdapter<R, NResponse<out R>> {


    override fun responseType() = responseType
    override fun adapt(call: Call<R>): NResponse<out R> {

        try {
            val response = call.execute()
            // A non-2xx reply, e.g. 404 Not Found, becomes ERROR with retMsg "code=404---Msg=Not
            // Found".
            return if (response.isSuccessful) {
                val body = response.body() as NResponse<R>
                // Only retCode "100" counts: null retData gives EMPTY, otherwise SUCCESS; any
                // other code keeps the server body but marks it ERROR.
                if (body.retCode == "100") {
                    body.apply {
                        if (retData == null) {
                            status = Status.EMPTY
                        } else {
                            status = Status.SUCCESS
                        }
                    }
                } else {
                    body.apply {
                        status = Status.ERROR
                    }
                }
            } else
                NResponse(
                    status = Status.ERROR,
                    retMsg = "code=${response.code()}---Msg=${response.message()}"
                )
        } catch (e: Throwable) {
            // Exceptions, including a null body failing the cast, give NET_ERROR.
            e.printStackTrace()
            return NResponse(status = Status.NET_ERROR, retMsg = e.localizedMessage)
        }
    }
}
