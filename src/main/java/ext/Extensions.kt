/*
 * Suspends until the user taps a dialog button, resuming true for positive and false for negative;
 * a dialog cancel cancels the coroutine, and a coroutine cancel dismisses the dialog.
 */
package ext

import android.app.AlertDialog
import android.content.DialogInterface
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend fun AlertDialog.await(positiveText: String, negativeText: String): Boolean =
        suspendCancellableCoroutine<Boolean> { continuation ->
            val listener = DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    AlertDialog.BUTTON_POSITIVE -> continuation.resume(true)
                    AlertDialog.BUTTON_NEGATIVE -> continuation.resume(false)
                }
            }

            setButton(AlertDialog.BUTTON_POSITIVE, positiveText, listener)
            setButton(AlertDialog.BUTTON_NEGATIVE, negativeText, listener)
            setOnCancelListener { continuation.cancel() }
            continuation.invokeOnCancellation { dismiss() }
            // Buttons and listeners are set before showing, so no click can arrive unhandled.
            show()
        }
