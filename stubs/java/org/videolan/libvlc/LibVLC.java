/*
 * Stand-in for LibVLC (org.videolan.libvlc), a player whose natives are Android-only: the called
 * members only. Playing a media opens a connection to its host and port, so an unreachable
 * camera gives EncounteredError then Stopped, a reachable one Playing. It decodes no video.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    /** Holds no native instance, so there is nothing to free. */
    public void release() {
    }
}
