package com.melmevia.android.haicambox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melmevia.android.haicambox.model.Camera;
import com.melmevia.android.haicambox.model.Hub;
import com.melmevia.android.haicambox.services.CameraList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Camera and the service messages into CameraList. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
    final CameraList list = CameraList.getInstance();
    final List<String> heard = new CopyOnWriteArrayList<>();
    final CameraList.CameraListener listener = new CameraList.CameraListener() {
        public void onCameraEvent(String type, JSONObject payload) { heard.add(type + " " + payload); }
        public void onCameraAdded(Camera camera) { heard.add("added " + camera.ip); }
        public void onCameraUpdated(Camera camera) { heard.add("updated " + camera.ip); }
        public void onCameraRemoved(Camera camera) { heard.add("removed " + camera.ip); }
    };

    static JSONObject record(int id, int hubId, String ip, String mac, String uuid, String name) throws Exception {
        JSONObject parameters = new JSONObject().put("video_protocol", "rtsp").put("snapshot_port", 81).put("uuid", uuid)
                .put("hardware", "IPC").put("streams", new JSONArray().put(new JSONObject().put("videoPath", "/main").put("snapshotPath", "/snap.jpg")));
        return new JSONObject().put("id", id).put("hub_id", hubId).put("name", name).put("username", "u").put("password", "p")
                .put("ip_address", ip).put("rtsp_port", 554).put("http_port", 80).put("mac_address", mac).put("parameters", parameters.toString());
    }

    void message(String type, Object payload) throws Exception {
        list.handleServerMessage(new JSONObject().put("type", type).put("payload", payload.toString()).toString());
    }

    @Test
    public void cameraReadsItsThreeShapesAndBuildsUrls() throws Exception {
        Camera minimal = Camera.fromMinimalJson(new JSONObject("{\"brand\":\"acme\",\"mac\":\"m1\",\"ip\":\"127.0.6.1\",\"port\":8080,\"dhcp\":true}"));
        assertEquals(8080, minimal.httpPort);
        assertEquals("ACME / 127.0.6.1", minimal.getDisplayName());
        assertNull(Camera.fromMinimalJson(new JSONObject("{\"brand\":\"acme\",\"mac\":\"m1\",\"ip\":\"127.0.6.1\",\"port\":8080}")));
        Camera discovered = Camera.fromDiscoveryJson(new JSONObject("{\"brand\":\"acme\",\"model\":\"x1\",\"ip\":\"127.0.6.2\",\"port\":80,\"urn\":\"urn:1\"}"));
        assertEquals("urn:1", discovered.uuid);
        assertNull(discovered.username);
        assertEquals("ACME / X1 / 127.0.6.2", discovered.getDisplayName());

        Camera server = Camera.fromServerJson(record(5, 0, "127.0.6.3", "m3", "urn:3", "Hall"));
        assertEquals("rtsp://u:p@127.0.6.3:554/main", server.getVideoUrl());
        assertEquals("http://127.0.6.3:81/snap.jpg", server.getSnapshotUrl());
        assertEquals("Hall / 127.0.6.3", server.getDisplayName());
        server.username = "";
        server.rtspPort = 0;
        server.snapshotPort = 0;
        server.snapshotUrl = "%2Fs.cgi%3Fa%3D1%26amp%3Bb%3D2";
        assertEquals("rtsp://127.0.6.3/main", server.getVideoUrl());
        assertEquals("http://127.0.6.3/s.cgi?a=1&b=2", server.getSnapshotUrl());

        JSONObject noStreams = record(6, 0, "127.0.6.4", "m4", "urn:4", "Yard");
        JSONObject parameters = new JSONObject(noStreams.getString("parameters"));
        parameters.remove("streams");
        parameters.put("event", "image").put("videoAddress", "/cloud").put("snapshot_url", "/s.jpg");
        Camera imageEvents = Camera.fromServerJson(noStreams.put("parameters", parameters.toString()));
        assertEquals(2, imageEvents.eventType);
        assertEquals("/cloud", imageEvents.videoPath);
        assertEquals("rtsp://u:p@127.0.6.4:554/cloud", imageEvents.getCloudVideoUrl());
        parameters.remove("snapshot_url");
        assertNull(Camera.fromServerJson(noStreams.put("parameters", parameters.toString())));
        assertNull(Camera.fromServerJson(noStreams.put("parameters", parameters.put("streams", new JSONArray()).toString())));
    }

    @Test
    public void messagesAddMergeAndRemoveCamerasOncePerIdentity() throws Exception {
        list.addListener(listener);
        Hub.getInstance().hubId = 11;
        message("CAMERA_LIST", new JSONArray().put(record(601, 11, "127.0.6.11", "m11", "urn:11", "One")).put(record(602, 0, "127.0.6.12", "m12", "urn:12", "Two")));
        assertTrue(heard.contains("added 127.0.6.11"));
        assertTrue(heard.contains("added 127.0.6.12"));
        message("CAMERA_LIST", new JSONArray().put(record(601, 11, "127.0.6.11", "m11", "urn:11", "One")));
        assertEquals(1, heard.stream().filter("added 127.0.6.11"::equals).count());

        message("EVENT_BROADCAST", new JSONObject().put("type", "camera edit").put("info", record(601, 11, "127.0.6.13", "m11", "urn:11", "Moved")));
        assertEquals("127.0.6.13", list.findCameraById(601).ip);
        assertTrue(heard.contains("updated 127.0.6.13"));
        message("EVENT_BROADCAST", new JSONObject().put("type", "camera add").put("info", record(603, 99, "127.0.6.14", "m14", "urn:14", "Other hub")));
        assertNull(list.findCameraById(603));
        message("EVENT_BROADCAST", new JSONObject().put("type", "camera remove").put("info", new JSONObject().put("id", 602)));
        assertTrue(heard.contains("removed 127.0.6.12"));
        assertNull(list.findCameraById(602));

        // Discovery: a new ip is added; the same urn merges; a brand record merges by ip.
        message("ONVIF_DISCOVERY", new JSONObject("{\"brand\":\"acme\",\"model\":\"x\",\"ip\":\"127.0.6.20\",\"port\":80,\"urn\":\"urn:20\"}"));
        message("ONVIF_DISCOVERY", new JSONObject("{\"brand\":\"acme\",\"model\":\"x\",\"ip\":\"127.0.6.21\",\"port\":80,\"urn\":\"urn:20\"}"));
        message("ONVIF_BRAND_DISCOVERY", new JSONObject("{\"brand\":\"acme\",\"mac\":\"m20\",\"ip\":\"127.0.6.21\",\"port\":80,\"dhcp\":true}"));
        assertEquals(1, list.getCameras().stream().filter(c -> "urn:20".equals(c.uuid)).count());
        assertEquals(0, list.getCameras().stream().filter(c -> "127.0.6.20".equals(c.ip)).count());
        assertTrue(heard.contains("updated 127.0.6.21"));

        // Two entries, one found by mac and one by ip: the one without an id leaves.
        message("ONVIF_BRAND_DISCOVERY", new JSONObject("{\"brand\":\"acme\",\"mac\":\"m30\",\"ip\":\"127.0.6.30\",\"port\":80,\"dhcp\":true}"));
        message("CAMERA_LIST", new JSONArray().put(record(630, 11, "127.0.6.31", "m30", "urn:30", "Thirty")));
        message("EVENT_BROADCAST", new JSONObject().put("type", "camera edit").put("info", record(630, 11, "127.0.6.30", "m30", "urn:30", "Thirty")));
        assertEquals(1, list.getCameras().stream().filter(c -> "m30".equals(c.mac)).count());
        assertEquals(630, list.getCameras().stream().filter(c -> "m30".equals(c.mac)).findFirst().get().id);

        for (String type : new String[] {"ONVIF_CAMERA_STREAMS", "ONVIF_CAMERA_EVENT", "ONVIF_CAMERA_EVENT_FAILED", "LINK_ACCOUNT"}) {
            message(type, new JSONObject().put("id", 601));
            assertTrue(type, heard.contains(type + " {\"id\":601}"));
        }
        list.findCameraById(601).videoUrl = "/cloud";
        assertEquals("rtsp://u:p@127.0.6.13:554/cloud", CameraList.Java_getCameraCloudVideoUrl(601));
        assertNull(CameraList.Java_getCameraCloudVideoUrl(699));
        list.removeListener(listener);
    }

    @Test
    public void aListenerLeavingDuringAnEventStopsNoDelivery() throws Exception {
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch leave = new CountDownLatch(1);
        CameraList.CameraListener slow = new CameraList.CameraListener() {
            public void onCameraEvent(String type, JSONObject payload) {
                inside.countDown();
                try {
                    leave.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            public void onCameraAdded(Camera camera) { }
            public void onCameraUpdated(Camera camera) { }
            public void onCameraRemoved(Camera camera) { }
        };
        list.addListener(slow);
        list.addListener(listener);
        // The core thread delivers a motion event while the UI thread unsubscribes the first listener.
        Thread core = new Thread(() -> list.handleServerMessage("{\"type\":\"ONVIF_CAMERA_EVENT\",\"payload\":\"{\\\"id\\\":650}\"}"));
        core.start();
        assertTrue(inside.await(5, TimeUnit.SECONDS));
        list.removeListener(slow);
        leave.countDown();
        core.join(5000);
        assertTrue(heard.contains("ONVIF_CAMERA_EVENT {\"id\":650}"));
        list.removeListener(listener);
    }

    @Test
    public void loginInfoAndHubEventsSetTheHubOnce() throws Exception {
        Hub hub = Hub.getInstance();
        hub.hubId = 0;
        message("LOGIN_INFO", new JSONObject("{\"account_id\":0,\"hub_name\":\"Nope\",\"hub_id\":9,\"hub_type\":1,\"hub_uuid\":\"u\",\"is_siren\":false,\"timezone\":\"UTC\"}"));
        assertEquals(0, hub.hubId);
        message("EVENT_BROADCAST", new JSONObject().put("type", "hub add").put("info", new JSONObject("{\"id\":12,\"type\":1,\"account_id\":7,\"name\":\"Added\",\"serial_number\":\"S\"}")));
        assertEquals(12, hub.hubId);
        assertEquals("Added", hub.hubName);
        message("EVENT_BROADCAST", new JSONObject().put("type", "hub add").put("info", new JSONObject("{\"id\":13,\"type\":1,\"account_id\":7,\"name\":\"Second\",\"serial_number\":\"S\"}")));
        message("EVENT_BROADCAST", new JSONObject().put("type", "hub edit").put("info", new JSONObject("{\"id\":13,\"type\":1,\"account_id\":7,\"name\":\"Other\",\"serial_number\":\"S\"}")));
        assertEquals("Added", hub.hubName);
        message("EVENT_BROADCAST", new JSONObject().put("type", "hub edit").put("info", new JSONObject("{\"id\":12,\"type\":1,\"account_id\":7,\"name\":\"Renamed\",\"serial_number\":\"S\"}")));
        assertEquals(12, hub.hubId);
        assertEquals("Renamed", hub.hubName);
        message("LOGIN_INFO", new JSONObject("{\"account_id\":7,\"hub_name\":\"Home hub\",\"hub_id\":11,\"hub_type\":1,\"hub_uuid\":\"u\",\"is_siren\":false,\"timezone\":\"UTC\"}"));
        assertEquals(11, hub.hubId);
    }

    @Test
    public void camerasWithoutAnIdLeaveAfterAMinuteUnseen() throws Exception {
        list.addListener(listener);
        Camera stale = Camera.fromMinimalJson(new JSONObject("{\"brand\":\"acme\",\"mac\":\"m40\",\"ip\":\"127.0.6.40\",\"port\":80,\"dhcp\":true}"));
        Camera fresh = Camera.fromMinimalJson(new JSONObject("{\"brand\":\"acme\",\"mac\":\"m41\",\"ip\":\"127.0.6.41\",\"port\":80,\"dhcp\":true}"));
        list.addCamera(stale);
        list.addCamera(fresh);
        stale.createdAt -= 61000;
        assertTrue(Host.runUntil(() -> heard.contains("removed 127.0.6.40"), 35000));
        assertFalse(list.hasCameraByIp("127.0.6.40"));
        assertTrue(list.hasCameraByIp("127.0.6.41"));
        list.removeListener(listener);
    }
}
