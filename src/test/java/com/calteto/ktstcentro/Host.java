package com.calteto.ktstcentro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calteto.ktstcentro.Conf.Constants;
import com.calteto.ktstcentro.PlayerElements.MusicPlayer;
import com.calteto.ktstcentro.Services.PlayerService;
import com.google.android.exoplayer2.Player;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which a device does and Robolectric does not: every started intent goes to one
 * PlayerService, its binder answers bindService, and the main looper and fake clock move on.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final PlayerService service;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private int startId;

    public Host() {
        // Robolectric keeps the app's static fields from one test to the next
        MusicPlayer.isStarted = false;
        MusicPlayer.setTrackTitle("");
        MusicPlayer.setArtistName("");
        MusicPlayer.setCoverURL(null);
        MainActivity.lastTrack = "init";
        MainActivity.lastCover = "init";
        // The previous test's player and notification manager would otherwise still be found here.
        PlayerService.player2 = null;
        PlayerService.nManager = null;
        // The service is made before the activity, so the bindService in onCreate gets its binder.
        service = Robolectric.buildService(PlayerService.class).create().get();
        // Robolectric answers bindService for PlayerService with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Delivers any intents started while the activity was set up.
        pump();
    }

    public void pump() {
        // Robolectric only records started services. Each one is handed to the single service here
        // with a rising startId.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, ++startId);
        }
        // Moves the fake clock 100 ms, so handler tasks due by then run, such as the 2 s cover
        // poll after 20 pumps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            // A short real sleep lets the player's and network's own threads move on; the fake
            // clock does not drive them.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Taps Play and pumps until the player is ready. */
    public boolean play() {
        MainActivity.BtnPlayStop.performClick();
        // Ready means ExoPlayer has buffered the stream, within 30 s of real time.
        return waitFor(() -> PlayerService.player2 != null && PlayerService.player2.getPlaybackState() == Player.STATE_READY, 30);
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A text of the notification that the app shows, null when it shows none. */
    public String notification(int id) {
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE);
        return shown == null ? null : text(shown, id);
    }

    public String text(Notification shown, int id) {
        // Inflates the notification's RemoteViews to read the shown text.
        return ((TextView) shown.contentView.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
    }

    /** Pumps until the condition holds; false when it still does not after the given seconds. */
    public boolean waitFor(BooleanSupplier condition, int seconds) {
        // Real time, not the fake clock, since the stream and HTTP calls run on real threads.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump();
        }
        return true;
    }

    public void close() {
        // Releases the player's threads. The static is reset by the next Host.
        if (PlayerService.player2 != null) {
            PlayerService.player2.release();
        }
    }
}
