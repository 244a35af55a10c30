/*
 * Groups a required abbr with a nullable list of AccelerateNode entries and a nullable serverDns
 * string.
 */
package com.evmeria.sdk.bean

data class GeoNodeBean(
    val abbr: String,
    val nodes: List<AccelerateNode>?,
    val serverDns: String?
)
