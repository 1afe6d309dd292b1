/*
 * Stand-in for LibVLC (org.videolan.libvlc), a player whose natives are Android-only: the called
 * members only. Playing a media opens a connection to its host and port, so an unreachable
 * camera gives EncounteredError then Stopped, a reachable one Playing. It decodes no video.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    public static class Event {
        public static final int MetaChanged = 0;
        public static final int ParsedChanged = 1;
        public static final int StateChanged = 2;

        public final int type;

        Event(int type) {
            this.type = type;
        }

        public int getMetaId() {
            return -1;
        }

        public int getParsedStatus() {
            return 0;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Media(LibVLC libVLC, String path) {
        this.uri = Uri.parse("file://" + path);
    }

    /** No media is parsed here, so no media event is ever sent. */
    public void setEventListener(EventListener listener) {
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /** Holds nothing native here. */
    public void release() {
    }
}
