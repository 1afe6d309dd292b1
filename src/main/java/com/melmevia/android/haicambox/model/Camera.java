/*
 * Holds one camera's connection details and builds its display name and its stream and snapshot
 * URLs from them. Three factories fill a Camera from differently shaped JSON: a minimal scan
 * record, a discovery record and a server record, and each returns null if a required key is
 * missing or has the wrong type. fromServerJson compares the record's hub_id with the Hub
 * singleton. The URL getters join protocol, optional credentials, ip, port and a URL-decoded path
 * stored by the factories.
 */
package com.melmevia.android.haicambox.model;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

import com.melmevia.android.haicambox.endless.Logger;

public class Camera {
    /**
     * Stays 0 unless set from a server record.
     */
    public int id = 0;
    public String brand;
    public String model;
    public String ip;
    public String uuid;
    /**
     * Every factory sets httpPort, while the URL getters use snapshotPort and rtspPort instead.
     */
    public int httpPort = 80;
    public int port = 80;
    public int rtspPort = 554;
    public String videoPath;
    public String videoUrl;
    public String snapshotUrl;
    public String videoProtocol = "rtsp";
    public int snapshotPort = 80;
    public int hubId;
    public String name;
    public String identity = "auto";
    public String event = "auto";
    public int eventType = 0; // 2 when event is "image"
    public String username;
    public String password;
    public int status = -1;
    public long createdAt;
    public String mac;

    public Camera() {
        // Stamps the creation time in milliseconds; the JSON factories do not overwrite it.
        createdAt = System.currentTimeMillis();
    }

    public static Camera fromMinimalJson(JSONObject jsonObject) {
        try {
            Camera camera = new Camera();
            camera.brand = jsonObject.getString("brand");
            camera.mac = jsonObject.getString("mac");
            camera.ip = jsonObject.getString("ip");
            camera.httpPort = jsonObject.getInt("port");
            // The value is discarded, but reading it makes a record without a boolean "dhcp" fail
            // and return null.
            jsonObject.getBoolean("dhcp");
            return camera;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Camera fromDiscoveryJson(JSONObject jsonObject) {
        try {
            Camera camera = new Camera();
            camera.brand = jsonObject.getString("brand");
            camera.model = jsonObject.getString("model");
            camera.ip = jsonObject.getString("ip");
            camera.httpPort = jsonObject.getInt("port");
            camera.uuid = jsonObject.getString("urn");
            // Credentials are optional here; without them username and password stay null.
            if (jsonObject.has("username")) camera.username = jsonObject.getString("username");
            if (jsonObject.has("password")) camera.password = jsonObject.getString("password");
            return camera;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Camera fromServerJson(JSONObject json) {
        try {
            // A mismatch is only logged; the camera is still built with the record's own hub_id.
            if (json.getInt("hub_id") != Hub.getInstance().hubId) {
                Logger.log("createFromServer Hub.getInstance().hubId: " + Hub.getInstance().hubId);
            }

            Camera camera = new Camera();
            camera.id = json.getInt("id");
            camera.hubId = json.getInt("hub_id");
            camera.name = json.getString("name");
            camera.username = json.getString("username");
            camera.password = json.getString("password");
            camera.ip = json.getString("ip_address");
            camera.rtspPort = json.getInt("rtsp_port");
            camera.httpPort = json.getInt("http_port");
            camera.mac = json.getString("mac_address");
            Logger.log("camera.videoPort: " + camera.id + ":" + camera.rtspPort);
            // "parameters" holds a JSON object encoded as a string, so it is parsed a second time.
            JSONObject paramsJson = new JSONObject(json.getString("parameters"));

            if (paramsJson.has("hasPrivateIp") && paramsJson.has("privateIp")) {
                paramsJson.getString("privateIp");
            }
            // video_protocol, snapshot_port, uuid and hardware are required; any one missing makes
            // the whole factory return null.
            camera.videoProtocol = paramsJson.getString("video_protocol");
            camera.snapshotPort = paramsJson.getInt("snapshot_port");
            camera.uuid = paramsJson.getString("uuid");
            if (paramsJson.has("brand"))
                camera.brand = paramsJson.getString("brand");
            camera.model = paramsJson.getString("hardware");

            if (paramsJson.has("video_url")) camera.videoUrl = paramsJson.getString("video_url");
            if (paramsJson.has("identity")) camera.identity = paramsJson.getString("identity");
            if (paramsJson.has("event")) {
                camera.event = paramsJson.getString("event");
                // Only the event "image" changes eventType; any other value leaves it 0.
                if (camera.event.equals("image")) camera.eventType = 2;
            }
            // "videoAddress" is only used when no "video_url" was given
            if (paramsJson.has("videoAddress") && (camera.videoUrl == null || camera.videoUrl.length() == 0))
                camera.videoUrl = paramsJson.getString("videoAddress");

            // Only the first stream is used, and an empty array makes getJSONObject throw so the
            // factory returns null. Without "streams", the video path reuses videoUrl and
            // "snapshot_url" becomes required.
            if (paramsJson.has("streams")) {
                JSONArray streamsJson = paramsJson.getJSONArray("streams");
                JSONObject streamJson = streamsJson.getJSONObject(0);
                camera.videoPath = streamJson.getString("videoPath");
                camera.snapshotUrl = streamJson.getString("snapshotPath");
            } else {
                camera.videoPath = camera.videoUrl;
                camera.snapshotUrl = paramsJson.getString("snapshot_url");
            }

            return camera;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A set name wins and is shown as "name / ip", so name "Door" with ip "cam1" gives "Door /
     * cam1". Otherwise the non-empty brand, model and ip are joined with brand and model
     * upper-cased, so brand "ab", no model and ip "cam1" give "AB / cam1", and "Unknown" results
     * when none is set.
     */
    public String getDisplayName() {
        String name = "";
        if (this.name != null && !this.name.isEmpty()) {
            name = this.name + " / " + this.ip;
            return name;
        }
        if (brand != null && !brand.isEmpty()) {
            name += brand.toUpperCase();
        }
        if (model != null && !model.isEmpty()) {
            if (!name.isEmpty())
                name += " / ";
            name += model.toUpperCase();
        }
        if (ip != null && !ip.isEmpty()) {
            if (!name.isEmpty())
                name += " / ";
            name += ip;
        }
        if (name.isEmpty()) name = "Unknown";
        return name;
    }

    /**
     * Always plain http on snapshotPort; port 0 drops the ":port" part. The stored path is
     * URL-decoded, then "&amp;" is unescaped, so "%2Fs.cgi%3Fa%3D1%26amp%3Bb%3D2" becomes
     * "/s.cgi?a=1&b=2". The path must start with "/" because it is appended straight after host
     * and port.
     */
    public String getSnapshotUrl() {
        if (snapshotUrl == null || snapshotUrl.isEmpty()) return null;
        String url = "http://" + ip;
        if (snapshotPort != 0) url += ":" + snapshotPort;
        try {
            url += URLDecoder.decode(snapshotUrl, "UTF-8").replace("&amp;", "&");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return url;
    }

    /**
     * Same form as getVideoUrl but built from videoUrl; for a server record without "streams"
     * videoPath equals videoUrl, so both getters then return the same URL.
     */
    public String getCloudVideoUrl() {
        if (videoUrl == null || videoUrl.isEmpty()) return null;
        String url = videoProtocol + "://";
        if (!username.isEmpty()) {
            url += username + ":" + password + "@";
        }
        url += ip;
        if (rtspPort != 0) url += ":" + rtspPort;
        try {
            url += URLDecoder.decode(videoUrl, "UTF-8").replace("&amp;", "&");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return url;
    }

    public String getVideoUrl() {
        Logger.log("getVideoUrl:" + videoPath + " " + videoProtocol + " " + ip);
        if (videoPath == null || videoPath.isEmpty()) return null;
        String url = videoProtocol + "://";
        if (!username.isEmpty()) {
            url += username + ":" + password + "@";
        }
        url += ip;
        if (rtspPort != 0) url += ":" + rtspPort;
        try {
            url += URLDecoder.decode(videoPath, "UTF-8").replace("&amp;", "&");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return url;
    }

}
