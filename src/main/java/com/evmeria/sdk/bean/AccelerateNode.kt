package com.evmeria.sdk.bean

import com.google.gson.Gson
import java.io.Serializable

data class AccelerateNode(
    val alterId: Int,
    val encryptedMethod: String,
    val gameId: String,
    val heartbeatCycle: Int = 150,
    val nodeId: String,
    val protocol: Int,
    val proxyIp: String,
    val proxyPass: String,
    val proxyPort: Int,
    val proxyUser: String,
    val speedSign: String?,
    val bandwidth: String?,  // 带宽
    val tag: String
) : Serializable {

    /**
     * Declared outside the constructor, so the data-class equals, hashCode and copy ignore it.
     */
    var networkDelay: String = ""    // 延迟

    fun toNodeUrl(): String {
        when (protocol) {
            1 -> {
                return "ss://${encryptedMethod}:$proxyPass@$proxyIp:${proxyPort}?encrypt=true&noipv6=true"
            }
            2 -> {
                return "s5://$proxyUser:$proxyPass@$proxyIp:$proxyPort"
            }
            else -> {}
        }
        // Any protocol other than 1 or 2 yields an empty string.
        return ""
    }

    /**
     * Same format as toNodeUrl, with tag inserted after the password.
     */
    fun toTagNodeUrl(): String {
        when (protocol) {
            1 -> {
                return "ss://${encryptedMethod}:${proxyPass}:${tag}@$proxyIp:${proxyPort}?encrypt=true&noipv6=true"
            }
            2 -> {
                return "s5://$proxyUser:$proxyPass:$tag@$proxyIp:$proxyPort"
            }
            else -> {}
        }
        return ""
    }

    override fun toString(): String {
        return Gson().toJson(this, AccelerateNode::class.java)
    }
}
