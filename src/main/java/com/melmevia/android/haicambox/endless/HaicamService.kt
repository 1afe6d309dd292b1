/*
 * Runs a long-lived Android service that starts the USB driver and the Haicam engine, holds a
 * partial wake lock, plays silent audio and logs a heartbeat every 10 seconds while running.
 * onStartCommand fills appWritablePath and then routes START and STOP actions to startService and
 * stopService; a null intent starts the service directly. The volatile running flag blocks a
 * second start and ends the heartbeat loop, and both stopService and onDestroy release the same
 * resources and record STOPPED in ServiceStatePrefs. Bound clients use the binder to pull cached
 * snapshot chunks in slices and to toggle silent audio, and onTaskRemoved schedules a restart one
 * second later.
 */
package com.melmevia.android.haicambox.endless

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.widget.Toast
import com.melmevia.android.haicambox.services.MotionPullManager
import com.melmevia.android.haicambox.standalone.Haicam
import com.melmevia.android.haicambox.ui.AppController
import com.melmevia.android.haicambox.zwave.UsbDriver
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HaicamService : Service() {

    /**
     * Set in startService and released in stopService or onDestroy; it stays null until the first
     * start.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    @Volatile
    private var running: Boolean = false

    /**
     * Taken from the intent extra, or from AppController.dataPath when that extra is absent,
     * before Haicam.getInstance receives it.
     */
    private var appWritablePath: String? = null
    private var usbDriver: UsbDriver? = null

    /**
     * On API 26+ the channel must exist before anything is posted on it, and its id must equal the
     * id given to Notification.Builder below. Creating an existing channel again does not
     * duplicate it.
     */
    private fun createNotification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(
                "HAICAM ENCRYPT HUB SERVICE CHANNEL",
                "Haicam Encryption Hub notifications channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.description = "Haicam Service channel"
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern = longArrayOf(
                100,
                200,
                300,
                400,
                500,
                400,
                300,
                200,
                400
            )
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val pendingIntent = Intent(
            this,
            AppController.mainActivityClass
        ).let {
            PendingIntent.getActivity(this, 0, it, 0)
        }
        // Before API 26 there are no channels, so the priority set below decides how the
        // notification is shown.
        val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, "HAICAM ENCRYPT HUB SERVICE CHANNEL")
        else Notification.Builder(this)

        return builder
            .setContentTitle("Haicam Service")
            .setContentText("Haicam Encryption Hub service is running")
            .setContentIntent(pendingIntent)
            .setSmallIcon(AppController.iconRes)
            .setTicker("Haicam")
            .setPriority(Notification.PRIORITY_HIGH)
            .build()
    }

    /**
     * The running check makes repeated START intents no-ops, so the driver, engine and wake lock
     * are never set up twice.
     */
    private fun startService() {
        if (running) return
        Logger.log("Starting the foreground service task")
        running = true
        AppController.serviceRunning = true
        ServiceStatePrefs.setState(this, ServiceState.STARTED)
        usbDriver = UsbDriver.getInstance(this)
        usbDriver?.start()

        Haicam.debug = AppController.debugMode
        Haicam.getInstance(appWritablePath).start()

        // postStart runs on a plain thread six seconds later so the main thread is not blocked; it
        // is skipped if usbDriver is still null.
        thread {
            Thread.sleep(6 * 1000)
            usbDriver?.postStart()
        }

        // A failure in audio playback is logged but does not abort the rest of startup.
        try {
            SilentAudioPlayer.getInstance(applicationContext).play()
        } catch (e: Exception) {
            Logger.log("startPlayMusic Exception")
            e.printStackTrace()
        }

        // keep the CPU running while the service loop is active
        val wakeLock =
            (getSystemService(Context.POWER_SERVICE) as PowerManager).run {
                // The lock is acquired without a timeout, so it stays held until it is released
                // during shutdown.
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EndlessService::lock").apply {
                    acquire()
                }
            }
        this.wakeLock = wakeLock

        // The loop checks running only once per 10-second pass, so it can end up to 10 seconds
        // after shutdown. Each ping runs as its own child coroutine, so a slow log write does not
        // delay the next pass.
        GlobalScope.launch(Dispatchers.IO) {
            while (running) {
                launch(Dispatchers.IO) {
                    logPing()
                }
                delay(1000 * 10)
            }
            Logger.log("End of the loop for the service")
        }
    }

    private fun logPing() {
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe and pings run on IO threads. The output holds the date, the time with
        // milliseconds and a numeric zone offset such as +0100.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        val currentDateandTime = sdf.format(Date())
        Logger.log("haicam ping: $currentDateandTime")
    }

    // restart the service shortly after its task has been removed
    override fun onTaskRemoved(rootIntent: Intent) {
        // The START action makes onStartCommand route the restarted service to startService.
        val restartServiceIntent = Intent(applicationContext, HaicamService::class.java).also {
            it.setPackage(packageName)
            it.action = ServiceAction.START.name
        }
        // ELAPSED_REALTIME does not wake a sleeping device, so the restart can be delayed until
        // the device is next awake.
        val restartServicePendingIntent: PendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT)
        val alarmService: AlarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmService.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 1000,
            restartServicePendingIntent
        )
    }

    /**
     * If any step in the try throws, the later steps in it are skipped, but the flags and the
     * STOPPED state are still written. stopSelf only requests destruction, and onDestroy runs
     * later with running already false, so it skips its own cleanup and the process exit.
     */
    private fun stopService() {
        Logger.log("Stopping the foreground service")
        Toast.makeText(this, "Service stopping", Toast.LENGTH_SHORT).show()
        try {
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                }
            }
            if (AppController.useForeground)
                stopForeground(true)
            if (usbDriver != null)
                usbDriver!!.stop()
            SilentAudioPlayer.getInstance(applicationContext).stop()
            stopSelf()
        } catch (e: Exception) {
            Logger.log("Service stopped without being started: ${e.message}")
        }
        running = false
        AppController.serviceRunning = false
        ServiceStatePrefs.setState(this, ServiceState.STOPPED)
    }

    /**
     * The cleanup here runs only when the service is destroyed while still running, that is
     * without stopService. exitProcess then ends the whole process, including the engine and any
     * threads.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger.log("The service has been destroyed")
        if (running) {
            running = false
            AppController.serviceRunning = false
            try {
                wakeLock?.let {
                    if (it.isHeld) {
                        it.release()
                    }
                }
                if (AppController.useForeground)
                    stopForeground(true)
                if (usbDriver != null)
                    usbDriver!!.stop()
                SilentAudioPlayer.getInstance(applicationContext).stop()
            } catch (e: Exception) {
                Logger.log("Service stopped without being started: ${e.message}")
            }
            ServiceStatePrefs.setState(this, ServiceState.STOPPED)
            exitProcess(0)
        }
    }


    /**
     * Entering the foreground here happens before any onStartCommand call; the notification id
     * must be non-zero.
     */
    override fun onCreate() {
        super.onCreate()
        Logger.log("The service has been created")
        if (AppController.useForeground) {
            val notification = createNotification()
            startForeground(1, notification)
        }
    }

    /**
     * Every client receives the same binder, so all of them share its chunk cursor.
     */
    override fun onBind(intent: Intent): RemoteHaicamService.Stub? {
        Logger.log("Some component want to bind with the service")
        return binder
    }
    /**
     * A null intent arrives when the system restarts this sticky service after killing it, so no
     * action or path extra is available.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.log("The service onStartCommand executed with startId: $startId");
        if (intent != null) {
            val action = intent.action
            Logger.log("The service is using an intent with action $action");
            appWritablePath = intent.getStringExtra("appWritablePath");
            if (appWritablePath == null) {
                Logger.log("The service is started before activity started")
                AppController.init(applicationContext)
                appWritablePath = AppController.dataPath
            }
            when (action) {
                ServiceAction.START.name -> startService()
                ServiceAction.STOP.name -> stopService()
                else -> Logger.log( "This should never happen. No action in the received intent")
            }
        } else {
            Logger.log("Service is started before activity started (after crash)")
            AppController.init(applicationContext)
            appWritablePath = AppController.dataPath
            startService()
        }
        // by returning this we make sure the service is restarted if the system kills the service
        return START_STICKY
    }

    /**
     * A requestedId of 0 means no chunk is loaded. chunkData and chunkOffset form the read cursor
     * into the loaded chunk.
     */
    private val binder: RemoteHaicamService.Stub = object : RemoteHaicamService.Stub() {

        private var requestedId: Int = 0
        private var chunkData: ByteArray? = null
        private var chunkOffset:Int = 0

        // a negative id loads a new chunk; its data is then handed out in slices of at most 512 KiB
        override fun getFrame(id: Int): ByteArray? {
            var i = id
            // The id is negated to get the real chunk id, and the cursor restarts at 0. An id that
            // is not in the cache resets the state and returns null at once.
            if (i < 0) {
                i *= -1
                requestedId = i
                chunkData = getChunk(i)
                chunkOffset = 0
                if (chunkData == null) {
                    requestedId = 0
                    return null
                }
            }
            // A positive id that differs from the loaded chunk, or a call with no chunk loaded,
            // discards the cursor and returns null.
            if ((requestedId != 0 && i != requestedId) || chunkData == null) {
                requestedId = 0
                chunkOffset = 0
                chunkData = null
                return null
            }
            // A null return once every byte has been handed out tells the caller the chunk is
            // finished and clears the state.
            if (chunkData!!.size - chunkOffset <= 0) {
                requestedId = 0
                chunkOffset = 0
                chunkData = null
                return null
            }
            // For example, with a 1,200,000-byte chunk, getFrame(-7) returns bytes 0 to 524287 and
            // the first getFrame(7) returns 524288 to 1048575. The second getFrame(7) returns the
            // last 151,424 bytes, and the next call returns null.
            return if (chunkData!!.size - chunkOffset <= 524288) {
                val slice = chunkData!!.copyOfRange(chunkOffset, chunkData!!.size)
                chunkOffset = chunkData!!.size
                slice
            } else {
                val slice = chunkData!!.copyOfRange(chunkOffset, chunkOffset + 524288)
                chunkOffset += 524288
                slice
            }
        }

        // These binder calls only control silent audio and do not stop or start the service
        // itself.
        override fun stop() {
            stopSilentAudio()
        }

        override fun start() {
            startSilentAudio()
        }

    }
    /**
     * Exceptions are logged and swallowed, so binder calls never fail because of audio.
     */
    fun startSilentAudio() {
        try {
            SilentAudioPlayer.getInstance(applicationContext).play()
        } catch (e: Exception) {
            Logger.log("startSilentAudio Exception")
            e.printStackTrace()
        }
    }

    fun stopSilentAudio() {
        try {
            SilentAudioPlayer.getInstance(applicationContext).stop()
        } catch (e: Exception) {
            Logger.log("stopSilentAudio Exception")
            e.printStackTrace()
        }
    }

    /**
     * A null result makes getFrame report no data for that id.
     */
    fun getChunk(chunkId: Int): ByteArray? {
        return MotionPullManager.snapshotCache.get(chunkId)
    }
}
