/*
 * Holds the SDK configuration as data classes, one nested type per section: server endpoints and
 * credentials, bypass rules, reporting, user and game identity, limits, logging and IP data.
 */
package com.evmeria.sdk.bean

/**
 * Every section is nullable, so callers must handle a missing section.
 */
data class ConfigBean(
    val server: ServerBean?,
    val rules: List<ByPassBean.ByPass>?,
    val report: ReportBean?,
    val user: UserInfo?,
    val game: GameInfo?,
    val limit: Map<String,Long>?,
    val log: LogBean?,
    val ipdata:IpData?
)
{
    /**
     * Only outFile is a Boolean, defaulting to false; the other flags are nullable strings.
     */
    data class LogBean(
        val level:String?,
        val show_caller:String? = null,
        val show_time:String? = null,
        val with_color:String? = null,
        val path:String? = null,
        val outFile:Boolean = false
    )
    data class IpData(
        var path:String
    )

    data class ServerBean(
        val auth: AuthBean?,
        val tcp: List<String>?,
        val dns: List<String>?
    ) {
        data class AuthBean(
            val s5: String?,
            val ss: String?
        )
    }

    data class ReportBean(
        val heart: ReportItemBean?,
        val statistics: ReportItemBean?
    ) {
        /**
         * Constructed without them, an item is disabled with interval 150.
         */
        data class ReportItemBean(
            val enable: Boolean = false,
            val url: String?,
            val interval: Int = 150
        )
    }

    data class UserInfo(
        val id: String?,
        val speed_sign: String?,
        val token: String?,
        val app_id:String?,
        val version: String?,
        val reqChannel: String = "11"
    )

    data class GameInfo(
        val id: String?,
        val area: String?
    )
}
