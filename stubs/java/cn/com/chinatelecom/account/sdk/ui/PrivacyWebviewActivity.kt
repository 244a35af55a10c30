/*
 * Stand-in for the China Telecom one-key login SDK (sign-in service, not served): its agreement
 * page, a WebView on the app's webview layout that loads the given address.
 */
package cn.com.chinatelecom.account.sdk.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import cn.com.chinatelecom.account.sdk.CtAuth

class PrivacyWebviewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        val url = intent.getStringExtra("url") ?: ""
        val page = CtAuth.getInstance().pageConfig
        if (page == null || page.webviewLayoutId == 0) {
            setContentView(WebView(this).apply { loadUrl(url) })
            return
        }
        setContentView(page.webviewLayoutId)
        findViewById<View>(page.webviewIds[0])?.setOnClickListener { finish() }
        findViewById<WebView>(page.webviewIds[2])?.loadUrl(url)
    }
}
