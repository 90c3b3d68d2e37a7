/*
 * Routes gamepad key and joystick events to a GamepadDevice for each input device. A device is
 * created the first time it sends input, but only after setDefaultDevice has turned handling on.
 * Each new pad gets the lowest free GC id and is announced with sendDevicePlugged. A background
 * poller then checks every second for pads that have disappeared and announces them as unplugged.
 * The device map is shared by the input thread and the poller, and both touch it only while
 * holding this handler's monitor.
 */
package jp.co.ralretro.base.activity;

import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.co.ralretro.base.nativeInterface.GCGamePad;

public class GamepadHandler {

	/**
	 * Keyed by Android device id and guarded by this handler's monitor.
	 */
	private SparseArray<GamepadDevice> mGamepadDevices;
	private GamepadDeviceUnplugPoller mUnplugPoller;
	private static final int UNPLUG_POLLER_INTERVAL_MS = 1000;
	// ゲームパッドによる入力を扱うかのフラグ
	private boolean mFirstDevice = false;

	private StreamingModeActivity mParent;

	public GamepadHandler(StreamingModeActivity parent) {
		mParent = parent;

		mGamepadDevices = new SparseArray<GamepadDevice>();

		mUnplugPoller = null;
	}

	// ゲームパッドによる入力をStreamingModeActivityで扱うためのフラグセット関数
	public void setDefaultDevice() {
		mFirstDevice = true;
	}

	class GamepadDeviceUnplugPoller extends Thread {

		@Override
		public void run() {

			android.os.Process
					.setThreadPriority(android.os.Process.myTid(),
							android.os.Process.THREAD_PRIORITY_BACKGROUND);

			// The poller is started just after a pad is added, so the count starts at one or more.
			// The thread ends once every pad has been removed.
			int count = mGamepadDevices.size();
			while (count > 0) {

				// The input thread adds pads to the same map in getGamepadDevice
				synchronized (GamepadHandler.this) {
					for (int i = 0; i < mGamepadDevices.size(); i++) {

						int deviceId = mGamepadDevices.keyAt(i);
						// A pad counts as gone when its id is no longer among the ids the system
						// currently reports.
						int[] ids = InputDevice.getDeviceIds();
						boolean exists = false;
						for (int id : ids) {
							if (id == deviceId) {
								exists = true;
								break;
							}
						}

						if (!exists) {

							GamepadDevice deviceToRemove = mGamepadDevices
									.get(deviceId);
							GCGamePad.sendDeviceUnplugged(deviceToRemove
									.getGCDeviceId());
							mGamepadDevices.delete(deviceId);
							count = mGamepadDevices.size();
						}
					}
				}

				try {

					Thread.sleep(UNPLUG_POLLER_INTERVAL_MS);

				} catch (InterruptedException e) {

					// An interrupt announces every remaining pad as unplugged, empties the map and
					// ends the thread.
					synchronized (GamepadHandler.this) {
						for (int i = 0; i < count; i++) {

							int deviceId = mGamepadDevices.keyAt(i);
							GamepadDevice deviceToRemove = mGamepadDevices
									.get(deviceId);
							GCGamePad.sendDeviceUnplugged(deviceToRemove
									.getGCDeviceId());
						}
						mGamepadDevices.clear();
					}
					break;
				}
			}
		}
	}

	private synchronized GamepadDevice getGamepadDevice(InputEvent event) {
		int deviceId = event.getDeviceId();

		// ゲームパッドによる入力をStreamingModeActivityで扱うかのフラグ
		if (!mFirstDevice) {
			// Until setDefaultDevice is called, no device is created, and the dispatch methods
			// return false so the event goes elsewhere.
			return null;
		}

		GamepadDevice gpDevice = mGamepadDevices.get(deviceId);
		if (null == gpDevice) {
			final InputDevice device = event.getDevice();
			if (null != device) {

				gpDevice = new GamepadDevice(device, mParent);
				// The lowest number that no connected pad holds
				int gcId = 1;
				// The scan restarts after each collision. With pads holding 2 and 1, the id steps
				// to 2, then to 3, so 3 is used. With only 2 held, 1 is used.
				for (int i = 0; i < mGamepadDevices.size(); i++) {
					if (mGamepadDevices.valueAt(i).getGCDeviceId() == gcId) {
						gcId++;
						i = -1;
					}
				}
				gpDevice.setGCDeviceId(gcId);
				mGamepadDevices.put(deviceId, gpDevice);

				String deviceName = "Android common gamepad";
				// Known controllers keep their own name, others are reported as a common gamepad
				String[] deviceNames = { "Generic X-Box pad", // 0
						"Logitech Gamepad F710", // 1
						"Logicool Logicool Cordless RumblePad 2", // 2
						"Logitech Logitech Cordless RumblePad 2", // 3
						"Mad Catz C.T.R.L.R", // 4
						"Amazon Fire Game Controller", // 5
						"Wireless Controller", // 6
						"Air Commander", // 7
						"TS-201 Remote", // 8
						"SteelSeries Stratus XL", // 9
						"Xbox Wireless Controller" // 10
				};
				// A name that matches a listed entry after trimming is passed through. Any other
				// pad is reported under the generic name.
				for (int i = 0; i < deviceNames.length; i++) {
					if (deviceNames[i].compareTo(device.getName().trim()) == 0) {
						deviceName = device.getName().trim();
						break;
					}
				}

				GCGamePad.sendDevicePlugged(gpDevice.getGCDeviceId(),
						deviceName, gpDevice.getAxisCount());

				// A poller that exited after the last unplug is replaced by a new thread.
				if (null == mUnplugPoller || !mUnplugPoller.isAlive()) {

					mUnplugPoller = new GamepadDeviceUnplugPoller();
					mUnplugPoller.start();
				}
			}
		}

		return gpDevice;
	}

	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		final int SOURCE_GAMEPAD = InputDevice.SOURCE_CLASS_JOYSTICK;
		// Only move events from joystick-class sources are taken.
		if ((event.getSource() & SOURCE_GAMEPAD) == SOURCE_GAMEPAD
				&& event.getAction() == MotionEvent.ACTION_MOVE) {

			final GamepadDevice dev = getGamepadDevice(event);
			if (null != dev) {
				return dev.onJoystickMotion(event);
			}
		}
		return false;
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		final int SOURCE_GAMEPAD = InputDevice.SOURCE_CLASS_BUTTON
				| InputDevice.SOURCE_GAMEPAD;

		// Both the button-class bit and the gamepad bit must be present. Actions other than down
		// and up fall through to false.
		if ((event.getSource() & SOURCE_GAMEPAD) == SOURCE_GAMEPAD) {
			final GamepadDevice dev = getGamepadDevice(event);

			if (null != dev) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					return dev.onKeyDown(event);

				} else if (event.getAction() == KeyEvent.ACTION_UP) {

					return dev.onKeyUp(event);
				}
			}
		}
		return false;
	}
}
