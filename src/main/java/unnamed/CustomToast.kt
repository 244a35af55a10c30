/*
 * Wraps a platform Toast: make builds one from text and duration, and show and cancel act on that
 * same toast.
 */
package unnamed

import android.content.Context
import android.widget.Toast

class CustomToast private constructor(private val toast: Toast) {
    fun show() = toast.show()

    fun cancel() = toast.cancel()

    companion object {
        fun make(context: Context, text: CharSequence, duration: Int): CustomToast =
            CustomToast(Toast.makeText(context, text, duration))
    }
}
