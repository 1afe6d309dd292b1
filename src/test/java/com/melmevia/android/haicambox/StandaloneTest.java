/*
 * Runs standalone Haicam.main on its own thread in a process whose application is a plain
 * Application, so MainApplication is never started. It then waits for the service to be ready, for
 * camera 1 to appear in CameraList and for hub id 11, with 15000 passed as the budget.
 */
package com.melmevia.android.haicambox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melmevia.android.haicambox.model.Hub;
import com.melmevia.android.haicambox.services.CameraList;
import com.melmevia.android.haicambox.standalone.Haicam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** standalone.Haicam.main in a process without MainApplication. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandaloneTest {
    @Test
    public void mainStartsTheCoreAndItsAnswersFillTheCameraList() throws Exception {
        assertFalse(MainApplication.started);
        Thread main = new Thread(() -> Haicam.main(new String[0]), "standalone-main");
        // A daemon thread, so that main still running does not keep the JVM alive after the test.
        main.setDaemon(true);
        main.start();
        assertTrue(Host.runUntil(() -> Haicam.isServiceReady && CameraList.getInstance().findCameraById(1) != null
                && Hub.getInstance().hubId == 11, 15000));
    }
}
