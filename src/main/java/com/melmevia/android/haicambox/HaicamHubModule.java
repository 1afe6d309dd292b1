/*
 * Connects a React Native screen to the camera hub: JS calls the @ReactMethod entry points, many
 * requests go out as JSON messages through Func.JNA_send_message_to_service, and the replies come
 * back later through the CameraList listener methods. There they are matched to a waiting Callback
 * field by camera IP or by message type. While the host activity is resumed, the module subscribes
 * to CameraList and passes camera additions, updates and removals to JS as device events that
 * carry JSON strings. The callback fields, cameraIP, username and password are shared by the JS
 * thread, listener calls, timers and worker threads. Each flow clears its own callback and
 * cameraIP once it has answered, so a later reply finds nothing to answer. Other methods store
 * preferences, start activities and apps, and report hub status and fixed data.
 */
package com.melmevia.android.haicambox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.melmevia.android.haicambox.model.Camera;
import com.melmevia.android.haicambox.model.Hub;
import com.melmevia.android.haicambox.util.NetworkAddresses;
import com.melmevia.android.haicambox.endless.HaicamService;
import com.melmevia.android.haicambox.jna.Func;
import com.melmevia.android.haicambox.services.CameraList;
import com.melmevia.android.haicambox.ui.AppController;
import com.melmevia.android.haicambox.ui.VlcPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives camera changes as a CameraList listener and uses host lifecycle events to decide when
 * that subscription is active.
 */
public class HaicamHubModule extends ReactContextBaseJavaModule implements CameraList.CameraListener, LifecycleEventListener {
    static final String TAG = "HaicamHubModule";

    private final ReactApplicationContext reactContext;

    /**
     * Used as the lock in the anonymous Runnable and TimerTask bodies, where "this" would be the
     * inner object rather than the module.
     */
    HaicamHubModule thiz;

    /**
     * Each field holds at most one pending JS request of its kind; a second call made before the
     * first is answered overwrites it, and only the newest caller is answered.
     */
    Callback addCameraCallback;
    Callback linkAccountCallback;
    Callback getONVIFCameraStreamsCallback;
    Callback checkRTSPCameraVideoUrlCallback;

    String videoSampleUrl = "https://www.learningcontainer.com/wp-content/uploads/2020/05/sample-mp4-file.mp4";

    /**
     * cameraIP is the key that ties incoming service messages to the pending add or ONVIF request.
     * It is set to null after an answer, so a late reply for the same camera no longer matches.
     * username and password are set only by getONVIFCameraStreams and are used to build the stream
     * test URLs.
     */
    String cameraIP;
    String username;
    String password;

    /**
     * When non-null, it is passed as the starting buffer pointer to Func.JNA_get_snapshot_data in
     * checkRTSPCameraVideoUrl.
     */
    Pointer curlBuffer;

    /**
     * Registering the lifecycle listener here means onHostResume and onHostPause control the
     * CameraList subscription for the whole life of the module.
     */
    HaicamHubModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        thiz = this;
        context.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void onHostResume() {
        // subscribe returns the current camera list. Replaying each camera as an onCameraAdded
        // event lets JS rebuild its list after a resume, because changes made during a pause were
        // never emitted.
        List<Camera> cameras = CameraList.getInstance().subscribe(this);
        for (Camera cam : cameras) {
            onCameraAdded(cam);
        }
    }

    @Override
    public void onHostPause() {
        // Unsubscribing while paused stops camera events from being emitted while the UI is in the
        // background; onHostResume resends the full list.
        CameraList.getInstance().removeListener(this);
    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public void onCameraAdded(Camera camera) {
        // The same ten fields are sent by onCameraUpdated, onCameraRemoved and getCameras, and
        // "port" always carries httpPort. The payload is sent as a JSON string, so the JS side
        // must parse it.
        JSONObject payload = new JSONObject();
        try {
            payload.put("id", camera.id);
            payload.put("uuid", camera.uuid);
            payload.put("username", camera.username);
            payload.put("password", camera.password);
            payload.put("brand", camera.brand);
            payload.put("model", camera.model);
            payload.put("ip_address", camera.ip);
            payload.put("port", camera.httpPort);
            payload.put("caption", camera.getDisplayName());
            payload.put("video_url", camera.getVideoUrl());

            sendEvent("onCameraAdded", payload.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCameraUpdated(Camera camera) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("id", camera.id);
            payload.put("uuid", camera.uuid);
            payload.put("username", camera.username);
            payload.put("password", camera.password);
            payload.put("brand", camera.brand);
            payload.put("model", camera.model);
            payload.put("ip_address", camera.ip);
            payload.put("port", camera.httpPort);
            payload.put("caption", camera.getDisplayName());
            payload.put("video_url", camera.getVideoUrl());

            sendEvent("onCameraUpdated", payload.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCameraRemoved(Camera camera) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("id", camera.id);
            payload.put("uuid", camera.uuid);
            payload.put("username", camera.username);
            payload.put("password", camera.password);
            payload.put("brand", camera.brand);
            payload.put("model", camera.model);
            payload.put("ip_address", camera.ip);
            payload.put("port", camera.httpPort);
            payload.put("caption", camera.getDisplayName());
            payload.put("video_url", camera.getVideoUrl());

            sendEvent("onCameraRemoved", payload.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCameraEvent(String type, JSONObject message) {
        // Messages are sorted by type. ONVIF_CAMERA_STREAMS and CAMERA_ADD are handled only when
        // their IP equals the pending cameraIP, so replies about other cameras are ignored. Any
        // exception, such as a missing key, ends in the outer catch. That catch goes through
        // sendCheckONVIFCameraStreamsAlert, which does nothing unless an ONVIF request is pending.
        try {
            if (type.equals("ONVIF_CAMERA_STREAMS") && message.getString("ip").equals(cameraIP)) {
                if (getONVIFCameraStreamsCallback == null) {
                    return;
                }

                // camera_data arrives as a JSON string inside the message and is parsed a second
                // time. getString throws if FailedReason is absent, which sends control to the
                // outer catch.
                JSONObject payload = new JSONObject(message.getString("camera_data"));
                String reason = payload.getString("FailedReason");
                // Status codes map as follows: 0 or below means the camera was unreachable, 400,
                // 401 and 404 each get their own default text, and 200 means success. Any other
                // code gets the generic text at the end. In each error branch a non-empty
                // FailedReason takes the place of the default text.
                if (message.getInt("status_code") <= 0) {
                    if (reason != null && !reason.equals("")) {
                        sendCheckONVIFCameraStreamsAlert(reason);
                    } else {
                        sendCheckONVIFCameraStreamsAlert("Cannot connect to your camera, please make sure it is in the same subnet or ONVIF is enabled!");
                    }
                } else if (message.getInt("status_code") == 400) {
                    if (reason != null && !reason.equals("")) {
                        sendCheckONVIFCameraStreamsAlert(reason);
                    } else {
                        sendCheckONVIFCameraStreamsAlert("Camera authentication is failed!, please make sure the user has ONVIF permission or login is correct!");
                    }
                } else if (message.getInt("status_code") == 404) {
                    if (reason != null && !reason.equals("")) {
                        sendCheckONVIFCameraStreamsAlert(reason);
                    } else {
                        sendCheckONVIFCameraStreamsAlert("Camera's ONVIF support may be not enabled!");
                    }
                } else if (message.getInt("status_code") == 401) {
                    if (reason != null && !reason.equals("")) {
                        sendCheckONVIFCameraStreamsAlert(reason);
                    } else {
                        sendCheckONVIFCameraStreamsAlert("Camera ONVIF authentication is failed!, please make sure the user has ONVIF permission or login is correct!");
                    }
                } else if (message.getInt("status_code") == 200) {
                    // The list is moved to the lowercase "streams" key, which is the name the
                    // worker thread and the final payload use.
                    JSONArray streams = payload.getJSONArray("Streams");
                    payload.remove("Streams");
                    payload.put("streams", streams);

                    // Each native stream test can take a long time, so testing runs on its own
                    // thread and the listener call returns at once.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // stays true until at least one stream answers the test
                            boolean checkingError = true;
                            boolean hasH264 = false;
                            try {
                                JSONArray r = new JSONArray();
                                JSONArray streams = payload.getJSONArray("streams");
                                // Only streams that pass the H264 test go into the result, also
                                // when testing stops early.
                                payload.put("streams", r);
                                for (int i = 0; i < streams.length(); i++) {
                                    JSONObject stream = streams.getJSONObject(i);
                                    String url = stream.getString("VideoProtocol") + "://";
                                    if (!username.equals("")) {
                                        url += username + ":" + password + "@";
                                    }

                                    url += cameraIP + ":" + stream.getString("VideoPort") + stream.getString("VideoPath");
                                    String msg = "Test stream: " + url;

                                    IntByReference codec = new IntByReference(0);
                                    IntByReference authRequired = new IntByReference(0);
                                    String streamName = "video stream " + (i + 1);
                                    sendEvent("onCameraChecking", "Testing camera: " + streamName);
                                    // A return of 0 counts as the stream answering, and a codec
                                    // value above 0 is needed to keep it. A stream that answers
                                    // with codec 0 clears checkingError but is not kept, which
                                    // leads to the H264 alert below.
                                    if (Func.JNA_test_rtsp_stream(url, codec, authRequired) == 0) {
                                        if (codec.getValue() > 0) {
                                            r.put(stream);
                                            hasH264 = true;
                                        }
                                        checkingError = false;
                                    }
                                }
                            } catch (Exception error) {
                                // stop testing and report what was found so far
                            }

                            // Order matters: if no stream answered at all, the report is a test
                            // failure; if some answered but none was kept, the report is the H264
                            // message.
                            if (checkingError) {
                                sendCheckONVIFCameraStreamsAlert("Camera video stream test failed!");
                                return;
                            }
                            if (!hasH264) {
                                sendCheckONVIFCameraStreamsAlert("We only support H264 video, please update your camera settings!");
                                return;
                            }

                            try {
                                JSONArray localStreams = payload.getJSONArray("streams");
                                if (localStreams == null || localStreams.length() == 0) {
                                    sendCheckONVIFCameraStreamsAlert("No video stream supported, please update your camera settings!");
                                    return;
                                }

                                // On success the error slot is null and the second argument is the
                                // camera data, holding only the streams that passed. Clearing the
                                // callback and cameraIP afterwards ends the request.
                                getONVIFCameraStreamsCallback.invoke(null, payload.toString());
                                getONVIFCameraStreamsCallback = null;
                                cameraIP = null;
                            } catch (Exception error) {
                                sendCheckONVIFCameraStreamsAlert("Camera authentication failed, please contact support!!");
                                error.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    sendCheckONVIFCameraStreamsAlert("Please check the user permission or login details!");
                }
            } else if (type.equals("CAMERA_ADD") && message.getString("ip_address").equals(cameraIP)) {
                // This lock is shared with the polling thread in addCamera. Whichever side answers
                // first clears the callback, and the other then finds it null and stays silent.
                synchronized (thiz) {
                    if (addCameraCallback != null) {
                        addCameraCallback.invoke(null, "The camera has been added!");
                        addCameraCallback = null;
                        cameraIP = null;
                    }
                }
            } else if (type.equals("LINK_ACCOUNT")) {
                // LINK_ACCOUNT is not matched by IP, and any pending link request takes it. The
                // lock is shared with the 45 second timer in linkAccount, so only one of them
                // answers.
                synchronized (thiz) {
                    if (linkAccountCallback == null) {
                        return;
                    }
                    if (message.getInt("status") == 1) {
                        // A status of 1 raises the shared hub status straight to ONLINE, which
                        // getHubStatus then leaves unchanged.
                        hubStatus = HUB_STATUS_ONLINE;
                        linkAccountCallback.invoke(null, "OK");
                    } else {
                        linkAccountCallback.invoke(message.getString("message"), "NO");
                    }
                    linkAccountCallback = null;
                }
            }
        } catch (Exception e) {
            sendCheckONVIFCameraStreamsAlert("Camera authentication failed, please contact support!");
            e.printStackTrace();
        }
    }

    /**
     * Emits the message as an onCameraChecking event, then answers the pending ONVIF request with
     * it as the error and clears the request. It does nothing when no ONVIF request is pending,
     * which is why onCameraEvent's outer catch can call it for any message type.
     */
    void sendCheckONVIFCameraStreamsAlert(String msg) {
        if (getONVIFCameraStreamsCallback == null) {
            return;
        }
        sendEvent("onCameraChecking", msg);
        getONVIFCameraStreamsCallback.invoke(msg, null);
        getONVIFCameraStreamsCallback = null;
        cameraIP = null;
    }

    /**
     * Events go through RCTDeviceEventEmitter, and JS listeners pick them up by eventName.
     */
    private void sendEvent(String eventName, Object params) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void enableAutoStart(boolean enable) {
        // On API 24 and later the prefs live in device-protected storage under
        // "haicambox-preferences", so they can be read before the user unlocks the device; earlier
        // versions use the default prefs. enableSilentAudio and getHubInfo choose the store the
        // same way, and all of them must agree for the stored keys to be found. apply writes in
        // the background.
        SharedPreferences prefs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            prefs = getCurrentActivity().getApplicationContext()
                    .createDeviceProtectedStorageContext()
                    .getSharedPreferences("haicambox-preferences",
                            Context.MODE_PRIVATE);
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(getCurrentActivity().getApplicationContext());
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_service", enable);
        editor.apply();
    }

    @ReactMethod
    public void enableSilentAudio(boolean enable) {
        SharedPreferences prefs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            prefs = getCurrentActivity().getApplicationContext()
                    .createDeviceProtectedStorageContext()
                    .getSharedPreferences("haicambox-preferences",
                            Context.MODE_PRIVATE);
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(getCurrentActivity().getApplicationContext());
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("silent_audio", enable);
        editor.apply();

        // Besides saving the setting, the silent audio is started or stopped at once.
        if (enable) {
            AppController.startSilentAudio();
        } else {
            AppController.stopSilentAudio();
        }
    }

    @ReactMethod
    public void addCamera(String data, Callback callback) {
        // The callback is stored before parsing so the catch block can answer it. The data is
        // expected to hold a "payload" object with "ip" and "name"; the whole object, including
        // any added port, is forwarded to the service.
        addCameraCallback = callback;
        try {
            JSONObject r = new JSONObject(data);
            JSONObject payload = r.getJSONObject("payload");
            cameraIP = payload.getString("ip");

            // The port comes from a known camera with the same IP: httpPort first, then port, then
            // 80. For example, httpPort 0 and port 8080 give 8080. If no known camera has the IP,
            // the payload keeps the port it came with. If several cameras match, the last one
            // wins.
            List<Camera> cameras = CameraList.getInstance().getCameras();
            for (Camera cam : cameras) {
                if (cam.ip.equals(cameraIP)) {
                    if (cam.httpPort != 0) {
                        payload.put("port", cam.httpPort);
                    } else if (cam.port != 0) {
                        payload.put("port", cam.port);
                    } else {
                        payload.put("port", 80);
                    }
                }
            }

            // getString throws when "name" is missing, which ends in the "Add camera error!"
            // answer; an empty name is rejected here.
            String name = payload.getString("name");
            if (name == null || name.equals("")) {
                addCameraCallback.invoke("Camera name cannot be empty!", null);
                addCameraCallback = null;
                cameraIP = null;
                return;
            }

            Func.JNA_send_message_to_service(r.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            addCameraCallback.invoke("Add camera error!", null);
            addCameraCallback = null;
            cameraIP = null;
            return;
        }

        // Polls in rounds: wait 3 s, look for a camera with the pending IP and an id above 0, and
        // if there is none, ask the service for GET_CAMERA_LIST and go again. That makes five
        // rounds, about 15 s in all. A round that throws does not increase i, so it is repeated.
        // If CAMERA_ADD answers first, the callback is already null here and nothing more is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean found = false;
                int i = 0;
                // an attempt only counts once the camera list has been requested again
                while (i < 5) {
                    try {
                        Thread.sleep(3000);

                        List<Camera> cameras = CameraList.getInstance().getCameras();
                        for (int j = 0; j < cameras.size(); j++) {
                            // An id above 0 is taken to mean the service has stored the camera; a
                            // listed camera with id 0 does not count.
                            if (cameras.get(j).ip.equals(cameraIP) && cameras.get(j).id > 0) {
                                found = true;
                                break;
                            }
                        }

                        if (found || i > 4) {
                            break;
                        }

                        JSONObject r = new JSONObject();
                        try {
                            r.put("type", "GET_CAMERA_LIST");
                            Func.JNA_send_message_to_service(r.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        i++;
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }

                synchronized (thiz) {
                    if (addCameraCallback != null) {
                        if (found) {
                            addCameraCallback.invoke(null, "The camera has been added!");
                        } else {
                            // A timeout is still reported with a null error slot, so JS has to
                            // check for the "TIMEOUT" value itself.
                            addCameraCallback.invoke(null, "TIMEOUT");
                        }
                        addCameraCallback = null;
                        cameraIP = null;
                    }
                }
            }
        }).start();
    }

    @ReactMethod
    public void playLiveVideo(String url) {
        // The player activity is started from the current activity with the stream address in the
        // "url" extra.
        Activity a = getCurrentActivity();
        Intent intent = new Intent(reactContext, VlcPlayerActivity.class);
        intent.putExtra("url", url);
        a.startActivity(intent);
    }

    @ReactMethod
    public void exitAppOnly() {
        // Only brings up the home screen; the app's activity and service keep running.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getCurrentActivity().startActivity(intent);
    }

    @ReactMethod
    public void changeLauncherApp() {
        // Acts only if this app is the preferred home app. Clearing this package's preferred
        // activities and then sending a HOME intent lets the system ask the user to choose a
        // launcher again.
        if (isMyAppLauncherDefault()) {
            PackageManager packageManager = getCurrentActivity().getPackageManager();
            packageManager.clearPackagePreferredActivities(getCurrentActivity().getPackageName());
            Intent startMain = new Intent();
            startMain.setAction(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            getCurrentActivity().startActivity(startMain);
        }
    }

    @ReactMethod
    public void exitAppAndService() {
        // Shuts down AppController, stops HaicamService, resets MainApplication.started and then
        // finishes the task and removes it from recents.
        AppController.shutdown();

        Intent intent = new Intent(getCurrentActivity().getApplicationContext(), HaicamService.class);
        getCurrentActivity().getApplicationContext().stopService(intent);

        MainApplication.started = false;
        getCurrentActivity().finishAndRemoveTask();
    }

    @ReactMethod
    public void getONVIFCameraStreams(String ip, int port, String username, String password, Callback callback) {
        // Stores the IP and login for the later stream tests, then asks the service for ONVIF
        // streams using id 0 and a fixed uuid. The answer arrives in onCameraEvent as
        // ONVIF_CAMERA_STREAMS and is matched on this IP. If building the message throws, nothing
        // is sent and the callback stays pending.
        this.cameraIP = ip;
        this.username = username;
        this.password = password;
        this.getONVIFCameraStreamsCallback = callback;
        try {
            JSONObject camera = new JSONObject();
            camera.put("id", 0);
            camera.put("uuid", "uuid");
            camera.put("ip", ip);
            camera.put("port", port);
            camera.put("username", username);
            camera.put("password", password);
            JSONObject r = new JSONObject();
            r.put("type", "ONVIF_GET_STREAMS");
            r.put("payload", camera);
            Func.JNA_send_message_to_service(r.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void checkRTSPCameraVideoUrl(String username, String password, String ip, int videoPort,
                                        String path, String path2, int snapshotPort, String snapshotPath,
                                        Callback callback) {
        // A port of 0 means none was given, so the defaults 554 for video and 80 for the snapshot
        // are used.
        if (videoPort == 0) {
            videoPort = 554;
        }
        if (snapshotPort == 0) {
            snapshotPort = 80;
        }
        final int _videoPort = videoPort;
        final int _snapshotPort = snapshotPort;
        checkRTSPCameraVideoUrlCallback = callback;
        // The checks run in order: the snapshot (only if a path is given), then the main stream,
        // then the sub stream. The first failure emits an onCameraChecking event, answers with
        // that text as the error and returns. If every check passes, the camera JSON is returned
        // with the streams that passed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject camera = new JSONObject();
                    camera.put("Mac", "");
                    camera.put("Adapter", "");
                    camera.put("IsDHCP", false);

                    JSONArray streams = new JSONArray();

                    if (snapshotPath != null && !snapshotPath.equals("")) {
                        String url = "http://" + ip + ":" + _snapshotPort + snapshotPath;

                        sendEvent("onCameraChecking", "Testing camera snapshot");

                        PointerByReference buffer_ptr = new PointerByReference();
                        if (curlBuffer != null) {
                            buffer_ptr.setValue(curlBuffer);
                        }
                        PointerByReference result_ptr = new PointerByReference();

                        IntByReference format = new IntByReference(0);
                        IntByReference width = new IntByReference(0);
                        IntByReference height = new IntByReference(0);

                        int size = Func.JNA_get_snapshot_data(0, url, username, password,
                                buffer_ptr, result_ptr, format, width, height);
                        // Only a returned size of 0 counts as failure; any other size is accepted
                        // without looking at format, width or height.
                        if (size == 0) {
                            sendEvent("onCameraChecking", "Verify camera snapshot failed!");
                            checkRTSPCameraVideoUrlCallback.invoke("Verify camera snapshot failed!", null);
                            checkRTSPCameraVideoUrlCallback = null;
                            return;
                        }
                    }

                    // Credentials are added to the URL only when a username is given, in the same
                    // user:password@ form used for the ONVIF streams.
                    String credentials = "";
                    if (!username.equals("")) {
                        credentials = username + ":" + password + "@";
                    }
                    if (path != null && !path.equals("")) {
                        JSONObject stream = new JSONObject();
                        stream.put("Token", "MANUAL_INPUT");
                        stream.put("Name", "MANUAL_INPUT");
                        stream.put("VideoEncoding", "H264");
                        stream.put("AudioEncoding", "");
                        // Width, height and the H264 label are fixed values for a manually entered
                        // stream. 1920x1080 is used for the main stream and 1280x720 for the sub
                        // stream; only the codec check below tests the stream itself.
                        stream.put("Width", 1920);
                        stream.put("Height", 1080);
                        stream.put("VideoProtocol", "rtsp");
                        stream.put("VideoPort", _videoPort);
                        stream.put("VideoPath", path);
                        stream.put("SnapshotProtocol", "http");
                        stream.put("SnapshotPort", _snapshotPort);
                        stream.put("SnapshotPath", snapshotPath);

                        String url = stream.getString("VideoProtocol") + "://" + credentials + ip + ":" + stream.getString("VideoPort") + stream.getString("VideoPath");

                        IntByReference codec = new IntByReference(0);
                        IntByReference authRequired = new IntByReference(0);
                        sendEvent("onCameraChecking", "Testing camera main stream");
                        // A return of 0 means the stream answered, and a codec above 0 is needed
                        // to keep it. Unlike the ONVIF flow, a failing stream here stops the whole
                        // check instead of being skipped.
                        if (Func.JNA_test_rtsp_stream(url, codec, authRequired) == 0) {
                            if (codec.getValue() > 0) {
                                streams.put(stream);
                            } else {
                                sendEvent("onCameraChecking", "Verify camera main stream failed! The video encoding is not H264!");
                                checkRTSPCameraVideoUrlCallback.invoke("Verify camera main stream failed! The video encoding is not H264!", null);
                                checkRTSPCameraVideoUrlCallback = null;
                                return;
                            }
                        } else {
                            sendEvent("onCameraChecking", "Verify camera main stream failed!");
                            checkRTSPCameraVideoUrlCallback.invoke("Verify camera main stream failed!", null);
                            checkRTSPCameraVideoUrlCallback = null;
                            return;
                        }
                    }

                    if (path2 != null && !path2.equals("")) {
                        JSONObject stream = new JSONObject();
                        stream.put("Token", "MANUAL_INPUT");
                        stream.put("Name", "MANUAL_INPUT");
                        stream.put("VideoEncoding", "H264");
                        stream.put("AudioEncoding", "");
                        stream.put("Width", 1280);
                        stream.put("Height", 720);
                        stream.put("VideoProtocol", "rtsp");
                        stream.put("VideoPort", _videoPort);
                        stream.put("VideoPath", path2);
                        stream.put("SnapshotProtocol", "http");
                        stream.put("SnapshotPort", _snapshotPort);
                        stream.put("SnapshotPath", snapshotPath);

                        String url = stream.getString("VideoProtocol") + "://" + credentials + ip + ":" + stream.getString("VideoPort") + stream.getString("VideoPath");

                        IntByReference codec = new IntByReference(0);
                        IntByReference authRequired = new IntByReference(0);
                        sendEvent("onCameraChecking", "Testing camera sub stream");
                        if (Func.JNA_test_rtsp_stream(url, codec, authRequired) == 0) {
                            if (codec.getValue() > 0) {
                                streams.put(stream);
                            } else {
                                sendEvent("onCameraChecking", "Verify camera sub stream failed! The video encoding is not H264!");
                                checkRTSPCameraVideoUrlCallback.invoke("Verify camera sub stream failed! The video encoding is not H264!", null);
                                checkRTSPCameraVideoUrlCallback = null;
                                return;
                            }
                        } else {
                            sendEvent("onCameraChecking", "Verify camera sub stream failed!");
                            checkRTSPCameraVideoUrlCallback.invoke("Verify camera sub stream failed!", null);
                            checkRTSPCameraVideoUrlCallback = null;
                            return;
                        }
                    }

                    // This happens when both video paths are empty, because then no stream was
                    // ever tested.
                    if (streams.length() == 0) {
                        sendEvent("onCameraChecking", "The camera needs to have at least one H264 stream!");
                        checkRTSPCameraVideoUrlCallback.invoke("The camera needs to have at least one H264 stream!", null);
                        checkRTSPCameraVideoUrlCallback = null;
                        return;
                    }

                    camera.put("streams", streams);

                    checkRTSPCameraVideoUrlCallback.invoke(null, camera.toString());
                    checkRTSPCameraVideoUrlCallback = null;
                } catch (Exception e) {
                    checkRTSPCameraVideoUrlCallback.invoke("Verify camera information failed!", null);
                    checkRTSPCameraVideoUrlCallback = null;
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @ReactMethod
    public void getCameras(Callback callback) {
        // Builds the same ten-field objects used in the camera events. A camera whose fields fail
        // to serialize is left out. The callback gets the array string as its only argument, with
        // no error slot.
        JSONArray cameras = new JSONArray();
        for (Camera cam : CameraList.getInstance().getCameras()) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("id", cam.id);
                payload.put("uuid", cam.uuid);
                payload.put("username", cam.username);
                payload.put("password", cam.password);
                payload.put("brand", cam.brand);
                payload.put("model", cam.model);
                payload.put("ip_address", cam.ip);
                payload.put("port", cam.httpPort);
                payload.put("caption", cam.getDisplayName());
                payload.put("video_url", cam.getVideoUrl());

                cameras.put(payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        callback.invoke(cameras.toString());
    }

    @ReactMethod
    public void launchApplication(String packageName) {
        Activity a = getCurrentActivity();
        // Nothing happens when the package has no launch intent.
        Intent launchIntent = reactContext.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            a.startActivity(launchIntent);
        }
    }

    /**
     * Runs synchronously, so JS receives the int directly. The status is raised to LINKED when the
     * hub has an id above 0 or AppController.hubLinked is set, and it is never lowered here.
     * UNKNOWN (-1) and UNLINKED (0) become LINKED (1), while ONLINE (2) and OFFLINE (3) stay as
     * they are.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public int getHubStatus() {
        if (Hub.getInstance().hubId > 0) {
            AppController.hubLinked = true;
        }
        if (AppController.hubLinked && hubStatus < HUB_STATUS_LINKED) {
            hubStatus = HUB_STATUS_LINKED;
        }
        return hubStatus;
    }

    @ReactMethod
    public void getHubInfo(Callback callback) {
        // Builds the reply on a worker thread. The IP is the first address from NetworkAddresses,
        // or " -" if there is none.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Hub hub = Hub.getInstance();
                SharedPreferences prefs;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    prefs = getCurrentActivity().getApplicationContext()
                            .createDeviceProtectedStorageContext()
                            .getSharedPreferences("haicambox-preferences",
                                    Context.MODE_PRIVATE);
                } else {
                    prefs = PreferenceManager.getDefaultSharedPreferences(getCurrentActivity().getApplicationContext());
                }
                String ip = " -";
                for (String add : NetworkAddresses.getAddresses()) {
                    ip = add;
                    break;
                }
                JSONObject r = new JSONObject();
                try {
                    r.put("account_linked", false);
                    // true for LINKED, ONLINE and OFFLINE, since all of them are at least LINKED.
                    if (getHubStatus() >= HUB_STATUS_LINKED) {
                        r.put("account_linked", true);
                    }
                    r.put("user_token", "xxx");
                    r.put("community_username", "");
                    r.put("community_website", "https://test");
                    r.put("hub_name", hub.hubName);
                    r.put("version", AppController.appVersion);
                    r.put("support_email", "support@camhub.example");
                    r.put("website", "https://camhub.example");
                    r.put("is_launcher", isMyAppLauncherDefault());
                    // The default is true for is_service and false for silent_audio when they were
                    // never saved, so the service is on unless the user turned it off.
                    r.put("is_service", prefs.getBoolean("is_service", true));
                    r.put("silent_audio", prefs.getBoolean("silent_audio", false));
                    r.put("ip_address", ip);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.invoke(null, r.toString());
            }
        }).start();
    }

    @ReactMethod
    public void sendGuide(String email, Callback callback) {
        // The only format check is that both '@' and '.' appear; on failure the error goes in the
        // first slot and "NO" in the second.
        if (!email.contains("@") || !email.contains(".")) {
            String error = "Please check your email format!";
            callback.invoke(error, "NO");
        } else {
            try {
                JSONObject params = new JSONObject();
                params.put("device", "android-phone");
                params.put("email", email);
                List<Camera> cameras = CameraList.getInstance().getCameras();
                JSONArray r = new JSONArray();
                // At most five cameras are sent: i reaches 5 after the fifth and the loop breaks.
                // With 8 cameras, the first 5 are listed.
                int i = 0;
                for (Camera cam : cameras) {
                    JSONObject camera = new JSONObject();
                    camera.put("brand", cam.brand);
                    camera.put("model", cam.model);
                    r.put(camera);
                    i++;
                    if (i > 4) {
                        break;
                    }
                }
                params.put("cameras", r);
                JSONObject rr = new JSONObject();
                rr.put("type", "ACCOUNT_GUIDE");
                rr.put("payload", params);
                Func.JNA_send_message_to_service(rr.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // "OK" only means the request was handed off (or failed to build); no reply from the
            // service is awaited.
            callback.invoke(null, "OK");
        }
    }

    @ReactMethod
    public void linkAccount(String email, String password, String code, Callback callback) {
        // If the hub is already linked, the call answers "OK" at once. Otherwise email, password
        // and code are checked in that order, the LINK_ACCOUNT message is sent, and the answer
        // comes from onCameraEvent or from the timer below, whichever is first.
        linkAccountCallback = callback;
        if (getHubStatus() >= HUB_STATUS_LINKED) {
            linkAccountCallback.invoke(null, "OK");
            linkAccountCallback = null;
            return;
        }

        if (email == null || email.equals("")) {
            String error = "Email or Username cannot be empty!";
            linkAccountCallback.invoke(error, "NO");
            linkAccountCallback = null;
            return;
        }
        if (password == null || password.equals("")) {
            String error = "Password cannot be empty!";
            linkAccountCallback.invoke(error, "NO");
            linkAccountCallback = null;
            return;
        }
        if (code == null || code.equals("")) {
            String error = "Auth code cannot be empty!";
            linkAccountCallback.invoke(error, "NO");
            linkAccountCallback = null;
            return;
        }

        try {
            JSONObject params = new JSONObject();
            params.put("username", email);
            params.put("password", password);
            params.put("authCode", code);
            JSONObject r = new JSONObject();
            r.put("type", "LINK_ACCOUNT");
            r.put("payload", params);
            Func.JNA_send_message_to_service(r.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If no LINK_ACCOUNT reply clears the callback within this time, the timer reports
        // failure.
        int timeout = 45; // 45 seconds
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (thiz) {
                    if (linkAccountCallback != null) {
                        linkAccountCallback.invoke("Link account failed, please try again later!", "NO");
                        linkAccountCallback = null;
                    }
                }
            }
        };

        // 45 * 1000 = 45000 ms. Each call creates its own Timer with its own thread for this one
        // task.
        new Timer().schedule(task, timeout * 1000);
    }

    @ReactMethod
    public void getRecordingPlans(Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One fixed plan, "local", is returned; it is built on a worker thread like the
                // other replies.
                String r = "[{\"key\": \"local\", \"name\": \"Local Recording\"}]";
                callback.invoke(null, r);
            }
        }).start();
    }

    @ReactMethod
    public void communityPost(String title, String content, String tags, String category,
                              String author,
                              Callback callback) {
        // Waits 3 s, then answers with a null error and "done".
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    String r = "done";
                    callback.invoke(null, r);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Waits 3 s, reads the bundled camera_512 image one byte at a time and makes it a data URI.
     * The same URI is returned six times in a WritableArray. A read error leaves whatever bytes
     * were read so far.
     */
    @ReactMethod
    public void getVideoThumbnails(String url, Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                InputStream inputStream = getReactApplicationContext().getResources().openRawResource(R.raw.camera_512);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                int i;
                try {
                    i = inputStream.read();
                    while (i != -1) {
                        byteArrayOutputStream.write(i);
                        i = inputStream.read();
                    }
                    inputStream.close();
                } catch (IOException e) {
                }

                WritableArray arr = Arguments.createArray();
                String r = "data:image/jpeg;base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                arr.pushString(r);
                arr.pushString(r);
                arr.pushString(r);
                arr.pushString(r);
                arr.pushString(r);
                arr.pushString(r);
                callback.invoke(null, arr);
            }
        }).start();
    }

    /**
     * Camera id 0 returns the bundled image after 300 ms; any other id uses
     * AppController.getCameraImage. Any failure leaves r as an empty string, which is still sent
     * as a success with a null error.
     */
    @ReactMethod
    public void getCameraBase64Image(int cameraID, Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String r = "";
                if (cameraID == 0) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    InputStream inputStream = getReactApplicationContext().getResources().openRawResource(R.raw.camera_512);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    int i;
                    try {
                        i = inputStream.read();
                        while (i != -1) {
                            byteArrayOutputStream.write(i);
                            i = inputStream.read();
                        }
                        inputStream.close();
                    } catch (IOException e) {
                    }

                    try {
                        r = "data:image/jpeg;base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    } catch (Exception e) {

                    }
                } else {
                    try {
                        byte[] byteArray = AppController.getCameraImage(cameraID);
                        r = "data:image/jpeg;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);
                    } catch (Exception e) {

                    }
                }

                callback.invoke(null, r);
            }
        }).start();
    }

    /**
     * Lists the installed packages that have a launch intent. Each one becomes a JSON object
     * through AppInfo.toString, and List.toString joins them as "[a, b]", which forms a JSON array
     * string ("[]" when empty). The callback has no error slot.
     */
    @ReactMethod
    public void getApps(Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<AppInfo> r = new ArrayList<AppInfo>();
                List<PackageInfo> packs = reactContext.getPackageManager().getInstalledPackages(0);
                for (int i = 0; i < packs.size(); i++) {
                    PackageInfo p = packs.get(i);
                    Intent intent = reactContext.getPackageManager().getLaunchIntentForPackage(p.packageName);
                    if (intent == null) {
                        continue;
                    }

                    AppInfo appInfo = new AppInfo();
                    appInfo.label = p.applicationInfo.loadLabel(reactContext.getPackageManager());
                    appInfo.packageName = p.packageName;
                    appInfo.icon = p.applicationInfo.loadIcon(reactContext.getPackageManager());
                    r.add(appInfo);
                }

                callback.invoke(r.toString());
            }
        }).start();
    }

    /**
     * Statuses are ordered so that "at least LINKED" covers LINKED, ONLINE and OFFLINE.
     * getHubStatus only raises the value to LINKED, and a successful LINK_ACCOUNT sets ONLINE.
     * hubStatus is static, so every instance shares it.
     */
    public static final int HUB_STATUS_UNKNOWN = -1;
    public static final int HUB_STATUS_UNLINKED = 0;
    public static final int HUB_STATUS_LINKED = 1;
    public static final int HUB_STATUS_ONLINE = 2;
    public static final int HUB_STATUS_OFFLINE = 3;
    static public int hubStatus = HUB_STATUS_UNKNOWN;

    /**
     * Asks PackageManager for the preferred activities that match a HOME filter and returns true
     * if any of them belongs to this app's package.
     */
    private boolean isMyAppLauncherDefault() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        String myPackageName = getCurrentActivity().getPackageName();
        List<ComponentName> activities = new ArrayList<ComponentName>();
        final PackageManager packageManager = getCurrentActivity().getPackageManager();

        // You can use name of your package here as third argument
        packageManager.getPreferredActivities(filters, activities, null);

        if (activities != null) {
            for (ComponentName activity : activities) {
                if (myPackageName.equals(activity.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One launchable app, turned into a JSON object string for getApps.
     */
    private class AppInfo {
        CharSequence label;
        CharSequence packageName;
        Drawable icon;

        @Override
        public String toString() {
            // The icon is drawn into a bitmap of its intrinsic size, or 1x1 when that size is not
            // positive, as with drawables that have none. It is then PNG-encoded and
            // Base64-encoded with NO_WRAP, so no line breaks end up inside the JSON string.
            int width = icon.getIntrinsicWidth();
            int height = icon.getIntrinsicHeight();
            Bitmap bitmap;
            if (width > 0 && height > 0) {
                bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] iconByte = byteArrayOutputStream.toByteArray();
            String encoded = Base64.encodeToString(iconByte, Base64.NO_WRAP);
            // The label is quoted and escaped, as it may hold quotes or backslashes.
            return "{\"label\":" + JSONObject.quote(String.valueOf(label)) + ",\"name\":\"" + packageName + "\",\"icon\":\"" + encoded + "\"}";
        }
    }
}
