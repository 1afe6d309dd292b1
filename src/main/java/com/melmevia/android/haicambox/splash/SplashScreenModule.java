/*
 * A React Native module named "SplashScreen" that exposes the splash animation codes as constants.
 * Its close method, after an optional delay, asks SplashAnimator to animate the current activity's
 * splash dialog, which is then dismissed when the animation ends.
 */
package com.melmevia.android.haicambox.splash;

import android.os.Handler;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SplashScreenModule extends ReactContextBaseJavaModule {
  public SplashScreenModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "SplashScreen";
  }

  @Override
  public Map<String, Object> getConstants() {
    // The animationType constants none 0, fade 1 and scale 2 are the codes that SplashAnimator
    // accepts.
    return Collections.unmodifiableMap(new HashMap<String, Object>() {
      {
        put("animationType", buildAnimationTypes());
      }

      private Map<String, Object> buildAnimationTypes() {
        return Collections.unmodifiableMap(new HashMap<String, Object>() {
          {
            put("none", 0);
            put("fade", 1);
            put("scale", 2);
          }
        });
      }
    });
  }

  @ReactMethod
  public void close(ReadableMap options) {
    // Without options, or for any missing key, the values stay 0, meaning no animation, zero
    // duration and no delay.
    int animationType = 0;
    int duration = 0;
    int delay = 0;

    if (options != null) {
      if (options.hasKey("animationType")) {
        animationType = options.getInt("animationType");
      }
      if (options.hasKey("duration")) {
        duration = options.getInt("duration");
      }
      if (options.hasKey("delay")) {
        delay = options.getInt("delay");
      }
    }

    // No delay without an animation
    if (animationType == 0) {
      delay = 0;
    }

    // Copies are needed because animationType and duration are reassigned, and a lambda may
    // capture only effectively final locals.
    final int finalAnimationType = animationType;
    final int finalDuration = duration;

    // The activity is looked up when the delay fires, and showWithAnimation moves to its UI
    // thread. For example, {animationType: 1, duration: 500, delay: 200} starts a 500 ms fade 200
    // ms later.
    new Handler().postDelayed(
      () -> SplashAnimator.getInstance()
        .showWithAnimation(getCurrentActivity(), finalAnimationType, finalDuration),
      delay
    );
  }
}
