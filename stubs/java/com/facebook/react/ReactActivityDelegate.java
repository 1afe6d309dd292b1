/*
 * Stand-in for React Native (react-android), which is not served here and whose JS engine is
 * Android-native: the real class and member names, only those the app calls, doing the host's part.
 */
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(activity);
    }

    ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    void onCreate() {
        ReactRootView rootView = createRootView();
        rootView.startReactApplication(getReactInstanceManager(), mainComponentName);
        activity.setContentView(rootView);
    }
}
