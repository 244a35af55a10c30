/*
 * Shares one default Gson instance, created lazily on first access.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonHolder {
    private val gsonLazy = lazy { GsonBuilder().create() }
    val gson: Gson by gsonLazy
}
