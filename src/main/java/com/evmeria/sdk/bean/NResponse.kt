/*
 * Generic response envelope in which every field defaults to null, so any value that is never set
 * stays null.
 */
package com.evmeria.sdk.bean

data class NResponse<T>(
    var status: Status? = null,
    var retMsg: String? = null,
    var retCode: String? = null,
    val retData: T? = null,
    var retTime: String? = null,
    var success: Boolean? = null
)
