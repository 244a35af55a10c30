package com.evmeria.sdk.bean

// 云控开关
data class SPAConfigBean(
    val isReport: Int,
    val rate: Int
)
