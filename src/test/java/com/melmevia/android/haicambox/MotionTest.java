package com.melmevia.android.haicambox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melmevia.android.haicambox.jna.Func;
import com.melmevia.android.haicambox.model.Camera;
import com.melmevia.android.haicambox.services.CameraList;
import com.melmevia.android.haicambox.services.MotionPullManager;
import com.sun.jna.JNIEnv;

import nativecore.NativeCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import javax.imageio.ImageIO;

/** Motion workers on snapshots the core serves. */
@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    final String defaultData = System.getProperty("haicam.core.data");

    static void picture(File file, int squareX) throws Exception {
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 640, 360);
        g.setColor(Color.WHITE);
        g.fillRect(squareX, 100, 120, 120);
        File written = new File(file.getPath() + ".new");
        ImageIO.write(image, "jpg", written);
        Files.move(written.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static JSONObject camera(int id, int last, boolean events, boolean motion) throws Exception {
        return new JSONObject().put("id", id).put("name", "Cam " + id).put("ip", "127.0.8." + last).put("http_port", 8080)
                .put("rtsp_port", 554).put("snapshot_port", 8080).put("username", "admin").put("password", "pw")
                .put("mac", "02:00:00:00:08:0" + last).put("uuid", "urn:" + id).put("brand", "Acme").put("hardware", "M")
                .put("codec", "H264").put("snapshot", "snap.jpg").put("events", events).put("motion", motion)
                .put("streams", new JSONArray().put(new JSONObject().put("videoPath", "/v").put("snapshotPath", "/snap.jpg")));
    }

    static void startCore(String data) {
        System.setProperty("haicam.core.data", data);
        Func.JNA_start_haicam_core_service(JNIEnv.CURRENT, "/tmp/");
    }

    @After
    public void restore() {
        for (int id = 900; id <= 903; id++) CameraList.getInstance().removeCameraById(id);
        startCore(defaultData);
    }

    @Test
    public void workersReportOnlineCacheSnapshotsAndForwardFramesAfterMotion() throws Exception {
        File dir = Files.createTempDirectory("motion").toFile();
        File snapshot = new File(dir, "snap.jpg");
        picture(snapshot, 40);
        File unmoved = new File(dir, "other.jpg");
        picture(unmoved, 40);
        JSONObject account = new JSONObject("{\"username\":\"a\",\"password\":\"b\",\"authCode\":\"c\",\"linked\":false}");
        JSONArray cameras = new JSONArray().put(camera(900, 1, true, false)).put(camera(901, 2, true, true)).put(camera(902, 3, false, false))
                .put(camera(903, 4, false, false).put("snapshot", "other.jpg"));
        File data = new File(dir, "core.json");
        Files.write(data.toPath(), new JSONObject().put("account", account).put("cameras", cameras).toString().getBytes("UTF-8"));
        // As Haicam.start does: the motion manager first, then the core.
        MotionPullManager.getInstance();
        startCore(data.getPath());
        Func.JNA_send_message_to_service("{\"type\":\"GET_CAMERA_LIST\"}");

        assertTrue(Host.runUntil(() -> NativeCore.kept.containsKey("online_900") && NativeCore.kept.containsKey("online_902"), 10000));
        Camera still = CameraList.getInstance().findCameraById(900);
        assertEquals(1, still.status);
        assertArrayEquals(Files.readAllBytes(snapshot.toPath()), MotionPullManager.snapshotCache.get(900));
        // The same picture for more than the 2 s comparison window: no motion, no frames.
        Host.runUntil(() -> false, 2600);
        assertNull(NativeCore.frames.get(900));
        // An ONVIF event counts as motion; a camera without events switches to image events.
        assertTrue(NativeCore.frames.get(901) > 0);
        assertEquals(2, CameraList.getInstance().findCameraById(902).eventType);
        assertEquals(0, still.eventType);

        picture(snapshot, 400);
        assertTrue(Host.runUntil(() -> NativeCore.frames.getOrDefault(900, 0) > 0, 5000));

        assertTrue(NativeCore.pulls.containsKey(901));
        CameraList.getInstance().removeCameraById(901);
        assertFalse(NativeCore.pulls.containsKey(901));

        // No snapshot for over 90 s, and no frame ever seen by the core: offline.
        Field workers = MotionPullManager.class.getDeclaredField("pullersByCamera");
        workers.setAccessible(true);
        Object worker = ((Map<?, ?>) workers.get(MotionPullManager.getInstance())).get(CameraList.getInstance().findCameraById(903));
        Field lastSeen = worker.getClass().getDeclaredField("lastSeenTime");
        lastSeen.setAccessible(true);
        unmoved.delete();
        // Set on every turn: a fetch that was under way when the file went sets it again.
        assertTrue(Host.runUntil(() -> {
            try {
                lastSeen.setLong(worker, System.currentTimeMillis() - 91000);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            return NativeCore.kept.containsKey("offline_903");
        }, 5000));
        assertEquals(0, CameraList.getInstance().findCameraById(903).status);

        // An edited camera gets a new worker, and its old one stops.
        Field thread = worker.getClass().getDeclaredField("thread");
        thread.setAccessible(true);
        Thread polling = (Thread) thread.get(worker);
        CameraList.getInstance().handleCameraEvent("CAMERA_EDIT", CameraListTest.record(903, 0, "127.0.8.4", "02:00:00:00:08:04", "urn:903", "Renamed"));
        polling.join(5000);
        assertFalse(polling.isAlive());
    }
}
