/*
 * Combines a fade-out and a zoom into one AnimationSet so the splash fades while it grows; both
 * children get the same duration, so they start and end together.
 */
package com.melmevia.android.haicambox.splash.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class FadeScaleStrategy implements AnimationStrategy {
    public Animation createAnimation(AnimationConfig config) {
        // Passing true makes both children share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(createFadeAnimation(config));
        animationSet.addAnimation(createScaleAnimation(config));
        return animationSet;
    }

    private Animation createFadeAnimation(AnimationConfig config) {
        AlphaAnimation fadeAnim = new AlphaAnimation(1f, 0f);
        fadeAnim.setDuration(config.duration);
        return fadeAnim;
    }

    private Animation createScaleAnimation(AnimationConfig config) {
        // Grows from 1x to 1.5x on both axes, pivoting at half the view's width and 65% of its
        // height, so the zoom centres a little below the middle.
        ScaleAnimation scaleAnim = new ScaleAnimation(
            1f, 1.5f, 1f, 1.5f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.65f);
        scaleAnim.setDuration(config.duration);
        return scaleAnim;
    }
}
