/*
 * Pairs a Context with a ConnectionType as a map key whose equality and hash depend only on the
 * type, never the context.
 */
package unnamed

import android.content.Context
import java.util.Objects

class ContextKey(
    val context: Context,
    val type: ConnectionType
) {
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || ContextKey::class.java != o.javaClass) return false
        val that = o as ContextKey
        return type == that.type
    }

    override fun hashCode(): Int {
        return Objects.hash(type)
    }

}
