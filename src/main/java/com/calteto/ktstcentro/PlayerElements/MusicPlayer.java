/*
 * Holds now-playing metadata and player flags in static fields shared across the process, and
 * turns play and stop calls into start commands for PlayerService carrying the matching action.
 * The service's player listener also writes isStarted directly, the metadata request fills the
 * text and cover fields, and the Idle state sets them back to null.
 */
package com.calteto.ktstcentro.PlayerElements;

import android.content.Context;
import android.content.Intent;

import com.calteto.ktstcentro.Conf.Constants;
import com.calteto.ktstcentro.Services.PlayerService;

public class MusicPlayer {
    /**
     * Starts true and is set true again on every play call.
     */
    private static boolean isWorking = true;

    private static String radioName = "";
    private static String trackTitle = "";
    private static String artistName = "";
    /**
     * Unlike the three text fields above, this one starts as null rather than an empty string.
     */
    private static String CoverURL;
    public static boolean isStarted =false;

    public static boolean isWorking() {
        return isWorking;
    }

    public static void setIsWorking(boolean isWorking) {
        MusicPlayer.isWorking = isWorking;
    }

    public static String getRadioName() {
        return radioName;
    }

    public static void setRadioName(String radioName) {
        MusicPlayer.radioName = radioName;
    }

    public static String getTrackTitle() {
        return trackTitle;
    }

    public static void setTrackTitle(String trackTitle) {
        MusicPlayer.trackTitle = trackTitle;
    }

    public static String getArtistName() {
        return artistName;
    }

    public static void setArtistName(String artistName) {
        MusicPlayer.artistName = artistName;
    }

    public static String getCoverURL() {
        return CoverURL;
    }

    public static void setCoverURL(String coverURL) {
        CoverURL = coverURL;
    }

    public static boolean isStarted() {
        return isStarted;
    }

    public static void stopMediaPlayer(Context context) {
        isStarted = false;
        Intent playIntent = new Intent(context, PlayerService.class);
        playIntent.setAction(Constants.ACTION.STOPFOREGROUND_PLAYER);
        context.startService(playIntent);
    }

    /**
     * isStarted is set before the intent is sent, so onStartCommand first builds a fresh player
     * for the stream and then the start action plays it.
     */
    public static void play(Context context){
        isWorking = true;
        isStarted = true;
        Intent playIntent = new Intent(context, PlayerService.class);
        playIntent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
        context.startService(playIntent);
    }


}
