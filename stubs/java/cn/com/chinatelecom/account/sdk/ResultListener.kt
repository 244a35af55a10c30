/* Stand-in for the China Telecom one-key login SDK (sign-in service, not served): result callback. */
package cn.com.chinatelecom.account.sdk

interface ResultListener {
    fun onResult(resultStr: String)
}
