/*
 * Serializable payload of bypass rules, DNS servers and accelerate node lists; each ByPass
 * converts itself into a ByPassBean.ByPass whose second argument depends on passType.
 */
package com.evmeria.sdk.bean

import java.io.Serializable

data class AccNodeAndRuleBean(
    val byPasses: List<ByPass>?,
    val dsList: List<Dns>?,
    val speedNodeList: List<AccelerateNode>,
    val tagNodeList: List<AccelerateNode>,
    val isReportDomain: Int?,
    val isFakeSpeed: Int
) : Serializable {

    data class ByPass(
        val gameSers: List<String>?,
        val passType: Int?,
        val nodes: List<AccelerateNode>?,
        val geoList: List<String>?,
        val tagList: List<String>?
    ) : Serializable {
        /**
         * passType 2 passes geoList, 3 passes tagList, 1 converts nodes to URLs, and any other
         * value, including null, passes null.
         */
        fun toLocalRule(): ByPassBean.ByPass {
            return when (passType) {
                // geo
                2 -> {
                    ByPassBean.ByPass(gameSers, geoList)
                }
                // tag
                3 -> {
                    ByPassBean.ByPass(gameSers, tagList)
                }
                // node
                1 -> {
                    val nodeList = mutableListOf<String>()
                    // When nodes is null, nodeList stays empty rather than null, so type 1 never
                    // yields a null list.
                    nodes?.map { it.toNodeUrl() }?.apply { nodeList.addAll(this) }
                    ByPassBean.ByPass(gameSers, nodeList)
                }
                else -> {
                    ByPassBean.ByPass(gameSers, null)
                }
            }
        }
    }

    data class Dns(
        val ip: String?,
        val port: Int?
    ) : Serializable
}
