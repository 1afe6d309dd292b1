/*
 * Stand-in for LibVLC (org.videolan.libvlc), a player whose natives are Android-only: the called
 * members only. Playing a media opens a connection to its host and port, so an unreachable
 * camera gives EncounteredError then Stopped, a reachable one Playing. It decodes no video.
 */
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Imitates LibVLC's player without decoding: play() tries a TCP connection to the media's host
 * within five seconds on a background thread, then posts Playing, or EncounteredError followed by
 * Stopped, to the main thread's listener.
 */
public class MediaPlayer {
    public static class Event {
        public static final int Playing = 1;
        public static final int Stopped = 2;
        public static final int EncounteredError = 3;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private volatile boolean playing;
    private long startedAt;
    private int volume = 100;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    /** Connects to the media's host and port off the main thread, then reports on the main thread. */
    public void play() {
        Media playing = media;
        new Thread(() -> {
            boolean reached;
            try (Socket socket = new Socket()) {
                int port = playing.uri.getPort() > 0 ? playing.uri.getPort() : 554;
                socket.connect(new InetSocketAddress(playing.uri.getHost(), port), 5000);
                reached = true;
            } catch (Exception e) {
                reached = false;
            }
            boolean ok = reached;
            main.post(() -> {
                if (ok) {
                    this.playing = true;
                    startedAt = System.currentTimeMillis();
                    send(Event.Playing);
                } else {
                    send(Event.EncounteredError);
                    send(Event.Stopped);
                }
            });
        }, "vlc-open").start();
    }

    private void send(int type) {
        if (listener != null) listener.onEvent(new Event(type));
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        if (!playing) return;
        playing = false;
        send(Event.Stopped);
    }

    /** A released player sends no more events. */
    public void release() {
        playing = false;
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        // Counts wall-clock time since the connection succeeded, unlike LibVLC, which reports the
        // media's playback time.
        return playing ? System.currentTimeMillis() - startedAt : 0;
    }

    public float getPosition() {
        // Always 0 here, unlike LibVLC, which reports the playback position.
        return 0f;
    }

    public long getLength() {
        // Always -1 here, unlike LibVLC, which reports the media's length.
        return -1;
    }

    public int getVolume() {
        return volume;
    }

    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    private static class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private boolean attached;

        @Override
        public void setVideoSurface(SurfaceTexture videoSurfaceTexture) {
        }

        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            attached = true;
            for (Callback callback : callbacks) callback.onSurfacesCreated(this);
        }

        @Override
        public void detachViews() {
            attached = false;
            for (Callback callback : callbacks) callback.onSurfacesDestroyed(this);
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }
    }
}
