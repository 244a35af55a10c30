/*
 * Turns the builder's node, user, game, DNS, bypass, limit and report settings into a ConfigBean
 * and serializes it with Gson into configJson, all inside init, so the JSON is fixed once build
 * returns. Callers chain the with* methods and then call build. Protocols 1 and 2 assemble the
 * same sections and differ in how the server auth is built and whether node fields are trimmed;
 * any other protocol, including a missing node, yields no JSON. dnsServers and isFakeSpeed are
 * copied onto the instance as they are and do not go into the JSON.
 */
package unnamed

import com.google.gson.GsonBuilder
import com.evmeria.sdk.LSAccelerator
import com.evmeria.sdk.bean.AccNodeAndRuleBean
import com.evmeria.sdk.bean.AccelerateNode
import com.evmeria.sdk.bean.ByPassBean
import com.evmeria.sdk.bean.ConfigBean
import com.evmeria.sdk.bean.SPAConfigBean

/**
 * 加速配置构建器：根据节点协议生成加速引擎的配置 JSON
 */
class AccelerateConfig private constructor(builder: Builder) {

    // ——————— 对外可用字段 ———————
    var dnsServers: MutableList<String>? = null
    var configJson: String? = null
    var isFakeSpeed: Int = 0

    companion object {
        /**
         * Both keys are read once, when the class is first initialized, so later changes in
         * ServerConfig do not reach configs built afterwards.
         */
        val reportKeyPrimary: String = ServerConfig.getPlaceholder()
        val reportKeySecondary: String = ServerConfig.getReportUrl()
    }

    /**
     * 协议 1、2 在节点参数不全时 configJson 为 null，其他协议为空串
     */
    init {
        // This assigns the builder's list reference rather than a copy, so later edits to that
        // list show up here too.
        dnsServers = builder.dnsServers
        isFakeSpeed = builder.isFakeSpeed

        val node = builder.node
        // A null node gives a null protocol, which falls to the else branch and sets configJson to
        // an empty string.
        val protocol: Int? = node?.protocol

        when (protocol) {
            1 -> {
                // Values are trimmed before the check, so a field holding only spaces counts as
                // missing and leaves configJson null.
                val password = node?.encryptedMethod?.trim()
                val userName = node?.proxyPass?.trim()
                val ip = node?.proxyIp?.trim()
                val port = node?.proxyPort
                if (!password.isNullOrEmpty() && !userName.isNullOrEmpty() && !ip.isNullOrEmpty() && port != null) {

                    // servers_node：主节点配置
                    val mainTag = node?.toNodeUrl() ?: ""
                    // The main node always comes first, followed by tag nodes in list order; a
                    // null toNodeUrl result puts "" in first place.
                    val serversNode = mutableListOf(mainTag)

                    // 追加额外节点的配置
                    builder.tagNodes?.forEach { n ->
                        val t = n.toTagNodeUrl()
                        serversNode.add(t)
                    }

                    // 服务器对象
                    val server = ConfigBean.ServerBean(
                        ConfigBean.ServerBean.AuthBean("", userName),
                        tcp = serversNode,
                        dns = builder.serverDns
                    )

                    // The heartbeat item is always enabled and falls back to a cycle of 150 when
                    // heartbeatCycle is null. The statistics item is enabled only when
                    // spaConfig.isReport is exactly 1, so a null spaConfig gives false with rate
                    // 150.
                    val report = ConfigBean.ReportBean(
                        ConfigBean.ReportBean.ReportItemBean(true, reportKeyPrimary, node?.heartbeatCycle ?: 150),
                        ConfigBean.ReportBean.ReportItemBean(
                            builder.spaConfig?.isReport == 1,
                            reportKeySecondary,
                            builder.spaConfig?.rate ?: 150
                        )
                    )

                    // A null user token becomes an empty string; version is DeviceInfoUtil's
                    // version code for the SDK context, written as text at build time.
                    val userInfo =
                        ConfigBean.UserInfo(
                            id = builder.userId,
                            token = builder.userToken ?: "",
                            app_id = builder.appId,
                            speed_sign = builder.speedSign,
                            version = DeviceInfoUtil.getVersionCode(LSAccelerator.context).toString()
                        )
                    val gameInfo = ConfigBean.GameInfo(builder.gameId, builder.areaCode)

                    // show_time goes into the JSON as the string "true", not as a boolean.
                    val logCfg = ConfigBean.LogBean(
                        level = "all",
                        path = LSAccelerator.getEngineFilePath(),
                        show_time = true.toString()
                    )

                    val ipDataInfo = ConfigBean.IpData(AppConstants.cachePath)

                    // The arguments after the named rules argument stay positional, so their order
                    // must keep matching the ConfigBean constructor: report, user, game, limit,
                    // log, ipdata.
                    val engineConfig = ConfigBean(
                        server,
                        rules = builder.bypassRules,
                        report,
                        userInfo,
                        gameInfo,
                        builder.speedLimits,
                        logCfg,
                        ipDataInfo,
                    )

                    // disableHtmlEscaping keeps characters such as <, >, & and = literal in the
                    // node URLs instead of writing them as unicode escapes.
                    val gson = GsonBuilder().disableHtmlEscaping().create()
                    configJson = gson.toJson(engineConfig)
                }
            }

            2 -> {
                // Unlike protocol 1, these values are not trimmed, so a field holding only spaces
                // still passes the check below.
                val userName = node?.proxyUser
                val password = node?.proxyPass
                val ip = node?.proxyIp
                val port = node?.proxyPort
                // Both auth strings are built before the check. With user "u", password "p" and
                // encryptedMethod "m" they are "u:p" and "m:p". encryptedMethod is not checked,
                // and a null value gives "null:p".
                val authRaw = "$userName:$password"
                val authEnc = "${node?.encryptedMethod}:$password"

                val auth = ConfigBean.ServerBean.AuthBean(authRaw, authEnc)
                if (!userName.isNullOrEmpty() && !password.isNullOrEmpty() && !ip.isNullOrEmpty() && port != null) {

                    // servers_node：主节点配置
                    val mainTag = node?.toNodeUrl() ?: ""
                    // The heartbeat item uses the same defaults as protocol 1: it is always
                    // enabled, with a cycle of 150 when heartbeatCycle is missing.
                    val heartReport = ConfigBean.ReportBean.ReportItemBean(true, reportKeyPrimary, node?.heartbeatCycle ?: 150)

                    val serversNode = mutableListOf(mainTag)
                    // Tag nodes follow the main node in list order; a null tagNodes list leaves
                    // only the main entry.
                    builder.tagNodes?.forEach { n -> serversNode.add(n.toTagNodeUrl()) }

                    val server = ConfigBean.ServerBean(auth, tcp = serversNode, dns = builder.serverDns)
                    val statisticsReport = ConfigBean.ReportBean.ReportItemBean(
                        builder.spaConfig?.isReport == 1,
                        reportKeySecondary,
                        builder.spaConfig?.rate ?: 150
                    )
                    val report =
                        ConfigBean.ReportBean(heart = heartReport, statistics = statisticsReport)

                    val userInfo =
                        ConfigBean.UserInfo(
                            id = builder.userId,
                            token = builder.userToken ?: "",
                            app_id = builder.appId,
                            speed_sign = builder.speedSign,
                            version = DeviceInfoUtil.getVersionCode(LSAccelerator.context).toString()
                        )
                    val gameInfo = ConfigBean.GameInfo(builder.gameId, builder.areaCode)
                    val logCfg = ConfigBean.LogBean(
                        level = "all",
                        path = LSAccelerator.getEngineFilePath(),
                        show_time = true.toString()
                    )
                    val ipDataInfo = ConfigBean.IpData(AppConstants.cachePath)

                    // These named arguments show the constructor's parameter order, which the
                    // positional call in protocol 1 depends on.
                    val engineConfig = ConfigBean(
                        server = server,
                        rules = builder.bypassRules,
                        report = report,
                        user = userInfo,
                        game = gameInfo,
                        limit = builder.speedLimits,
                        log = logCfg,
                        ipdata = ipDataInfo,
                    )

                    val gson = GsonBuilder().disableHtmlEscaping().create()
                    configJson = gson.toJson(engineConfig)
                }
            }

            else -> configJson = ""
        }

    }

    // ——————— Builder ———————
    class Builder {
        /**
         * No JSON is built without a node. Its protocol picks the branch, and protocols 1 and 2
         * need its ip, port and credential fields.
         */
        var node: AccelerateNode? = null
        var bypassRules: List<ByPassBean.ByPass>? = null
        var dnsServers: MutableList<String>? = null
        var serverDns: List<String>? = null
        var userId: String = ""
        var gameId: String = ""
        var pkgName: String = ""
        var speedLimits: Map<String, Long>? = null
        var tagNodes: List<AccelerateNode>? = null
        var spaConfig: SPAConfigBean? = null

        var reportEnabled: Boolean = false
        var preloadPath: String? = null
        /**
         * The token starts as "" but withUserToken can set it to null; init maps null back to "".
         */
        var userToken: String? = ""

        var areaCode: String = ""
        var appId: String = ""
        var speedSign: String = ""
        var isFakeSpeed: Int = 0

        /**
         * Each with* method returns this builder through apply, so calls can be chained and ended
         * with build.
         */
        fun withNode(node: AccelerateNode) = apply {
            this.node = node
        }

        /**
         * A null list returns early and keeps any rules set before. An empty list sets an empty
         * rule list, and each entry is converted with toLocalRule in order.
         */
        fun withBypassRules(bypassRules: List<AccNodeAndRuleBean.ByPass>?) = apply {
            if (bypassRules == null) {
                return@apply
            }
            val localBypass = mutableListOf<ByPassBean.ByPass>()
            bypassRules.forEach { bean ->
                localBypass.add(bean.toLocalRule())
            }
            this.bypassRules = localBypass
        }

        /**
         * A null list keeps the previous value. Each entry becomes "ip:port"; for example, ip a
         * and port 53 give "a:53".
         */
        fun withDnsServers(dnsServers: List<AccNodeAndRuleBean.Dns>?) = apply {
            val dns = mutableListOf<String>()
            if (dnsServers == null) {
                return@apply
            }
            for (item in dnsServers) {
                dns.add("${item.ip}:${item.port}")
            }

            this.dnsServers = dns
        }
        fun withServerDns(serverDns: List<String>?) = apply { this.serverDns = serverDns }
        fun withUserId(userId: String) = apply { this.userId = userId }
        fun withGameId(gameId: String) = apply { this.gameId = gameId }
        fun withPkgName(pkgName: String) = apply { this.pkgName = pkgName }
        fun withSpeedLimits(speedLimitMap: Map<String, Long>) = apply { this.speedLimits = speedLimitMap }

        fun withSpaConfig(config: SPAConfigBean?) = apply { this.spaConfig = config }
        /**
         * A null area code, app id or speed sign becomes an empty string, so these non-null fields
         * never hold null.
         */
        fun withAreaCode(areaCode: String?) = apply { this.areaCode = areaCode ?: "" }
        fun withUserToken(userToken: String?) = apply { this.userToken = userToken }
        fun withAppId(appId: String?) = apply { this.appId = appId ?: "" }
        fun withSpeedSign(speedSign: String?) = apply { this.speedSign = speedSign ?: "" }
        fun withPreloadPath(preloadPath: String?) = apply { this.preloadPath = preloadPath }
        fun withReportEnabled(enabled: Boolean) = apply { this.reportEnabled = enabled }
        fun withFakeSpeed(isFakeSpeed: Int) = apply { this.isFakeSpeed = isFakeSpeed }
        fun withTagNodes(tagNodes: List<AccelerateNode>?) = apply { this.tagNodes = tagNodes }
        fun build(): AccelerateConfig = AccelerateConfig(this)
    }
}
