/*
 * Pairs a nullable AccelerateConfig with a nullable err string.
 */
package com.evmeria.sdk.bean

import unnamed.AccelerateConfig

data class RuleBean(
    val config: AccelerateConfig?,
    val err: String?,
)
