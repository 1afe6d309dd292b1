package com.melmevia.android.haicambox.endless;

/**
 * Dummy logger that discards all messages.
 */
public final class Logger {
    /**
     * Discards msg. Callers still build the argument string before the call.
     */
    public static final void log(String msg) {
    }
}
