package com.torvirex.taximan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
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
 * Job 18: PlayerService plays or loops a named raw sound; PlayerServiceConnection wires play and
 * stop buttons over a list of sounds.
 */
public class SoundsTest extends AppTestCase {
    private final Intent intent = new Intent();
    private PlayerService service;

    @Before
    public void boundService() {
        // the host's part Robolectric leaves blank: the decoded length of the app's one sound
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/raw/notification_order");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(3000, 0));
        intent.setClass(app, PlayerService.class);
        service = Robolectric.buildService(PlayerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, PlayerService.class), service.onBind(intent));
    }

    private ShadowMediaPlayer player() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(service.getMediaPlayer());
    }

    @Test
    public void playButtonLoopsTheChosenSoundAndStopButtonStopsIt() {
        Button play = new Button(app), stop = new Button(app);
        Spinner sounds = new Spinner(app);
        sounds.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_item, new String[]{"Сирена", "Поръчка"}));
        sounds.setSelection(1);
        app.bindService(intent, new PlayerServiceConnection(play, stop, new String[]{"siren", "notification_order"}, sounds),
                Context.BIND_AUTO_CREATE);
        player();

        play.performClick();
        assertEquals(STARTED, player().getState());
        assertTrue(service.getMediaPlayer().isLooping());
        stop.performClick();
        assertEquals(STOPPED, player().getState());
    }

    @Test
    public void defaultSoundPlaysOnceAndALoopEndsAtItsLimit() {
        service.playSoundEntry(service.getDefault());
        assertEquals(STARTED, player().getState());
        assertFalse(service.getMediaPlayer().isLooping());

        service.playSoundEntryLooping("notification_order");
        assertEquals(STARTED, player().getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BuildConfig.LOOP_SOUND_MAX_DURATION));
        assertEquals(STOPPED, player().getState());
    }
}
