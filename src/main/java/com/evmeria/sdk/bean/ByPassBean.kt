package com.evmeria.sdk.bean

import java.io.Serializable

/**
 * 引擎配置中的分流规则
 */
class ByPassBean {
    /**
     * The game servers a rule covers and where their traffic goes: nodes, geo codes, tags or
     * hosts, by the rule's kind.
     */
    data class ByPass(
        val gameSers: List<String>?,
        val target: List<String>?
    ) : Serializable
}
