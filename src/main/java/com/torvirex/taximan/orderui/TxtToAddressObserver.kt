/*
 * Shows the order's destination address as HTML after StringUtils.transformPhoneNumbersForHtml
 * rewrites any phone numbers in it. Once polling finds the text view, the callback subscribes an
 * observer to toAddress.
 */
package com.torvirex.taximan.orderui

import android.os.Build
import android.text.Html
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.torvirex.util.StringUtils

class TxtToAddressObserver(private val txtToAddress: TextView): Observer<String?> {
    override fun onChanged(t: String?) {
        t?.let {
            // On API 24 and above, the flag-taking overload of fromHtml is used; older versions
            // use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txtToAddress.text = Html.fromHtml(
                        StringUtils.transformPhoneNumbersForHtml(t), Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_MODE_LEGACY or Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH
                )
            } else {
                txtToAddress.text = Html.fromHtml(StringUtils.transformPhoneNumbersForHtml(t))
            }
        }
    }
}

/**
 * Observes with the fragment's view lifecycle, so updates stop when that view is destroyed.
 */
class TxtToAddressCallback(private val viewModel: OrderAtAddressFragment.ViewModel): Util.SimpleResultCallback<TextView, Fragment> {
    override fun onResult(v: TextView, f: Fragment) {
        viewModel.toAddress.observe(f.viewLifecycleOwner, TxtToAddressObserver(v))
    }

    override fun onFinished() {
    }
}
