/*
 * Fetches a member's info on the IO dispatcher. A null response, or a success flag other than
 * true, ends in onFailure.
 */
package unnamed

import com.evmeria.sdk.bean.MemberInfo
import com.evmeria.sdk.callback.MemberInfoCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun memberInfoTask(callback: MemberInfoCallback, memberId: String) {
    val resData: MemberInfo? = withContext(Dispatchers.IO) {
        val res = ApiClient.createApiService().getMemberInfo(memberId)
        if (res != null && res.success == true) {
            res.retData
        } else {
            null
        }
    }
    // The callback runs on the caller's context once the IO block returns.
    if (resData == null) {
        callback.onFailure()
    } else {
        callback.onMemberInfoResult(resData)
    }
}
