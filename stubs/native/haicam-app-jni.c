/*
 * Stand-in for the native core "haicam-app-jni" (cloud service, ONVIF, RTSP, recording, Z-Wave),
 * which can't be had here. jna.Func's natives are bound to this library by JNA; each function
 * hands its call on to the Java class nativecore.NativeCore in stubs/java, which plays the core
 * service and the cameras it serves. Only the snapshot buffer is native memory: the caller keeps
 * its handle between calls and frees it with JNA_free.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static jclass core;

static JNIEnv *env_now(void) {
    JavaVM *vm;
    jsize n;
    JNIEnv *env = NULL;
    if (JNI_GetCreatedJavaVMs(&vm, 1, &n) == JNI_OK && n > 0)
        (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    return env;
}

/* FindClass runs inside a Func native call, so it finds the class through Func's class loader. */
static jmethodID method(JNIEnv *env, const char *name, const char *sig) {
    if (core == NULL)
        core = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "nativecore/NativeCore"));
    return (*env)->GetStaticMethodID(env, core, name, sig);
}

static jstring str(JNIEnv *env, const char *s) {
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

static void keep(const char *call, int a, int b) {
    JNIEnv *env = env_now();
    jmethodID m = method(env, "keep", "(Ljava/lang/String;II)V");
    (*env)->CallStaticVoidMethod(env, core, m, str(env, call), a, b);
}

void JNA_haicam_app_activity_start(JNIEnv *env, int pid) {
    jmethodID m = method(env, "activityStart", "(I)V");
    (*env)->CallStaticVoidMethod(env, core, m, pid);
}

void JNA_start_haicam_core_service(JNIEnv *env, const char *dataPath) {
    jmethodID m = method(env, "startCoreService", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, core, m, str(env, dataPath));
}

void JNA_send_message_to_service(const char *s) {
    JNIEnv *env = env_now();
    jmethodID m = method(env, "sendMessage", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, core, m, str(env, s));
}

void JNA_video_surface_ready(void) { keep("video_surface_ready", 0, 0); }
void JNA_start_zwave(void) { keep("start_zwave", 0, 0); }
void JNA_camera_previews(int per_camera, int total) { keep("previews", per_camera, total); }
void JNA_camera_pause(int id) { keep("pause", id, 0); }
void JNA_camera_stop(int id) { keep("stop", id, 0); }
void JNA_camera_next(int id, int timelapse) { keep("next", id, timelapse); }
void JNA_camera_timelapse(int id, int timelapse) { keep("timelapse", id, timelapse); }

void JNA_camera_play(int id, const char *uuid) {
    JNIEnv *env = env_now();
    jmethodID m = method(env, "cameraPlay", "(ILjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, core, m, id, str(env, uuid));
}

static void online(int id, int64_t uuid, jboolean on) {
    JNIEnv *env = env_now();
    jmethodID m = method(env, "cameraOnline", "(IJZ)V");
    (*env)->CallStaticVoidMethod(env, core, m, id, (jlong) uuid, on);
}

void JNA_camera_online(int id, int64_t uuid) { online(id, uuid, JNI_TRUE); }
void JNA_camera_offline(int id, int64_t uuid) { online(id, uuid, JNI_FALSE); }

void JNA_new_frame_from_camera(int id, void *buffer, int length, int key_frame) {
    JNIEnv *env = env_now();
    jmethodID m = method(env, "newFrame", "(IIZ)V");
    (*env)->CallStaticVoidMethod(env, core, m, id, length, key_frame ? JNI_TRUE : JNI_FALSE);
}

int64_t JNA_last_seen_camera(int id) {
    JNIEnv *env = env_now();
    jmethodID m = method(env, "lastSeen", "(I)J");
    return (*env)->CallStaticLongMethod(env, core, m, id);
}

void JNA_start_pull_events(int id, const char *uuid, const char *host, int port, const char *user, const char *password) {
    JNIEnv *env = env_now();
    jmethodID m = method(env, "startPullEvents", "(ILjava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, core, m, id, str(env, uuid), str(env, host), port, str(env, user), str(env, password));
}

void JNA_stop_pull_events(int id, const char *uuid) {
    JNIEnv *env = env_now();
    jmethodID m = method(env, "stopPullEvents", "(ILjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, core, m, id, str(env, uuid));
}

/* Declared by Func but called by no Java code: this stand-in manages no interfaces or Wi-Fi. */
int JNA_setIPAddress(const char *name, int index, const char *ip, const char *gw, const char *mask, const char *mac, int flag) { return -1; }
int JNA_get_wifi_status(void) { return -1; }

/* Returns 0 when a camera answers the URL; out[0] is then its codec (> 0 for H264). */
int JNA_test_rtsp_stream(const char *url, int *codec, int *auth) {
    JNIEnv *env = env_now();
    jmethodID m = method(env, "testRtspStream", "(Ljava/lang/String;[I)I");
    jintArray out = (*env)->NewIntArray(env, 2);
    int result = (*env)->CallStaticIntMethod(env, core, m, str(env, url), out);
    jint values[2];
    (*env)->GetIntArrayRegion(env, out, 0, 2, values);
    if (codec) *codec = values[0];
    if (auth) *auth = values[1];
    return result;
}

typedef struct { size_t capacity; unsigned char data[]; } snapshot_buffer;

/* buffer: the handle kept by the caller across calls; data: where the bytes are handed out. */
int JNA_get_snapshot_data(int id, const char *url, const char *user, const char *password,
                          void **buffer, void **data, int *format, int *width, int *height) {
    JNIEnv *env = env_now();
    jmethodID m = method(env, "snapshot", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)[B");
    jbyteArray bytes = (*env)->CallStaticObjectMethod(env, core, m, id, str(env, url), str(env, user), str(env, password));
    if (bytes == NULL)
        return 0;
    jsize n = (*env)->GetArrayLength(env, bytes);
    snapshot_buffer *b = *buffer;
    if (b == NULL || b->capacity < (size_t) n) {
        b = realloc(b, sizeof(snapshot_buffer) + n);
        b->capacity = n;
        *buffer = b;
    }
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) b->data);
    *data = b->data;
    *format = 0;
    *width = 0;
    *height = 0;
    return n;
}

void JNA_free(void *p) { free(p); }
