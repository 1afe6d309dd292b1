/*
 * Stand-in for the native core "haicam-app-jni" (cloud service, ONVIF, RTSP, recording, Z-Wave),
 * which can't be had here: stubs/native/haicam-app-jni.c hands each jna.Func call on to this class.
 * It plays the core service, the account and the cameras it serves, from the JSON file that the
 * system property "haicam.core.data" names (stubs/core.json is an example), read when the core
 * service starts. Replies are {"type", "payload"} with the payload as JSON text, passed to
 * MainActivity.Java_on_service_message once the activity start was called, else to
 * standalone.Haicam.Java_on_service_message once the core service was started. The core says
 * READY when it starts and to each IS_READY after that.
 */
package nativecore;

import com.melmevia.android.haicambox.services.CameraList;
import com.melmevia.android.haicambox.standalone.Haicam;
import com.melmevia.android.haicambox.ui.MainActivity;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCore {
    private static final ScheduledExecutorService core = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "haicam-core");
        t.setDaemon(true);
        return t;
    });
    private static volatile boolean activityStarted, coreStarted;
    private static File dataDir;
    private static JSONObject account = new JSONObject();
    private static JSONArray cameras = new JSONArray();
    /** Calls that need no answer, by name, with their last arguments. */
    public static final Map<String, Object> kept = new ConcurrentHashMap<>();
    public static final Map<Integer, Integer> frames = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> lastSeen = new ConcurrentHashMap<>();
    public static final Map<Integer, ScheduledFuture<?>> pulls = new ConcurrentHashMap<>();

    static void activityStart(int pid) {
        activityStarted = true;
    }

    static synchronized void startCoreService(String dataPath) throws Exception {
        File file = new File(System.getProperty("haicam.core.data", "stubs/core.json")).getAbsoluteFile();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        dataDir = file.getParentFile();
        account = data.getJSONObject("account");
        cameras = data.getJSONArray("cameras");
        kept.put("data_path", dataPath);
        coreStarted = true;
        reply("READY", null);
    }

    static void sendMessage(String text) {
        core.execute(() -> {
            try {
                handle(new JSONObject(text));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private static synchronized void handle(JSONObject msg) throws Exception {
        JSONObject p = msg.optJSONObject("payload");
        switch (msg.getString("type")) {
            case "IS_READY":
                if (coreStarted) reply("READY", null);
                break;
            case "GET_CAMERA_LIST":
                JSONArray list = new JSONArray();
                for (int i = 0; i < cameras.length(); i++) {
                    if (cameras.getJSONObject(i).optInt("id") > 0) list.put(serverRecord(cameras.getJSONObject(i)));
                }
                reply("CAMERA_LIST", list);
                break;
            case "GET_LOGIN_INFO":
                if (account.optBoolean("linked")) {
                    JSONObject hub = new JSONObject();
                    for (String key : new String[] {"account_id", "hub_name", "hub_id", "hub_type", "hub_uuid", "is_siren", "timezone"}) {
                        hub.put(key, account.get(key));
                    }
                    reply("LOGIN_INFO", hub);
                }
                break;
            case "CAMERA_ADD":
                JSONObject camera = find(p.getString("ip"), -1);
                if (camera == null) break;
                if (camera.optInt("id") <= 0) {
                    int id = 0;
                    for (int i = 0; i < cameras.length(); i++) id = Math.max(id, cameras.getJSONObject(i).optInt("id"));
                    camera.put("id", id + 1);
                }
                camera.put("name", p.getString("name"));
                camera.put("username", p.optString("username"));
                camera.put("password", p.optString("password"));
                reply("EVENT_BROADCAST", new JSONObject().put("type", "camera add").put("info", serverRecord(camera)));
                break;
            case "ONVIF_GET_STREAMS":
                reply("ONVIF_CAMERA_STREAMS", onvifStreams(p));
                break;
            case "LINK_ACCOUNT":
                boolean match = account.getString("username").equals(p.optString("username"))
                        && account.getString("password").equals(p.optString("password"))
                        && account.getString("authCode").equals(p.optString("authCode"));
                if (match) account.put("linked", true);
                reply("LINK_ACCOUNT", match ? new JSONObject().put("status", 1)
                        : new JSONObject().put("status", 0).put("message", "Wrong email, password or auth code!"));
                break;
            default:
                kept.put(msg.getString("type"), p == null ? JSONObject.NULL : p);
        }
    }

    private static JSONObject onvifStreams(JSONObject p) throws Exception {
        JSONObject camera = find(p.getString("ip"), p.getInt("port"));
        int status = 0;
        JSONArray streams = new JSONArray();
        if (camera != null && !credentials(camera, p.optString("username"), p.optString("password"))) {
            status = 401;
        } else if (camera != null) {
            status = 200;
            JSONArray own = camera.getJSONArray("streams");
            for (int i = 0; i < own.length(); i++) {
                streams.put(new JSONObject()
                        .put("Token", "profile_" + (i + 1))
                        .put("VideoEncoding", camera.getString("codec"))
                        .put("VideoProtocol", "rtsp")
                        .put("VideoPort", camera.getInt("rtsp_port"))
                        .put("VideoPath", own.getJSONObject(i).getString("videoPath"))
                        .put("SnapshotPort", camera.getInt("snapshot_port"))
                        .put("SnapshotPath", own.getJSONObject(i).getString("snapshotPath")));
            }
        }
        JSONObject data = new JSONObject().put("FailedReason", "").put("Streams", streams);
        return new JSONObject().put("ip", p.getString("ip")).put("status_code", status).put("camera_data", data.toString());
    }

    private static JSONObject serverRecord(JSONObject c) throws Exception {
        JSONObject parameters = new JSONObject()
                .put("uuid", c.getString("uuid"))
                .put("brand", c.getString("brand"))
                .put("hardware", c.getString("hardware"))
                .put("video_protocol", "rtsp")
                .put("snapshot_port", c.getInt("snapshot_port"))
                .put("streams", c.getJSONArray("streams"));
        return new JSONObject()
                .put("id", c.getInt("id"))
                .put("hub_id", account.optBoolean("linked") ? account.getInt("hub_id") : 0)
                .put("name", c.getString("name"))
                .put("username", c.getString("username"))
                .put("password", c.getString("password"))
                .put("ip_address", c.getString("ip"))
                .put("rtsp_port", c.getInt("rtsp_port"))
                .put("http_port", c.getInt("http_port"))
                .put("mac_address", c.getString("mac"))
                .put("parameters", parameters.toString());
    }

    /** The camera at that address, on any port when port is negative. */
    private static synchronized JSONObject find(String ip, int port) throws Exception {
        for (int i = 0; i < cameras.length(); i++) {
            JSONObject c = cameras.getJSONObject(i);
            if (c.getString("ip").equals(ip) && (port < 0 || c.getInt("http_port") == port)) return c;
        }
        return null;
    }

    private static boolean credentials(JSONObject camera, String user, String password) throws Exception {
        return camera.getString("username").equals(user == null ? "" : user)
                && camera.getString("password").equals(password == null ? "" : password);
    }

    /** Delivered on the core thread after the current call, so no lock of the core is held. */
    private static void reply(String type, Object payload) {
        String json = "{\"type\":" + JSONObject.quote(type)
                + (payload == null ? "" : ",\"payload\":" + JSONObject.quote(payload.toString())) + "}";
        core.execute(() -> {
            if (activityStarted) {
                MainActivity.Java_on_service_message(json);
            } else if (coreStarted) {
                Haicam.Java_on_service_message(json);
            }
        });
    }

    static void keep(String call, int a, int b) {
        kept.put(call, new int[] {a, b});
    }

    static void cameraPlay(int id, String uuid) {
        String url = CameraList.Java_getCameraCloudVideoUrl(id);
        kept.put("play", url == null ? "" : url);
    }

    static void cameraOnline(int id, long since, boolean online) {
        kept.put((online ? "online_" : "offline_") + id, since);
    }

    static void newFrame(int id, int length, boolean keyFrame) {
        frames.merge(id, 1, Integer::sum);
        lastSeen.put(id, System.currentTimeMillis() / 1000);
    }

    static long lastSeen(int id) {
        return lastSeen.getOrDefault(id, 0L);
    }

    /** A camera with motion sends ONVIF_CAMERA_EVENT every second while pulled. */
    static synchronized void startPullEvents(int id, String uuid, String host, int port, String user, String password) throws Exception {
        stopPullEvents(id, uuid);
        JSONObject camera = find(host, port);
        JSONObject event = new JSONObject().put("id", id);
        if (camera == null || !camera.optBoolean("events") || !credentials(camera, user, password)) {
            reply("ONVIF_CAMERA_EVENT_FAILED", event);
        } else if (camera.optBoolean("motion")) {
            pulls.put(id, core.scheduleAtFixedRate(() -> reply("ONVIF_CAMERA_EVENT", event), 1, 1, TimeUnit.SECONDS));
        }
    }

    static void stopPullEvents(int id, String uuid) {
        ScheduledFuture<?> pull = pulls.remove(id);
        if (pull != null) pull.cancel(false);
    }

    /**
     * 0 when a camera answers the URL with its credentials; out = {codec (1 for H264), auth}. A
     * camera marked "rtsp": false has no RTSP server that answers.
     */
    static int testRtspStream(String url, int[] out) throws Exception {
        URI uri = new URI(url);
        for (int i = 0; i < cameras.length(); i++) {
            JSONObject c = cameras.getJSONObject(i);
            if (!c.optBoolean("rtsp", true) || !c.getString("ip").equals(uri.getHost()) || c.getInt("rtsp_port") != uri.getPort()
                    || !hasStream(c, "videoPath", uri.getRawPath())) continue;
            String[] user = uri.getUserInfo() == null ? new String[] {"", ""} : uri.getUserInfo().split(":", 2);
            if (!credentials(c, user[0], user.length > 1 ? user[1] : "")) {
                out[1] = 1;
                return -2;
            }
            out[0] = "H264".equals(c.getString("codec")) ? 1 : 0;
            return 0;
        }
        return -1;
    }

    /** The JPEG that the camera at that snapshot URL serves, read from disk on each call. */
    static byte[] snapshot(int id, String url, String user, String password) throws Exception {
        if (url == null) return null;
        URI uri = new URI(url);
        for (int i = 0; i < cameras.length(); i++) {
            JSONObject c = cameras.getJSONObject(i);
            if (c.getString("ip").equals(uri.getHost()) && c.getInt("snapshot_port") == uri.getPort()
                    && hasStream(c, "snapshotPath", uri.getRawPath()) && credentials(c, user, password)) {
                File jpeg = new File(dataDir, c.getString("snapshot"));
                return jpeg.exists() ? Files.readAllBytes(jpeg.toPath()) : null;
            }
        }
        return null;
    }

    private static boolean hasStream(JSONObject camera, String key, String path) throws Exception {
        JSONArray streams = camera.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            if (streams.getJSONObject(i).getString(key).equals(path)) return true;
        }
        return false;
    }
}
