/*
 * Keeps one CameraStreamWorker per camera with a positive id, and starts or stops native event
 * pulling as CameraList reports cameras added, changed or removed. The constructor first starts
 * CameraList's periodic pull loop. It then subscribes and replays the current list through
 * onCameraAdded, so cameras already listed get workers too. Motion events stamp the matching
 * worker's lastMotionTime. A failed-event report moves an "auto" camera with status 1 to eventType
 * 2, after which neither the callbacks nor the pull loop start pulling for it.
 */
package com.melmevia.android.haicambox.services;

import com.melmevia.android.haicambox.model.Camera;
import com.melmevia.android.haicambox.jna.Func;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MotionPullManager implements CameraList.CameraListener {
	/**
	 * Keyed by the Camera objects, so lookups follow Camera's equals and hashCode; cameras with id
	 * 0 are never put here.
	 */
	private Map<Camera, CameraStreamWorker> pullersByCamera = new HashMap<Camera, CameraStreamWorker>();
	private static MotionPullManager instance = null;

	public static Map<Integer, byte[] > snapshotCache = new ConcurrentHashMap<Integer, byte[]>();

	private MotionPullManager() {
		CameraList.getInstance().startPullLoop();
		addExistingCameras();
	}

	public static MotionPullManager getInstance() {
		if (instance == null) {
			instance = new MotionPullManager();
		}
		return instance;
	}

	private void addExistingCameras() {
		List<Camera> cameras = CameraList.getInstance().subscribe(this);
		Iterator<Camera> it = cameras.iterator();
		while (it.hasNext()) {
			onCameraAdded(it.next());
		}
	}

	@Override
	public void onCameraEvent(String type, JSONObject payload) {
		// Only this exact type matches; a payload without an integer id throws and is printed,
		// leaving every worker unchanged.
		if (type.equals("ONVIF_CAMERA_EVENT")) {

			int camera_id = 0;
			try {
				camera_id = payload.getInt("id");
				Iterator<Camera> it = pullersByCamera.keySet().iterator();
				while (it.hasNext())
				{
					Camera cam =  it.next();
					if (cam.id == camera_id) {
						pullersByCamera.get(cam).lastMotionTime = System.currentTimeMillis();

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		else if (type.equals("ONVIF_CAMERA_EVENT_FAILED")) {

			int camera_id = 0;
			try {


				camera_id = payload.getInt("id");
				Iterator<Camera> it = pullersByCamera.keySet().iterator();
				while (it.hasNext())
				{
					Camera cam =  it.next();
					if (cam.id == camera_id) {
						if ( (cam.event.equals("auto")) && (cam.status == 1) ) {
							cam.eventType = 2;
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onCameraAdded(Camera camera) {
		// An id-less camera gets no worker and no pulling; once an update gives it an id,
		// onCameraUpdated finds no worker and routes it here.
		if (camera.id > 0) {
			CameraStreamWorker worker = new CameraStreamWorker(camera);
			pullersByCamera.put(camera, worker);

			if (camera.eventType == 0) {
				Func.JNA_start_pull_events(camera.id, camera.uuid, camera.ip,
						camera.httpPort, camera.username, camera.password);
			}
		}

	}

	@Override
	public void onCameraUpdated(Camera camera) {
		if (camera.id > 0) {
			if (pullersByCamera.containsKey(camera)) {
				// A new worker replaces the mapped one, which is stopped, and pull events restart
				// with the updated address and credentials.
				pullersByCamera.get(camera).stop();
				CameraStreamWorker worker = new CameraStreamWorker(camera);
				pullersByCamera.put(camera, worker);
				if (camera.eventType == 0) {
					Func.JNA_start_pull_events(camera.id, camera.uuid, camera.ip,
							camera.httpPort, camera.username, camera.password);
				}
			} else {
				onCameraAdded(camera);
			}
		}
	}

	@Override
	public void onCameraRemoved(Camera camera) {
		// Nothing happens for a camera that has no worker, such as one whose id stayed 0.
		if (pullersByCamera.containsKey(camera)) {
			CameraStreamWorker worker = pullersByCamera.get(camera);
			worker.stop();
			pullersByCamera.remove(camera);
			Func.JNA_stop_pull_events(camera.id, camera.uuid);

		}
	}
}
