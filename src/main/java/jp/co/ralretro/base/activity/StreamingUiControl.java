/*
 * Turns touches on a gamepad page into input messages. Init walks the page's view tree once for
 * tagged controls and reads their window rectangles again on each layout change. onTouchEvent then
 * routes every pointer by where it first went down, so a pointer stays bound to one control, or to
 * the mouse, until it goes up or is cancelled. Each press, move and release is posted to the
 * handler given at Init as a Message whose data holds an int array. Any touch also restores a
 * faded page and restarts the fade-out timer, which is only armed while the page is visible, the
 * session is not stopped and the fade preference is on.
 */
package jp.co.ralretro.base.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralretro.base.gcdongle.GCMarkView;
import jp.co.sqex.game.ff10.R;

/**
 * The on-screen gamepad of one overlay page, added to StreamingModeActivity as a fragment without
 * a view. The activity hands it every touch: a pointer that goes down on a control of the page
 * drives that control until it goes up, and a touch on no control is the mouse pointer. The
 * controls are the page's views whose android:tag is "dpad", "key:CODE", "analogl", "analogr",
 * "modechg" (the page switch of mode 3) or "menu". Input goes to the activity's handler as the
 * int arrays its messages carry under "sendValue".
 */
public class StreamingUiControl extends Fragment {

    /**
     * Bundle key of the int array each input message carries; the receiving handler must read the
     * same key.
     */
    private static final String MESSAGE_KEY = "sendValue";
    /**
     * Stick value at the edge of a stick's rectangle; see stickValues.
     */
    private static final int ANALOG_MAX = 65535;
    /**
     * How long the menu stays open after the latest menu press before its close message fires.
     */
    private static final long MENU_CLOSE_DELAY_MS = 3000;
    /**
     * Idle time after the latest touch, click or page show before the fade starts; the fade then
     * takes FADE_OUT_DURATION_MS to reach alpha 0.
     */
    private static final long FADE_OUT_DELAY_MS = 5000;
    private static final long FADE_OUT_DURATION_MS = 500;
    private static final long VIBRATION_MS = 30;

    /**
     * Control kinds, set from the view tag in collectControls; release sends nothing for MODECHG
     * and MENU.
     */
    private static final int DPAD = 0;
    private static final int KEY = 1;
    private static final int ANALOGL = 2;
    private static final int ANALOGR = 3;
    private static final int MODECHG = 4;
    private static final int MENU = 5;

    /**
     * A tagged view of the page: its kind, the key code for KEY controls (0 otherwise), its
     * rectangle in window pixels and, for a dpad, the last direction sent (-1 before its first
     * press).
     */
    private static class Control {
        final View view;
        final int kind;
        final int code;
        /**
         * Empty until readPlaces runs, and an empty Rect contains no point, so a control cannot be
         * hit before the first layout.
         */
        final Rect place = new Rect();
        int direction = -1;

        Control(View view, int kind, int code) {
            this.view = view;
            this.kind = kind;
            this.code = code;
        }
    }

    /** A pointer that is down: the control it drives (null for the mouse pointer) and where it is. */
    private static class Touch {
        final Control control;
        float x;
        float y;

        Touch(Control control, float x, float y) {
            this.control = control;
            this.x = x;
            this.y = y;
        }
    }

    private ViewGroup mParent;
    private View mOverlay;
    private GCMarkView mMarkView;
    private Handler mHandler;
    private final List<Control> mControls = new ArrayList<>();
    /**
     * Pointers that are down, by pointer id; an entry lives from down until up, cancel, hide or
     * stop.
     */
    private final SparseArray<Touch> mTouches = new SparseArray<>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * True once the fade-out has run, so the next touch knows to restore the alpha.
     */
    private boolean mFaded = false;
    /**
     * Set by stopSession and never cleared, which keeps armFadeOut from posting again.
     */
    private boolean mStopped = false;

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            // Set before the animation starts, so a touch during the half-second fade still
            // restores the page.
            mFaded = true;
            mOverlay.animate().alpha(0f).setDuration(FADE_OUT_DURATION_MS);
        }
    };

    /**
     * Must run before any touch, click or show, since the other methods use the parent, overlay,
     * mark view and handler set here; mParent must be set before armFadeOut, which reads the
     * preferences through its context.
     */
    public void StreamingUiControlInit(ViewGroup parent, View overlay, GCMarkView markView, int mode, Handler handler) {
        mParent = parent;
        mOverlay = overlay;
        mMarkView = markView;
        mHandler = handler;
        // Cleared first so that calling Init again does not list the same views twice.
        mControls.clear();
        collectControls(overlay);
        // Window positions are only known after layout, so the rectangles are read again on every
        // layout change.
        overlay.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                readPlaces();
            }
        });
        armFadeOut();
    }

    /**
     * Walks the tree depth first, each view before its children, so mControls keeps layout order
     * and, where tagged views overlap, controlAt finds the outer one first.
     */
    private void collectControls(View view) {
        if (view.getTag() instanceof String) {
            String tag = (String) view.getTag();
            if (tag.equals("dpad")) {
                mControls.add(new Control(view, DPAD, 0));
            } else if (tag.startsWith("key:")) {
                // The text after "key:" must be a decimal int; anything else makes
                // Integer.parseInt throw a NumberFormatException out of Init.
                mControls.add(new Control(view, KEY, Integer.parseInt(tag.substring(4))));
            } else if (tag.equals("analogl")) {
                mControls.add(new Control(view, ANALOGL, 0));
            } else if (tag.equals("analogr")) {
                mControls.add(new Control(view, ANALOGR, 0));
            } else if (tag.equals("modechg")) {
                mControls.add(new Control(view, MODECHG, 0));
            } else if (tag.equals("menu")) {
                mControls.add(new Control(view, MENU, 0));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectControls(group.getChildAt(i));
            }
        }
    }

    private void readPlaces() {
        int[] location = new int[2];
        for (Control c : mControls) {
            // Window coordinates: the x and y handed to onTouchEvent are compared with these, so
            // they must be in the same space.
            c.view.getLocationInWindow(location);
            c.place.set(location[0], location[1], location[0] + c.view.getWidth(), location[1] + c.view.getHeight());
        }
    }

    /**
     * Always returns true. The downs and ups carry their pointer at the action index, while one
     * ACTION_MOVE can move several pointers, so each of them is visited.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Any event, even one on no control, revives a faded page and restarts the fade-out timer.
        touched();
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            down(event.getPointerId(index), event.getX(index), event.getY(index));
            break;
        case MotionEvent.ACTION_MOVE:
            for (int i = 0; i < event.getPointerCount(); i++) {
                move(event.getPointerId(i), event.getX(i), event.getY(i));
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            up(event.getPointerId(index), event.getX(index), event.getY(index));
            break;
        case MotionEvent.ACTION_CANCEL:
            releaseAll();
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Returns null while the page is not visible, so touches on a hidden page become mouse input;
     * otherwise returns the first listed control that is shown and whose rectangle holds the
     * point.
     */
    private Control controlAt(float x, float y) {
        if (mOverlay.getVisibility() != View.VISIBLE) {
            return null;
        }
        for (Control c : mControls) {
            if (c.view.isShown() && c.place.contains((int) x, (int) y)) {
                return c;
            }
        }
        return null;
    }

    private void down(int pointerId, float x, float y) {
        Control c = controlAt(x, y);
        // Stored for the mouse too, so later moves and the up can be routed by pointer id.
        mTouches.put(pointerId, new Touch(c, x, y));
        mMarkView.setMark(pointerId, x, y);
        if (c == null) {
            send(StreamingModeActivity.MESSAGE_TYPE_MOUSE_BUTTONL, (int) x, (int) y, 1);
            return;
        }
        c.view.setPressed(true);
        vibration();
        switch (c.kind) {
        case DPAD:
            // Example: a touch straight right of the dpad's centre gives direction 2, sent as (2,
            // 1).
            c.direction = direction(c.place, x, y);
            send(StreamingModeActivity.MESSAGE_TYPE_DPAD, c.direction, 1);
            break;
        case KEY:
            send(StreamingModeActivity.MESSAGE_TYPE_KEY, c.code, 1);
            break;
        case ANALOGL:
        case ANALOGR:
            sendStick(c, x, y);
            break;
        case MODECHG:
            // The mode change goes to the activity's UI handler with no values.
            StreamingModeActivity.mhandlerUI.sendEmptyMessage(StreamingModeActivity.MESSAGE_TYPE_MODECHG);
            break;
        case MENU:
            ShowMenu();
            // Any pending close is dropped first, so the menu closes 3000 ms after the latest
            // press rather than the first.
            StreamingModeActivity.mhandlerUI.removeMessages(StreamingModeActivity.MESSAGE_TYPE_CLOSEMENU);
            StreamingModeActivity.mhandlerUI.sendEmptyMessageDelayed(StreamingModeActivity.MESSAGE_TYPE_CLOSEMENU, MENU_CLOSE_DELAY_MS);
            break;
        default:
            break;
        }
    }

    private void move(int pointerId, float x, float y) {
        Touch t = mTouches.get(pointerId);
        // Skips pointers not in mTouches, such as ones already released by a cancel or hide, and
        // events where this pointer did not move.
        if (t == null || (t.x == x && t.y == y)) {
            return;
        }
        t.x = x;
        t.y = y;
        mMarkView.setMark(pointerId, x, y);
        // The control chosen at down is kept even if the pointer leaves its rectangle; KEY,
        // MODECHG and MENU controls ignore motion.
        Control c = t.control;
        if (c == null) {
            send(StreamingModeActivity.MESSAGE_TYPE_MOUSE_POS, (int) x, (int) y);
        } else if (c.kind == DPAD) {
            int direction = direction(c.place, x, y);
            // Only a change among the eight directions is sent, as the new direction with 1; the
            // previous direction gets no release here.
            if (direction != c.direction) {
                c.direction = direction;
                send(StreamingModeActivity.MESSAGE_TYPE_DPAD, direction, 1);
            }
        } else if (c.kind == ANALOGL || c.kind == ANALOGR) {
            sendStick(c, x, y);
        }
    }

    private void up(int pointerId, float x, float y) {
        Touch t = mTouches.get(pointerId);
        if (t == null) {
            return;
        }
        // The last position is kept so the mouse button-up is sent at the lift point.
        t.x = x;
        t.y = y;
        release(pointerId, t);
    }

    private void release(int pointerId, Touch t) {
        // Removed first: releaseAll relies on each call shrinking mTouches to end its loop.
        mTouches.remove(pointerId);
        mMarkView.removeMark(pointerId);
        Control c = t.control;
        if (c == null) {
            send(StreamingModeActivity.MESSAGE_TYPE_MOUSE_BUTTONL, (int) t.x, (int) t.y, 0);
            return;
        }
        c.view.setPressed(false);
        switch (c.kind) {
        case DPAD:
            // The dpad is released with the last direction it sent.
            send(StreamingModeActivity.MESSAGE_TYPE_DPAD, c.direction, 0);
            break;
        case KEY:
            send(StreamingModeActivity.MESSAGE_TYPE_KEY, c.code, 0);
            break;
        case ANALOGL:
        case ANALOGR:
            // A stick is released at (0, 0), its centre.
            send(stickMessage(c), 0, 0);
            break;
        default:
            break;
        }
    }

    private void releaseAll() {
        while (mTouches.size() > 0) {
            release(mTouches.keyAt(0), mTouches.valueAt(0));
        }
    }

    /**
     * 0 to 7, clockwise from up, by the angle of (x, y) from the centre of the place.
     */
    static int direction(Rect place, float x, float y) {
        // atan2 of (dx, -dy) measures clockwise from straight up, since screen y grows downward;
        // adding 22.5 before dividing by 45 centres each 45-degree sector on its direction. With
        // centre (100, 100): (150, 100) gives 90 degrees, (90 + 22.5) / 45 = 2.5, so 2; (100, 50)
        // gives 0; an angle of 350 gives 8, which % 8 turns back to 0.
        double angle = Math.toDegrees(Math.atan2(x - place.exactCenterX(), place.exactCenterY() - y));
        if (angle < 0) {
            angle += 360;
        }
        return (int) ((angle + 22.5) / 45) % 8;
    }

    /**
     * The offset of (x, y) from the centre of the place, scaled so that its edge is 65535; beyond
     * the edge the values go on growing.
     */
    static int[] stickValues(Rect place, float x, float y) {
        // Y grows downward, so a touch below the centre is positive. Example: width 200 and centre
        // x 100, a touch at x 150 gives 50 * 65535 / 100 = 32767.
        return new int[]{
                (int) ((x - place.exactCenterX()) * ANALOG_MAX / (place.width() / 2f)),
                (int) ((y - place.exactCenterY()) * ANALOG_MAX / (place.height() / 2f))};
    }

    private static int stickMessage(Control c) {
        return c.kind == ANALOGL ? StreamingModeActivity.MESSAGE_TYPE_ANALOGL : StreamingModeActivity.MESSAGE_TYPE_ANALOGR;
    }

    private void sendStick(Control c, float x, float y) {
        send(stickMessage(c), stickValues(c.place, x, y));
    }

    private void send(int type, int... values) {
        Bundle bundle = new Bundle();
        bundle.putIntArray(MESSAGE_KEY, values);
        Message message = mHandler.obtainMessage(type);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * A touch or a click: the page comes back from a fade-out, and the fade-out starts again.
     */
    private void touched() {
        // The animation is cancelled before the alpha is set, or it would keep pulling the page to
        // 0; the alpha is the activity's own setting, and is left as it is when the fragment is
        // not attached to a StreamingModeActivity.
        if (mFaded) {
            mFaded = false;
            mOverlay.animate().cancel();
            if (getActivity() instanceof StreamingModeActivity) {
                mOverlay.setAlpha(((StreamingModeActivity) getActivity()).getAlphaValue());
            }
        }
        armFadeOut();
    }

    private void armFadeOut() {
        // Any pending fade is dropped first, so at most one is queued and each touch pushes it
        // 5000 ms later. The fade preference defaults to off.
        mUiHandler.removeCallbacks(mFadeOut);
        if (!mStopped && mOverlay.getVisibility() == View.VISIBLE
                && preferences().getBoolean(StreamingModePreferenceFragment.PREFERENCE_KEY_FADEOUT_GAMEPAD, false)) {
            mUiHandler.postDelayed(mFadeOut, FADE_OUT_DELAY_MS);
        }
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(mParent.getContext());
    }

    /**
     * The activity's clicks come here first.
     */
    public void Click(View v) {
        touched();
    }

    public void ShowMenu() {
        setMenuVisibility(View.VISIBLE);
    }

    public void CloseMenu() {
        setMenuVisibility(View.GONE);
    }

    /**
     * Both views are looked up in the parent on each call, and either may be absent.
     */
    private void setMenuVisibility(int visibility) {
        View systemMenu = mParent.findViewById(R.id.system_menu);
        View settings = mParent.findViewById(R.id.settings);
        if (systemMenu != null) {
            systemMenu.setVisibility(visibility);
        }
        if (settings != null) {
            settings.setVisibility(visibility);
        }
    }

    /**
     * Shows or hides this page; a hidden page lets go of what it holds.
     */
    public void setScreen(boolean show) {
        // INVISIBLE also makes controlAt ignore the page.
        mOverlay.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) {
            armFadeOut();
        } else {
            // Held controls send their releases so nothing stays pressed on a hidden page.
            releaseAll();
            mUiHandler.removeCallbacks(mFadeOut);
        }
    }

    /**
     * Reads the controls' places on screen again once the page is laid out.
     */
    public void WindowFocusChanged() {
        // Reads once now and again after the overlay's queued work, by which time a pending layout
        // has run.
        readPlaces();
        mOverlay.post(new Runnable() {
            @Override
            public void run() {
                readPlaces();
            }
        });
    }

    /**
     * Lets go of everything held, sending the releases, and stops the timers.
     */
    public void stopSession() {
        mStopped = true;
        releaseAll();
        mUiHandler.removeCallbacks(mFadeOut);
        // A pending menu close is dropped as well.
        StreamingModeActivity.mhandlerUI.removeMessages(StreamingModeActivity.MESSAGE_TYPE_CLOSEMENU);
    }

    /**
     * A short vibration, when the vibration setting is on.
     */
    public void vibration() {
        // The vibration preference defaults to on.
        if (!preferences().getBoolean(StreamingModePreferenceFragment.PREFERENCE_KEY_VIBRATION, true)) {
            return;
        }
        Vibrator vibrator = (Vibrator) mParent.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }
}
