package unnamed

import com.evmeria.sdk.bean.NResponse
import java.lang.reflect.Type
import retrofit2.CallAdapter
import retrofit2.Retrofit

/**
 * Hands methods that return NResponse to NResponseCallAdapter; the body is read as that whole
 * NResponse type.
 */
class NResponseCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != NResponse::class.java) {
            return null
        }
        return NResponseCallAdapter<Any>(returnType)
    }
}
