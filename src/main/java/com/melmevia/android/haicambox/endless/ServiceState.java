package com.melmevia.android.haicambox.endless;

/**
 * Describes the state of our endless service.
 */
public enum ServiceState {
    /**
     * Saved by name() in preferences; renaming a constant makes valueOf fail for a state already
     * saved.
     */
    STARTED, STOPPED,
}
