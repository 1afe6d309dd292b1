package com.melmevia.android.haicambox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.melmevia.android.haicambox.endless.HaicamService;
import com.melmevia.android.haicambox.endless.SilentAudioPlayer;
import com.melmevia.android.haicambox.ui.AppController;
import com.melmevia.android.haicambox.ui.MainActivity;
import com.melmevia.android.haicambox.zwave.UsbDriver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Android host's part under Robolectric: launches, runs the main looper, starts what the app asks for. */
public class Host {
    public static ServiceController<HaicamService> service;
    /** The service starts the app asked for, in order. */
    public static final List<Intent> serviceStarts = new ArrayList<>();

    /**
     * A fresh process for each test: the singletons that keep a Context are dropped, and Android's
     * media framework plays any audio resource.
     */
    public static void setUp() throws Exception {
        for (Class<?> type : new Class<?>[] {SilentAudioPlayer.class, UsbDriver.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        service = null;
        serviceStarts.clear();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Launches the app as Android does, in a fresh process whose native side is already up. */
    public static ActivityController<MainActivity> launch() throws Exception {
        setUp();
        MainApplication.started = false;
        AppController.serviceReady = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Launches the app and runs it until the core has answered READY. */
    public static ActivityController<MainActivity> launchReady() throws Exception {
        ActivityController<MainActivity> controller = launch();
        if (!runUntil(() -> AppController.serviceReady, 20000)) throw new AssertionError("no READY");
        return controller;
    }

    /** Runs the main looper in real time and starts the services the app asks for, until done or timeout. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                serviceStarts.add(started);
                if (service == null) service = Robolectric.buildService(HaicamService.class, started).create();
                service.withIntent(started).startCommand(0, 1);
            }
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** Starts the activity the app asked for last. */
    public static <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!next.getComponent().getClassName().equals(type.getName())) throw new AssertionError(next.toString());
        return Robolectric.buildActivity(type, next).setup();
    }

    public static <T extends NativeModule> T module(Class<T> type) {
        return react().getNativeModule(type);
    }

    public static ReactContext react() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    /** The data of each event of that name that the modules sent to JS. */
    public static List<Object> emitted(String eventName) {
        List<Object> data = new ArrayList<>();
        for (Object[] event : react().emitted) {
            if (event[0].equals(eventName)) data.add(event[1]);
        }
        return data;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext()
                .getSharedPreferences("haicambox-preferences", Context.MODE_PRIVATE);
    }

    public static boolean silentAudioPlaying() throws Exception {
        Field player = SilentAudioPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        MediaPlayer silent = (MediaPlayer) player.get(SilentAudioPlayer.getInstance(RuntimeEnvironment.getApplication()));
        // As on a device, a call in a wrong state puts the player in its error state.
        shadowOf(silent).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        return silent.isPlaying();
    }

    /** A JS callback: keeps the arguments of its one call. */
    public static class Answer implements Callback {
        public volatile Object[] args;

        @Override
        public void invoke(Object... args) {
            if (this.args != null) throw new AssertionError("callback invoked twice");
            this.args = args;
        }

        public Object[] await(long timeoutMillis) throws InterruptedException {
            if (!runUntil(() -> args != null, timeoutMillis)) throw new AssertionError("no answer");
            return args;
        }
    }
}
