/*
 * Stops playback when a headset is unplugged, but ignores the first broadcast this receiver
 * instance gets.
 */
package com.calteto.ktstcentro.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calteto.ktstcentro.PlayerElements.MusicPlayer;

import net.privalio.devel.radioplayerandroid.Utils.ToastCreator;

public class HeadsetReceiver extends BroadcastReceiver {
    private boolean notRunWhenStart= true;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The first call, whatever its action, only clears this flag and does nothing else.
        if(notRunWhenStart){
            notRunWhenStart =false;
        } else if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
            ToastCreator toastCreator = new ToastCreator(context);

            // A state extra of 0 means unplugged; a missing extra reads as -1 and, like 1, leaves
            // playback running.
            if(intent.getIntExtra("state",-1)==0) {
                try {
                    // Clears isStarted first, so onStartCommand stops the player that is playing
                    // instead of building a new one
                    MusicPlayer.stopMediaPlayer(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    }
