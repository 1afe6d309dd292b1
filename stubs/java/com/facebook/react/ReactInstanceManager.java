/*
 * Stand-in for React Native (react-android), which is not served here and whose JS engine is
 * Android-native: the real class and member names, only those the app calls, doing the host's part.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
    private final ReactApplicationContext context;

    ReactInstanceManager(Application application, List<ReactPackage> packages, String jsMainModule) {
        context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            context.addModules(reactPackage.createNativeModules(context));
        }
        Log.i("ReactNative", "Loaded " + jsMainModule + " with " + packages.size() + " packages");
    }

    public ReactContext getCurrentReactContext() {
        return context;
    }

    public void onHostResume(Activity activity) {
        context.onHostResume(activity);
    }

    public void onHostPause(Activity activity) {
        context.onHostPause();
    }

    public void onHostDestroy(Activity activity) {
        context.onHostDestroy(activity);
    }
}
