/*
 * Lazily creates one instance and, on first creation, starts background threads that run commands
 * through a root shell. In debug mode one thread appends logcat output to a file under the app's
 * writable path and restarts the capture whenever it ends. The other checks the process list for
 * libhaicam-watch every second and launches the bundled binary until it appears. It then waits 30
 * seconds and checks again. invoke lets the instance act as a dynamic proxy handler: each call
 * briefly takes this instance's monitor and returns null.
 */
package com.melmevia.android.haicambox.services;

import android.os.Build;

import com.melmevia.android.haicambox.util.FileUtils;
import com.melmevia.android.haicambox.standalone.Haicam;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * This class takes care of fundamental service: starting and resuming
 * haicam-watch
 */
public class HaicamWatchdog implements InvocationHandler {
    /**
     * The threads are started only in the branch that creates this instance, so later calls just
     * return it.
     */
    private static HaicamWatchdog ourInstance = null;

    public static HaicamWatchdog getInstance() {
        if (ourInstance == null) {
            ourInstance = new HaicamWatchdog();

            if (Haicam.debug) {
                Thread logcat = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Restarts the capture after logcat's output ends or an exception occurs.
                        // The file is opened in append mode, so earlier output is kept.
                        while (true) {
                            File logFile = new File(Haicam.appWritablePath + "logcat.log");
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(logFile, true);
                                byte[] buffer = new byte[1024];
                                int read;
                                InputStream stdout = null;

                                try {
                                    Process p = Runtime.getRuntime().exec("su");
                                    DataOutputStream os = new DataOutputStream(p.getOutputStream());
                                    os.writeBytes("logcat\n");
                                    os.flush();

                                    stdout = p.getInputStream();
                                    InputStream errout = p.getErrorStream();

                                    // Standard error goes to FileUtils.drainStream, so only
                                    // standard output reaches the log file.
                                    FileUtils.drainStream(errout);

                                    // Copies in chunks of up to 1024 bytes until the logcat stream
                                    // ends.
                                    while (-1 != (read = stdout.read(buffer))) {
                                        out.write(buffer, 0, read);
                                    }
                                }
                                finally {
                                    if (stdout != null) try {
                                        stdout.close();
                                    }
                                    catch (IOException ignored) {
                                    }

                                    try {
                                        out.flush();
                                        out.close();
                                    } catch (IOException e) {
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
                logcat.setName("logcatT");
                logcat.start();
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // After the daemon is found or any exception occurs, this waits 30 s and
                    // starts the checks again.
                    while (true) {
                        try {
                            // Re-check every second until the daemon shows up in the process list.
                            while (true) {
                                StringBuilder log = new StringBuilder();

                                Process process = Runtime.getRuntime().exec("su");
                                DataOutputStream os = new DataOutputStream(process.getOutputStream());
                                os.writeBytes("ps -A|grep libhaicam-watch\n");
                                // The exit command ends the shell after the command, so readLine
                                // reaches the end of the output.
                                os.writeBytes("exit\n");
                                os.flush();

                                FileUtils.drainStream(process.getErrorStream());

                                BufferedReader reader = new BufferedReader(
                                        new InputStreamReader(process.getInputStream()));

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    log.append(line + "\n");
                                }

                                // Process.waitFor with a timeout exists only from API 26. Newer
                                // devices wait at most 3 s, while older ones wait without a limit.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    process.waitFor(3000, TimeUnit.MILLISECONDS);
                                else
                                    process.waitFor();

                                os.close();

                                // Any output line containing the name counts as the daemon
                                // running, and the inner loop ends.
                                if (log.toString().contains("libhaicam-watch")) {
                                    break;
                                }

                                process = Runtime.getRuntime().exec("su");
                                os = new DataOutputStream(process.getOutputStream());
                                // The || runs the binary only when grep finds no match, so a
                                // daemon that started since the first check is not launched a
                                // second time.
                                os.writeBytes("(ps -A|grep libhaicam-watch) || /data/data/com.melmevia.android.haicambox/lib/libhaicam-watch.so\n");
                                os.writeBytes("exit\n");
                                os.flush();

                                // Both output streams are drained before the wait.
                                FileUtils.drainStream(process.getInputStream());
                                FileUtils.drainStream(process.getErrorStream());

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    process.waitFor(3000, TimeUnit.MILLISECONDS);
                                else
                                    process.waitFor();

                                os.close();

                                // A one-second pause before the next check.
                                Thread.sleep(1000);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            Thread.sleep(30000);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }).start();
        }

        return ourInstance;
    }

    private HaicamWatchdog() {

    }

    /**
     * Returns only after it can take this instance's monitor, so it waits while another thread
     * holds that lock.
     */
    public void sync() {
        synchronized (this) { /* empty */ }
    }

    @Override
    public Object invoke(Object o, Method method, Object[] args) {
        sync();
        return null;
    }
}
