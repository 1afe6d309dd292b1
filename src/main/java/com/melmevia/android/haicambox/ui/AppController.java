package com.melmevia.android.haicambox.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melmevia.android.haicambox.endless.HaicamService;
import com.melmevia.android.haicambox.endless.ServiceAction;
import com.melmevia.android.haicambox.endless.SilentAudioPlayer;
import com.melmevia.android.haicambox.services.MotionPullManager;

import java.io.File;

/**
 * Process-wide state of the app, shared by the application, the service, the bridge module and
 * the core. The mode flags are set by no caller; their defaults are those of a plain install.
 */
public class AppController {
    public static Application application;
    public static Class<?> mainActivityClass;
    public static int iconRes;
    public static int silenceRes;
    public static String usbPermissionAction;

    private static Context context;
    /** The app's files dir, ending with a separator. */
    public static String dataPath;
    public static String appVersion;
    public static boolean isRooted;

    public static boolean boxMode = false;
    public static boolean debugMode = false;
    public static boolean testMode = false;
    public static boolean watchdogEnabled = false;
    public static boolean useForeground = true;

    public static String boxNetwork = "{}";
    public static volatile boolean paired;
    public static volatile int userId;
    public static volatile boolean hubLinked;
    public static volatile boolean hubChanged;
    public static volatile boolean jniStarted;
    public static volatile boolean serviceReady;
    public static volatile boolean serviceRunning;
    public static volatile boolean running;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        dataPath = context.getFilesDir().getAbsolutePath() + File.separator;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        isRooted = false;
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            isRooted |= new File(dir, "su").canExecute();
        }
    }

    /** Starts HaicamService with the action, as StartReceiver does. */
    public static void sendServiceAction(ServiceAction action, String appWritablePath) {
        Intent intent = new Intent(context, HaicamService.class);
        intent.setAction(action.name());
        intent.putExtra("appWritablePath", appWritablePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void startComponents() {
        running = true;
    }

    public static void shutdown() {
        running = false;
        serviceReady = false;
    }

    public static void startSilentAudio() {
        SilentAudioPlayer.getInstance(context).play();
    }

    public static void stopSilentAudio() {
        SilentAudioPlayer.getInstance(context).stop();
    }

    /** The camera's latest snapshot, as the service's binder hands it out. */
    public static byte[] getCameraImage(int cameraId) {
        return MotionPullManager.snapshotCache.get(cameraId);
    }
}
