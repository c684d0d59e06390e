package com.calteto.ktstcentro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.calteto.ktstcentro.Conf.Constants;
import com.calteto.ktstcentro.Services.PlayerService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRadio;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private StandInRadio radio;
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        radio = new StandInRadio(host.app, 60000);
    }

    @After
    public void stop() {
        host.close();
        radio.stop();
    }

    @Test
    public void playStartsTheStream() {
        assertTrue(host.play());
        assertEquals(R.drawable.ic_stop, shadowOf(MainActivity.BtnPlayStop.getDrawable()).getCreatedFromResId());
        assertTrue(MainActivity.BtnPlayStop.isEnabled());
        // Before any metadata the foreground notification shows the station name and slogan.
        Notification foreground = shadowOf(host.service).getLastForegroundNotification();
        assertEquals(host.app.getString(R.string.radio_name), host.text(foreground, R.id.tv_notif_title));
        assertEquals(host.app.getString(R.string.radio_slogan), host.text(foreground, R.id.tv_notif_info));
        assertTrue(chronometerRunning());
    }

    /**
     * Reads the private mStarted field by reflection.
     */
    private boolean chronometerRunning() {
        return ReflectionHelpers.getField(host.activity.findViewById(R.id.chronometer), "mStarted");
    }

    @Test
    public void stopEndsPlaybackAndNotification() {
        assertTrue(host.play());
        MainActivity.BtnPlayStop.performClick();
        assertTrue(host.waitFor(() -> PlayerService.player2.getPlaybackState() == Player.STATE_IDLE, 10));
        assertEquals(R.drawable.ic_play, shadowOf(MainActivity.BtnPlayStop.getDrawable()).getCreatedFromResId());
        assertEquals(host.app.getString(R.string.radio_name), host.text(R.id.tv_title));
        assertEquals(host.app.getString(R.string.radio_slogan), host.text(R.id.tv_artist));
        assertEquals(R.drawable.logo, shadowOf(MainActivity.coverImage.getDrawable()).getCreatedFromResId());
        // Null means the app's notification is no longer posted.
        assertNull(host.notification(R.id.tv_notif_title));
        assertFalse(chronometerRunning());
    }

    @Test
    public void headphonesUnpluggedStopThePlayerThatPlays() {
        assertTrue(host.play());
        SimpleExoPlayer playing = PlayerService.player2;
        // Neither broadcast may stop playback; two pumps let the receiver's work and any service
        // intent run. Only the next state 0, a real unplug, must make the player idle.
        for (int state : new int[] {0, -1}) {
            // the first broadcast after registration is the current state; -1 is no state at all
            host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
            host.pump();
            host.pump();
            assertEquals(Player.STATE_READY, playing.getPlaybackState());
        }
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(host.waitFor(() -> playing.getPlaybackState() == Player.STATE_IDLE, 10));
    }

    @Test
    public void stopWhileStartedStopsThePlayerThatPlays() {
        assertTrue(host.play());
        SimpleExoPlayer playing = PlayerService.player2;
        // Sent while playback is started, so the stop path runs on a live player.
        host.app.startService(new Intent(host.app, PlayerService.class).setAction(Constants.ACTION.STOPFOREGROUND_PLAYER));
        assertTrue(host.waitFor(() -> playing.getPlaybackState() == Player.STATE_IDLE, 10));
    }

    @Test
    public void closingTheAppStopsPlaybackAndService() {
        assertTrue(host.play());
        SimpleExoPlayer playing = PlayerService.player2;
        // finish first makes isFinishing true, so onDestroy sends the stop intent that waitFor's
        // pumps deliver to the service.
        host.activity.finish();
        host.controller.pause().stop().destroy();
        assertTrue(host.waitFor(() -> playing.getPlaybackState() == Player.STATE_IDLE, 10));
        // The service must have stopped itself, not only its player.
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }
}
