/*
 * Stateless text helpers: wrapping phone numbers in HTML links, capitalising a word and joining
 * list items with a delimiter.
 */
package com.torvirex.util

import java.util.Locale

object StringUtils {
    // Wraps Bulgarian phone numbers (+359, 00359 or 0 prefix) in tel: links; returns the input unchanged on failure
    fun transformPhoneNumbersForHtml(input: String): String {
            val regex = Regex("(\\+359|00359|0)\\s?((87|88|89)\\d{7}|([2-7]\\d{1})\\s?\\d{6})")

            return try {
                if (regex.containsMatchIn(input)) {
                    // The whole match, including any inner space, becomes both the href and the
                    // link text, e.g. 0881234567 becomes a tel:0881234567 link.
                    regex.replace(input) { m ->
                        "<a href=\"tel:${m.groupValues[0]}\">${m.groupValues[0]}</a>"
                    }
                } else {
                    input
                }
            } catch (e: Throwable) {
                input
            }
    }

    fun ucFirst(input: String): String {
        // Lowercases everything after the first character with the default locale, so "hELLO"
        // becomes "Hello"; an empty input throws because input[0] does not exist.
        return ("" + input[0]).uppercase(Locale.getDefault()) + input.substring(1).lowercase(Locale.getDefault())
    }

    @JvmStatic
    fun join(list: List<*>, delimiter: String?): String {
        val sb = StringBuilder()
        val it: Iterator<*> = list.iterator()
        // The first item gets no delimiter before it, so delimiters fall only between items; an
        // empty list returns "".
        if (it.hasNext()) {
            sb.append(it.next().toString())
        }
        while (it.hasNext()) {
            sb.append(delimiter)
            sb.append(it.next().toString())
        }
        return sb.toString()
    }
}
