/*
 * Polls one camera for snapshots on its own thread, tracks whether the camera is online and
 * reports changes to native code, and detects motion by comparing grayscale 320x180 frames about
 * two seconds apart. The constructor starts the thread, and run calls fetchSnapshot in a loop
 * until stop clears running; it then frees the native pointer that is carried from one fetch to
 * the next. Each successful fetch may update MotionPullManager's snapshot cache. Frames go to
 * native code only while motion was seen in the last five seconds.
 */
package com.melmevia.android.haicambox.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.melmevia.android.haicambox.model.Camera;
import com.melmevia.android.haicambox.jna.Func;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class CameraStreamWorker implements Runnable {
    Camera camera;
    Pointer    dataPointer;
    /**
     * Read by the polling loop and cleared by stop from another thread; volatile makes that change
     * visible to the loop.
     */
    volatile boolean running = false;
    boolean online;
    /**
     * Time in milliseconds of the last successful fetch, 0 until the first one.
     */
    long lastSeenTime;
    long lastMotionTime;
    /**
     * A sliding window of grayscale frames. Every frame is queued, and once the oldest is at least
     * 2000 ms old it is removed and compared with the newest frame.
     */
    Queue<Frame> frameQueue = new LinkedList<>();
    /**
     * Set once a fetch reports format 0 and never cleared here. After that, only format 0 results
     * replace the cached snapshot.
     */
    boolean pullMode = false;

    class Frame {
        Mat mat;
        long ts;
        Frame(Mat frame, long time) {
            mat = frame;
            ts = time;
        }
    }

    Thread thread;

    /**
     * The thread starts at the end of the constructor, so the fields above are set before the
     * first fetch.
     */
    public CameraStreamWorker(Camera c) {
        camera = c;
        running = true;
        online = false;
        lastSeenTime = 0;
        lastMotionTime = 0;

        thread = new Thread(this);
        thread.setName("W-" + c.id);
        thread.start();
    }

    /**
     * Returns 0 when there is no data or the raw conversion fails, otherwise the native byte
     * count. run uses this to choose between a 100 ms and a 2000 ms pause.
     */
    public int fetchSnapshot() {
        PointerByReference ref = new PointerByReference();
        // The pointer returned by the previous call is handed back, and the one returned now is
        // kept, so a single pointer lives across calls until run frees it.
        if (dataPointer != null)
            ref.setValue(dataPointer);

        PointerByReference bufferPtr = new PointerByReference();
        IntByReference formatRef = new IntByReference(0);
        IntByReference width = new IntByReference(0);
        IntByReference height = new IntByReference(0);

        int result = Func.JNA_get_snapshot_data(
            camera.id,
            camera.getSnapshotUrl(),
            camera.username,
            camera.password,
            ref,
            bufferPtr,
            formatRef,
            width,
            height);

        dataPointer = ref.getValue();

        int format = formatRef.getValue();
        int w = width.getValue();
        int h = height.getValue();

        // A result of 0 means no image. An online camera is marked offline only after more than 90
        // s without a successful fetch, and only if native last-seen time, in seconds, is over 30
        // s old. For example, with the last success 100 s ago and native last-seen 40 s ago, the
        // camera goes offline.
        if (result == 0) {
            if (online && System.currentTimeMillis() - lastSeenTime > 90*1000) {
                long time = Func.JNA_last_seen_camera(camera.id);
                if (System.currentTimeMillis() - (time*1000) > 30*1000) {
                    online = false;
                    camera.status = 0;
                    Func.JNA_camera_offline(camera.id, lastSeenTime/1000);
                }
            }
            return 0;
        }

        if (format == 0) {
            pullMode = true;
        }

        // The result is the number of bytes in the native buffer.
        byte[] bytes = bufferPtr.getValue().getByteArray(0, result);

        // Format 1 delivers raw ARGB pixels, which are re-encoded as JPEG.
        boolean raw = format == 1;

        if (raw) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
                bytes = b.toByteArray();
            }
            catch(Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }

        // True in every case except when pull mode is set and this frame is not format 0.
        if (pullMode && format == 0 || !pullMode) {
            MotionPullManager.snapshotCache.put(camera.id, bytes);
        }

        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bmp != null && bmp.getWidth() != 0) {
            // Every frame is scaled to the same 320x180 size, because absdiff needs matrices of
            // equal size.
            if (bmp.getWidth() != 320 || bmp.getHeight() != 180) {
                bmp = Bitmap.createScaledBitmap(bmp, 320, 180, false);
            }

            Mat mat = new Mat();
            Utils.bitmapToMat(bmp, mat);
            // The frame becomes one channel, so the difference and the threshold act on one
            // intensity value per pixel.
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
            Frame frame = frameQueue.peek();
            if (frame != null && System.currentTimeMillis() - frame.ts >=2000) {
                frameQueue.add(new Frame(mat, System.currentTimeMillis()));

                frame = frameQueue.poll();
                Mat firstPhoto = frame.mat;
                Mat diff = new Mat();
                Core.absdiff(firstPhoto, mat, diff);

                // A binary threshold: differences above 60 become 255 and the rest become 0.
                Imgproc.threshold(diff, diff, 60.0, 255.0, Imgproc.THRESH_BINARY);

                double pix = 0.0;
                for (int y = 0; y < diff.cols(); y ++) {
                    for (int x = 0; x < diff.rows(); x ++) {
                        if (diff.get(x, y)[0] > 1.0)
                            pix++;
                    }
                }

                // 320x180 gives 57600 pixels, so more than 576 changed pixels counts as motion.
                double ratio = pix / (diff.cols() * diff.rows());

                if (ratio > 0.01) {
                    lastMotionTime = System.currentTimeMillis();
                }
                // Only the polled frame is released; the new frame stays in the queue as a later
                // reference.
                firstPhoto.release();
                diff.release();
            }
            else
                frameQueue.add(new Frame(mat, System.currentTimeMillis()));
        }

        // Frames are forwarded for 5 s after the last detected motion, including on fetches that
        // could not be decoded.
        if (System.currentTimeMillis() - lastMotionTime < 5 * 1000) {
            ByteBuffer b = ByteBuffer.wrap(bytes);
            Func.JNA_new_frame_from_camera(camera.id, b, bytes.length, true);
        }

        // On the first successful snapshot after being offline, the camera is reported online.
        // Pull events start only when eventType is 0.
        if (!online) {
            online = true;
            camera.status = 1;
            Func.JNA_camera_online(camera.id, lastSeenTime/1000);

            if (camera.eventType == 0) {
                Func.JNA_start_pull_events(camera.id, camera.uuid, camera.ip, camera.httpPort, camera.username, camera.password);
            }
        }

        // This is updated after the online report, so that report carries the previous success
        // time, which is 0 on the first one.
        lastSeenTime = System.currentTimeMillis();

        return result;
    }

    /**
     * The loop ends after the current fetch and its pause.
     */
    public void stop () {
        running = false;
    }

    @Override
    public void run() {
        try {
            while (running) {
                try {
                    int bytes = fetchSnapshot();
                    // A frame means a 100 ms pause; no data means a 2000 ms pause.
                    if (bytes > 0) {
                        Thread.sleep(100);
                    }
                    else
                        Thread.sleep(2000);
                }
                catch(InterruptedException ignored) {
                }
            }
        } finally {
            // The native buffer is released only after polling has stopped, also when a fetch
            // threw.
            if (dataPointer != null) {
                Func.JNA_free(dataPointer);
                dataPointer = null;
            }
            thread = null;
        }
    }
}
