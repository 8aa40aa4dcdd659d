/*
 * Requests music-stream audio focus for the app and passes focus changes on to one caller
 * listener, reduced to gain or loss. requestAudioFocus keeps the platform listener in a static
 * field because abandonAudioFocus must hand that same object back. A second request overwrites the
 * field, so only the latest listener can be abandoned.
 */
package com.jalridex.bcc_radio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Holds music audio focus for the app and reports its gain and loss.
 */
public class OlisAudioFocusTool {

    public interface OnAudioFocusChangeListener {
        void onAudioFocusGain();

        void onAudioFocusLoss();
    }

    /**
     * Null before any request and again after abandoning; it is static, so all callers share it.
     */
    private static AudioManager.OnAudioFocusChangeListener mListener;

    public static void requestAudioFocus(Context context, final OnAudioFocusChangeListener listener) {
        mListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Ducking and transient losses count as losses too.
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    listener.onAudioFocusGain();
                } else if (focusChange < 0) {
                    listener.onAudioFocusLoss();
                }
            }
        };
        // The request's return value is not checked, so the callback is the only report of gain or
        // loss.
        getAudioManager(context).requestAudioFocus(mListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void abandonAudioFocus(Context context) {
        // Calling this before any request, or twice, does nothing because the field is cleared
        // after abandoning.
        if (mListener != null) {
            getAudioManager(context).abandonAudioFocus(mListener);
            mListener = null;
        }
    }

    private static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
