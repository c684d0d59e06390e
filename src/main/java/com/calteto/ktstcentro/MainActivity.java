/*
 * Shows the station screen and drives playback from one Play/Stop button, while PlayerService,
 * once bound, calls back through ServiceCallbacks to start and stop two timers and the
 * chronometer. The metadata timer asks PlayerService to fetch track data every 10 seconds. The
 * cover timer checks MusicPlayer every 2 seconds and pushes a changed track to the notification
 * and a changed cover URL to the image. Views and the last handled track and cover are static, so
 * onCreate must have run before any static method here touches a view.
 */
package com.calteto.ktstcentro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calteto.ktstcentro.Conf.Constants;
import com.calteto.ktstcentro.PlayerElements.MusicPlayer;
import com.calteto.ktstcentro.Receivers.HeadsetReceiver;
import com.calteto.ktstcentro.Services.PlayerService;
import com.calteto.ktstcentro.Utils.Connectivity;

import net.privalio.devel.radioplayerandroid.Utils.ToastCreator;

public class MainActivity extends Activity implements PlayerService.ServiceCallbacks {

    // Static, since PlayerService reaches the screen through them
    public static ImageButton BtnPlayStop;
    public static ImageView coverImage;
    /**
     * A fetched title or cover counts as new only when it differs from these; starting from "init"
     * makes the first real one count.
     */
    public static String lastTrack = "init";
    public static String lastCover = "init";
    private static TextView tvTitle;
    private static TextView tvArtist;

    private Chronometer chronometer;
    /**
     * Both timers post to this main-looper handler, so their views are touched on the UI thread
     * and removeCallbacks here cancels their pending runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HeadsetReceiver headsetReceiver = new HeadsetReceiver();

    /**
     * Handing this activity to the service is what lets it call the timer and chronometer methods
     * below.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((PlayerService.LocalBinder) service).getService().setCallbacks(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Reposts itself every 10 s until StopTimerMetadata removes it; calling TimerMetadata twice
     * runs two chains, two fetches per 10 s, and one removeCallbacks clears both.
     */
    private final Runnable metadataTask = new Runnable() {
        @Override
        public void run() {
            PlayerService.UpdateMetaData(MainActivity.this);
            handler.postDelayed(this, 10000);
        }
    };

    /**
     * Track and cover are checked separately: a new cover URL for the same title still reloads the
     * image, and an empty or null value is skipped without touching lastTrack or lastCover.
     */
    private final Runnable coverTask = new Runnable() {
        @Override
        public void run() {
            String track = MusicPlayer.getTrackTitle();
            if (track != null && !track.isEmpty() && !track.equals(lastTrack)) {
                PlayerService.updateNotification(MainActivity.this, MusicPlayer.getArtistName(), track, MusicPlayer.getCoverURL());
                lastTrack = track;
            }
            String cover = MusicPlayer.getCoverURL();
            if (cover != null && !cover.isEmpty() && !cover.equals(lastCover)) {
                // lastCover is set when the load is requested, not when Glide finishes, so each
                // URL is requested once.
                Glide.with(MainActivity.this).load(cover).into(coverImage);
                lastCover = cover;
            }
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BtnPlayStop = findViewById(R.id.btn_play_stop);
        coverImage = findViewById(R.id.img_cover);
        tvTitle = findViewById(R.id.tv_title);
        tvArtist = findViewById(R.id.tv_artist);
        chronometer = findViewById(R.id.chronometer);
        // Must follow the findViewById calls, since it writes through the static views just
        // assigned.
        SetNoMetadata(this, true);

        // Disabling the button before play keeps a second tap from starting another player while
        // the stream is still loading.
        BtnPlayStop.setOnClickListener(v -> {
            if (MusicPlayer.isStarted()) {
                MusicPlayer.stopMediaPlayer(this);
            } else if (new Connectivity(this).isOnline()) {
                // PlayerService enables the button again once the stream is ready
                BtnPlayStop.setEnabled(false);
                MusicPlayer.play(this);
            } else {
                new ToastCreator(this).show(R.drawable.ic_stat_transmission4, getString(R.string.no_connection));
            }
        });

        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        bindService(new Intent(this, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public static void setTextMetadata(Context context, String track, String artist) {
        tvTitle.setText(track);
        tvArtist.setText(artist);
    }

    /**
     * False leaves the screen as it is.
     */
    public static void SetNoMetadata(Context context, boolean noMetadata) {
        if (noMetadata) {
            setTextMetadata(context, context.getString(R.string.radio_name), context.getString(R.string.radio_slogan));
            coverImage.setImageResource(R.drawable.logo);
        }
    }

    /**
     * Starts the cover timer too, but StopTimerMetadata stops only the metadata one;
     * StopTimerCover must be called separately.
     */
    @Override
    public void TimerMetadata() {
        handler.post(metadataTask);
        TimerCover();
    }

    @Override
    public void StopTimerMetadata() {
        handler.removeCallbacks(metadataTask);
    }

    @Override
    public void TimerCover() {
        handler.post(coverTask);
    }

    @Override
    public void StopTimerCover() {
        handler.removeCallbacks(coverTask);
    }

    @Override
    public void StartChronom() {
        // Resetting the base to now makes each start count from 00:00; StopChronom freezes the
        // elapsed time until the next start.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    @Override
    public void StopChronom() {
        chronometer.stop();
    }

    @Override
    protected void onDestroy() {
        // Unregistering and unbinding happen on every destroy, but playback is stopped only when
        // the activity is finishing, so a configuration change keeps the stream playing.
        unregisterReceiver(headsetReceiver);
        unbindService(connection);
        if (isFinishing()) {
            // Cleared first, as MusicPlayer.stopMediaPlayer does, so onStartCommand builds no new player
            MusicPlayer.isStarted = false;
            Intent stopIntent = new Intent(this, PlayerService.class);
            stopIntent.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
            startService(stopIntent);
        }
        super.onDestroy();
    }
}
