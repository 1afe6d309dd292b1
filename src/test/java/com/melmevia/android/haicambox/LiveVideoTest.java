package com.melmevia.android.haicambox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.view.ViewGroup;

import com.melmevia.android.haicambox.ui.VlcPlayerActivity;
import com.melmevia.android.haicambox.ui.VlcPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

/** VlcPlayerActivity opened by playLiveVideo. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    static ActivityController<VlcPlayerActivity> play(String url) throws Exception {
        Host.launchReady();
        Host.module(HaicamHubModule.class).playLiveVideo(url);
        ActivityController<VlcPlayerActivity> screen = Host.next(VlcPlayerActivity.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.get().getRequestedOrientation());
        // The host hands the view its surface once the window is drawn.
        giveSurface(screen.get().findViewById(R.id.vlc_video_view));
        return screen;
    }

    static void giveSurface(VlcPlayerView view) {
        SurfaceTexture surface = new SurfaceTexture(false);
        view.setSurfaceTexture(surface);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
    }

    static boolean playing(VlcPlayerActivity activity) throws Exception {
        Field player = VlcPlayerView.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return ((org.videolan.libvlc.MediaPlayer) player.get(activity.findViewById(R.id.vlc_video_view))).isPlaying();
    }

    static boolean startsPlaying(ActivityController<VlcPlayerActivity> screen) throws Exception {
        return Host.runUntil(() -> {
            try {
                return playing(screen.get());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
    }

    @Test
    public void aStreamThatFailsShowsTheErrorAndCloses() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        ActivityController<VlcPlayerActivity> screen = play("rtsp://127.0.0.1:" + closed + "/live/main");
        assertTrue(Host.runUntil(() -> screen.get().isFinishing(), 10000));
        assertEquals("Failed to connect the camera!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReachableStreamPlaysUntilTheScreenIsLeft() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ActivityController<VlcPlayerActivity> screen = play("rtsp://admin:admin@127.0.0.1:" + camera.getLocalPort() + "/live/main");
            assertTrue(startsPlaying(screen));
            screen.pause().stop();
            assertFalse(playing(screen.get()));
            assertFalse(screen.get().isFinishing());

            // Back to the screen while its view, detached meanwhile, has no surface yet: playback
            // starts once the surface is there.
            VlcPlayerView view = screen.get().findViewById(R.id.vlc_video_view);
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
            parent.addView(view);
            screen.restart().resume();
            giveSurface(view);
            assertTrue(startsPlaying(screen));
        }
    }
}
