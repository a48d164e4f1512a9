package com.torvirex.taximan

/**
 * The cancel-reason dialog of the order screens is the outbound message dialog: same reasons,
 * same "orderId" argument and callbacks, POST /message/.
 */
typealias CancelOrderDialogFragment = NewOutboundMessageDialogFragment
