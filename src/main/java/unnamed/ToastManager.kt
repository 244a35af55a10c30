/*
 * Shows custom toasts on the main thread and keeps one shared instance, so a new toast cancels the
 * previous one.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import com.evmeria.sdk.LSAccelerator
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 自定义Toast
 *
 */
object ToastManager {

    private var toast: CustomToast? = null

    fun showStringRes(strRes: Int, context: Context? = null) {
        // The string is always resolved with LSAccelerator.context, whatever context is passed.
        val tip = LSAccelerator.context.getString(strRes)
        showToast(tip, context)
    }

    fun showToast(text: String?, context: Context? = null) {
        if (text.isNullOrEmpty()) {
            return
        }
        MainScope().launch {
            try {
                toast?.cancel()
                // Text longer than six characters shows long: "Saved" is short, "Network error" is
                // long.
                val length = if (text.length > 6) {
                    Toast.LENGTH_LONG
                } else {
                    Toast.LENGTH_SHORT
                }
                toast = CustomToast.make(context ?: LSAccelerator.context, text, length)
                toast?.show()
            } catch (e: Throwable) {
               e.printStackTrace()
            }
        }
    }

}
