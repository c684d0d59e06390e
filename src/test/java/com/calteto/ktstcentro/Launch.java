package com.calteto.ktstcentro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.calteto.ktstcentro.Services.PlayerService;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import standin.StandInRadio;

/**
 * The start, run by `mvn test -Dtest=Launch`: the app under Robolectric, its host, plays the
 * stand-in radio; it taps Play, prints the screen and the notification as they change over a few
 * tracks, then taps Stop.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        StandInRadio radio = new StandInRadio(host.app, 8000);
        try {
            System.out.println(show(host) + "\n-- Play");
            MainActivity.BtnPlayStop.performClick();
            Set<String> titles = new HashSet<>();
            String shown = "";
            // Ends after 4 distinct titles or 90 s; the station name shown before metadata arrives
            // counts as one of them.
            for (long end = System.currentTimeMillis() + 90000; titles.size() < 4 && System.currentTimeMillis() < end; host.pump()) {
                String now = show(host);
                if (!now.equals(shown)) {
                    shown = now;
                    System.out.println(shown);
                    titles.add(host.text(R.id.tv_title));
                }
            }
            System.out.println("-- Stop");
            MainActivity.BtnPlayStop.performClick();
            // The result is ignored, so the final state is printed even if the player never goes
            // idle.
            host.waitFor(() -> PlayerService.player2.getPlaybackState() == Player.STATE_IDLE, 10);
            System.out.println(show(host));
        } finally {
            host.close();
            // Runs even when the loop throws, so the player is released and both servers shut.
            radio.stop();
        }
    }

    private static String show(Host host) {
        String notified = host.notification(R.id.tv_notif_title);
        return "Screen:       " + host.text(R.id.tv_title) + " / " + host.text(R.id.tv_artist)
                + " | cover " + name(host, MainActivity.coverImage.getDrawable()) + " | button " + name(host, MainActivity.BtnPlayStop.getDrawable())
                + "\nNotification: " + (notified == null ? "none" : notified + " / " + host.notification(R.id.tv_notif_info));
    }

    /**
     * Null means Glide has not set the image yet. A resource id gives its entry name, such as
     * "logo". Otherwise the Glide bitmap's pixel colour is shown without alpha, so 0xFF12ABCD
     * prints "#12ABCD".
     */
    private static String name(Host host, Drawable drawable) {
        if (drawable == null) {
            return "loading";
        }
        int resource = shadowOf(drawable).getCreatedFromResId();
        return resource > 0 ? host.app.getResources().getResourceEntryName(resource)
                : String.format("#%06X", ((BitmapDrawable) drawable).getBitmap().getPixel(1, 1) & 0xFFFFFF);
    }
}
