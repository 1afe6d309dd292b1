package com.melmevia.android.haicambox;

import android.app.Application;

import com.melmevia.android.haicambox.model.Camera;
import com.melmevia.android.haicambox.services.CameraList;
import com.melmevia.android.haicambox.standalone.Haicam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's starts: the app as Android launches it (its Application, then MainActivity from the
 * launcher intent), or standalone.Haicam.main in a process without MainApplication; the main
 * looper runs for -Dseconds (default 20) and the log is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    static final long SECONDS = Long.getLong("seconds", 20);

    @Test
    public void app() throws Exception {
        ShadowLog.stream = System.out;
        Host.launch();
        Host.runUntil(() -> false, SECONDS * 1000);
    }

    @Test
    @Config(application = Application.class)
    public void standalone() throws Exception {
        ShadowLog.stream = System.out;
        Thread main = new Thread(() -> Haicam.main(new String[0]), "main-standalone");
        main.setDaemon(true);
        main.start();
        Host.runUntil(() -> false, SECONDS * 1000);
        for (Camera camera : CameraList.getInstance().getCameras()) {
            System.out.println("camera " + camera.id + ": " + camera.getDisplayName() + " " + camera.getVideoUrl());
        }
    }
}
