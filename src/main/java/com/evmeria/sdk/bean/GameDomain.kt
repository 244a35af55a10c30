/*
 * Pairs a nullable host with a non-null list of strings held in ipList.
 */
package com.evmeria.sdk.bean

data class GameDomain(
    val host: String?,
    val ipList: List<String>
)
