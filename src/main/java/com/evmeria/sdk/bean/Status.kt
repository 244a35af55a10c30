/*
 * Four values that NResponse.status can hold, although that field stays null unless it is set.
 */
package com.evmeria.sdk.bean

enum class Status {
    SUCCESS,
    ERROR,
    EMPTY,
    NET_ERROR,
}
