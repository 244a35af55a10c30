package unnamed

object AccConfig {
    /**
     * An absolute address or an empty one stays as it is; a relative path is made absolute on the
     * service's domain.
     */
    fun getImgUrl(url: String): String {
        if (url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) {
            return url
        }
        return "https://${ServerConfig.getDomain()}/${url.trimStart('/')}"
    }
}
