package com.calteto.ktstcentro;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's stand-in for the speaker: Robolectric's AudioTrack counts every written frame as
 * played at once, so a player races through its buffer; a device plays them at the sample rate.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    /**
     * -1 means not playing: it is set at the first play after creation or a flush, and kept by
     * later plays.
     */
    private long playingSince = -1;

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (playingSince < 0) {
            playingSince = SystemClock.elapsedRealtime();
        }
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playingSince = -1;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        // At 8000 Hz, 500 ms after play gives 4000 frames, but never more than Robolectric counts
        // as written.
        long played = playingSince < 0 ? 0 : (SystemClock.elapsedRealtime() - playingSince) * track.getSampleRate() / 1000;
        return (int) Math.min(super.getPlaybackHeadPosition(), played);
    }
}
