/*
 * Persists whether the service is started or stopped under one key so it can be read back at
 * runtime. Both accessors open the store through getPrefs, the same file SilentAudioPlayer and
 * StartReceiver open.
 */
package com.melmevia.android.haicambox.endless;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

/**
 * Save Service State to later check it again at runtime
 * and react to it.
 */
public final class ServiceStatePrefs {

    private static final SharedPreferences getPrefs(Context context) {
        SharedPreferences prefs;

        // From API 24 the device-protected store is readable before the user unlocks the device
        // after boot; older versions use the default preferences.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {   Context ctx = context.getApplicationContext().createDeviceProtectedStorageContext();
            prefs = ctx.getSharedPreferences("haicambox-preferences", Context.MODE_PRIVATE);
        }
        else
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }

        return prefs;
    }

    public static final void setState(Context context, ServiceState state) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("HAICAM_SERVICE_STATE", state.name());
        // apply writes to disk in the background and returns at once.
        editor.apply();
    }

    public static final ServiceState getState(Context context) {
        SharedPreferences prefs = ServiceStatePrefs.getPrefs(context);
        // With no stored value the result is STOPPED; a stored string that is not a ServiceState
        // name makes valueOf throw IllegalArgumentException.
        String stateString = prefs.getString("HAICAM_SERVICE_STATE", ServiceState.STOPPED.name());
        return stateString == null ? ServiceState.STOPPED : ServiceState.valueOf(stateString);
    }

}
