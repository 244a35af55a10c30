/*
 * Result of a member-info request: the info, or a failure with no details.
 */
package com.evmeria.sdk.callback

import com.evmeria.sdk.bean.MemberInfo

interface MemberInfoCallback {
    fun onFailure()
    fun onMemberInfoResult(memberInfo: MemberInfo)
}
