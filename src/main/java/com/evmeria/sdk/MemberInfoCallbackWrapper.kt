/*
 * Forwards both results to the wrapped callback, and on success first stores the member info in
 * LSAccelerator.member so later reads see it.
 */
package com.evmeria.sdk

import com.evmeria.sdk.bean.MemberInfo
import com.evmeria.sdk.callback.MemberInfoCallback

class MemberInfoCallbackWrapper(
    private val callback: MemberInfoCallback,
) : MemberInfoCallback {
    override fun onFailure() {
        callback.onFailure()
    }

    override fun onMemberInfoResult(memberInfo: MemberInfo) {
        LSAccelerator.member = memberInfo
        callback.onMemberInfoResult(memberInfo)
    }

}
