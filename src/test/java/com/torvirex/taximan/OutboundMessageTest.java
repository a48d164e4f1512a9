/*
 * Tests the outbound communication screen, opened from the dashboard menu or directly. It records
 * a voice message with one button that cycles through record, stop and play, clears the recording,
 * and sends text with an optional reason and recording. record writes bytes into the recording
 * file between its start and stop clicks. The shadow media player is given media info for that
 * file so playback can start. Results are checked through the activity finishing, the files in the
 * external cache and the message table the sync fills.
 */
package com.torvirex.taximan;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OutboundMessageTest extends ScreensTestCase {

    /**
     * Set by the create listener to the player the screen makes when play is pressed.
     */
    private MediaPlayer player;

    @Test
    public void recordPlayClearAndSendVoiceMessage() throws Exception {
        DashboardActivity d = dashboard();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        OutboundCommunicationActivity a = openFromMenu(d, 1, OutboundCommunicationActivity.class).get();
        ImageButton rec = a.findViewById(R.id.btnRecord);
        View clear = a.findViewById(R.id.btnClearRecording);
        // The file in the external cache that the screen records into and reads back.
        File file = new File(a.getExternalCacheDir(), "com.torvirex.taximan.recording.dat");

        record(rec, file);
        // Once a recording exists, the button turns to play and the clear button appears.
        assertEquals(R.drawable.ic_baseline_play_arrow_24, icon(rec));
        assertEquals(View.VISIBLE, clear.getVisibility());

        // Gives the shadow player a 1000 ms media entry for the file's data source, which it needs
        // in order to prepare and start that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
        rec.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(player).getDataSource());

        clear.performClick();
        // Clearing returns the button to the microphone icon, deletes the file and hides the clear
        // button.
        waitFor(() -> icon(rec) == R.drawable.ic_baseline_mic_none_24);
        assertFalse(file.exists());
        assertEquals(View.GONE, clear.getVisibility());

        record(rec, file);
        ((EditText) a.findViewById(R.id.txtFree)).setText("Гласово съобщение");
        a.findViewById(R.id.btnYes).performClick();
        waitFor(a::isFinishing);
        // the server names the received recording; the app keeps the file under that UUID
        File[] kept = file.getParentFile().listFiles();
        assertEquals(1, kept.length);
        // The kept name has 8 hex characters and then 27 hex or dash characters, 36 in all, the
        // length of a UUID string.
        assertTrue(kept[0].getName().matches("[0-9a-f]{8}-[0-9a-f-]{27}"));
        // The sent text comes back through the message sync with added_by 101.
        waitFor(() -> column("SELECT text FROM message WHERE added_by=101").contains("Гласово съобщение"));
    }

    @Test
    public void sendNeedsTextOrRecordingAndPutsReasonFirst() throws Exception {
        DashboardActivity d = dashboard();
        OutboundCommunicationActivity a = openFromMenu(d, 1, OutboundCommunicationActivity.class).get();
        // With neither text nor a recording, the send is refused with a toast and the screen stays
        // open.
        a.findViewById(R.id.btnYes).performClick();
        assertEquals("Моля, въведете текст", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        ((Spinner) a.findViewById(R.id.spnReason)).setSelection(4);
        ((EditText) a.findViewById(R.id.txtFree)).setText("на моста");
        // The reason at index 4 is put before the typed text in the message body, as the row's
        // body text shows.
        a.findViewById(R.id.btnYes).performClick();
        waitFor(a::isFinishing);
        // it comes back with the message sync, listed first as outgoing and never bold
        d.findViewById(R.id.btnTabMessages).performClick();
        // The list holds two rows: the welcome message and this one.
        waitFor(() -> count(d.findViewById(R.id.lstMessages)) == 2);
        View row = row(d.findViewById(R.id.lstMessages), 0);
        assertEquals("Задръстване на моста", text(row, R.id.tvBody));
        assertTrue(text(row, R.id.tvInfo).startsWith("Изходящо / "));
        assertFalse(bold(row));
    }

    @Test
    public void playIsOfferedOnlyForARecordingOnDisk() throws Exception {
        dashboard();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        OutboundCommunicationActivity a = Robolectric.buildActivity(OutboundCommunicationActivity.class).setup().get();
        ImageButton rec = a.findViewById(R.id.btnRecord);
        // Passing null writes no file, so after stop the button returns to the microphone and no
        // clear button is shown.
        record(rec, null);
        assertEquals(R.drawable.ic_baseline_mic_none_24, icon(rec));
        assertEquals(View.GONE, a.findViewById(R.id.btnClearRecording).getVisibility());

        // a recording left from before is offered for playing when the screen opens again
        Files.write(new File(a.getExternalCacheDir(), "com.torvirex.taximan.recording.dat").toPath(), new byte[]{1});
        // A one-byte file is in place before this second screen opens, so it should offer
        // playback.
        OutboundCommunicationActivity again = Robolectric.buildActivity(OutboundCommunicationActivity.class).setup().get();
        // The icon is polled, because the check for the file may finish after setup.
        waitFor(() -> icon(again.findViewById(R.id.btnRecord)) == R.drawable.ic_baseline_play_arrow_24);
    }

    @Test
    public void aMessageToTheClientLeavesTheRecordingOut() throws Exception {
        dashboard();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The orderId extra opens the screen for an order, and there the message-to-client option
        // is pressed.
        Intent i = new Intent(app, OutboundCommunicationActivity.class).putExtra("orderId", "1");
        OutboundCommunicationActivity a = Robolectric.buildActivity(OutboundCommunicationActivity.class, i).setup().get();
        File file = new File(a.getExternalCacheDir(), "com.torvirex.taximan.recording.dat");
        record(a.findViewById(R.id.btnRecord), file);
        a.findViewById(R.id.btnMsgToClient).performClick();
        ((EditText) a.findViewById(R.id.txtFree)).setText("Пристигам");
        a.findViewById(R.id.btnYes).performClick();
        waitFor(a::isFinishing);
        // sent without it, so the server named no recording and the file stays as it was
        assertTrue(file.exists());
    }

    @Test
    public void leavingOrPlayingAgainLetsGoOfRecorderAndPlayer() throws Exception {
        dashboard();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<OutboundCommunicationActivity> c = Robolectric.buildActivity(OutboundCommunicationActivity.class).setup();
        // Recording is started and the activity is destroyed mid-recording; the recorder must end
        // up released.
        c.get().findViewById(R.id.btnRecord).performClick();
        Fragment screen = c.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The recorder is read by reflection from the child fragment's recorder field, as the
        // screen does not expose it.
        MediaRecorder recorder = ReflectionHelpers.getField(screen.getChildFragmentManager().findFragmentById(R.id.fragmentContainerView), "recorder");
        c.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
        c = Robolectric.buildActivity(OutboundCommunicationActivity.class).setup();
        File file = new File(c.get().getExternalCacheDir(), "com.torvirex.taximan.recording.dat");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ImageButton rec = c.get().findViewById(R.id.btnRecord);
        record(rec, file);
        rec.performClick();
        // Pressing play a second time makes a second player, and the first one must end, as the
        // next line checks.
        rec.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        c.pause().stop().destroy();
        // Destroying the screen ends the player it still holds.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    /** Records with the button; the file is what the recorder leaves (none when null). */
    private static void record(ImageButton rec, File file) throws Exception {
        // The first click starts recording and shows the stop icon. The bytes written before the
        // second click are all the file will hold.
        rec.performClick();
        assertEquals(R.drawable.ic_baseline_stop_24, icon(rec));
        if (file != null)
            Files.write(file.toPath(), new byte[]{1, 2, 3});
        rec.performClick();
    }

    private static int icon(ImageButton b) {
        // Compares icons by the resource id the shadow drawable records as its source.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }
}
