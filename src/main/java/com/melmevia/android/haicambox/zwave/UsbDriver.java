package com.melmevia.android.haicambox.zwave;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.melmevia.android.haicambox.jna.Func;
import com.melmevia.android.haicambox.ui.AppController;

/**
 * The Z-Wave USB stick: start() asks permission for the attached USB devices and listens for the
 * answer, postStart() starts the native Z-Wave side, stop() undoes start().
 */
public class UsbDriver {
    private static UsbDriver instance;

    private final Context context;
    private boolean listening;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            Log.i("UsbDriver", "USB permission " + (granted ? "granted" : "denied") + " for " + device);
        }
    };

    private UsbDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UsbDriver getInstance(Context context) {
        if (instance == null) {
            instance = new UsbDriver(context);
        }
        return instance;
    }

    public void start() {
        if (!listening) {
            context.registerReceiver(permissionReceiver, new IntentFilter(AppController.usbPermissionAction));
            listening = true;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(AppController.usbPermissionAction).setPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!usbManager.hasPermission(device)) {
                usbManager.requestPermission(device, permissionIntent);
            }
        }
    }

    public void postStart() {
        Func.JNA_start_zwave();
    }

    public void stop() {
        if (listening) {
            context.unregisterReceiver(permissionReceiver);
            listening = false;
        }
    }
}
