/*
 * Declares the native entry points the Java side calls into: start-up, camera preview and playback
 * control, frame delivery, event pulling, network setup, Wi-Fi status, RTSP probing and snapshot
 * fetching. Every method is static native, so nothing here holds state. Results come back as
 * return values or through the JNA by-reference arguments, which the caller reads after the call
 * returns.
 */
package com.melmevia.android.haicambox.jna;

import com.sun.jna.JNIEnv;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;

public class Func {

	/**
	 * JNIEnv is JNA's marker type, which makes JNA pass the current JNI environment pointer to the
	 * native function in that position.
	 */
	public static native void JNA_haicam_app_activity_start( JNIEnv env, int pid);
	public static native void JNA_video_surface_ready();
	public static native void JNA_start_haicam_core_service( JNIEnv env, String dataPath);
	public static native void JNA_start_zwave();

	public static native void JNA_camera_previews(int previews_per_camera, int total_previews);
	public static native void JNA_camera_online(int camera_id, long camera_uuid);
	public static native void JNA_camera_offline(int camera_id, long camera_uuid);
	public static native void JNA_camera_play(int camera_id, String camera_uuid);
	public static native void JNA_camera_pause(int camera_id);
	public static native void JNA_camera_stop(int camera_id);
	public static native void JNA_camera_next(int camera_id, int timelapse);
	public static native void JNA_camera_timelapse(int camera_id, int timelapse);
	public static native void JNA_new_frame_from_camera(int camera_id, ByteBuffer buffer, int length, boolean key_frame);
	public static native void JNA_send_message_to_service(String s);

	public static native long JNA_last_seen_camera(int camera_id);

	/**
	 * CameraList's pull loop and MotionPullManager call this again for each camera with a positive
	 * id whose eventType is 0.
	 */
	public static native void JNA_start_pull_events(int camera_id, String camera_uuid, String host, int port, String username, String password);
	public static native void JNA_stop_pull_events(int camera_id, String camera_uuid);

	public static native int JNA_setIPAddress(String interfaceName,  int index,  String ipAddr, String gwAddr, String netmask,  String macAddr,  int flag);

	public static native int JNA_get_wifi_status();

    /**
     * codec and authRequired are out parameters, read from the references after the call returns,
     * alongside the int result.
     */
    public static native int JNA_test_rtsp_stream(
            String rtspUrl,
            IntByReference codec, IntByReference authRequired);

    /**
     * Returns the byte count of imageData, 0 when there is no image. buffer is the handle that the
     * caller passes back on its next call. imageData, imageFormat, imageWidth and imageHeight are
     * filled in through the by-reference arguments and are read after the call returns.
     */
    public static native int JNA_get_snapshot_data(
            int camera_id,
            String snapshot_url,
            String username,
            String password,
            PointerByReference buffer, PointerByReference imageData, IntByReference imageFormat, IntByReference imageWidth, IntByReference imageHeight);

    public static native void JNA_free(Pointer p);

}
