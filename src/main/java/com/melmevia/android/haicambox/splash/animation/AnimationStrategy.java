/*
 * Holds the animation duration that the strategies in this package read.
 */
package com.melmevia.android.haicambox.splash.animation;

public interface AnimationStrategy {
    class AnimationConfig {
        int duration;

        public AnimationConfig(int duration) {
            this.duration = duration;
        }
    }
}
