/*
 * Stands between a start request and the acceleration service and settles VPN consent first. If
 * consent is already held, it starts the service at once. Otherwise it opens the system consent
 * screen. On approval it starts the service; on refusal it broadcasts a start failure, with the
 * permission title as message, and closes.
 */
package com.evmeria.sdk.service

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import com.evmeria.sdk.LSAccelerator
import com.evmeria.sdk.R
import unnamed.AccBroadcastSender
import unnamed.AccManager

/**
 * 申请VPN权限页面：同意后继续加速，拒绝则发送加速失败
 */
class ReqAccActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // prepare returns null when this app already holds VPN consent, so no screen is needed.
        val intent = VpnService.prepare(this)
        if (intent == null) {
            AccManager.startAccService(this)
        } else {
            startActivityForResult(intent, REQUEST_VPN)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored here.
        if (requestCode != REQUEST_VPN) return
        if (resultCode == RESULT_OK) {
            // startAccService finishes this page
            AccManager.startAccService(this)
        } else {
            // The failure goes out through LSAccelerator.context rather than this activity, with
            // the permission-title string as its message.
            AccBroadcastSender.notifyStartFailure(
                LSAccelerator.context,
                getString(R.string.evmeria_proxy_permission_title)
            )
            // Only the refusal path finishes the page itself.
            finish()
        }
    }

    companion object {
        private const val REQUEST_VPN = 1
    }
}
