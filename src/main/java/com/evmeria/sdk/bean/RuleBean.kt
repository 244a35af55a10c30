package com.evmeria.sdk.bean

import unnamed.m

/**
 * Both fields are nullable, so check err and config before use.
 */
data class RuleBean(
    val config: m?,
    val err: String?,
)
