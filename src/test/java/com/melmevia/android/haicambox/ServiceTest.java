/*
 * Robolectric tests that drive HaicamService through start intents, onTaskRemoved, its AIDL binder
 * and the boot broadcast, then check the effects on shadows and preferences. A START must put up a
 * foreground notification, hold a wake lock, listen for the USB permission action, play silent
 * audio and record STARTED, and some effects are waited for rather than asserted at once. A second
 * START must reuse the same wake lock, and STOP must undo every effect. The state that these
 * checks read is reset by Host.setUp before each test.
 */
package com.melmevia.android.haicambox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemClock;

import com.melmevia.android.haicambox.endless.HaicamService;
import com.melmevia.android.haicambox.endless.RemoteHaicamService;
import com.melmevia.android.haicambox.endless.ServiceState;
import com.melmevia.android.haicambox.endless.ServiceStatePrefs;
import com.melmevia.android.haicambox.services.MotionPullManager;
import com.melmevia.android.haicambox.ui.AppController;

import nativecore.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

/** HaicamService, its binder and StartReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Explicit intent to HaicamService carrying the action name and an appWritablePath extra taken
     * from AppController.dataPath; START and STOP are built the same way.
     */
    Intent action(String name) {
        return new Intent(app, HaicamService.class).setAction(name).putExtra("appWritablePath", AppController.dataPath);
    }

    /**
     * True while any receiver registered on the application, as Robolectric records it, has a
     * filter with the USB permission action, so it tells registration after START apart from
     * unregistration after STOP.
     */
    boolean usbListening() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction(AppController.usbPermissionAction));
    }

    @Test
    public void startRunsEverythingOnceAndStopReleasesIt() throws Exception {
        // Silent audio is enabled before the service starts, because the START checks expect it to
        // be playing.
        Host.prefs().edit().putBoolean("silent_audio", true).commit();
        // kept is a static map, so an earlier start_zwave entry would satisfy the wait below
        // without this start having made the call.
        NativeCore.kept.remove("start_zwave");
        // The service is created and then given its first start command (flags 0, startId 1).
        ServiceController<HaicamService> service = Robolectric.buildService(HaicamService.class, action("START")).create().startCommand(0, 1);

        assertEquals("HAICAM ENCRYPT HUB SERVICE CHANNEL", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(usbListening());
        assertTrue(Host.silentAudioPlaying());
        assertEquals(ServiceState.STARTED, ServiceStatePrefs.getState(app));
        // The test waits for the Z-Wave start instead of asserting it at once, with 8000 passed as
        // the budget.
        assertTrue(Host.runUntil(() -> NativeCore.kept.containsKey("start_zwave"), 8000));
        assertTrue(Host.runUntil(() -> MotionPullManager.getInstance() != null && AppController.serviceRunning, 1000));

        // A repeated START with startId 2 must not take a new lock: the latest wake lock has to be
        // the same object as before.
        service.withIntent(action("START")).startCommand(0, 2);
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());

        // STOP, with startId 3, must release each thing that START set up and stop the service
        // itself.
        service.withIntent(action("STOP")).startCommand(0, 3);
        assertFalse(lock.isHeld());
        assertFalse(usbListening());
        assertFalse(Host.silentAudioPlaying());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(ServiceState.STOPPED, ServiceStatePrefs.getState(app));
    }

    @Test
    public void removedTaskSchedulesARestartOneSecondLater() {
        // Created only, with no start command, so onTaskRemoved runs on a fresh instance.
        HaicamService service = Robolectric.buildService(HaicamService.class).create().get();
        // Read before onTaskRemoved, so the trigger must be exactly one second later: a reading of
        // 100 ms must give 1100.
        long now = SystemClock.elapsedRealtime();
        service.onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(now + 1000, alarm.getTriggerAtMs());
        // The alarm's PendingIntent holds the restart request, an explicit intent to HaicamService
        // with action START.
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(HaicamService.class.getName(), restart.getComponent().getClassName());
        assertEquals("START", restart.getAction());
    }

    @Test
    public void binderHandsOutTheSnapshotInSlicesOfAtMost512KiB() throws Exception {
        // 1200 KiB is 1228800 bytes, each set to its index cut to a byte, so a slice taken from
        // the wrong offset fails the comparison.
        byte[] frame = new byte[1200 * 1024];
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) i;
        MotionPullManager.snapshotCache.put(4242, frame);
        // Through onBind, the local Stub is what the service hands out.
        RemoteHaicamService.Stub stub = (RemoteHaicamService.Stub) Robolectric.buildService(HaicamService.class).create().get().onBind(new Intent());
        // A binder from another process: the Stub is reached only through transact, so asInterface gives a Proxy.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        // asInterface on the Stub gives the Stub itself, while on the wrapper binder it gives a
        // Proxy that marshals each call through Parcels. Both paths are checked against the same
        // cache.
        for (RemoteHaicamService binder : new RemoteHaicamService[] {RemoteHaicamService.Stub.asInterface(stub), RemoteHaicamService.Stub.asInterface(remote)}) {
            // A negative id starts from the beginning of the frame and a positive one continues,
            // in 524288-byte slices: 0 to 524288, 524288 to 1048576, then the last 184320 bytes.
            // After that comes null, and an uncached id gives null either way. The second loop
            // pass gets the first slice again for -4242, so reading a frame does not consume it.
            assertArrayEquals(Arrays.copyOfRange(frame, 0, 524288), binder.getFrame(-4242));
            assertArrayEquals(Arrays.copyOfRange(frame, 524288, 1048576), binder.getFrame(4242));
            assertArrayEquals(Arrays.copyOfRange(frame, 1048576, frame.length), binder.getFrame(4242));
            assertNull(binder.getFrame(4242));
            assertNull(binder.getFrame(-777));
            assertNull(binder.getFrame(777));
        }
        // Checks that the second binder really went through a Proxy class and not through the
        // Stub.
        assertTrue(RemoteHaicamService.Stub.asInterface(remote).getClass() != stub.getClass());

        Host.prefs().edit().putBoolean("silent_audio", true).commit();
        // Through the remote binder, start, stop and start again must turn silent audio on, off
        // and back on.
        RemoteHaicamService.Stub.asInterface(remote).start();
        assertTrue(Host.silentAudioPlaying());
        RemoteHaicamService.Stub.asInterface(remote).stop();
        assertFalse(Host.silentAudioPlaying());
        RemoteHaicamService.Stub.asInterface(remote).start();
        assertTrue(Host.silentAudioPlaying());
    }

    @Test
    public void bootStartsTheServiceUnlessAutoStartIsOff() throws Exception {
        // The boot broadcast is delivered only once the main looper is idled, and it must start
        // HaicamService with action START.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("START", started.getAction());
        assertEquals(HaicamService.class.getName(), started.getComponent().getClassName());

        // getNextStartedService has already taken the first start, so the null below reflects only
        // the broadcast sent with is_service off.
        Host.prefs().edit().putBoolean("is_service", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
