/*
 * Shows a consent dialog that back presses and outside taps cannot dismiss, so it closes only
 * through one of its two buttons.
 */
package com.elnolia.qingfenggame

import android.app.Activity
import android.app.AlertDialog

/**
 * 隐私协议确认弹窗：同意与不同意分别执行传入的动作
 */
class AgreementDialog(
    private val activity: Activity,
    private val onAgree: () -> Unit,
    private val onDisagree: () -> Unit
) {
    fun show() {
        // Each button runs its action once per tap, and the dialog then closes.
        AlertDialog.Builder(activity)
            .setTitle("用户协议与隐私政策")
            .setMessage("请阅读并同意《天翼账号服务协议与隐私政策》《示例应用用户协议与隐私政策》后继续登录")
            .setCancelable(false)
            .setPositiveButton("同意") { _, _ -> onAgree() }
            .setNegativeButton("不同意") { _, _ -> onDisagree() }
            .show()
    }
}
