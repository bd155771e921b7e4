/*
 * Builds a five-second 16-bit mono clip at 16 kHz whose first second is a sine tone and whose rest
 * is silence, then loops it on the voice-call stream. playProgressTone stops and releases any
 * earlier track first. stopProgressTone releases the track and clears the field, so at most one
 * track is held.
 */
package com.torrevex.cashewnut.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the ring-back ("progress") tone of an outgoing call: a 425 Hz tone, 1 s on and 4 s off,
 * generated as PCM and looped until stopped.
 */
public class AudioPlayer {

    private static final String TAG = "AudioPlayer ";
    private static final int SAMPLE_RATE = 16000;
    private static final int TONE_HZ = 425;

    private AudioTrack mProgressTone;

    public AudioPlayer(Context context) {
    }

    public void playProgressTone() {
        stopProgressTone();
        try {
            mProgressTone = createProgressTone();
            mProgressTone.play();
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    public void stopProgressTone() {
        if (mProgressTone != null) {
            try {
                mProgressTone.stop();
                mProgressTone.release();
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            mProgressTone = null;
        }
    }

    private AudioTrack createProgressTone() {
        // Five seconds of samples is 80000 frames, which is 160000 bytes for the buffer size
        // below. Only the first 16000 frames are filled; the rest stay 0 and form the silent part.
        int frames = SAMPLE_RATE * 5;
        short[] samples = new short[frames];
        for (int i = 0; i < SAMPLE_RATE; i++) {
            // The amplitude is 40% of full scale, about 13106.
            samples[i] = (short) (Math.sin(2 * Math.PI * TONE_HZ * i / SAMPLE_RATE) * Short.MAX_VALUE * 0.4);
        }
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, frames * 2, AudioTrack.MODE_STATIC);
        track.write(samples, 0, frames);
        // A loop count of -1 repeats until stop is called.
        track.setLoopPoints(0, frames, -1);
        return track;
    }
}
