/*
 * Hosts the React Native "haicamHub" screen inside a gesture-handler root view and acts as the
 * Java end for static callbacks named Java_*. onCreate shows the splash and moves the app's
 * preferences into device-protected storage on Android N and later. It then takes a Wi-Fi
 * multicast lock, logs a launch analytics event and publishes itself as
 * MainApplication.mainActivity. Java_on_service_message needs that field to post work to the UI
 * thread. Service messages are handled as in the Haicam class, but on the UI thread and with
 * AppController.serviceReady as the once-only flag.
 */
package com.melmevia.android.haicambox.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;

import androidx.annotation.Keep;

import com.melmevia.android.haicambox.MainApplication;
import com.melmevia.android.haicambox.jna.Func;
import com.melmevia.android.haicambox.services.CameraList;
import com.melmevia.android.haicambox.splash.SplashAnimator;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ReactActivity {

    /**
     * Returned as-is to callers of Java_get_video_surface; it stays null until some code assigns
     * it.
     */
    public static Surface videoSurface = null;

    @Override
    protected String getMainComponentName() {
        return "haicamHub";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new MainReactActivityDelegate(this, getMainComponentName());
    }

    /**
     * Makes the React tree render in a root view that supports the gesture handler library.
     */
    class MainReactActivityDelegate extends ReactActivityDelegate {

        public MainReactActivityDelegate(ReactActivity activity, String mainComponentName) {
            super(activity, mainComponentName);
        }

        @Override
        protected ReactRootView createRootView() {
            return new RNGestureHandlerEnabledRootView(MainActivity.this);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebroadcasts configuration changes as an "onConfigurationChanged" intent carrying the
        // new Configuration, so receivers outside this activity can react.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Use splash animation
        SplashAnimator.getInstance().show(this);

        //Preferences
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Device-protected storage can be read before the user first unlocks the device;
            // "haicambox-preferences" is moved there, then opened from that location.
            Context context = getApplicationContext().createDeviceProtectedStorageContext();
            context.moveSharedPreferencesFrom(getApplicationContext(), "haicambox-preferences");
            context.getSharedPreferences("haicambox-preferences", Context.MODE_PRIVATE);
        } else {
            // Below N there is no device-protected storage, so only the default preferences are
            // loaded.
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        // Acquired once per process, because the lock is held in a static field.
        acquireMulticastLock();

        // Model 0 logs the launch select_content event.
        Java_google_analytics(0);
        // Java_on_service_message posts through this field, so it needs onCreate to have reached
        // this line.
        MainApplication.mainActivity = this;
    }

    @Override
    protected void onDestroy() {
        // Dismisses the splash shown in onCreate before the superclass tears the activity down.
        SplashAnimator.getInstance().dismiss();
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**************
     * Static methods that handle callbacks from C/C++ modules
     **************/

    @Keep
    public static Surface Java_get_video_surface() {
        return videoSurface;
    }

    /**
     * The video size, timestamp, timebar and core-started notifications below are accepted and
     * ignored.
     */
    @Keep
    public static void Java_setVideoSizeFromCpp(int width, int height) {
    }

    @Keep
    public static void Java_camera_timestamp_feed(int ch, int timestamp) {
    }

    @Keep
    public static void Java_camera_timebar_update(int ch, int current, int total, int[] sections) {
    }

    /**
     * Builds and logs an analytics event for a model code. Code 1 logs sign_up with method
     * mobile_app and no item_id. Every other code logs select_content with content_type action and
     * an item_id picked by the switch; for example, 3 gives ANDROID_HUB_ANDROID_APP_PLAY and an
     * unlisted 9 gives ANDROID_HUB_ANDROID_VIEW.
     */
    @Keep
    public static void Java_google_analytics(int model) {
        Bundle bundle = new Bundle();
        switch (model){
            case 0:
                bundle.putString("item_id", "ANDROID_HUB_ANDROID_LAUNCH_APP");
                break;
            case 1:
                break;
            case 2:
                bundle.putString("item_id", "ANDROID_HUB_ANDROID_ADD_CAMERA");
                break;
            case 3:
                bundle.putString("item_id", "ANDROID_HUB_ANDROID_APP_PLAY");
                break;
            case 4:
                bundle.putString("item_id", "ANDROID_HUB_ANDROID_WEB_PLAY");
                break;
            default:
                bundle.putString("item_id", "ANDROID_HUB_ANDROID_VIEW");
                break;
        }
        if(1 == model){
            bundle.putString("method", "mobile_app");
            MainApplication.analytics.logEvent("sign_up", bundle);
        }else {
            bundle.putString("content_type", "action");
            MainApplication.analytics.logEvent("select_content", bundle);
        }
    }

    @Keep
    public static void Java_haicam_core_started() {
    }

    /**
     * Posted to the UI thread through MainApplication.mainActivity, so the caller returns before
     * the message is parsed and CameraList is only touched on that thread.
     */
    @Keep
    public static void Java_on_service_message(String jsonStr) {
        MainApplication.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    if(!jsonObject.has("type")) return;
                    // AppController.serviceReady makes the camera list and login requests go out
                    // only on the first READY.
                    if(jsonObject.getString("type").equals("READY") && !AppController.serviceReady) {
                        AppController.serviceReady = true;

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
                    // Any message with a non-null payload, including READY, is passed on as the
                    // raw string.
                    if(jsonObject.has("payload") && !jsonObject.isNull("payload")) {
                        CameraList.getInstance().handleServerMessage(jsonStr);
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Static so it outlives activity recreation; acquireMulticastLock only creates and acquires it
     * while it is null.
     */
    static WifiManager.MulticastLock multicastLock;
    private void acquireMulticastLock() {
        if (multicastLock == null) {
            // Uses the application context for the Wi-Fi service so the manager is not bound to
            // this activity.
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService( WIFI_SERVICE );
            multicastLock = wifi.createMulticastLock("multicastLock");
            // Reference counted: each acquire needs a matching release before the lock is actually
            // freed.
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        }
    }
}
