package com.calteto.ktstcentro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.calteto.ktstcentro.PlayerElements.MusicPlayer;
import com.calteto.ktstcentro.Services.PlayerService;
import com.google.android.exoplayer2.Player;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;

import standin.StandInRadio;

@RunWith(RobolectricTestRunner.class)
public class MetadataTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own Host.
     */
    private final Host host = new Host();
    private StandInRadio radio;

    @After
    public void stop() {
        host.close();
        if (radio != null) {
            radio.stop();
        }
    }

    private boolean showing(String[] track) {
        return track[1].equals(host.text(R.id.tv_title)) && track[0].equals(host.text(R.id.tv_artist))
                && track[1].equals(host.notification(R.id.tv_notif_title)) && track[0].equals(host.notification(R.id.tv_notif_info))
                && MainActivity.coverImage.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) MainActivity.coverImage.getDrawable()).getBitmap().getPixel(1, 1) == StandInRadio.coverColor(track[1]);
    }

    @Test
    public void screenNotificationAndCoverFollowTheTracks() throws Exception {
        radio = new StandInRadio(host.app, 6000);
        assertTrue(host.play());
        assertTrue("first track", host.waitFor(() -> showing(radio.nowPlaying()), 30));
        String[] first = radio.nowPlaying();
        // The != compares references, which works because nowPlaying returns the same playlist row
        // while a track lasts; with 6-second tracks a change comes within 6 s.
        assertTrue("next track", host.waitFor(() -> radio.nowPlaying() != first && showing(radio.nowPlaying()), 30));
    }

    @Test
    public void trackShownBeforeTheStreamIsReadyShowsAgainOnceItIs() throws Exception {
        radio = new StandInRadio(host.app, 60000);
        // the metadata can arrive before the stream is ready, which resets notification and cover
        host.activity.TimerMetadata();
        assertTrue(host.waitFor(() -> showing(radio.nowPlaying()), 30));
        assertTrue(host.play());
        assertTrue(host.waitFor(() -> showing(radio.nowPlaying()), 30));
    }

    @Test
    public void stopRestoresTheStationAndNextPlayStartsAfresh() throws Exception {
        radio = new StandInRadio(host.app, 60000);
        assertTrue(host.play());
        assertTrue(host.waitFor(() -> showing(radio.nowPlaying()), 30));
        MainActivity.BtnPlayStop.performClick();
        assertTrue(host.waitFor(() -> PlayerService.player2.getPlaybackState() == Player.STATE_IDLE, 10));
        assertEquals(host.app.getString(R.string.radio_name), host.text(R.id.tv_title));
        assertEquals(host.app.getString(R.string.radio_slogan), host.text(R.id.tv_artist));
        assertEquals(R.drawable.logo, shadowOf(MainActivity.coverImage.getDrawable()).getCreatedFromResId());
        assertEquals("init", MainActivity.lastTrack);
        assertEquals("init", MainActivity.lastCover);
        assertTrue(host.play());
        assertTrue("same track taken as new", host.waitFor(() -> showing(radio.nowPlaying()), 30));
    }

    @Test
    public void answerMissingAKeyKeepsTheFieldsReadBeforeIt() throws Exception {
        // Listens on the API's port and answers every path with JSON that has artist and track but
        // no cover or radio_title.
        HttpServer api = HttpServer.create(new InetSocketAddress("localhost", Uri.parse(host.app.getString(R.string.api_domain)).getPort()), 0);
        api.createContext("/", exchange -> {
            byte[] body = "{\"artist\":\"Nuevo\",\"track\":\"Tema\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        try {
            // Preset so the test can see the cover survive an answer that lacks one.
            MusicPlayer.setCoverURL("http://localhost/old.png");
            PlayerService.UpdateMetaData(host.activity);
            assertTrue(host.waitFor(() -> "Tema".equals(MusicPlayer.getTrackTitle()), 10));
            assertEquals("Nuevo", MusicPlayer.getArtistName());
            assertEquals("http://localhost/old.png", MusicPlayer.getCoverURL());
            // The fetched fields alone must not change the screen.
            assertEquals(host.app.getString(R.string.radio_name), host.text(R.id.tv_title));
            // Each of the next two polls is waited out until metaDataThread ends, so threads they
            // leave running push the count up.
            int threads = Thread.activeCount();
            for (int poll = 0; poll < 2; poll++) {
                PlayerService.UpdateMetaData(host.activity);
                assertTrue(host.waitFor(() -> !PlayerService.metaDataThread.isAlive(), 10));
            }
            // a request queue starts five threads
            assertTrue(Thread.activeCount() < threads + 5);
        } finally {
            api.stop(0);
        }
    }

    @Test
    public void apiErrorLeavesScreenAndPlayback() throws Exception {
        radio = new StandInRadio(host.app, 60000);
        assertTrue(host.play());
        String[] track = radio.nowPlaying();
        assertTrue(host.waitFor(() -> showing(track), 30));
        // a radio server that does not answer: the API answers an error status
        PlayerService.GetMetadata(host.activity, "localhost", "1", 1);
        assertTrue(host.waitFor(() -> !ShadowLog.getLogsForTag("VolleyError").isEmpty(), 10));
        assertTrue(showing(track));
        assertEquals(Player.STATE_READY, PlayerService.player2.getPlaybackState());
    }
}
