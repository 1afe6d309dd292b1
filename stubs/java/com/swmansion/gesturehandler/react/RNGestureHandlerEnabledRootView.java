/*
 * Stand-in for react-native-gesture-handler's root view (not served here): a ReactRootView of the
 * React Native stand-in.
 */
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {
    public RNGestureHandlerEnabledRootView(Context context) {
        super(context);
    }
}
