/*
 * Plays the radio stream in a started and bound service. Start intents from MusicPlayer reach
 * onStartCommand, which rebuilds the static player for the server URL while isStarted is set, then
 * plays, or stops and drops the foreground notification. The player listener writes Ready and Idle
 * changes into MainActivity's static views and fields and calls the bound client's
 * ServiceCallbacks timers. Metadata is fetched apart: UpdateMetaData starts a thread that queues a
 * Volley POST whose reply fills MusicPlayer's fields and interrupts that thread, and
 * updateNotification redraws the notification with a Glide-loaded cover.
 */
package com.calteto.ktstcentro.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.NotificationTarget;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.calteto.ktstcentro.Conf.Constants;
import com.calteto.ktstcentro.MainActivity;
import com.calteto.ktstcentro.PlayerElements.MusicPlayer;
import com.calteto.ktstcentro.R;

import java.util.Arrays;

import org.json.JSONObject;

public class PlayerService extends Service {


    /**
     * Used as both the channel id and its visible name; only showNotification creates the channel,
     * and both notification builders post to it.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    NotificationManager manager;
    /**
     * Static so the static methods and other classes reach it; it holds only the latest player,
     * since initPlayer2 releases and replaces it.
     */
    public static SimpleExoPlayer player2;
    /**
     * Replaced on each UpdateMetaData call; the Volley reply handler interrupts whichever thread
     * is stored here when it arrives.
     */
    public static  Thread metaDataThread;
    private static String streamUrl;
    public static NotificationManager nManager;
    /**
     * Created from the application context on the first poll and kept static, so it outlives any
     * one service instance.
     */
    private static RequestQueue queue;
    private TrackSelector trackSelector;
    private ExoTrackSelection.Factory trackSelectionFactory;
    private LoadControl loadControl;
    private RenderersFactory renderersFactory;
    private DataSource.Factory dataSourceFactory;
    private ExtractorsFactory extractorsFactory;
    private Handler mainHandler;
    Handler handler;
    private MediaSource mediaSource;
    private BandwidthMeter bandwidthMeter;

    // Binder given to clients
    private final IBinder binder = new LocalBinder();


    /**
     * Holds the target of the latest cover load; each updateNotification call replaces it.
     */
    private static NotificationTarget notificationTarget;


    // Class used for the client Binder.  Because we know this service always
    // runs in the same process as its clients, we don't need to deal with IPC.
    public class LocalBinder extends Binder {
       public PlayerService getService() {
            // Return this instance of PlayerService so clients can call public methods
            return PlayerService.this;
        }

    }
    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to get this instance through LocalBinder and then register themselves with
        // setCallbacks.
        return binder;
    }

    // Callbacks Way
    private ServiceCallbacks serviceCallbacks;

    /**
     * Only one client is held: a later call replaces the earlier one, and null detaches it, which
     * every use below checks for.
     */
    public void setCallbacks(ServiceCallbacks callbacks){
        serviceCallbacks = callbacks;
    }

    @Override
    public void onCreate() {
        // onCreate runs on the main thread, so this no-argument Handler posts to the main looper.
        handler = new Handler();

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // When the system restarts this sticky service it passes a null intent; the exception from
        // reading its action is caught here and the service keeps running.
        try {

            // A new player instance replaces player2 on every command while isStarted is true,
            // including stop actions, before the switch runs; initPlayer2 releases the old one.
            if (MusicPlayer.isStarted()) { /// Si el player ya estaba iniciado, se vuelve a crear
                Log.i("Player URL", Constants.SHOUTCAST_URL(this));
                initPlayer2(Constants.SHOUTCAST_URL(this));
            }

            if (intent.getAction() != null) {


                switch (intent.getAction()) {
                    // play() needs player2, which the block above built because MusicPlayer.play
                    // sets isStarted before sending this action.
                    case Constants.ACTION.STARTFOREGROUND_ACTION: {


                        // ========= Inicio Player =============================
                        try {

                            play();
                        } catch (Exception e) {

                            Log.e("Player", Arrays.toString(e.getStackTrace()));
                        }

                        break;

                    }
                    // Stops playback and drops the notification but leaves the service alive, so a
                    // later start intent reuses it.
                    case Constants.ACTION.STOPFOREGROUND_PLAYER:
                        stopMediaPlayer();
                        closeNotification();
                        stopForeground(true);
                        break;
                    // Same teardown as the player stop, but also ends the service with stopSelf.
                    case Constants.ACTION.STOPFOREGROUND_ACTION:
                        stopMediaPlayer();
                        stopForeground(true);
                        stopSelf();


                        break;


                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Asks the system to recreate the service after it is killed, delivering a null intent.
        return START_STICKY;
    }

    /**
     * Rebuilds the whole pipeline for the URL: renderers, an adaptive track selector, default load
     * control, a new player with the listener below and a progressive media source, then prepares
     * it. Playback does not start here; play() sets playWhenReady afterwards.
     */
    private void initPlayer2(String streamURL) {


        streamUrl = streamURL;

        renderersFactory= new DefaultRenderersFactory(getApplicationContext());
        bandwidthMeter = new DefaultBandwidthMeter();
        trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        loadControl = new DefaultLoadControl();
        // player2 is static, so the previous instance is released before it is overwritten.
        if (player2 != null) {
            player2.release();
        }
        // Built on the calling thread, the main thread in onStartCommand, so ExoPlayer delivers
        // the listener callbacks there, which lets them touch views.
        player2 = new SimpleExoPlayer.Builder(this,renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
    // Only the Ready and Idle states change anything; the other callbacks just log.
    player2.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Log.i("Player","onTimelineChanged");
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.i("Player","Nuevo Track");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            Log.i("Player","Loading: "+isLoading);

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
               // The state is logged as its raw int: 1 Idle, 2 Buffering, 3 Ready, 4 Ended.
               Log.v("Estate",String.valueOf(playbackState));
                // Ready: the stream is buffered and play controls and the notification are
                // switched on.
                if (playbackState == Player.STATE_READY ){
                    // Set here as well as by MusicPlayer.play, so the flag follows the player even
                    // when play was not called through MusicPlayer.
                    MusicPlayer.isStarted = true;

                    MainActivity.BtnPlayStop.setImageDrawable(getDrawable(R.drawable.ic_stop));
                    MainActivity.BtnPlayStop.setEnabled(true);
                    // Ready can come again after rebuffering, and each time the notification
                    // returns to the default name and slogan and startForeground runs again.
                    showNotification(getResources().getString(R.string.radio_name),getResources().getString(R.string.radio_slogan));
                    MainActivity.coverImage.setImageDrawable(getDrawable(R.drawable.logo));
                    // The notification and cover were just reset, so the cover timer shows the
                    // track again even when it had shown it before the stream was ready.
                    MainActivity.lastTrack = "init";
                    MainActivity.lastCover = "init";
                    if(serviceCallbacks!=null) {
                        serviceCallbacks.StartChronom();
                    }
                }
                // Idle is reached after stop(); lastTrack and lastCover are set to "init" so the
                // next metadata is treated as new.
                if (playbackState == Player.STATE_IDLE){
                    MusicPlayer.isStarted = false;
                    MainActivity.BtnPlayStop.setImageDrawable(getDrawable(R.drawable.ic_play));
                    MainActivity.BtnPlayStop.setEnabled(true);
                    MainActivity.lastTrack = "init";
                    MainActivity.lastCover ="init";
                    // Happens after every stop, because stop() drives the player to Idle, so the
                    // screen shows no metadata while stopped.
                    ClearMetaData();
                    MainActivity.SetNoMetadata(getApplicationContext(),true);
                    if(serviceCallbacks!=null) {
                        serviceCallbacks.StopChronom();
                    }
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
            Log.e("Error de Player","Error: "+ error.getMessage());

            }
        });
        // The string is the user agent sent with each HTTP request for the stream.
        dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),"ExoplayerDemo");
        extractorsFactory= new DefaultExtractorsFactory();
        mainHandler = new Handler();
        // A progressive source reads the stream as one continuous file, with the extractors
        // picking the format from its content.
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory,extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl)));
        player2.prepare(mediaSource);
    }


    /**
     * Sets null rather than empty strings, so callers reading the getters after Idle must handle
     * null.
     */
    private void ClearMetaData() {
        MusicPlayer.setCoverURL(null);
        MusicPlayer.setTrackTitle(null);
        MusicPlayer.setArtistName(null);
    }

    /**
     * Starts the metadata timer on the bound client, if any, once playback is asked for; the
     * player may still be buffering.
     */
    public void play(){
        player2.setPlayWhenReady(true);
        if(serviceCallbacks!=null) {
            serviceCallbacks.TimerMetadata();
        }

    }



    /**
     * Below API 26 this does nothing; on later versions creating a channel whose id already exists
     * is allowed, so calling it on each Ready is harmless.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW
            );
            manager = getSystemService(NotificationManager.class);

            serviceChannel.setDescription("Notificacion sin sonido");
            serviceChannel.enableLights(false);
            serviceChannel.setLightColor(Color.BLUE);
            serviceChannel.enableVibration(false);
            manager.createNotificationChannel(serviceChannel);


        }
    }


    /**
     * Posts the default notification with the radio name, slogan and progress image, and makes the
     * service foreground with it, creating the channel first.
     */
    public void showNotification(String Titulo, String Artista) {

        createNotificationChannel();
        nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Log.v("Notificacion", "Se lanzo!");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with CLEAR_TOP and SINGLE_TOP brings the existing MainActivity forward
        // instead of stacking a new one; updateNotification builds the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);


        RemoteViews view = new RemoteViews(getPackageName(), R.layout.notificacion);
        view.setTextViewText(R.id.tv_notif_title, getText(R.string.radio_name));
        view.setTextViewText(R.id.tv_notif_info, getText(R.string.radio_slogan));
        view.setImageViewResource(R.id.img_notif_art, R.drawable.progress);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContent(view)
                .setSmallIcon(R.drawable.ic_stat_transmission4)
                .setContentIntent(pendingIntent)
                .setSound(null)
                .setWhen(0)
                .setOngoing(true);

        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        // Besides setOngoing, FLAG_NO_CLEAR keeps a clear-all from removing it.
        notification.flags |= Notification.FLAG_NO_CLEAR;


        // Uses id 1, the same id updateNotification posts under and closeNotification cancels, so
        // all three act on this one notification.
        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
    }

    /**
     * Static so it can run without a bound instance. It rebuilds the layout with the track text,
     * posts it under the foreground id to replace the current one, then loads the cover through
     * Glide, whose NotificationTarget posts it again once the bitmap arrives. Unlike
     * showNotification it neither sets FLAG_NO_CLEAR nor calls startForeground.
     */
    public static void updateNotification(Context _context, String Artista, String Titulo, String CoverURL) {
        Intent notificationIntent = new Intent(_context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, notificationIntent, 0);


        RemoteViews view = new RemoteViews(_context.getPackageName(), R.layout.notificacion);
        // Titulo, the second argument, fills the title view and Artista, the first, fills the info
        // line.
        view.setTextViewText(R.id.tv_notif_title, Titulo);
        view.setTextViewText(R.id.tv_notif_info, Artista);
        // The progress image stays until Glide delivers the cover.
        view.setImageViewResource(R.id.img_notif_art, R.drawable.progress);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(_context, CHANNEL_ID)
                .setContent(view)
                .setSmallIcon(R.drawable.ic_stat_transmission4)
                .setContentIntent(pendingIntent)
                .setWhen(0)
                .setSound(null)
                .setOngoing(true);


        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();



        nManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);

        // Cargamos la caratula dentro de la remoteview de la notificacion
        notificationTarget = new NotificationTarget(
                _context,
                R.id.img_notif_art,
                view,
                notification,
                Constants.NOTIFICATION_ID.FOREGROUND_SERVICE);
        // The cover is cut with 8-pixel rounded corners before NotificationTarget puts it into
        // img_notif_art and posts the notification again.
        Glide.with(_context.getApplicationContext()).asBitmap().load(CoverURL).apply(RequestOptions.bitmapTransform(new RoundedCorners(8))).into(notificationTarget);
    }

    public void closeNotification() {
        // nManager is set by showNotification, so it is there whenever a notification is.
        nManager.cancel(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE);
        // Also drops foreground state, so callers that follow with stopForeground repeat a step
        // already done.
        stopForeground(true);
        Log.v("NoticicacionServicio", "Notificacion Cerrada");
    }

    /**
     * Stops the metadata and cover timers, then stops the player, which moves it to Idle and runs
     * the listener's Idle branch, then removes the notification. Any exception, such as no player
     * yet, is swallowed.
     */
    public void stopMediaPlayer() {
        try {
            if (serviceCallbacks != null) {
                serviceCallbacks.StopTimerMetadata();
                serviceCallbacks.StopTimerCover();
                serviceCallbacks.StartChronom();
            }
           player2.stop();

            closeNotification();
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Queues a POST to the radio API URL; Volley delivers the reply on the main thread. The JSON
     * must hold artist, track, cover and radio_title; getString throws at the first missing key,
     * so fields before it keep new values and later ones keep old values. Network errors are only
     * logged.
     */
    public static void GetMetadata(Context context, String Server, String Port, int sID) {

        // One queue, with its dispatcher threads, serves every poll
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        final String url = Constants.GetShoutcastInfo(context,Server,Port,sID);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // response
                        try {
                            JSONObject metadata = new JSONObject(response);
                            Log.v("WorkArt", metadata.getString("artist"));
                            MusicPlayer.setArtistName(metadata.getString("artist"));
                            Log.v("WorkArt", metadata.getString("track"));
                            MusicPlayer.setTrackTitle(metadata.getString("track"));
                            Log.v("WorkArt", metadata.getString("cover"));
                            MusicPlayer.setCoverURL(metadata.getString("cover"));
                            Log.v("WorkArt", metadata.getString("radio_title"));
                            MusicPlayer.setRadioName(metadata.getString("radio_title"));
                            // Pushes the new title and artist to the activity; the notification is
                            // left to updateNotification.
                            MainActivity.setTextMetadata(context,MusicPlayer.getTrackTitle(),MusicPlayer.getArtistName());
                            // Interrupts only the thread stored last, which may be a newer one
                            // than the poll that sent this request.
                            metaDataThread.interrupt();
                        } catch (Exception ex) {
                            Log.v("LastFMERROR", ex.getMessage() + url);
                            metaDataThread.interrupt();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.v("VolleyError", error.toString());
                    }
                }
        );


        // Hacemos REQUEST
        queue.add(postRequest);
    }

    /**
     * Each call starts a thread that only builds and queues the request; Volley does the network
     * work on its own threads, so this thread ends almost at once.
     */
    public static void UpdateMetaData(Context ctx){
        metaDataThread = new Thread(){
            public void run(){
                try{
                    // radio_sid must parse as an int; otherwise NumberFormatException is caught
                    // and no request is sent.
                    GetMetadata(ctx,ctx.getString(R.string.radio_server),ctx.getString(R.string.radio_port),Integer.parseInt(ctx.getString(R.string.radio_sid)));
                } catch(Exception e){
                    e.getStackTrace();
                }
            }
        };
        metaDataThread.start();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    // Interfaces
    public interface ServiceCallbacks{
        /**
         * Called by the service: TimerMetadata on play, StopTimerMetadata, StopTimerCover and
         * StartChronom on stop, StartChronom on Ready and StopChronom on Idle.
         */
        void TimerMetadata();
        void StopTimerMetadata();
        void TimerCover();
        void StopTimerCover();
        void StartChronom();
        void StopChronom();
    }
}
