/*
 * Maps a numeric strategy id to a newly built splash Animation, creating a new strategy object on
 * every call.
 */
package com.melmevia.android.haicambox.splash.animation;

import android.view.animation.Animation;

public class AnimationFactory {
    public static Animation create(int strategyId, AnimationStrategy.AnimationConfig config) {
        // Only id 2 gives fade-plus-scale; 0, 1 and any other value fall back to a plain fade-out.
        switch (strategyId) {
            case 0:
                return new FadeOutStrategy().createAnimation(config);
            case 1:
                return new FadeOutStrategy().createAnimation(config);
            case 2:
                return new FadeScaleStrategy().createAnimation(config);
            default:
                return new FadeOutStrategy().createAnimation(config);
        }
    }
}
