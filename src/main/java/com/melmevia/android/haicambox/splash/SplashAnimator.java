package com.melmevia.android.haicambox.splash;

import android.app.Activity;
import android.view.animation.Animation;

import com.melmevia.android.haicambox.splash.animation.AnimationFactory;
import com.melmevia.android.haicambox.splash.animation.AnimationStrategy;

import java.lang.ref.WeakReference;

/**
 * A singleton helper class that handles {@link SplashDialog}
 * to animate the splash view.
 *
 */
public class SplashAnimator implements Animation.AnimationListener {
    /**
     * A weak reference, so the singleton does not keep the dialog, and through it the activity,
     * alive.
     */
    private WeakReference<SplashDialog> dialogRef;

    /**
     * Class initialization creates the instance once, on the first getInstance call, without
     * explicit locking.
     */
    private static final class InstanceHolder {
        private static final SplashAnimator INSTANCE = new SplashAnimator();
    }

    /**
     * Initiates an animation on the given views.
     *
     * @param animation {@link Animation}
     */
    private void playAnimation(Animation animation) {
        // The animation plays only while the dialog exists and is showing. Otherwise nothing runs,
        // and this path never dismisses the dialog.
        if (dialogRef != null &&
                dialogRef.get() != null &&
                dialogRef.get().isShowing()) {
            animation.setAnimationListener(this);
            dialogRef.get().getContentView().startAnimation(animation);
        }
    }

    public static SplashAnimator getInstance() {
        return SplashAnimator.InstanceHolder.INSTANCE;
    }

    /**
     * Initiates an animation on the specified 1 of 3 animation types.
     *
     * @param animationType
     * <ul>
     *     <li>none = 0</li>
     *     <li>fade = 1</li>
     *     <li>scale = 2</li>
     * </ul>
     */
    private void playTransition(
            int animationType,
            int duration) {
        Animation animation =
                AnimationFactory.create(animationType,
                        new AnimationStrategy.AnimationConfig(duration));
        playAnimation(animation);
    }

    /**
     * Dismisses the splash dialog.
     */
    public void dismiss() {
        if (dialogRef != null &&
                dialogRef.get() != null) {
            dialogRef.get().dismiss();
            // Cleared so later calls find no dialog and do nothing.
            dialogRef.clear();
        }
    }

    /**
     * Shows the splash dialog with a reference to {@link Activity}.
     *
     * @param activity {@link Activity}
     */
    public void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        SplashDialog dialog = new SplashDialog(activity);
        this.dialogRef = new WeakReference<>(dialog);
        // The dialog is built on the calling thread, but show is posted to the UI thread.
        activity.runOnUiThread(dialog::show);
    }

    /**
     * Initiates an animation on the specified one of 3 animation types.
     *
     * @param activity {@link Activity}
     * @param animationType
     * <ul>
     *     <li>none = 0</li>
     *     <li>fade = 1</li>
     *     <li>scale = 2</li>
     * </ul>
     */
    public void showWithAnimation(Activity activity,
                                  int animationType,
                                  int duration) {
        if (activity == null) {
            return;
        }

        // Runs the code on activity's UI thread in case where
        // the thread that runs in background needs to run
        // the animation code.
        activity.runOnUiThread(
                () -> playTransition(animationType, duration));
    }

    // region: AnimationListener

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Dismissal is posted to the view, so it runs after this callback has returned.
        dialogRef.get().getContentView().post(this::dismiss);
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    // endregion
}
