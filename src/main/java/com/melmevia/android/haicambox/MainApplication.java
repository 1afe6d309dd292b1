/*
 * Application entry point that loads the native libraries, hosts React Native and starts or stops
 * the app's background work as activities come and go. onCreate sets up AppController and reads
 * pairing state from userdefault.cfg; if the device is unpaired, a thread re-reads that file every
 * 2 s until it shows a positive UserId. When the first activity starts, startBackgroundTasks
 * copies the Z-Wave config and model assets, runs root shell steps in box mode, then on the main
 * thread starts the service and components and asks the service each second whether it is ready.
 * When the last started activity stops, everything is shut down unless the "is_service" preference
 * is on and a camera with a positive id exists. The static started flag and AppController's static
 * flags link these paths, and uncaught exceptions relaunch MainActivity.
 */
package com.melmevia.android.haicambox;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.facebook.soloader.SoLoader;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.jna.JNIEnv;
import com.sun.jna.Native;
import com.melmevia.android.haicambox.model.Camera;
import com.melmevia.android.haicambox.util.FileUtils;
import com.melmevia.android.haicambox.util.NetworkAddresses;
import com.melmevia.android.haicambox.endless.HaicamService;
import com.melmevia.android.haicambox.endless.ServiceAction;
import com.melmevia.android.haicambox.jna.Func;
import com.melmevia.android.haicambox.services.CameraList;
import com.melmevia.android.haicambox.splash.SplashReactPackage;
import com.melmevia.android.haicambox.standalone.Haicam;
import com.melmevia.android.haicambox.ui.AppController;
import com.melmevia.android.haicambox.ui.MainActivity;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application implements ReactApplication, Application.ActivityLifecycleCallbacks, Thread.UncaughtExceptionHandler {
    /**
     * Set to a new AppController in onCreate; the rest of this class works through AppController's
     * static members.
     */
    static AppController appState;
    public static MainActivity mainActivity;

    /**
     * Number of activities between onActivityStarted and onActivityStopped; reaching zero means
     * none is visible and triggers the shutdown decision.
     */
    int startedCount = 0;
    /**
     * Set when background tasks are launched and cleared on shutdown. Clearing it both lets the
     * next first activity start them again and ends the IS_READY polling loop.
     */
    static boolean started = false;

    static {
        // Runs when the class is first loaded, before onCreate. Native.register binds Func's
        // native methods to haicam-app-jni through JNA direct mapping, so every Func call relies
        // on this block having loaded.
        System.loadLibrary("opencv_java3");
        System.loadLibrary("haicam_ext");
        Native.register(Func.class, "haicam-app-jni");
    }

    /**
     * React Native host whose JS entry module is "index". Developer support is off, so no packager
     * connection or dev menu is used.
     */
    private final ReactNativeHost host = new ReactNativeHost(this) {

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // The two app packages are appended after the ones returned by getPackages(), so they come
            // last in the list.
            List<ReactPackage> packages = new PackageList(this).getPackages();
            packages.add(new SplashReactPackage());
            packages.add(new HaicamPackage());
            return packages;
        }

        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return host;
    }

    public static FirebaseAnalytics analytics;

    /**
     * Posts to the main looper and returns at once; the runnable runs later, even when this is
     * called from the main thread.
     */
    public static final void runOnMainThread(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * The worker thread does the setup work only while jniStarted is false, which means once per
     * process. The start step posted to the main thread then always runs. After a shutdown and
     * restart in the same process, the copies, root steps and JNA activity start are skipped, but
     * START is still sent and the components are started again.
     */
    private void startBackgroundTasks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // All bg tasks goes here
                if (!AppController.jniStarted) {
                    Haicam.getInstance(AppController.dataPath);
                    NetworkAddresses.refresh();

                    // Entry names are appended to dataPath, so the zip's contents land directly
                    // under the data directory.
                    extractZWaveConfig(AppController.dataPath, getResources());

                    AssetManager assetManager = getAssets();
                    // The names are appended straight to dataPath, so it must end in a separator
                    // for these folders to be created inside it.
                    File snapshots = new File(AppController.dataPath + "snapshot");
                    if (!snapshots.exists())
                        snapshots.mkdir();
                    File models = new File(AppController.dataPath + "models");
                    // The models folder has to exist before the copies below write into it.
                    if (!models.exists())
                        models.mkdir();

                    File audioLabels = new File(AppController.dataPath + "/models/audio.txt");
                    // Each asset is copied only when the file is absent, so an existing file is
                    // never replaced. A failed copy is logged and leaves no file, and the
                    // remaining files are still tried.
                    if (!audioLabels.exists()) {
                        try {
                            FileUtils.writeStreamToFile(assetManager.open("audio.txt"),
                                    audioLabels);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    File audioModels = new File(
                            AppController.dataPath + "/models/audio.tflite");
                    if (!audioModels.exists()) {
                        try {
                            FileUtils.writeStreamToFile(assetManager.open("audio.tflite"),
                                    audioModels);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    File yoloLabels = new File(AppController.dataPath + "/models/coco.txt");
                    if (!yoloLabels.exists()) {
                        try {
                            FileUtils.writeStreamToFile(assetManager.open("coco.txt"),
                                    yoloLabels);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    File yoloModels = new File(AppController.dataPath + "/models/yolov4-192-fp32.tflite");
                    if (!yoloModels.exists()) {
                        try {
                            FileUtils.writeStreamToFile(assetManager.open(
                                    "yolov4-192-fp32.tflite"), yoloModels);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (AppController.boxMode) {
                        // Start the watchdog as root unless it is already running
                        try {
                            // Starts a root shell and feeds it commands on stdin; the trailing
                            // "exit" ends the shell so waitFor can return.
                            Process process = Runtime.getRuntime().exec("su");
                            DataOutputStream os = new DataOutputStream(process.getOutputStream());
                            String appStartCommand = "(ps -A|grep libhaicam-watch) || /data/data/com.melmevia.android.haicambox/lib/libhaicam-watch.so\n";
                            os.writeBytes(appStartCommand);
                            os.writeBytes("exit\n");

                            os.flush();
                            FileUtils.drainStream(process.getInputStream());
                            FileUtils.drainStream(process.getErrorStream());
                            // The timed waitFor only exists from API 26. On older versions the
                            // thread waits for as long as the shell runs.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                process.waitFor(3000, TimeUnit.MILLISECONDS);
                            } else {
                                process.waitFor();
                            }
                            os.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (AppController.boxMode) {
                        // Runs on its own thread, so this step's unbounded waitFor does not delay
                        // the main-thread start step below.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Process process = Runtime.getRuntime().exec("su");
                                    DataOutputStream os = new DataOutputStream(process.getOutputStream());
                                    // Outside debug and test mode, ADB and developer settings are
                                    // turned off in global settings. Otherwise the shell only
                                    // exits.
                                    if ((!AppController.debugMode) && (!AppController.testMode)) {
                                        os.writeBytes("settings put global adb_enabled 0\n");
                                        os.writeBytes("settings put global development_settings_enabled 0\n");
                                    }
                                    os.writeBytes("exit\n");

                                    os.flush();
                                    FileUtils.drainStream(process.getInputStream());
                                    FileUtils.drainStream(process.getErrorStream());
                                    process.waitFor();
                                    os.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }

                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AppController.sendServiceAction(ServiceAction.START, AppController.dataPath);
                        AppController.startComponents();
                        if (!AppController.jniStarted) {
                            // The native activity start happens only on the first pass. Setting
                            // jniStarted just after it makes later starts in this process skip
                            // both this call and the setup work above.
                            Func.JNA_haicam_app_activity_start(JNIEnv.CURRENT, 2);
                        }
                        AppController.jniStarted = true;
                        Timer timer = new Timer();

                        // Keep asking the service until it reports ready
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Sends {"type":"IS_READY"} once a second, starting 1 s after
                                // scheduling. It stops when serviceReady is set elsewhere or when
                                // shutdown clears started. It runs on the Timer's thread, so the
                                // sleep does not block the main thread.
                                while ((!AppController.serviceReady) && started) {
                                    JSONObject onMessage = new JSONObject();

                                    try {
                                        onMessage.put("type", "IS_READY");
                                        Func.JNA_send_message_to_service(onMessage.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    SystemClock.sleep(1000);
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }).start();
    }

    /**
     * Walks the raw zip resource and writes each entry to zwaveConfigPath plus the entry name, so
     * the path needs a trailing separator. Paths that already exist are skipped, which keeps
     * existing files and fills in only what is missing. Any exception ends the whole walk and is
     * only logged.
     */
    public void extractZWaveConfig(String zwaveConfigPath, Resources res) {
        try (ZipInputStream zipAssetIn = new ZipInputStream(res.openRawResource(R.raw.zwave_config))) {
            ZipEntry entry = null;
            while ((entry = zipAssetIn.getNextEntry()) != null) {
                File extractedfile = new File(
                        zwaveConfigPath + entry.getName());
                if (extractedfile.exists()) {
                    continue;
                }

                if (entry.isDirectory()) {
                    if (!extractedfile.exists()) {
                        extractedfile.mkdirs();
                    }
                } else {
                    int size;
                    // The 2048-byte buffer is used both for reads and as the
                    // BufferedOutputStream's size.
                    byte[] buffer = new byte[2048];

                    // Closing bos through try-with-resources also closes fos.
                    FileOutputStream fos = new FileOutputStream(extractedfile);
                    try (BufferedOutputStream bos = new BufferedOutputStream(
                            fos, buffer.length)) {
                        // ZipInputStream.read returns -1 at the end of the current entry, not the
                        // whole archive, so this copies exactly one entry.
                        while ((size = zipAssetIn.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, size);
                        }
                        bos.flush();
                    } catch (IOException e) {
                        // A failed write leaves no file, so the next start extracts it again.
                        extractedfile.delete();
                        // try-with-resources has already closed the stream before this catch runs.
                        // Rethrowing sends control to the outer catch, so the entries after this
                        // one are also left for a later start.
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: A starts (count 0 to 1, tasks launched), B starts (1 to 2), A stops (2 to 1),
        // and nothing else happens. The started check also stops a relaunch while the previous
        // session has not shut down.
        if ((startedCount == 0) && !started) {
            started = true;
            startBackgroundTasks();
        }

        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;

        // Only the stop that leaves no started activity decides whether the app keeps running in
        // the background.
        if (startedCount == 0) {
            boolean bService;
            // On API 24 and later, the preference is read from device-protected storage, which is
            // readable before the user unlocks; earlier versions use the default preferences. A
            // missing value counts as true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                bService = getApplicationContext()
                        .createDeviceProtectedStorageContext()
                        .getSharedPreferences(
                                "haicambox-preferences",
                                MODE_PRIVATE).getBoolean(
                        "is_service",
                        true
                );
            } else {
                bService = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext()
                ).getBoolean(
                        "is_service", true
                );
            }

            // Only cameras with a positive id count. Example: ids 0, 3 and -1 give cCameras = 1.
            int cCameras = 0;
            List<Camera> cameras = CameraList.getInstance().getCameras();
            for (Camera c : cameras) {
                if (c.id > 0)
                    cCameras++;
            }
            // Shutting down clears started, which stops the IS_READY loop and lets the next first
            // activity restart the tasks. It then stops HaicamService and removes the stopping
            // activity's task. Otherwise the service keeps running with no activity shown.
            if (!bService || cCameras == 0) {
                started = false;
                AppController.shutdown();
                Intent finishIntent = new Intent(getApplicationContext(), HaicamService.class);
                getApplicationContext().stopService(finishIntent);
                activity.finishAndRemoveTask();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SoLoader must be initialised before React Native loads its native code.
        SoLoader.init(this, false);

        registerActivityLifecycleCallbacks(this);

        appState = new AppController();
        // These AppController fields are filled in before init is called.
        AppController.application = this;
        AppController.silenceRes = R.raw.silence;
        AppController.iconRes = R.mipmap.ic_launcher;
        AppController.mainActivityClass = MainActivity.class;
        AppController.usbPermissionAction = "com.melmevia.android.haicambox.USB_PERMISSION";

        AppController.init(getApplicationContext());
        analytics = FirebaseAnalytics.getInstance(this);
        // Becomes the handler for every thread that has none of its own.
        Thread.setDefaultUncaughtExceptionHandler(this);

        // The file is read from AppController.dataPath only after init has run.
        String userConfig = FileUtils.readFile(AppController.dataPath + "userdefault.cfg");

        // A missing or empty file is parsed as "{}", which leads to the unpaired branch.
        if ((userConfig == null) || (userConfig.equals("")))
            userConfig = "{}";

        try {
            JSONObject jsonUserConfig = new JSONObject(userConfig);
            if (jsonUserConfig.has("box_network")) {
                AppController.boxNetwork = jsonUserConfig.getString("box_network");
            }

            // Outside box mode, boxNetwork is always "{}", whatever the file says.
            if (!AppController.boxMode)
                AppController.boxNetwork = "{}";

            // Unpaired if, in box mode, box_network is missing, or, in any mode, UserId is
            // missing, null or not above 0. Example: {"UserId":12} outside box mode is paired with
            // userId 12, but in box mode it is unpaired until box_network appears; {"UserId":0} is
            // always unpaired. If getInt throws, paired and hubStatus keep their earlier values.
            if (((!jsonUserConfig.has("box_network")) && (AppController.boxMode)) || ((!jsonUserConfig.has("UserId")) || (jsonUserConfig.isNull("UserId")) || (jsonUserConfig.getInt("UserId") <= 0))) {
                AppController.paired = false;
                HaicamHubModule.hubStatus = HaicamHubModule.HUB_STATUS_UNLINKED;
            } else {
                AppController.paired = true;
                AppController.userId = jsonUserConfig.getInt("UserId");
                HaicamHubModule.hubStatus = HaicamHubModule.HUB_STATUS_LINKED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!AppController.paired) {
            // Poll the user config until the device gets paired
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        SystemClock.sleep(2000);
                        if (AppController.paired) {
                            return;
                        }

                        String userConfig = FileUtils.readFile(AppController.dataPath + "userdefault.cfg");

                        if ((userConfig == null) || (userConfig.equals(""))) {
                            userConfig = "{}";
                        }

                        try {
                            JSONObject jsonUserConfig = new JSONObject(userConfig);
                            if (jsonUserConfig.has("box_network")) {
                                AppController.boxNetwork = jsonUserConfig.getString("box_network");
                            }
                            if (!AppController.boxMode)
                                AppController.boxNetwork = "{}";

                            if (((!jsonUserConfig.has("box_network")) && (AppController.boxMode)) || ((!jsonUserConfig.has("UserId")) || (jsonUserConfig.isNull("UserId")) || (jsonUserConfig.getInt("UserId") <= 0))) {
                                // Goes back to the sleep and reads the file again.
                                continue;
                            } else {
                                AppController.paired = true;
                                AppController.userId = jsonUserConfig.getInt("UserId");

                                HaicamHubModule.hubStatus = HaicamHubModule.HUB_STATUS_LINKED;
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // The main thread's looper has ended with the exception, so this process can run nothing
        // more: it is killed, and Android starts the activity in a new one.
        if (t == Looper.getMainLooper().getThread()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
