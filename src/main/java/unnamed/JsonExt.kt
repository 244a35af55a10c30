/*
 * Wraps the shared Gson. toJson returns an empty string and fromJson returns null when Gson
 * throws, and both print or log the message.
 */
package unnamed

private const val TAG = "GsonManager"
// 将对象转换为Json字符串
fun Any.toJson(): String {
    return try {
        GsonHolder.gson.toJson(this)
    } catch (e: Exception){

        System.out.print("Json解析异常:" + e.message)

        return ""
    }
}

// 将Json字符串转换为对象
fun <T> String.fromJson(clazz: Class<T>): T? {
    try {
        return GsonHolder.gson.fromJson(this, clazz)
    } catch (e: Exception){
        AppLog.info(TAG, "json 解析异常  " + e.message)
        return null
    }
}
