/*
 * Stand-in for React Native (react-android), which is not served here and whose JS engine is
 * Android-native: the real class and member names, only those the app calls, doing the host's part.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> modules = new ConcurrentHashMap<>();
    private final List<LifecycleEventListener> listeners = new CopyOnWriteArrayList<>();
    /** What modules emitted to JS, in order: {eventName, data}. */
    public final List<Object[]> emitted = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void addModules(List<NativeModule> created) {
        for (NativeModule module : created) {
            modules.put(module.getName(), module);
        }
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : modules.values()) {
            if (moduleInterface.isInstance(module)) return moduleInterface.cast(module);
        }
        return null;
    }

    public NativeModule getNativeModule(String moduleName) {
        return modules.get(moduleName);
    }

    /**
     * Whatever interface is asked for, this stub returns a device event emitter that only logs
     * each event and appends it to emitted. React Native instead delivers the emitted event to the
     * JS side.
     */
    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
            Log.i("ReactNativeJS", eventName + " " + data);
            emitted.add(new Object[] {eventName, data});
        };
        return (T) emitter;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        listeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : listeners) listener.onHostResume();
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : listeners) listener.onHostPause();
    }

    public void onHostDestroy(Activity activity) {
        if (currentActivity != activity) return;
        for (LifecycleEventListener listener : listeners) listener.onHostDestroy();
        currentActivity = null;
    }
}
