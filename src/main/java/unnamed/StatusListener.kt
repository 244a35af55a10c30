/*
 * Defines a callback with four events, each of which passes two strings.
 */
package unnamed

interface StatusListener {
    fun onStart(callback: String,s:String)
    fun onStop( callback: String,s:String)
    fun onError( callback: String,s:String)
    fun onUpdate(callback: String,s:String)
}
