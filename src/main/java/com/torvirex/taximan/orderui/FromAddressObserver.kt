/*
 * Renders each non-null address string into the TextView as HTML, after
 * StringUtils.transformPhoneNumbersForHtml has rewritten it. A null value leaves the previous text
 * in place.
 */
package com.torvirex.taximan.orderui

import android.os.Build
import android.text.Html
import android.widget.TextView
import androidx.lifecycle.Observer
import com.torvirex.util.StringUtils

class FromAddressObserver(private val txtFromAddress : TextView) : Observer<String?> {
    override fun onChanged(t: String?) {
        t?.let { fromAddress ->
            txtFromAddress.let {
                it.setText(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(StringUtils.transformPhoneNumbersForHtml(fromAddress), Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV or Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        @Suppress("DEPRECATION")
                        Html.fromHtml(StringUtils.transformPhoneNumbersForHtml(fromAddress))
                    }
                )
            }
        }
    }
}
