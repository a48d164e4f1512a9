/*
 * Tests the sound screen and PlayerService, reading playback state through Robolectric's
 * ShadowMediaPlayer. player idles the main looper first, so posted playback steps have run before
 * the state is read. sound builds the DataSource of a raw resource URI, for comparison with the
 * player's source.
 */
package com.torvirex.taximan;

import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.torvirex.taximan.orderui.OrderInitialFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STOPPED;

/**
 * The sound screen from the dashboard's menu plays, stops and chooses the driver's sound,
 * which PlayerService plays on an offer; a looped sound ends at its limit.
 */
public class SoundsTest extends ScreensTestCase {

    private ShadowMediaPlayer player() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(playerService.getMediaPlayer());
    }

    private DataSource sound(String name) {
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + name));
    }

    @Test
    public void chosenSoundPlaysOnTheSoundScreenAndOnAnOffer() throws Exception {
        DashboardActivity d = dashboard();
        // Item 5 of the dashboard menu opens the sound screen.
        SoundsActivity s = openFromMenu(d, 5, SoundsActivity.class).get();
        ((Spinner) s.findViewById(R.id.spnSounds)).setSelection(1);
        // Letting time pass runs the spinner's selection handling before Play is clicked.
        later(20);
        s.findViewById(R.id.btnPlay).performClick();
        assertEquals(STARTED, player().getState());
        assertEquals(sound("notification_signal"), player().getDataSource());
        assertTrue(playerService.getMediaPlayer().isLooping());
        s.findViewById(R.id.btnStop).performClick();
        assertEquals(STOPPED, player().getState());
        // The chosen sound is saved under the "notifications_sound" preference.
        assertEquals("notification_signal", PreferenceManager.getDefaultSharedPreferences(app).getString("notifications_sound", null));

        server.assignOrder(4073, "ivan");
        sync();
        // The offer shows OrderInitialFragment and starts the chosen sound, which does not loop,
        // unlike playback on the sound screen.
        waitFor(() -> tab(d) instanceof OrderInitialFragment && player().getState() == STARTED);
        assertEquals(sound("notification_signal"), player().getDataSource());
        assertFalse(playerService.getMediaPlayer().isLooping());
    }

    @Test
    public void defaultSoundLoopsUntilItsLimit() {
        playerService.playSoundEntryLooping(playerService.getDefault());
        assertEquals(STARTED, player().getState());
        assertEquals(sound("notification_order"), player().getDataSource());
        // Idling for LOOP_SOUND_MAX_DURATION reaches the limit at which the looping sound is
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BuildConfig.LOOP_SOUND_MAX_DURATION));
        assertEquals(STOPPED, player().getState());
    }

    @Test
    public void aNewPlayerOrOneStillPreparingTakesTheNextSound() {
        // ASSERT makes any call in an invalid player state fail the test.
        shadowOf(playerService.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        playerService.playSoundEntry(playerService.getDefault());
        // The second call comes right after the first, while that player may still be preparing.
        playerService.playSoundEntryLooping(playerService.getDefault());
        assertEquals(STARTED, player().getState());
    }
}
