package com.melmevia.android.haicambox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.melmevia.android.haicambox.endless.HaicamService;
import com.melmevia.android.haicambox.endless.ServiceState;
import com.melmevia.android.haicambox.endless.ServiceStatePrefs;
import com.melmevia.android.haicambox.model.Camera;
import com.melmevia.android.haicambox.model.Hub;
import com.melmevia.android.haicambox.services.CameraList;
import com.melmevia.android.haicambox.ui.AppController;
import com.melmevia.android.haicambox.ui.MainActivity;
import com.melmevia.android.haicambox.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** App start and lifecycle: MainApplication and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static void write(File file, String text) throws Exception {
        file.delete();
        if (text != null) Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static boolean hasCamera(int id) {
        return CameraList.getInstance().findCameraById(id) != null;
    }

    @Test
    public void pairingReadsTheUserConfigAndPollsUntilPaired() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        File config = new File(AppController.dataPath + "userdefault.cfg");
        for (String unpaired : new String[] {null, "", "{}", "{\"UserId\":null}", "{\"UserId\":0}", "{\"UserId\":-2}"}) {
            write(config, unpaired);
            AppController.paired = false;
            HaicamHubModule.hubStatus = -1;
            app.onCreate();
            assertFalse(unpaired, AppController.paired);
            assertEquals(0, HaicamHubModule.hubStatus);
        }
        write(config, "{\"UserId\":42}");
        assertTrue(Host.runUntil(() -> AppController.paired, 5000));
        assertEquals(42, AppController.userId);
        assertEquals(1, HaicamHubModule.hubStatus);

        AppController.boxMode = true;
        try {
            AppController.paired = false;
            app.onCreate();
            assertFalse("box mode needs box_network", AppController.paired);
            write(config, "{\"UserId\":42,\"box_network\":\"eth0\"}");
            app.onCreate();
            assertTrue(AppController.paired);
            assertEquals("eth0", AppController.boxNetwork);
        } finally {
            AppController.boxMode = false;
        }
    }

    @Test
    public void firstStartRunsTheBackgroundWorkAndFillsCamerasAndHub() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppController.jniStarted = false;
        File models = new File(AppController.dataPath + "models");
        models.mkdirs();
        write(new File(models, "coco.txt"), "mine");
        app.getSharedPreferences("haicambox-preferences", Context.MODE_PRIVATE).edit().putBoolean("moved", true).commit();

        Host.launchReady();
        assertTrue(Host.runUntil(() -> hasCamera(1) && Hub.getInstance().hubId == 11, 10000));

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.prefs().getBoolean("moved", false));
        Field multicastLock = MainActivity.class.getDeclaredField("multicastLock");
        multicastLock.setAccessible(true);
        assertTrue(((WifiManager.MulticastLock) multicastLock.get(null)).isHeld());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("item_id=ANDROID_HUB_ANDROID_LAUNCH_APP")));
        for (String model : new String[] {"audio.txt", "audio.tflite", "yolov4-192-fp32.tflite"}) {
            assertTrue(model, new File(models, model).length() > 0);
        }
        assertEquals("mine", new String(Files.readAllBytes(new File(models, "coco.txt").toPath()), "UTF-8"));
        assertTrue(new File(AppController.dataPath + "config/options.xml").exists());
        assertEquals("START", Host.serviceStarts.get(0).getAction());
        assertEquals(AppController.dataPath, Host.serviceStarts.get(0).getStringExtra("appWritablePath"));
        assertEquals(ServiceState.STARTED, ServiceStatePrefs.getState(app));
        assertEquals("Home hub", Hub.getInstance().hubName);
    }

    @Test
    public void boxModeStartRunsItsRootCommandsAndGoesOn() throws Exception {
        AppController.boxMode = true;
        AppController.jniStarted = false;
        try {
            Host.launchReady();
        } finally {
            AppController.boxMode = false;
        }
        assertTrue(AppController.jniStarted);
    }

    @Test
    public void lastScreenStoppedShutsDownOnlyWithoutServiceOrCameras() throws Exception {
        ActivityController<MainActivity> screen = Host.launchReady();
        assertTrue(Host.runUntil(() -> hasCamera(1), 10000));
        screen.pause().stop();
        assertFalse(screen.get().isFinishing());
        assertTrue(AppController.running);

        screen.restart().resume();
        Host.prefs().edit().putBoolean("is_service", false).commit();
        screen.pause().stop();
        assertTrue(screen.get().isFinishing());
        assertFalse(AppController.running);
        assertFalse(MainApplication.started);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(HaicamService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void crashRelaunchesMainActivityInAFreshTask() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        int fresh = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(fresh, relaunch.getFlags() & fresh);
        // The main thread's looper is dead: the process goes, so that Android can start the activity.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    static String[] run(String[] cmds, boolean root) throws Exception {
        String[] answer = new String[4];
        answer[3] = CompletableFuture.supplyAsync(() -> FileUtils.runCommand(cmds, root, (code, err, out) -> {
            answer[0] = String.valueOf(code);
            answer[1] = err;
            answer[2] = out;
        })).get(20, TimeUnit.SECONDS);
        return answer;
    }

    @Test
    public void commandsAndCopiesReportFailures() throws Exception {
        // A shell fed its lines on stdin, writing more to stderr than a pipe holds.
        String[] shell = run(new String[] {"sh", "head -c 200000 /dev/zero | tr '\\000' e >&2", "echo out"}, false);
        assertEquals("0", shell[0]);
        assertEquals(200000, shell[1].length());
        assertEquals("out", shell[3]);
        assertEquals("-1", run(new String[] {"/nonexistent/command"}, false)[0]);
        AppController.isRooted = false;
        String[] notRooted = run(new String[] {"id"}, true);
        assertEquals("-1", notRooted[0]);
        assertFalse(notRooted[1].contains("errOut"));

        File copy = new File(AppController.dataPath + "copy.bin");
        FileUtils.writeStreamToFile(new InputStream() {
            int left = 3000;

            @Override
            public int read() throws IOException {
                if (left-- <= 0) throw new IOException("disk gone");
                return 1;
            }
        }, copy);
        assertFalse(copy.exists());
    }

    @Test
    public void analyticsEventsFollowTheModel() {
        MainActivity.Java_google_analytics(1);
        MainActivity.Java_google_analytics(2);
        MainActivity.Java_google_analytics(3);
        MainActivity.Java_google_analytics(4);
        MainActivity.Java_google_analytics(9);
        String[] expected = {"sign_up method=mobile_app", "select_content content_type=action item_id=ANDROID_HUB_ANDROID_ADD_CAMERA",
                "select_content content_type=action item_id=ANDROID_HUB_ANDROID_APP_PLAY",
                "select_content content_type=action item_id=ANDROID_HUB_ANDROID_WEB_PLAY",
                "select_content content_type=action item_id=ANDROID_HUB_ANDROID_VIEW"};
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], logs.get(logs.size() - expected.length + i).msg);
        }
    }
}
