/*
 * Stand-in for the Vitamio library's io.vov.vitamio.Vitamio, which no registry here serves. It
 * holds only the member the plugins call. A real app ships the Vitamio library instead.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    /**
     * The stand-in's player hands on to android.media.MediaPlayer, which needs no native
     * libraries unpacked first, so it is always ready.
     */
    public static boolean isInitialized(Context context) {
        return true;
    }
}
