/*
 * Immutable pair of an etime Long and an integer status.
 */
package com.evmeria.sdk.bean

data class MemberInfo(val etime: Long, val status: Int)
