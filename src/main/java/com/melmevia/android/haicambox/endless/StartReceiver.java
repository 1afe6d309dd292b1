/*
 * Starts the background service after the device boots unless the user has switched that off.
 * onReceive logs the stored service state, then on BOOT_COMPLETED reads "is_service" from the same
 * preference store ServiceStatePrefs uses and sends a START intent to HaicamService.
 */
package com.melmevia.android.haicambox.endless;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

/**
 * Starts with Android Boot
 */
public final class StartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("BroadcastReceiver BOOT_COMPLETED Haicam ServiceState "+ServiceState.STOPPED +" " + intent.getAction() + " "+ ServiceStatePrefs.getState(context));

        // Any other action is ignored after logging.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SharedPreferences prefs;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {   Context ctx = context.getApplicationContext().createDeviceProtectedStorageContext();
                prefs = ctx.getSharedPreferences("haicambox-preferences", Context.MODE_PRIVATE);
            }
            else
            {
                prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            }
            // A missing setting counts as on, so a fresh install starts the service on boot.
            boolean is_service = prefs.getBoolean("is_service", true);
            if (is_service) {
                Intent serviceInterface = new Intent(context, HaicamService.class);
                serviceInterface.setAction(ServiceAction.START.name());
                // From API 26 a background app must use startForegroundService, and the started
                // service then has to call startForeground shortly after or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Logger.log("Haicam Starting the service in >=26 Mode from a BroadcastReceiver");
                    context.startForegroundService(serviceInterface);
                } else {
                    Logger.log("Haicam Starting the service in < 26 Mode from a BroadcastReceiver");
                    context.startService(serviceInterface);
                }
            }
        }
    }
}
