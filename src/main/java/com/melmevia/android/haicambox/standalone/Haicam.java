/*
 * Runs the app's core outside the Android UI as a process-wide singleton. When started, it gets
 * the AudioDetector and Yolov4 instances and the MotionPullManager on a background thread, then
 * starts the native core service with the writable directory. The native side reports back through
 * Java_on_service_message. That method answers the first READY message by requesting the camera
 * list and login info, and it forwards every message with a payload to CameraList. The directory
 * is kept in the static appWritablePath, so the models path and the core service share it.
 */
package com.melmevia.android.haicambox.standalone;

import androidx.annotation.Keep;

import com.sun.jna.JNIEnv;
import com.sun.jna.Native;
import com.melmevia.android.haicambox.ai.AudioDetector;
import com.melmevia.android.haicambox.ai.Yolov4;
import com.melmevia.android.haicambox.jna.Func;
import com.melmevia.android.haicambox.services.CameraList;
import com.melmevia.android.haicambox.services.HaicamWatchdog;
import com.melmevia.android.haicambox.services.MotionPullManager;
import com.melmevia.android.haicambox.ui.AppController;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class Haicam {
    static String TAG = "HAICAM";

    private static Haicam instance;
    private Haicam(String dir) {
        appWritablePath = dir;
    }
    /**
     * Only the first call's dir is used; later calls return the existing instance unchanged.
     */
    public static Haicam getInstance(String dir) {
        if(instance == null) {
            instance = new Haicam(dir);
        }
        return instance;
    }

    public static boolean debug = false;
    /**
     * Flips to true on the first READY message and stays true, so later READY messages send no
     * further requests.
     */
    public static boolean isServiceReady = false;

    /**
     * Must end with a separator, as the path in main does, because start() appends "models/"
     * directly.
     */
    public static String appWritablePath;

    private AudioDetector audioDetector = null;
    private Yolov4 yolov4 = null;
    private MotionPullManager cameraEngine = null;

    //region ***** Keep static methods, if module is JNA module *****
    @Keep
    public static void main(String[] args) {
        // Standalone entry point. The work runs on start()'s background thread, and the sleep loop
        // below keeps this thread alive so the process does not exit.
        // No MainApplication runs here to load OpenCV and bind Func's natives, so this start does.
        System.loadLibrary("opencv_java3");
        Native.register(Func.class, "haicam-app-jni");
        Haicam haicam = Haicam.getInstance("/data/data/com.melmevia.android.haicambox/files/");
        haicam.start();
        while(true) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses each JSON message from the core service; messages without a type are dropped, and
     * parse errors are printed and swallowed so the caller never sees an exception.
     */
    @Keep
    public static void Java_on_service_message(String jsonStr) {
        try{
            JSONObject jsonObject = new JSONObject(jsonStr);
            if(!jsonObject.has("type")) return;
            // The two requests go out only once; their responses come back through this same
            // method and reach CameraList through their payload.
            if(jsonObject.getString("type").equals("READY") && !isServiceReady) {
                isServiceReady = true;
                //Send the get camera list request and wait for response message
                JSONObject msg = new JSONObject();
                try {
                    msg.put("type", "GET_CAMERA_LIST");
                    Func.JNA_send_message_to_service(msg.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //GET LOGIN INFO
                msg = new JSONObject();
                try {
                    msg.put("type", "GET_LOGIN_INFO");
                    Func.JNA_send_message_to_service(msg.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Any typed message with a non-null payload, READY included, is handed to CameraList
            // as the raw string.
            if(jsonObject.has("payload") && !jsonObject.isNull("payload")) {
                CameraList.getInstance().handleServerMessage(jsonStr);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    //endregion


    public void start() {
        // Each call runs on a new thread; the null checks keep the detectors from being rebuilt,
        // but the core service start call runs again every time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The watchdog is only obtained, not stored, and only when AppController enables
                // it.
                if(AppController.watchdogEnabled) {
                    HaicamWatchdog.getInstance();
                }

                try {
                    if(audioDetector == null) {
                        audioDetector = AudioDetector.getInstance(appWritablePath+"models/");
                    }
                    if(yolov4 == null) {
                        yolov4 = Yolov4.getInstance(appWritablePath+"models/");
                    }
                    if(cameraEngine == null) {
                        cameraEngine = MotionPullManager.getInstance();
                    }

                    // Starts only after the detectors and the camera engine exist; if any of them
                    // throws, the catch below skips starting the core service.
                    Func.JNA_start_haicam_core_service(JNIEnv.CURRENT, appWritablePath);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
