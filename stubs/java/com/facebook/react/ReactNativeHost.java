/*
 * Stand-in for React Native (react-android), which is not served here and whose JS engine is
 * Android-native: the real class and member names, only those the app calls, doing the host's part.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    /** Built once, with one context holding every module of getPackages(). */
    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages(), getJSMainModuleName());
        }
        return reactInstanceManager;
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }

    protected abstract List<ReactPackage> getPackages();

    public abstract boolean getUseDeveloperSupport();
}
