package com.melmevia.android.haicambox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.ReadableMap;
import com.melmevia.android.haicambox.Host.Answer;
import com.melmevia.android.haicambox.endless.HaicamService;
import com.melmevia.android.haicambox.model.Camera;
import com.melmevia.android.haicambox.model.Hub;
import com.melmevia.android.haicambox.services.CameraList;
import com.melmevia.android.haicambox.services.MotionPullManager;
import com.melmevia.android.haicambox.splash.SplashScreenModule;
import com.melmevia.android.haicambox.ui.AppController;
import com.melmevia.android.haicambox.ui.MainActivity;
import com.melmevia.android.haicambox.ui.VlcPlayerActivity;
import com.melmevia.android.haicambox.util.NetworkAddresses;

import nativecore.NativeCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The bridge modules as the JS UI calls them on the launched app. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    Application app;
    ActivityController<MainActivity> screen;
    HaicamHubModule hub;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Hub.getInstance().hubId = 0; // set again by this launch's LOGIN_INFO
        screen = Host.launchReady();
        assertTrue(Host.runUntil(() -> Hub.getInstance().hubId == 11 && CameraList.getInstance().findCameraById(1) != null, 10000));
        hub = Host.module(HaicamHubModule.class);
    }

    static Camera camera(int id, String ip, String name) {
        Camera camera = new Camera();
        camera.id = id;
        camera.ip = ip;
        camera.name = name;
        camera.username = "";
        camera.brand = "Acme";
        camera.model = "M" + id;
        return camera;
    }

    static boolean sent(String event, String text) {
        return Host.emitted(event).stream().anyMatch(data -> data.toString().contains(text));
    }

    @Test
    public void cameraEventsReachJsOnlyWhileResumed() throws Exception {
        assertTrue(sent("onCameraAdded", "\"caption\":\"Front door \\/ 127.0.0.1\""));
        screen.pause();
        CameraList.getInstance().addCamera(camera(3001, "127.0.3.1", "Shed"));
        assertFalse(sent("onCameraAdded", "127.0.3.1"));
        screen.resume();
        assertTrue(sent("onCameraAdded", "\"id\":3001"));

        CameraList.getInstance().mergeCamera(camera(3001, "127.0.3.1", "Barn"));
        assertTrue(sent("onCameraUpdated", "\"caption\":\"Barn \\/ 127.0.3.1\""));
        CameraList.getInstance().removeCameraById(3001);
        assertTrue(sent("onCameraRemoved", "\"ip_address\":\"127.0.3.1\""));
    }

    @Test
    public void settingsAreStoredAndReadBack() throws Exception {
        hub.enableAutoStart(false);
        hub.enableSilentAudio(true);
        assertTrue(Host.silentAudioPlaying());
        Answer info = new Answer();
        hub.getHubInfo(info);
        JSONObject r = new JSONObject((String) info.await(5000)[1]);
        assertFalse(r.getBoolean("is_service"));
        assertTrue(r.getBoolean("silent_audio"));
        assertTrue(r.getBoolean("account_linked"));
        assertEquals("Home hub", r.getString("hub_name"));
        assertEquals("1.0", r.getString("version"));
        assertFalse(r.getBoolean("is_launcher"));
        List<String> addresses = NetworkAddresses.getAddresses();
        assertEquals(addresses.isEmpty() ? " -" : addresses.get(0), r.getString("ip_address"));

        hub.enableSilentAudio(false);
        assertFalse(Host.silentAudioPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    Object[] addCamera(String request, long timeout) throws Exception {
        Answer answer = new Answer();
        hub.addCamera(request, answer);
        return answer.await(timeout);
    }

    @Test
    public void addCameraAnswersEachOutcome() throws Exception {
        assertEquals("Camera name cannot be empty!", addCamera("{\"type\":\"CAMERA_ADD\",\"payload\":{\"ip\":\"127.0.0.2\",\"name\":\"\"}}", 1000)[0]);
        assertEquals("Add camera error!", addCamera("{\"type\":\"CAMERA_ADD\"}", 1000)[0]);
        Object[] added = addCamera("{\"type\":\"CAMERA_ADD\",\"payload\":{\"ip\":\"127.0.0.2\",\"port\":8000,\"name\":\"Garage\",\"username\":\"admin\",\"password\":\"garage\"}}", 10000);
        assertArrayEquals(new Object[] {null, "The camera has been added!"}, added);
        assertTrue(CameraList.getInstance().getCameras().stream().anyMatch(c -> c.id > 1 && "Garage".equals(c.name)));
        assertArrayEquals(new Object[] {null, "TIMEOUT"},
                addCamera("{\"type\":\"CAMERA_ADD\",\"payload\":{\"ip\":\"127.0.0.99\",\"name\":\"Nobody\"}}", 25000));
    }

    Object[] onvif(String ip, int port, String user, String password) throws Exception {
        Answer answer = new Answer();
        hub.getONVIFCameraStreams(ip, port, user, password, answer);
        return answer.await(10000);
    }

    @Test
    public void onvifStreamsAreTestedAndOnlyH264Kept() throws Exception {
        assertEquals("Cannot connect to your camera, please make sure it is in the same subnet or ONVIF is enabled!", onvif("127.0.0.99", 80, "", "")[0]);
        assertEquals("Camera ONVIF authentication is failed!, please make sure the user has ONVIF permission or login is correct!",
                onvif("127.0.0.2", 8000, "admin", "wrong")[0]);
        Object[] ok = onvif("127.0.0.2", 8000, "admin", "garage");
        assertNull(ok[0]);
        JSONArray streams = new JSONObject((String) ok[1]).getJSONArray("streams");
        assertEquals(2, streams.length());
        assertEquals("/stream2", streams.getJSONObject(1).getString("VideoPath"));
        assertEquals("We only support H264 video, please update your camera settings!", onvif("127.0.0.3", 80, "", "")[0]);
        assertEquals("Camera video stream test failed!", onvif("127.0.0.4", 80, "", "")[0]);
    }

    @Test
    public void onvifStatusCodesGiveTheirMessagesOrTheCoresReason() throws Exception {
        Object[][] cases = {
                {400, "", "Camera authentication is failed!, please make sure the user has ONVIF permission or login is correct!"},
                {404, "", "Camera's ONVIF support may be not enabled!"},
                {500, "", "Please check the user permission or login details!"},
                {401, "Account locked", "Account locked"},
                {-1, "No route", "No route"}};
        for (Object[] c : cases) {
            Answer answer = new Answer();
            hub.cameraIP = "127.0.5.1";
            hub.getONVIFCameraStreamsCallback = answer;
            String data = new JSONObject().put("FailedReason", c[1]).toString();
            hub.onCameraEvent("ONVIF_CAMERA_STREAMS", new JSONObject().put("ip", "127.0.5.1").put("status_code", c[0]).put("camera_data", data));
            assertEquals(c[2], answer.args[0]);
        }
    }

    Object[] rtsp(String user, String password, String ip, int videoPort, String path, String path2, int snapshotPort, String snapshotPath) throws Exception {
        Answer answer = new Answer();
        hub.checkRTSPCameraVideoUrl(user, password, ip, videoPort, path, path2, snapshotPort, snapshotPath, answer);
        return answer.await(10000);
    }

    @Test
    public void rtspCheckTestsTheSnapshotAndEachStream() throws Exception {
        JSONArray streams = new JSONObject((String) rtsp("admin", "garage", "127.0.0.2", 0, "/stream1", "/stream2", 8000, "/snap.jpg")[1]).getJSONArray("streams");
        assertEquals(2, streams.length());
        assertEquals(554, streams.getJSONObject(0).getInt("VideoPort"));
        assertEquals(1280, streams.getJSONObject(1).getInt("Width"));
        assertEquals("Verify camera snapshot failed!", rtsp("admin", "garage", "127.0.0.2", 0, "/stream1", "", 0, "/snap.jpg")[0]);
        assertEquals("Verify camera main stream failed!", rtsp("admin", "garage", "127.0.0.2", 554, "/nope", "/stream2", 8000, "")[0]);
        assertEquals("Verify camera sub stream failed!", rtsp("admin", "garage", "127.0.0.2", 554, "/stream1", "/nope", 8000, "")[0]);
        assertEquals("Verify camera main stream failed! The video encoding is not H264!", rtsp("", "", "127.0.0.3", 0, "/h265", "", 0, "")[0]);
        assertEquals("Verify camera sub stream failed! The video encoding is not H264!", rtsp("", "", "127.0.0.3", 0, "", "/h265", 0, "/snap.jpg")[0]);
        assertEquals("The camera needs to have at least one H264 stream!", rtsp("", "", "127.0.0.3", 0, "", "", 0, "")[0]);
    }

    @Test
    public void camerasAndHubStatus() throws Exception {
        Answer cameras = new Answer();
        hub.getCameras(cameras);
        JSONArray list = new JSONArray((String) cameras.args[0]);
        JSONObject front = null;
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getInt("id") == 1) front = list.getJSONObject(i);
        assertEquals("127.0.0.1", front.getString("ip_address"));
        assertEquals(18080, front.getInt("port"));
        assertEquals("rtsp://admin:admin@127.0.0.1:18554/live/main", front.getString("video_url"));

        AppController.hubLinked = false;
        HaicamHubModule.hubStatus = HaicamHubModule.HUB_STATUS_UNLINKED;
        assertEquals(HaicamHubModule.HUB_STATUS_LINKED, hub.getHubStatus());
        HaicamHubModule.hubStatus = HaicamHubModule.HUB_STATUS_OFFLINE;
        assertEquals(HaicamHubModule.HUB_STATUS_OFFLINE, hub.getHubStatus());
        Hub.getInstance().hubId = 0;
        AppController.hubLinked = false;
        HaicamHubModule.hubStatus = HaicamHubModule.HUB_STATUS_UNKNOWN;
        assertEquals(HaicamHubModule.HUB_STATUS_UNKNOWN, hub.getHubStatus());
    }

    Object[] link(String email, String password, String code) throws Exception {
        Answer answer = new Answer();
        hub.linkAccount(email, password, code, answer);
        return answer.await(10000);
    }

    @Test
    public void linkAccountChecksItsInputAndTakesTheCoresAnswer() throws Exception {
        HaicamHubModule.hubStatus = HaicamHubModule.HUB_STATUS_ONLINE;
        assertArrayEquals(new Object[] {null, "OK"}, link("", "", ""));

        Hub.getInstance().hubId = 0;
        AppController.hubLinked = false;
        HaicamHubModule.hubStatus = HaicamHubModule.HUB_STATUS_UNLINKED;
        assertArrayEquals(new Object[] {"Email or Username cannot be empty!", "NO"}, link("", "p", "1"));
        assertArrayEquals(new Object[] {"Password cannot be empty!", "NO"}, link("owner@example.com", "", "1"));
        assertArrayEquals(new Object[] {"Auth code cannot be empty!", "NO"}, link("owner@example.com", "p", ""));
        assertArrayEquals(new Object[] {"Wrong email, password or auth code!", "NO"}, link("owner@example.com", "bad", "246810"));
        assertArrayEquals(new Object[] {null, "OK"}, link("owner@example.com", "hub-secret", "246810"));
        assertEquals(HaicamHubModule.HUB_STATUS_ONLINE, HaicamHubModule.hubStatus);
    }

    @Test
    public void guideGoesToTheCoreWithAtMostFiveCameras() throws Exception {
        Answer bad = new Answer();
        hub.sendGuide("nobody", bad);
        assertArrayEquals(new Object[] {"Please check your email format!", "NO"}, bad.args);

        for (int i = 1; i <= 6; i++) CameraList.getInstance().addCamera(camera(0, "127.0.4." + i, null));
        NativeCore.kept.remove("ACCOUNT_GUIDE");
        Answer ok = new Answer();
        hub.sendGuide("me@example.com", ok);
        assertArrayEquals(new Object[] {null, "OK"}, ok.args);
        assertTrue(Host.runUntil(() -> NativeCore.kept.containsKey("ACCOUNT_GUIDE"), 5000));
        JSONObject guide = (JSONObject) NativeCore.kept.get("ACCOUNT_GUIDE");
        assertEquals("me@example.com", guide.getString("email"));
        assertEquals(5, guide.getJSONArray("cameras").length());

        Answer plans = new Answer();
        hub.getRecordingPlans(plans);
        assertEquals("local", new JSONArray((String) plans.await(5000)[1]).getJSONObject(0).getString("key"));
        Answer post = new Answer();
        hub.communityPost("t", "c", "", "", "me", post);
        assertArrayEquals(new Object[] {null, "done"}, post.await(6000));
    }

    @Test
    public void imagesAreJpegDataUrls() throws Exception {
        InputStream raw = app.getResources().openRawResource(R.raw.camera_512);
        byte[] bundled = raw.readAllBytes();
        String prefix = "data:image/jpeg;base64,";
        Answer image = new Answer();
        hub.getCameraBase64Image(0, image);
        String bundledUrl = (String) image.await(5000)[1];
        assertArrayEquals(bundled, Base64.decode(bundledUrl.substring(prefix.length()), Base64.DEFAULT));

        byte[] snapshot = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        MotionPullManager.snapshotCache.put(4343, snapshot);
        Answer latest = new Answer();
        hub.getCameraBase64Image(4343, latest);
        assertEquals(prefix + Base64.encodeToString(snapshot, Base64.DEFAULT), latest.await(5000)[1]);

        Answer thumbnails = new Answer();
        hub.getVideoThumbnails("rtsp://127.0.0.1/x", thumbnails);
        List<?> list = (List<?>) thumbnails.await(6000)[1];
        assertEquals(6, list.size());
        assertEquals(bundledUrl, list.get(5));
    }

    @Test
    public void appsAndScreens() throws Exception {
        // Another launchable app, whose label holds a quote and a backslash.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Say \"Hi\" \\ now";
        shadowOf(app.getPackageManager()).installPackage(notes);
        ComponentName notesMain = new ComponentName(notes.packageName, notes.packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notesMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notesMain, launcher);

        Answer apps = new Answer();
        hub.getApps(apps);
        JSONArray list = new JSONArray((String) apps.await(5000)[0]);
        assertEquals(2, list.length());
        int selfAt = list.getJSONObject(0).getString("name").equals(app.getPackageName()) ? 0 : 1;
        JSONObject self = list.getJSONObject(selfAt);
        assertEquals(app.getPackageName(), self.getString("name"));
        assertEquals("Camera Hub", self.getString("label"));
        assertFalse(self.getString("icon").isEmpty());
        JSONObject other = list.getJSONObject(1 - selfAt);
        assertEquals(notes.packageName, other.getString("name"));
        assertEquals("Say \"Hi\" \\ now", other.getString("label"));

        hub.launchApplication(app.getPackageName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        hub.playLiveVideo("rtsp://127.0.0.1:18554/live/main");
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VlcPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1:18554/live/main", video.getStringExtra("url"));
        hub.exitAppOnly();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        hub.changeLauncherApp();
        assertNull(shadowOf(app).getNextStartedActivity());
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, new ComponentName(app, MainActivity.class));
        hub.changeLauncherApp();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        hub.exitAppAndService();
        assertFalse(AppController.running);
        assertFalse(MainApplication.started);
        assertTrue(screen.get().isFinishing());
        assertEquals(HaicamService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    static ReadableMap options(int animationType, int duration, int delay) {
        Map<String, Integer> values = Map.of("animationType", animationType, "duration", duration, "delay", delay);
        return new ReadableMap() {
            @Override
            public boolean hasKey(String name) {
                return values.containsKey(name);
            }

            @Override
            public int getInt(String name) {
                return values.get(name);
            }
        };
    }

    @Test
    public void splashClosesWithItsAnimationAfterTheDelay() throws Exception {
        SplashScreenModule splash = Host.module(SplashScreenModule.class);
        assertEquals(Map.of("none", 0, "fade", 1, "scale", 2), splash.getConstants().get("animationType"));
        for (int type : new int[] {1, 2}) {
            if (type == 2) screen = Host.launch();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            splash.close(options(type, 200, 500));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        screen = Host.launch();
        splash.close(options(0, 0, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
