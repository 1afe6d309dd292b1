/*
 * Keeps the process-wide list of known cameras and turns server messages and discovery reports
 * into additions, merges and removals. handleServerMessage decodes each message type and routes
 * camera data to addCamera. When addCamera finds a duplicate, the data goes to mergeCamera
 * instead; a duplicate is a match by id, by MAC or UUID (only when both sides have identity
 * "auto"), or by IP. Every list change, and every add, update and remove callback, happens under
 * the singleton's monitor, while onCameraEvent is delivered outside it. Two background threads
 * share the list: one drops id-less entries not seen for a minute, the other periodically restarts
 * native event pulling.
 */
package com.melmevia.android.haicambox.services;

import androidx.annotation.Keep;

import com.melmevia.android.haicambox.model.Camera;
import com.melmevia.android.haicambox.model.Hub;
import com.melmevia.android.haicambox.jna.Func;
import com.melmevia.android.haicambox.ui.AppController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraList {
	private static CameraList instance;
	private LinkedList<Camera> cameras = new LinkedList<Camera>();
	// Copied on each change, so a listener added or removed on another thread never breaks an
	// iteration that is notifying the others.
	private List<CameraListener> listeners = new CopyOnWriteArrayList<CameraListener>();

	private CameraList() {
		// Pruning thread, started once per instance; its loop has no exit, and an interrupt only
		// cuts the current sleep short.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(30000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					//remove cameras without an id that have not been seen for a minute
					synchronized (CameraList.getInstance()) {
						Iterator<Camera> it = cameras.iterator();
						while (it.hasNext()) {
							Camera camera = it.next();
							if (camera.id != 0) {
								continue;
							}
							if (System.currentTimeMillis() - camera.createdAt <= 1000L * 60) {
								continue;
							}
							Iterator<CameraListener> lit = listeners.iterator();
							while (lit.hasNext()) {
								CameraListener listener = lit.next();
								listener.onCameraRemoved(camera);
							}
							it.remove();
						}
					}
				}
			}
		}).start();
	}

	@Keep
	public static  String Java_getCameraCloudVideoUrl(int cameraid) {
		Camera camera =CameraList.getInstance().findCameraById(cameraid);
		if (camera == null) {
			return null;
		}else {
		return camera.getCloudVideoUrl();
	}
	}


	/**
	 * Copies into camera each field of update that is set and differs, where set means non-null
	 * for strings and non-zero for numbers. The IP is taken from any update, the other fields only
	 * when update.id is positive. createdAt is refreshed on every call, even if nothing changes.
	 * Returns true exactly when listeners got onCameraUpdated. Example: an update with id 0 and a
	 * new IP changes only ip and returns true.
	 */
	private synchronized boolean updateCamera(Camera update, Camera camera) {
		boolean update_needed = false;
		boolean notify_needed = false;

		camera.createdAt = System.currentTimeMillis();
		if (update.ip != null && update.ip.equals(camera.ip) == false) {
			camera.ip = update.ip;
			notify_needed = true;
			update_needed = true;
		}
		if (update.id > 0 ) {
			
			if ((update.id != 0) && (camera.id != update.id)) {
				camera.id = update.id;
				notify_needed = true;
				update_needed = true;
			}
			if ((update.hubId != 0) && (camera.hubId != update.hubId)) {
				camera.hubId = update.hubId;
				notify_needed = true;
				update_needed = true;
			}
			
			if ((update.name != null) && (update.name.equals(camera.name) == false)) {
				camera.name = update.name;
				notify_needed = true;
				update_needed = true;
			}
			if ((update.username != null) && (update.username.equals(camera.username) == false)) {
				camera.username = update.username;
				notify_needed = true;
				update_needed = true;
			}
			if ((update.password != null) && (update.password.equals(camera.password) == false)) {
				camera.password = update.password;
				notify_needed = true;
				update_needed = true;
			}
			if ((update.uuid != null) && (update.uuid.equals(camera.uuid) == false)) {
				camera.uuid = update.uuid;
				notify_needed = true;
				update_needed = true;
			}
			if ((update.brand != null) && (update.brand.equals(camera.brand) == false)) {
				camera.brand = update.brand;
				notify_needed = true;
				update_needed = true;
			}
			if ((update.model != null) && (update.model.equals(camera.model) == false)) {
				camera.model = update.model;
				notify_needed = true;
				update_needed = true;
			}
			if ((update.mac != null) && (update.mac.equals(camera.mac) == false)) {
				camera.mac = update.mac;
				notify_needed = true;
				update_needed = true;
			}
			if ((update.httpPort != 0) && (camera.httpPort != update.httpPort)) {
				camera.httpPort = update.httpPort;
				notify_needed = true;
				update_needed = true;
			}
			if ((update.rtspPort != 0) && (camera.rtspPort != update.rtspPort)) {
				camera.rtspPort = update.rtspPort;
				notify_needed = true;
				update_needed = true;
			}
			if ((update.videoProtocol != null) && (update.videoProtocol.equals(camera.videoProtocol) == false)) {
				camera.videoProtocol = update.videoProtocol;
				notify_needed = true;
				update_needed = true;
			}
			if ((update.videoPath != null) && (update.videoPath.equals(camera.videoPath) == false)) {
				camera.videoPath = update.videoPath;
				notify_needed = true;
				update_needed = true;
			}
			if ((update.videoUrl != null) && (update.videoUrl.equals(camera.videoUrl) == false)) {
				camera.videoUrl = update.videoUrl;
				notify_needed = true;
				update_needed = true;
			}
			if ((update.snapshotPort != 0) && (camera.snapshotPort != update.snapshotPort)) {
				camera.snapshotPort = update.snapshotPort;
				notify_needed = true;
				update_needed = true;
			}
			if ((update.snapshotUrl != null) && (update.snapshotUrl.equals(camera.snapshotUrl) == false)) {
				camera.snapshotUrl = update.snapshotUrl;
				notify_needed = true;
				update_needed = true;
			}
			// The stored identity and event must be non-null, since equals is called on them;
			// while they are "auto" they are replaced by update's values as they are.
			if (camera.identity.equals("auto")) {
				camera.identity = update.identity;
			}
			if (camera.event.equals("auto")) {
				camera.event = update.event;
			}
		}

		if (notify_needed) {
			Iterator<CameraListener> it = listeners.iterator();
			while (it.hasNext()) {
				CameraListener handler = it.next();
				handler.onCameraUpdated(camera);
			}
		}
		return update_needed;
	}

	public static CameraList getInstance() {
		if (instance == null) instance = new CameraList();
		return instance;
	}

	public synchronized Camera findCameraById(int id) {
		// 0 marks an entry with no assigned id, so it never identifies a single camera.
		if (id == 0) {
			return null;
		}
		Iterator<Camera> it = cameras.iterator();
		while (it.hasNext()) {
			Camera cam = it.next();
			if (cam.id == id) {
				return cam;
			}
		}
		return null;
	}

	public synchronized List<Camera> getCameras() {
		// Later list changes do not show in the copy, but the Camera objects in it are the same
		// ones the list holds and updates.
		return new ArrayList<Camera>(cameras);
	}

	public void addListener(CameraListener listener) {
		listeners.add(listener);
	}

	/**
	 * Not synchronized, so the onCameraEvent loop at the end runs outside the list's monitor. It
	 * receives every type, including types that leave the list alone, such as
	 * ONVIF_CAMERA_STREAMS.
	 */
	public void handleCameraEvent(String type, JSONObject payload) {
		if (type.equals("CAMERA_ADD") || type.equals("CAMERA_EDIT")) {
			Camera camera =Camera.fromServerJson(payload);
			// A payload that yields no camera, or a camera for another hub (non-zero hubId
			// different from this hub's), returns early, so listeners get no onCameraEvent for it.
			if (camera == null) {
				return;
			}
			if (camera.hubId != 0 && (Hub.getInstance().hubId != camera.hubId)) {
				return;
			}
			if (CameraList.getInstance().addCamera(camera) == false) {
				CameraList.getInstance().mergeCamera(camera);
			}
		} else if (type.equals("CAMERA_REMOVE")) {
			int cameraId = 0;
			// A missing or non-integer id leaves cameraId at 0, so nothing is removed, but
			// listeners still get the event.
			try {
				cameraId = payload.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (cameraId > 0) {
				CameraList.getInstance().removeCameraById(cameraId);
			}
		}

		Iterator<CameraListener> it = listeners.iterator();
		while (it.hasNext()) {
			CameraListener handler = it.next();
			handler.onCameraEvent(type, payload);
		}
	}

	/**
	 * Rejects camera when any entry has the same non-zero id, the same non-empty MAC or UUID with
	 * both identities "auto", or the same non-empty IP regardless of identity. LinkedList.add
	 * always returns true, so every call that gets past the loop notifies onCameraAdded and
	 * returns true.
	 */
	public synchronized boolean addCamera(Camera camera) {
		Iterator<Camera> it = cameras.iterator();
		while (it.hasNext()) {
			Camera cam = it.next();
			if ((cam.id != 0) && ((cam.id == camera.id))) {
				return false;
			}
			if ( (cam.mac != null) && (cam.mac.length() >  0) && cam.mac.equals(camera.mac) && cam.identity.equals("auto") && camera.identity.equals("auto")) {
				return false;
			}
			if ( (cam.uuid != null) && (cam.uuid.length()>0) && cam.uuid.equals(camera.uuid) && cam.identity.equals("auto") && camera.identity.equals("auto")) {
				return false;
			}
			if ( (cam.ip != null) && (cam.ip.length() > 0) && (cam.ip.equals(camera.ip)) ) {
				return false;
			}
		}
		boolean notify_needed = cameras.add(camera);
		if (notify_needed) {
			Iterator<CameraListener> it2 = listeners.iterator();
			while (it2.hasNext()) {
				CameraListener handler = it2.next();
				handler.onCameraAdded(camera);
			}
		}
		return notify_needed;
	}

	public synchronized boolean hasCameraByIp(String ip) {
		Iterator<Camera> it = cameras.iterator();
		while (it.hasNext()) {
			Camera cam = it.next();
			if ( (cam.ip != null) && (cam.ip.length() > 0) && (cam.ip.equals(ip)) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 *  Gets the current camera list and subscribes for updates. This method is thread-safe and makes sure that your app doesn't miss an update.
	 * @param listener will receive a call for every camera that is added or updated
	 * @return Current camera list after subscribing (ie. it's safe to use your own camera list plus all updates you receive without needing to also call getCameras())
	 */
	public synchronized List<Camera> subscribe(CameraListener listener) {
		// The copy and the registration happen under the monitor that every list change and its
		// add, update or remove callbacks also take, so no change can fall between them.
		List<Camera> list = new ArrayList<Camera>(cameras);
		addListener(listener);
		return list;
	}

	/**
	 * Each call starts its own thread. Every 20 s while AppController.running is true, the thread
	 * restarts event pulling for cameras with a positive id and eventType 0. MotionPullManager can
	 * set eventType to 2, which takes a camera out of this loop. running is checked before the
	 * sleep, so one more pass can follow after it turns false.
	 */
	public void startPullLoop() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (AppController.running) {
					try {
						Thread.sleep(20000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The native calls run while the monitor is held, so list changes wait for the
					// whole pass.
					synchronized (CameraList.getInstance()) {
						for (Camera cam : cameras) {
						    if (cam.id > 0 && cam.eventType == 0) {
								Func.JNA_start_pull_events(cam.id, cam.uuid, cam.ip,
										cam.httpPort, cam.username, cam.password);
							}
						}
					}
				}
			}
		}).start();
	}
	public synchronized boolean hasCameraById(int id) {
		Iterator<Camera> it = cameras.iterator();
		while (it.hasNext()) {
			Camera cam = it.next();
			if (cam.id != 0 && ((cam.id == id))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies newCam to every entry that matches it by addCamera's rules, tried in the order id,
	 * MAC, UUID, IP, so one report can update several entries. When more than one entry matched,
	 * the first one still at id 0 after its update is removed. Example: A (id 5, IP X), B (id 0,
	 * MAC M, auto), and a report with id 0, IP X, MAC M, auto. A matches by IP and B by MAC, the
	 * count is 2, and B is dropped.
	 */
	public synchronized boolean mergeCamera(Camera newCam) {
		boolean update_needed = false;
		Camera single_dup_cam = null;
		int duplicate_count = 0;
		Iterator<Camera> it = cameras.iterator();

		while (it.hasNext()) {
			Camera cam = it.next();
			boolean isDup = false;

			if (cam.id != 0 && (cam.id == newCam.id)) {
				isDup = true;
			}
			else if (    (cam.mac != null) && (cam.mac.length() > 0) &&
						 (cam.mac.equals(newCam.mac)) && cam.identity.equals("auto") && newCam.identity.equals("auto")

					    )
			{
				isDup = true;
			}
			else if (    		(cam.uuid != null) && (cam.uuid.length() > 0) &&
                           		(cam.uuid.equals(newCam.uuid)) && cam.identity.equals("auto") && newCam.identity.equals("auto")
						)
			{
				isDup = true;
			}
			else if (    (cam.ip != null) && (cam.ip.length() > 0) &&
					 ((cam.ip.equals(newCam.ip))) )
			{
				isDup = true;
			}

			if (isDup) {
				if (updateCamera(newCam, cam)) {
					update_needed = true;
				}
				duplicate_count++;

				// Read after updateCamera, so an entry that just took a positive id from newCam is
				// no longer a candidate for removal.
				if ( cam.id == 0 ) {
					if (single_dup_cam == null) {
						single_dup_cam = cam;
					}
				}
			}
		}
		// more than one entry matched: drop the first one that has no id
		if (duplicate_count > 1) {
			if (single_dup_cam != null) {
				if (single_dup_cam.id == 0) {
					it = cameras.iterator();
					while (it.hasNext()) {
						Camera cam = it.next();
						if (cam == single_dup_cam) {
							Iterator<CameraListener> it2 = listeners.iterator();
							while (it2.hasNext()) {
								CameraListener handler = it2.next();
								handler.onCameraRemoved(cam);
							}
							it.remove();
						}
					}
				}
			}
		}
		return update_needed;
	}

	/**
	 * Unlike addCamera, this ignores identity; entries with a null or empty MAC never match.
	 */
	public synchronized boolean hasCameraByAddress(String   mac) {
		Iterator<Camera> it = cameras.iterator();
		while (it.hasNext()) {
			Camera cam = it.next();
			if ( (cam.mac != null) && (cam.mac.length() > 0) &&
				    (cam.mac.equals(mac)) )
			{
				return true;
			}
		}
		return false;
	}

	public void removeListener(CameraListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Removes every entry with this id, notifying listeners before each removal; 0 is not excluded
	 * here, and handleCameraEvent passes only positive ids.
	 */
	public synchronized boolean removeCameraById(int cameraId) {
		boolean notify_needed = false;
		Iterator<Camera> it = cameras.iterator();
		while (it.hasNext()) {
			Camera cam = it.next();
			if ((cam.id ==  cameraId)) {
				Iterator<CameraListener> it2 = listeners.iterator();
				while (it2.hasNext()) {
					CameraListener handler = it2.next();
					handler.onCameraRemoved(cam);
				}
				it.remove();
				notify_needed = true;
			}
		}
		return notify_needed;
	}
	public synchronized boolean hasCameraByUid(String uuid) {
		Iterator<Camera> it = cameras.iterator();
		while (it.hasNext()) {
			Camera cam = it.next();
			if ( (cam.uuid != null) && (cam.uuid.length()>0) &&
					 (cam.uuid.equals(uuid)) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Each payload is a JSON string parsed a second time. Any exception, such as malformed JSON or
	 * a missing key, is printed and ends handling of the message, so a failure partway through a
	 * camera list leaves the earlier entries applied.
	 */
	public void handleServerMessage(String message) {
		try {

			JSONObject root = new JSONObject(message);
			if (root.getString("type").equals("LOGIN_INFO") ) {
				JSONObject payload = new JSONObject(root.getString("payload"));
				Hub.getInstance().updateFromJson(payload);
			}
			else if (root.getString("type").equals("CAMERA_LIST") ) {
				if (root.isNull("payload") == false) {
					JSONArray array = new JSONArray(root.getString("payload"));
					for (int i = 0; i < array.length(); i++) {
						JSONObject camera_json = array.getJSONObject(i);
						JSONObject parameters_json =new JSONObject(camera_json.getString("parameters"));
						Camera camera = Camera.fromServerJson(camera_json);
						// Returns from handleServerMessage as a whole, so later elements of the
						// array are not processed.
						if (camera == null) {
							return;
						}
						// A camera unknown by id, UUID and MAC still goes through addCamera, which
						// can find an IP match and fall back to merging.
						if ((!CameraList.getInstance().hasCameraById(camera.id)) && (!CameraList.getInstance().hasCameraByUid(camera.uuid)
								&& (!CameraList.getInstance().hasCameraByAddress(camera.mac)))) {
							if (CameraList.getInstance().addCamera(camera) == false) {
								CameraList.getInstance().mergeCamera(camera);
							}
						} else {
							CameraList.getInstance().mergeCamera(camera);
						}
					}
				}
				return;
			}
			else if (root.getString("type").equals("EVENT_BROADCAST") ) {
				JSONObject payload = new JSONObject(root.getString("payload"));
				if (payload.has("type") && payload.getString("type").equals("camera add") ) {
					JSONObject info = payload.getJSONObject("info");
					CameraList.getInstance().handleCameraEvent("CAMERA_ADD", info);
				}
				else if (payload.has("type") && payload.getString("type").equals("camera edit") ) {
					JSONObject info = payload.getJSONObject("info");
					CameraList.getInstance().handleCameraEvent("CAMERA_EDIT", info);
				}
				else if (payload.has("type") && payload.getString("type").equals("camera remove") ) {
					JSONObject info = payload.getJSONObject("info");
					CameraList.getInstance().handleCameraEvent("CAMERA_REMOVE", info);
				}

				else if (payload.has("type") && payload.getString("type").equals("hub add") )
				{
					JSONObject info = payload.getJSONObject("info");
					// A hub is adopted only while this hub has no id and the announced id is
					// non-zero; AppController.hubChanged then signals the switch.
					if ((Hub.getInstance().hubId != 0) || (info.getInt("id") == 0 ) )
					{
						return;
					}

					Hub.getInstance().hubId = info.getInt("id");
					Hub.getInstance().hubType = info.getInt("type");
					Hub.getInstance().accountId = info.getInt("account_id");
					Hub.getInstance().hubName = info.getString("name");
					Hub.getInstance().hubUuid = info.getString("serial_number");
					Hub.getInstance().siren = true;
					AppController.hubChanged = true;
				}
				else    if (payload.has("type") && payload.getString("type").equals("hub edit") )
				{
					JSONObject info = payload.getJSONObject("info");
					// An edit for the adopted hub only renames it. Example: with hubId 12, an edit
					// for id 12 changes the name and one for id 9 is ignored; with hubId 0, an
					// edit for id 9 adopts hub 9.
					if ((Hub.getInstance().hubId != 0) || (info.getInt("id") == 0 ) )
					{
						if (info.getInt("id") == Hub.getInstance().hubId) {
							if (info.getInt("id") != 0) {
								Hub.getInstance().hubName = info.getString("name");
							}
						}
						return;
					}

					Hub.getInstance().hubId = info.getInt("id");
					Hub.getInstance().hubType = info.getInt("type");
					Hub.getInstance().accountId = info.getInt("account_id");
					Hub.getInstance().hubName = info.getString("name");
					Hub.getInstance().hubUuid = info.getString("serial_number");
					Hub.getInstance().siren = true;

					AppController.hubChanged = true;

				}


			}
			else if (root.getString("type").equals("SECURITY_STATUS_BROADCAST") ) {
				JSONObject payload = new JSONObject(root.getString("payload"));
			}
			else if (root.getString("type").equals("ONVIF_DISCOVERY") ) {
				// Added when neither the IP nor the UUID is already listed, otherwise merged.
				Camera camera = Camera.fromDiscoveryJson(new JSONObject(root.getString("payload")));
				if ((!CameraList.getInstance().hasCameraByIp(camera.ip)) && (!CameraList.getInstance().hasCameraByUid(camera.uuid))) {
					CameraList.getInstance().addCamera(camera);
				}
				else {
					CameraList.getInstance().mergeCamera(camera);
				}
			}

			else if (root.getString("type").equals("ONVIF_BRAND_DISCOVERY") ) {
				Camera camera = Camera.fromMinimalJson(new JSONObject(root.getString("payload")));

				if ((!CameraList.getInstance().hasCameraByIp(camera.ip)) && (!CameraList.getInstance().hasCameraByAddress(camera.mac))) {
					CameraList.getInstance().addCamera(camera);

				}
				else {
					CameraList.getInstance().mergeCamera(camera);
				}
			}
			else if (root.getString("type").equals("ONVIF_CAMERA_STREAMS") ) {
				JSONObject payload = new JSONObject(root.getString("payload"));

				// handleCameraEvent only forwards this type to the listeners' onCameraEvent; the
				// list is unchanged.
				CameraList.getInstance().handleCameraEvent("ONVIF_CAMERA_STREAMS", payload);
			}
			else if (root.getString("type").startsWith("ONVIF_CAMERA_EVENT") ) {
				JSONObject payload = new JSONObject(root.getString("payload"));
				CameraList.getInstance().handleCameraEvent(root.getString("type"), payload);
			}
			else if (root.getString("type").startsWith("ONVIF_CAMERA_EVENT_FAILED") ) {
				JSONObject payload = new JSONObject(root.getString("payload"));
				CameraList.getInstance().handleCameraEvent(root.getString("type"), payload);
			}
			else if (root.getString("type").startsWith("LINK_ACCOUNT") ) {
				JSONObject payload = new JSONObject(root.getString("payload"));
				CameraList.getInstance().handleCameraEvent(root.getString("type"), payload);
			}
			else {
				JSONObject payload = new JSONObject(root.getString("payload"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * onCameraAdded, onCameraUpdated and onCameraRemoved run while CameraList's monitor is held,
	 * so they must not wait on a thread that needs the list; onCameraEvent runs without it.
	 */
	public interface CameraListener {
		public void onCameraEvent(String type, JSONObject payload);
		public void onCameraAdded(Camera camera);
		public void onCameraUpdated(Camera camera);
		public void onCameraRemoved(Camera camera);
	}
}
