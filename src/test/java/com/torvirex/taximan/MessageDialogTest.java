/*
 * Drives the dashboard's messages tab through its new-message dialog. It waits for the tab and
 * then for the dialog, presses send with no text, then stops the test server and sends a typed
 * reason. The same dialog stays open after the refused send, so its views serve the second attempt
 * too.
 */
package com.torvirex.taximan;

import android.app.Dialog;
import android.app.DialogFragment;
import android.widget.EditText;

import com.torvirex.taximan.orderui.MessagesFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The message / cancel-reason dialog, from the messages tab: an empty reason is not sent, and a
 * send the server does not answer is reported.
 */
public class MessageDialogTest extends DashboardTestCase {

    @Test
    public void emptyReasonRefusedAndNoConnectionReported() throws Exception {
        DashboardActivity d = dashboard();
        d.findViewById(R.id.btnTabMessages).performClick();
        waitFor(() -> tab(d) instanceof MessagesFragment && d.findViewById(R.id.btnNewMessage).hasOnClickListeners());
        d.findViewById(R.id.btnNewMessage).performClick();
        DialogFragment[] f = new DialogFragment[1];
        // The one-element array lets the polling lambda hand out the fragment it found, since a
        // lambda can only capture effectively final locals. The wait also needs getDialog() to be
        // non-null, because the fragment can be found before its dialog exists.
        waitFor(() -> (f[0] = (DialogFragment) d.getFragmentManager().findFragmentByTag("newmessagedialog")) != null && f[0].getDialog() != null);
        Dialog dialog = f[0].getDialog();

        dialog.findViewById(R.id.btnYes).performClick();
        assertEquals(app.getString(R.string.must_specify_text), ShadowToast.getTextOfLatestToast());
        // A refused empty send keeps the dialog open for the driver to type a reason.
        assertTrue(dialog.isShowing());

        server.stop();
        ((EditText) dialog.findViewById(R.id.txtFree)).setText("Закъснявам");
        // The server was stopped just above, so this send cannot be answered.
        dialog.findViewById(R.id.btnYes).performClick();
        waitFor(() -> "В момента няма връзка със системата. Моля опитайте отново.".equals(ShadowToast.getTextOfLatestToast()));
        // After the unanswered send the dialog still closes; the toast above is what reports the
        // failure.
        waitFor(() -> !dialog.isShowing());
    }
}
