/*
 * Drops every character outside 0-9, so "V14.0.5" yields "1405".
 */
package unnamed

import java.util.regex.Pattern

/**
 * 从字符串中提取数字
 * @return 仅包含数字的字符串
 */
fun String.extractDigits(): String {
    val pattern = Pattern.compile("[^0-9]")
    val matcher = pattern.matcher(this)
    return matcher.replaceAll("").trim()
}
