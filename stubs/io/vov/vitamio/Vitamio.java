/*
 * Stand-in for the Vitamio player library, which no registry serves: its player hands on to
 * android.media.MediaPlayer, which needs no native libraries to unpack.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    public static boolean isInitialized(Context context) {
        return true;
    }
}
