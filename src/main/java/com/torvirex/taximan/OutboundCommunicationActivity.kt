package com.torvirex.taximan

import android.os.Bundle

/**
 * Hosts the outbound message screen; the dashboard's menu opens it.
 */
class OutboundCommunicationActivity : BaseAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, OutboundCommunicationFragment.newInstance())
                .commit()
        }
    }
}
