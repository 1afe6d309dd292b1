/*
 * Builds a fade from fully opaque to fully transparent that lasts the configured duration, in
 * milliseconds as Android animations use.
 */
package com.melmevia.android.haicambox.splash.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class FadeOutStrategy implements AnimationStrategy {
    public Animation createAnimation(AnimationConfig config) {
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(config.duration);
        return fadeOut;
    }
}
