/*
 * Tracks one input device as a gamepad and forwards its changes to GCGamePad under an assigned GC
 * device id. The constructor records which motion ranges are joystick axes. onJoystickMotion then
 * sends each axis only when its value changes. onKeyDown and onKeyUp turn game keys into axis
 * messages, and the D-pad is mapped onto two axes. setGCDeviceId must be called before events
 * arrive, since every send uses that id.
 */
package jp.co.ralretro.base.activity;

import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.co.ralretro.base.nativeInterface.GCGamePad;

public class GamepadDevice {

	private final static int KEYCODE_PS_BUTTON = 3001;
	private final static int KEYCODE_TOUCHPAD_AREA = 3002;
	/**
	 * Scale for normalized axis values: 32767 + 1 = 32768, so 0.5 becomes 16384 and -0.25 becomes
	 * -8192.
	 */
	private final static float MAX_AXIS_VALUE = 32767.0f + 1.0f;
	private final StreamingModeActivity mParent;

	private final InputDevice mDevice;

	/**
	 * Maps key code to state: 1 after a press, 0 after a release. Entries are never removed, so
	 * getKeyCount counts each key pressed at least once.
	 */
	private final SparseIntArray mKeys;

	private final int[] mAxes;
	/**
	 * Holds the last raw value seen for each axis, parallel to mAxes. It starts at 0, so the first
	 * event sends only axes that are off zero.
	 */
	private final float[] mAxisValues;

	private int mGCDeviceId;

	public GamepadDevice(InputDevice device, StreamingModeActivity parent) {
		mDevice = device;
		mParent = parent;

		mGCDeviceId = 0;

		int axes = 0;
		int i = 0;
		// The first pass counts joystick-class ranges so the arrays can be sized, and the second
		// fills them in the same order.
		for (InputDevice.MotionRange currentRange : device.getMotionRanges()) {
			if ((currentRange.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
				axes++;
			}
		}
		mAxes = new int[axes];
		mAxisValues = new float[axes];

		for (InputDevice.MotionRange currentRange : device.getMotionRanges()) {
			if ((currentRange.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
				mAxes[i++] = currentRange.getAxis();
			}
		}

		mKeys = new SparseIntArray();
	}

	public int getAxis(int index) {
		return mAxes[index];
	}

	public int getAxisCount() {
		return mAxes.length;
	}

	public float getAxisValue(int index) {
		return mAxisValues[index];
	}

	public int getKeyCode(int index) {
		return mKeys.keyAt(index);
	}

	public int getKeyCount() {
		return mKeys.size();
	}

	public void setGCDeviceId(int id) {
		mGCDeviceId = id;
	}

	public int getGCDeviceId() {
		return mGCDeviceId;
	}

	public boolean onJoystickMotion(MotionEvent event) {
		for (int i = 0; i < mAxes.length; i++) {
			int axis = mAxes[i];

			float value = event.getAxisValue(axis);
			if (mAxisValues[i] != value) {
				int gcValue = 0;
				InputDevice.MotionRange range = mDevice.getMotionRange(axis, event.getSource());
				// Readings inside the range's flat zone are sent as 0: with a flat of 0.1, a
				// reading of 0.05 sends 0 while 0.5 sends 16384.
				if (Math.abs(value) > range.getFlat()) {
					gcValue = (int) (value * MAX_AXIS_VALUE);
				}
				GCGamePad.sendDeviceAnalogAxis(mGCDeviceId, axis, gcValue);

				mAxisValues[i] = value;
			}
		}

		return true;
	}

	// 指定したキーコードがゲームで使用するキーか判断する処理
	private static boolean isGameKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KEYCODE_PS_BUTTON:
		case KEYCODE_TOUCHPAD_AREA:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return true;
		}

		return KeyEvent.isGamepadButton(keyCode);
	}

	private final int GC_AXIS_HWGAMEPAD_DPAD_X = 2049;

	private final int GC_AXIS_HWGAMEPAD_DPAD_Y = 2050;

	public boolean onKeyDown(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (!isGameKey(keyCode)) {
			return false;
		}

		// Key repeats are skipped, so a held button is sent only once.
		if (event.getRepeatCount() == 0) {
			mKeys.put(keyCode, 1);

			// Keys other than back and the D-pad are sent with their own key code
			int axis = keyCode;
			int value = 1;
			// Back becomes the select button, and up and down go to the Y axis as -1 and 1. Left
			// falls through into the right case, so both use the X axis. Any other game key is
			// sent under its own code with value 1.
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				axis = KeyEvent.KEYCODE_BUTTON_SELECT;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				axis = GC_AXIS_HWGAMEPAD_DPAD_Y;
				value = -1;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				axis = GC_AXIS_HWGAMEPAD_DPAD_Y;
				value = 1;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				value = -1;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				axis = GC_AXIS_HWGAMEPAD_DPAD_X;
				break;
			}

			GCGamePad.sendDeviceAxis(mGCDeviceId, axis, value);
		}

		return true;
	}

	public boolean onKeyUp(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (!isGameKey(keyCode)) {
			return false;
		}

		// A release is sent only for keys already seen pressed on this device, with 0 on the same
		// axis the press used.
		if (mKeys.indexOfKey(keyCode) >= 0) {
			mKeys.put(keyCode, 0);

			int axis = keyCode;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				axis = KeyEvent.KEYCODE_BUTTON_SELECT;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				axis = GC_AXIS_HWGAMEPAD_DPAD_Y;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				axis = GC_AXIS_HWGAMEPAD_DPAD_X;
				break;
			}

			GCGamePad.sendDeviceAxis(mGCDeviceId, axis, 0);
		}

		return true;
	}
}
