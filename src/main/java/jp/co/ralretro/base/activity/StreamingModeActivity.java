/*
 * Runs one game-streaming session in a full-screen activity. onCreate picks gamepad overlay
 * layouts for ApplicationConfig.mStartGame and stacks the video view, mark view, base layout and
 * overlay in one FrameLayout; commonInit then reads connection extras from the intent, and
 * startClient starts a native thread that creates the client. Native callbacks and a background
 * HandlerThread handler (mHandler) carry the connect, render-start, failure and input messages,
 * and the StreamingUiControl fragments post touch input to that handler, which forwards it through
 * GCGamePad. Much state is static and shared by the callbacks, both handlers and the single
 * instance in mStreamingModeActivity, so onCreate must run before any callback arrives. The
 * lifecycle methods pause and resume rendering, tell the game server about sleep, show an ongoing
 * notification while in the background, and end the session after three minutes there.
 */
package jp.co.ralretro.base.activity;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ralretro.base.app.MyFragmentActivity;
import jp.co.ralretro.base.context.ErrorCodeManager;
import jp.co.ralretro.base.gcdongle.GCClientBufferView;
import jp.co.ralretro.base.gcdongle.GCClientNativeBufferView;
import jp.co.ralretro.base.gcdongle.GCMarkView;
import jp.co.ralretro.base.nativeInterface.GCGamePad;
import jp.co.sqex.game.ff10.R;
import jp.ralrerio.ApplicationConfig;
import jp.ralrerio.app.SharedApplication;
import jp.ralrerio.browser.GCBrowserActivity;
import jp.ralrerio.util.DeviceInfo;
import jp.ralrerio.util.Log;

public class StreamingModeActivity extends MyFragmentActivity implements View.OnClickListener{

	/**
	 * Base overlay layout name chosen in onCreate. recvAppMsgCallbackForNative also overwrites it
	 * with the title parsed from INPUTCONFIG messages, and onWindowFocusChanged refreshes the
	 * overlay only while it is non-null.
	 */
	static String gamepad_name = null ;
	/**
	 * Lowercase title keys, listed in the same order as the title constants FINALFANTACY7 through
	 * FINALFANTACY13_3 (indices 0 to 7).
	 */
	static String[] game_name = {
			"squareenixfinalfantasyvii",
			"squareenixff8",
			"squareenixffxiii",
			"squareenixseasonofmystery",
			"squareenixlastremnant",
			"squareenixffxiii2",
			"squareenixmurderedsoulsuspect",
			"squareenixffxiii3"
	};
	/**
	 * Both are filled from intent extras in commonInit. mSystemtype picks the audio sampling rate
	 * and which buffer view renders, and it is forced to "0x100" for input-only sessions.
	 */
	static String mUserId;
	static String mSystemtype;

    /**
     * Name of the private app file that gets "timeout" appended when the background idle timer
     * fires while the server is connected.
     */
    public static final String LOCAL_FILE = "squareenix_ff10";

    public static final String INTENT_KEY_RESTART_GAME = "restart_game";

	private final String LOCAL_SOCKET_NAME = "jp.co.sqex.game.ff10.comittee";
	private GCClientNativeThread clientNativeThread= null;
	private GCClientNativeBufferView gcclientNativeBufferView = null;
	/**
	 * Axis codes for the pointer: 0x100 and 0x101 carry the X and Y coordinates to sendMouse, and
	 * 0x102 carries the left button state to sendInput.
	 */
	private final static int GC_AXIS_MOUSE_X = 0x100;
	private final static int GC_AXIS_MOUSE_Y = 0x101;
	private final static int GC_AXIS_MOUSE_BUTTON_LEFT = 0x102;
	private final static int GC_AXIS_MOUSE_BUTTON_RIGHT = 0x103;

	/**
	 * Indices into gamepadView and the values kept in gamepad_mode. Mode VIEW_COUNT_41 (3) is
	 * paired with a second page VIEW_COUNT_42 (4), which only the mode-change message switches to.
	 */
	final static int VIEW_COUNT_1 = 0;
	final static int VIEW_COUNT_2 = 1;
	final static int VIEW_COUNT_3 = 2;
	final static int VIEW_COUNT_41 = 3;
	final static int VIEW_COUNT_42 = 4;
	final private int VIEWMAX_COUNT = 5;
	/**
	 * One inflated overlay per mode. An entry is null when its layout name resolved to no
	 * resource, and onCreate then shows the exit layout instead.
	 */
	private View [] gamepadView = new View[VIEWMAX_COUNT];
	private View baselayoutView = null;
	private View baselayoutExitView = null;

	private ViewGroup customLayout = null;
	private GCMarkView markView = null;
	/**
	 * Set by stopSession. It suppresses the stuck-connection dialog (close reason 13) once the
	 * session is already being stopped.
	 */
	private boolean appFinishFlag = false;
	private boolean showGamepad = true;

	/**
	 * Broadcast actions registered as not exported in onCreate: the stop action runs onPause and
	 * the resume action runs onResume.
	 */
	public static final String RESUME_SESSION_BROADCAST_NAME = "jp.co.sqex.game.ff10.resumeStreamingSession";
	public static final String STOP_SESSION_BROADCAST_NAME = "jp.co.sqex.game.ff10.stopStreamingSession";

	/**
	 * Inclusive bounds for each analog stick axis. Values outside them are clamped before they are
	 * sent.
	 */
	private final static int	ANALOG_MAX_DATA			= 65535;
	private final static int	ANALOG_MIN_DATA			= (-65535);

	/**
	 * Bundle keys and background-handler message types. Types 10 to 41 come from native callbacks;
	 * types 1 to 7 and 20 are input and menu requests.
	 */
	private final static String MESSAGE_KEY = "sendValue";
	private final static String MESSAGE_ERROR = "error";
	private final static int	MESSAGE_TYPE_GAME_CONFIG = 10;
	private final static int	MESSAGE_TYPE_FAIL_START = 11;
	private final static int	MESSAGE_TYPE_FAIL_START_OTHER = 12;
	private final static int	MESSAGE_TYPE_CONNECT_SERVER = 30;
	private final static int	MESSAGE_TYPE_START_RENDER = 41;

	/**
	 * Input message types shared by mHandler, sendMessage(int, int[]) and mhandlerUI, which
	 * handles only 7 and 20.
	 */
	final static int 	MESSAGE_TYPE_DPAD	= 1;
	final static int 	MESSAGE_TYPE_KEY	= 2;
	final static int 	MESSAGE_TYPE_MOUSE_BUTTONL	= 3;
	final static int 	MESSAGE_TYPE_MOUSE_POS	= 4;
	final static int 	MESSAGE_TYPE_ANALOGL = 5;
	final static int 	MESSAGE_TYPE_ANALOGR = 6;
	final static int 	MESSAGE_TYPE_MODECHG = 7;
    final static int 	MESSAGE_TYPE_CLOSEMENU = 20;


    /**
     * Title identifiers. In the shown code m_game_title is compared only against
     * MURDEREDSOULSUSPECT, in transitToPreference.
     */
    private final static int	FINALFANTACY7 = 0;
    private final static int	FINALFANTACY8 = 1;
    private final static int	FINALFANTACY13 = 2;
    private final static int	SEASONOFMISTERY = 3;
    private final static int	LASTREMNANT = 4;
    private final static int	FINALFANTACY13_2 = 5;
    private final static int	MURDEREDSOULSUSPECT = 6;
    private final static int	FINALFANTACY13_3 = 7;
    private final static int	FINALFANTACY1 = 8;
    private final static int	FINALFANTACY2 = 9;
    private final static int	FINALFANTACY3 = 10;

    /**
     * Resources.getIdentifier returns ID_NULL (0) when no resource of that name exists, so this
     * marks a mode without a layout.
     */
    private final static int	GAMEPAD_RES_NONE = Resources.ID_NULL;

    /**
     * Consecutive axis codes 0x80 to 0x83: left stick X, left stick Y, right stick X, right stick
     * Y.
     */
    private final static int GC_AXIS_ANALOGL_X = 0x80;
    private final static int GC_AXIS_ANALOGL_Y = (GC_AXIS_ANALOGL_X + 1);
    private final static int GC_AXIS_ANALOGR_X = (GC_AXIS_ANALOGL_X + 2);
    private final static int GC_AXIS_ANALOGR_Y = (GC_AXIS_ANALOGL_X + 3);

    /**
     * Button codes that sendSelectToGame and sendPauseToGame press and release.
     */
    protected final static int GC_AXIS_BUTTON_9 = 9;
    protected final static int GC_AXIS_PAUSE_BUTTON = 19;

    /**
     * mStreamingUiControl drives the main overlay page, and mStreamingUiControlSub drives the
     * second page that exists only in mode VIEW_COUNT_41. Touches, clicks and menus go to the Sub
     * control when gamepad_mode is 4.
     */
    private static StreamingUiControl mStreamingUiControl;
    private static StreamingUiControl mStreamingUiControlSub = null;

	/**
	 * Set in connectServer and cleared by stopSession and onDestroy. It gates render requests, the
	 * idle-timeout file write, and the retry of commonInit in onResume.
	 */
	private static boolean gameServerConnected = false;
    private static int m_game_title;
    /**
     * Index into gamepadView, loaded from a preference string. The mode-change message also sets
     * it to 3 or 4.
     */
    public static int gamepad_mode = 0;

	/**
	 * clientConnectedCallback arms mRenderTimer with this delay (30000 ms). The timer shows the
	 * common error unless the native thread or renderCallbackForNative cancels it first.
	 */
	private final int RENDER_TIMEOUT = 30 * 1000;	// タイムアウト(msec)
	private static Timer mRenderTimer = null;
	/**
	 * Built in onCreate as INPUT_DEVICE_HEADER + mStartGame + INPUT_DEVICE_FOOTER. For a start
	 * game "Foo" the middle is "Foo", followed by ";Android". connectServer passes it to
	 * setTouchInputName.
	 */
	private static String inputDeviceName = null;

	private static final String INPUT_DEVICE_HEADER = "SQEX ";
	private static final String INPUT_DEVICE_FOOTER = ";Android";
	private static final String TAG = "streaming";

	/**
	 * Flags driven by app messages. m_bstartingGame is set when INPUTCONFIG names this title,
	 * ribbon or the portal, and cleared in stopCallbackForNative. m_bStartGameMsg makes GAMESTART
	 * go out once, and m_bConnectGame makes the game-config message go out once. m_bSystemEnd, set
	 * on the exit confirmation, suppresses the input-only connect-failure dialog.
	 */
	private static boolean m_bstartingGame = false;
	private static boolean m_bStartGameMsg = false;
	private static boolean m_bConnectGame = false;
	private static boolean m_bInputonly = false;
	private static boolean m_bSystemEnd = false;

	/**
	 * Background looper for mHandler, so native input calls and session callbacks run off the UI
	 * thread. handlerInit starts it.
	 */
	private static HandlerThread mHandlerThread = new HandlerThread("MessageController");

	/**
	 * The most recent instance, set first thing in onCreate. The static handlers and native
	 * callbacks reach the activity only through it.
	 */
	private static StreamingModeActivity mStreamingModeActivity ;
    static NotificationManager mNotificationManager;
    private static GCClientBufferView gcclientBufferView = null;

    /**
     * showGamepadPage is true while the first page of mode 41 is shown, and the mode-change
     * message toggles it. sessionStartTaskProcessing is true from commonInit until the connect,
     * and meanwhile onClick ignores menu buttons and onResume does not start again.
     * transitToPreference marks a pause caused by opening settings.
     */
    private boolean showGamepadPage = true;
    private boolean sessionStartTaskProcessing = false;
    private boolean transitToPreference = false;

    private static long m_pretime = 0;
    private static long m_nowtime = 0;

    // Handles menu close and gamepad page switching requests
    public static Handler mhandlerUI = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			m_nowtime = System.currentTimeMillis();
			m_pretime = m_nowtime;
			// Looper.myLooper() is evaluated when the class is initialised, so this handler
			// processes messages on that thread's looper.
			int command = msg.what;
			Log.d(TAG, "receive data =" + command);
			Bundle bundle = msg.getData();

			switch (command) {
			case MESSAGE_TYPE_CLOSEMENU:
				// Page 42 is active only after a mode change to 4, and then the Sub control owns
				// the menu.
				if (gamepad_mode == VIEW_COUNT_42) {
					if( mStreamingUiControlSub != null ){
						mStreamingUiControlSub.CloseMenu();
					}
				}
				else {
					if( mStreamingUiControl != null ){
						mStreamingUiControl.CloseMenu();
					}
				}
				break;
			// Toggles the two pages of mode 41. From page one it hides the main control, shows the
			// Sub control and sets mode 4; otherwise it reverses that, clears the mark view and
			// sets mode 3. Both controls must exist, so this message is valid only after mode 41
			// was set up.
			case MESSAGE_TYPE_MODECHG:
				int keydata;
				bundle.getIntArray(MESSAGE_KEY);

				Log.d(TAG, "MODE CHANGE");

				if (mStreamingModeActivity.showGamepadPage) {
					mStreamingModeActivity.showGamepadPage = false;
					mStreamingUiControl.setScreen(false);
					mStreamingUiControlSub.setScreen(true);
					Log.d("gamepadmode:4view change");
					keydata = VIEW_COUNT_42;
				}
				else {
					mStreamingModeActivity.showGamepadPage = true;
					mStreamingUiControl.setScreen(true);
					mStreamingUiControlSub.setScreen(false);
					mStreamingModeActivity.markView.doClear();
					Log.d("gamepadmode:3view change");
					keydata = VIEW_COUNT_41;
				}
				gamepad_mode = keydata;
				// Asks the next focus change or touch to run FocusChange, so alpha and visibility
				// are applied again for the new page.
				mStreamingModeActivity.changeContext = true;

				// Pauses this handler's thread for 100 ms before the next queued message is
				// handled.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
	};

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// Must be set before anything else, because the static callbacks and handlers dereference
		// it.
		mStreamingModeActivity = this;

		changeContext = false;
		// Children of this FrameLayout draw in the order they are added, so views added later sit
		// on top.
		customLayout = new GamepadViewGroup(this);

		gamepad_name = null;
		String pattern_name_2 = null;
		String pattern_name_3 = null;
		String pattern_name_41 = null;
		String pattern_name_42 = null;

		inputDeviceName = INPUT_DEVICE_HEADER + ApplicationConfig.mStartGame + INPUT_DEVICE_FOOTER;
		// Each known start game sets the overlay names. The first two derive the page names from
		// gamepad_name, the last-mission title uses its own prefix, and the last two use one
		// layout for every page.
		if (ApplicationConfig.mStartGame.equals("SquareEnixFFX")) {
			gamepad_name = "squareenixffx";
			pattern_name_2 = gamepad_name + "_pattern2";
			pattern_name_3 = gamepad_name + "_pattern3";
			pattern_name_41 = gamepad_name + "_pattern41";
			pattern_name_42 = gamepad_name + "_pattern42";
		}
		if (ApplicationConfig.mStartGame.equals("SquareEnixFFX2")) {
			gamepad_name = "squareenixffx2";
			pattern_name_2 = gamepad_name + "_pattern2";
			pattern_name_3 = gamepad_name + "_pattern3";
			pattern_name_41 = gamepad_name + "_pattern41";
			pattern_name_42 = gamepad_name + "_pattern42";
		}
		if (ApplicationConfig.mStartGame.equals("SquareEnixFFX2LastMission")) {
			gamepad_name = "squareenixffx2lastmission";
			pattern_name_2 = "ffx2lastmission_pattern2";
			pattern_name_3 = "ffx2lastmission_pattern3";
			pattern_name_41 = "ffx2lastmission_pattern41";
			pattern_name_42 = "ffx2lastmission_pattern42";
		}
		if (ApplicationConfig.mStartGame.equals("SquareEnixFFXECalm")) {
			gamepad_name = "squareenixffx_none";
			pattern_name_2 = gamepad_name;
			pattern_name_3 = gamepad_name;
			pattern_name_41 = gamepad_name;
			pattern_name_42 = gamepad_name;
		}
		if (ApplicationConfig.mStartGame.equals("SquareEnixFFXCreditAndBonus")) {
			gamepad_name = "squareenixffx_none";
			pattern_name_2 = gamepad_name;
			pattern_name_3 = gamepad_name;
			pattern_name_41 = gamepad_name;
			pattern_name_42 = gamepad_name;
		}
		// Entries are in VIEW_COUNT order: the base layout is mode 0, pattern2 is mode 1, and so
		// on.
		int viewlist[] = {
				this.getResources().getIdentifier(gamepad_name, "layout", getPackageName()),
				this.getResources().getIdentifier(pattern_name_2, "layout", getPackageName()),
				this.getResources().getIdentifier(pattern_name_3, "layout", getPackageName()),
				this.getResources().getIdentifier(pattern_name_41, "layout", getPackageName()),
				this.getResources().getIdentifier(pattern_name_42, "layout", getPackageName())};

		// Inflates only layouts that exist. Null entries later select the exit layout.
		for (int i=0; i < VIEWMAX_COUNT; i++)
		{
			if (viewlist[i] != GAMEPAD_RES_NONE) {
				gamepadView[i] = getLayoutInflater().inflate(viewlist[i], null);
			}
			else {
				gamepadView[i] = null;
			}
		}

		baselayoutView = getLayoutInflater().inflate(R.layout.baselayout, null);
		// mProgressDlg states: 0 means nothing is pending, 1 means a progress dialog is up while
		// connecting, 2 means it should be dismissed when the activity next returns to the
		// foreground.
		showProgressDialog();
		mProgressDlg = 1;
		// The client's thread posts to mHandler as soon as it connects, so the handler thread
		// starts before commonInit starts the client.
		if (savedInstanceState == null) {
			handlerInit();
		}
		// Must run before the buffer views are added: startSession creates either
		// gcclientBufferView or gcclientNativeBufferView according to the system type, and that
		// view becomes the bottom child.
		commonInit();

		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
	    if (gcclientBufferView != null) {
		    customLayout.addView(gcclientBufferView);
	    }
	    if (gcclientNativeBufferView != null) {
		    customLayout.addView(gcclientNativeBufferView);
	    }

		// Only a fresh creation builds the overlay. A recreation with saved state does not repeat
		// this.
		if (savedInstanceState == null) {
			// The preference string must parse to 0 to 4 because it indexes gamepadView. A
			// non-numeric value throws NumberFormatException.
			gamepad_mode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("stremaing_gamepad_mode_key", "0"));

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			// The mark view is added before the base layout and the overlay, so it draws beneath
			// them.
			markView = new GCMarkView(this);
			customLayout.addView(markView);
			if (gamepadView[gamepad_mode] != null) {
				customLayout.addView(baselayoutView);
				setAlphaValue();
				customLayout.addView(gamepadView[gamepad_mode]);
				// For mode 41 the second page is added hidden now. Its control is created here but
				// initialised only after setContentView.
				if (gamepad_mode == VIEW_COUNT_41) {
					customLayout.addView(gamepadView[VIEW_COUNT_42]);
					gamepadView[VIEW_COUNT_42].setVisibility(View.INVISIBLE);
					mStreamingUiControlSub = new StreamingUiControl();
				}
			}
			else {
				baselayoutExitView = getLayoutInflater().inflate(R.layout.baseexitlayout, null);
				customLayout.addView(baselayoutExitView);
			}
			// The content must be set before StreamingUiControlInit and findViewById, which look
			// up views in the attached hierarchy.
			setContentView(customLayout);

			if (gamepadView[gamepad_mode] != null) {
				mStreamingUiControl = new StreamingUiControl();
				// Each control receives mHandler, so its input messages are sent from the
				// background thread.
				mStreamingUiControl.StreamingUiControlInit(customLayout, gamepadView[gamepad_mode], markView, gamepad_mode, mHandler);
				if (gamepad_mode == VIEW_COUNT_41) {
					mStreamingUiControlSub.StreamingUiControlInit(customLayout, gamepadView[VIEW_COUNT_42], markView, VIEW_COUNT_42, mHandler);
				}
				// The controls are added as fragments without a container and committed in one
				// transaction.
				ft.add(mStreamingUiControl,null);
				if (gamepad_mode == VIEW_COUNT_41) {
					ft.add(mStreamingUiControlSub,null);
				}
				ft.commit();

				// The menu buttons start hidden. changeContext makes the first focus change apply
				// alpha and visibility through FocusChange.
				Button gamepadmenu = findViewById(R.id.system_menu);
				gamepadmenu.setOnClickListener(this);
				Button settingsmenu = findViewById(R.id.settings);
				settingsmenu.setOnClickListener(this);
				gamepadmenu.setVisibility(View.GONE);
				settingsmenu.setVisibility(View.GONE);
				changeContext = true;
			}
			else {
				// Without an overlay, the exit layout's menu image opens the exit and settings
				// buttons.
				ImageView imgview = findViewById(R.id.gamepad_menu_button);
				imgview.setOnClickListener(this);

				Button exitmenu = findViewById(R.id.exit_menu);
				exitmenu.setOnClickListener(this);
				Button settingsmenu = findViewById(R.id.settings);
				settingsmenu.setOnClickListener(this);
				exitmenu.setVisibility(View.GONE);
				settingsmenu.setVisibility(View.GONE);
			}

		    // Rendering starts only after the views are attached to the content.
		    if (gcclientBufferView != null) gcclientBufferView.startRenderer();
		    if (gcclientNativeBufferView != null) gcclientNativeBufferView.startRenderer();

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			customLayout.setKeepScreenOn(true);
		}

		// Broadcast
		IntentFilter filter = new IntentFilter(STOP_SESSION_BROADCAST_NAME);
		// Both receivers are registered on every creation and unregistered in onDestroy.
		ContextCompat.registerReceiver(this, stopSessionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		IntentFilter filter1 = new IntentFilter(RESUME_SESSION_BROADCAST_NAME);
		ContextCompat.registerReceiver(this, resumeSessionReceiver, filter1, ContextCompat.RECEIVER_NOT_EXPORTED);

		setfullscreen();
	}

	private void handlerInit() {
		mHandlerThread.start();

		// Runs on the MessageController thread and handles input messages from the overlay
		// fragments as well as session events posted by native callbacks.
		mHandler = new Handler(mHandlerThread.getLooper()) {
			@Override
			 public void handleMessage(Message msg){

				super.handleMessage(msg);
				String text;
				String title;

				m_nowtime = System.currentTimeMillis();
				m_pretime = m_nowtime;
				int command = msg.what;
	            Log.d(TAG, "receive data =" + command);
	            int[] intarray;
	            Bundle bundle = msg.getData();

	            switch(command) {
	            case MESSAGE_TYPE_DPAD:
	            	intarray = bundle.getIntArray(MESSAGE_KEY);

	            	// Payload {direction, pressed}. A release sends -1 on axis 10000; for example
	            	// {2, 0} becomes sendInput(10000, -1).
	            	if(intarray[1] == 0) {
	            		intarray[0] = (-1);	// OFF
	            	}
	            	GCGamePad.sendInput(10000, intarray[0]);
	            	break;

	            case MESSAGE_TYPE_KEY:
	            	intarray = bundle.getIntArray(MESSAGE_KEY);

	            	GCGamePad.sendInput(intarray[0], intarray[1]);
	            	break;
	            // Payload {x, y, button}. The position is sent only when both coordinates are
	            // non-negative, but the button state is always sent.
	            case MESSAGE_TYPE_MOUSE_BUTTONL:
	            	intarray = bundle.getIntArray(MESSAGE_KEY);

	            	if (intarray[0] >= 0) {
	            		if (intarray[1] >= 0) {
		            	  GCGamePad.sendMouse(GC_AXIS_MOUSE_X, intarray[0], GC_AXIS_MOUSE_Y, intarray[1]);
	            		}
	            	}
		            GCGamePad.sendInput(GC_AXIS_MOUSE_BUTTON_LEFT, intarray[2]);
	            	break;
	            case MESSAGE_TYPE_MOUSE_POS:
	            	intarray = bundle.getIntArray(MESSAGE_KEY);

	            	if (intarray[0] >= 0) {
	            		if (intarray[1] >= 0) {
	            			GCGamePad.sendMouse(GC_AXIS_MOUSE_X, intarray[0], GC_AXIS_MOUSE_Y, intarray[1]);
	            		}
	            	}
	            	break;
	            case MESSAGE_TYPE_ANALOGL:
	            	intarray = bundle.getIntArray(MESSAGE_KEY);
	            	// The clamp writes back into the bundle's array. For example {70000, -70000}
	            	// is sent as {65535, -65535}.
	            	if ( intarray[0] > ANALOG_MAX_DATA ) {
	            		intarray[0] = ANALOG_MAX_DATA;
	            	}
	            	if ( intarray[0] < ANALOG_MIN_DATA ) {
	            		intarray[0] = ANALOG_MIN_DATA;
	            	}
	            	if ( intarray[1] > ANALOG_MAX_DATA ) {
	            		intarray[1] = ANALOG_MAX_DATA;
	            	}
	            	if ( intarray[1] < ANALOG_MIN_DATA ) {
	            		intarray[1] = ANALOG_MIN_DATA;
	            	}
	            	GCGamePad.sendInput(GC_AXIS_ANALOGL_X, intarray[0]);
	            	GCGamePad.sendInput(GC_AXIS_ANALOGL_Y, intarray[1]);
	            	break;

	            case MESSAGE_TYPE_ANALOGR:
	            	intarray = bundle.getIntArray(MESSAGE_KEY);
	            	if ( intarray[0] > ANALOG_MAX_DATA ) {
	            		intarray[0] = ANALOG_MAX_DATA;
	            	}
	            	if ( intarray[0] < ANALOG_MIN_DATA ) {
	            		intarray[0] = ANALOG_MIN_DATA;
	            	}
	            	if ( intarray[1] > ANALOG_MAX_DATA ) {
	            		intarray[1] = ANALOG_MAX_DATA;
	            	}
	            	if ( intarray[1] < ANALOG_MIN_DATA ) {
	            		intarray[1] = ANALOG_MIN_DATA;
	            	}
	            	GCGamePad.sendInput(GC_AXIS_ANALOGR_X, intarray[0]);
	            	GCGamePad.sendInput(GC_AXIS_ANALOGR_Y, intarray[1]);
	            	break;

	            // Posted by the native thread after CreateClient while the render timer is still
	            // pending.
	            case MESSAGE_TYPE_START_RENDER:
	            	mStreamingModeActivity.startRender();
	            	break;

	            // Posted by clientConnectedCallback, so connectServer runs on this background
	            // thread.
	            case MESSAGE_TYPE_CONNECT_SERVER:
	            	mStreamingModeActivity.connectServer();
	            	break;

	            // Posted when INPUTCONFIG names a title other than the start game.
	            case MESSAGE_TYPE_FAIL_START_OTHER:
	            	bundle = msg.getData();
            		text = SharedApplication.getInstance().getString(R.string.error_message_gamename);
            		title = ErrorCodeManager.getCommonErrorTitle();
	            	mStreamingModeActivity.displayError(title, text);
	            	break;

	            // Posted when a GAMESTART reply carries a code other than 1. The code is in the
	            // bundle under "error".
	            case MESSAGE_TYPE_FAIL_START:
	            	bundle.getInt(MESSAGE_ERROR);
            		text = SharedApplication.getInstance().getString(R.string.error_gamestart_fail);
            		title = ErrorCodeManager.getCommonErrorTitle();
	            	mStreamingModeActivity.displayError(title, text);
	            	break;

	            default:
	            	break;
	            }
			}
		};
	}
    /**
     * Maps the alpha preference "1", "2" or "3" to 0.9, 0.5 or 0.15 on the current overlay and
     * passes the same level to the mark view. Any other number leaves both unchanged, and a
     * non-numeric string throws NumberFormatException.
     */
    public void setAlphaValue(){
		int alphaValue = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("stremaing_gamepad_alpha_key", "1"));
		View view = gamepadView[gamepad_mode];
		if (view != null) {
			switch (alphaValue){
			case 1:	// 90%
				view.setAlpha(0.9f);
				markView.setAlphaValue(1);
				break;
			case 2:	// 50%
				view.setAlpha(0.5f);
				markView.setAlphaValue(2);
				break;
			case 3: // 15%
				view.setAlpha(0.15f);
				markView.setAlphaValue(3);
				break;
			default:
				break;
			}
		}
	}

    // Level of Alpha Value of Gamepad
    public float getAlphaValue(){
    	// Uses the same mapping as setAlphaValue but returns the value: 1 for "0" or any unknown
    	// level, and also 1 when the current mode has no overlay.
    	float gamepadAlpha = 1;
		int alphaValue = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("stremaing_gamepad_alpha_key", "1"));
		if (gamepadView[gamepad_mode] != null) {
			switch (alphaValue){
			case 1:	// 90%
				gamepadAlpha = 0.9f;
				break;
			case 2:	// 50%
				gamepadAlpha = 0.5f;
				break;
			case 3: // 15%
				gamepadAlpha = 0.15f;
				break;
			case 0: // 100%
			default:
				gamepadAlpha =1;
				break;
			}
		}

    	return gamepadAlpha;
    }

    /**
     * A pending request to run FocusChange. onWindowFocusChanged and onTouchEvent consume it, and
     * onContentChanged runs FocusChange without clearing it.
     */
    private boolean changeContext = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	Log.d(TAG, "onWindowFocusChanged");
    	if (changeContext == true) {
    		// Focus changes are ignored until a gamepad name is known, so the request stays
    		// pending.
    		if (gamepad_name != null ) {
    			changeContext = false;
    			FocusChange();
    		}
    	}
    }

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		if (changeContext == true) {
			FocusChange();
		}
	}

    /**
     * Applies the alpha and "show gamepad" preferences to whichever page is active. In mode 41 the
     * Sub page is kept hidden; in mode 42 it shows the Sub page and hides the main one. The mark
     * view is shown only when the gamepad is shown and the mode is not 41.
     */
    private void FocusChange() {
		Log.d(TAG, "Activity FocusChange");
		setAlphaValue();
		boolean showGamepad = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("streaming_gamepad_show_checkbox_key", true);
		if(mStreamingUiControl != null){
			mStreamingUiControl.WindowFocusChanged();
			mStreamingUiControl.setScreen(showGamepad);
		}
		if (gamepad_mode == VIEW_COUNT_41) {
			if( mStreamingUiControlSub != null ){
				mStreamingUiControlSub.WindowFocusChanged();
				mStreamingUiControlSub.setScreen(false);
			}
		}
		if (gamepad_mode == VIEW_COUNT_42) {
			if( mStreamingUiControlSub != null ){
				mStreamingUiControlSub.WindowFocusChanged();
				mStreamingUiControlSub.setScreen(showGamepad);
			}
			if( mStreamingUiControl != null ){
				mStreamingUiControl.setScreen(false);
			}
		}
		if (showGamepad) {
			if (gamepad_mode != VIEW_COUNT_41) {
				markView.markScreen(true);
			}
			else {
				markView.markScreen(false);
			}
		}
		else {
			markView.markScreen(false);
		}
    }

    @Override
    protected void onUserLeaveHint() {
		Log.d(TAG, "onUserLeaveHint");
		super.onUserLeaveHint();
    }


    private boolean vibrationEnabled = false;
    @Override
    protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();

		// isPauseSend is a bit mask of PAUSE_SEND and STOP_STATUS. onResume resumes rendering only
		// when the PAUSE_SEND bit is set.
		isPauseSend |= PAUSE_SEND;

		// Input-only sessions leave gcclientBufferView running, matching renderCallbackForNative,
		// which never requests frames for them.
		if (gcclientBufferView != null && !m_bInputonly) gcclientBufferView.onPause();
		if (gcclientNativeBufferView != null) gcclientNativeBufferView.onPause();
		if (isFinishing()) {
			Log.d(TAG, "isFinishing");
			Log.d(TAG, "onPause finish");
		} else {
			Log.d(TAG, "not isFinishing");
			// A true move to the background, not caused by opening settings: show the menu guide,
			// post the notification, tell the server to sleep and start the idle timer.
			if (transitToPreference == false) {
				Log.d(TAG, "no transitToPreference!");
				// enter background
				showMenuGuide();

				// 画面OFF時でもコントロールを続ける
				// (Activityが非表示になった時(onPause～onStopが呼ばれた場合、
				// しかしkillされないかもしれない点に注意)
				setClientRunningNotification(true);

				// ゲームサーバへ通知(localsocket経由)
				SharedApplication.sendSleepToGame(1);

				// Created once per background period, on a daemon thread. After 180000 ms it
				// appends "timeout" to LOCAL_FILE if the server is connected, then stops the
				// session and finishes. onResume cancels it.
				if (mBackgroundedIdleTimer == null) {
					mBackgroundedIdleTimer = new Timer("BackgroundedIdleTimer", true);
					mBackgroundedIdleTimer.schedule(new TimerTask() {
						@Override
						public void run() {

							if (gameServerConnected == true) {
								try (FileOutputStream fileOutput = openFileOutput(LOCAL_FILE, Context.MODE_APPEND)) {
									String timeout = "timeout";
									fileOutput.write(timeout.getBytes());
								} catch (IOException e) {
									// Ignore.
								}
							}

							stopSession();
							finish();
						}
					}, BACKGROUND_IDLE_TIMEOUT);
				}
			}
			else {
				Log.d(TAG, "transitToPreference!");
				// ゲームサーバへ通知(localsocket経由)
				SharedApplication.sendSleepToGame(1);
				// A pause caused by opening settings only tells the server to sleep. The flag is
				// reset so the next pause counts as a real background move.
				transitToPreference = false;
			}
		}
		// While this is false, error dialogs and progress dismissal are deferred through
		// mErrorFlag and mProgressDlg.
		isForeground = false;
	}

	/**
	 * 3 × 60 × 1000 = 180000 ms, that is three minutes.
	 */
	private final int BACKGROUND_IDLE_TIMEOUT = 3 * 60 * 1000;
	private Timer mBackgroundedIdleTimer = null;

	@Override
    protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
    	// The notification's intent uses SINGLE_TOP and arrives here. Storing it means a later
    	// commonInit reads the new extras.
    	this.setIntent(intent);
    }

    @Override
    protected void onResume() {
    	super.onResume();
		setfullscreen();
		Log.d(TAG, "onResume");

		// Stop back ground timer
		if (mBackgroundedIdleTimer != null) {
			mBackgroundedIdleTimer.cancel();
			mBackgroundedIdleTimer.purge();
			mBackgroundedIdleTimer = null;
		}
		// Clears the notification and stops OnClearFromRecentService.
		setClientRunningNotification(false);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	    	int temp_gamepad_mode = Integer.parseInt(sharedPreferences.getString("stremaing_gamepad_mode_key", "0"));
			 // Rebuild the gamepad layout when the selected mode changed (except switching between the two pages of mode 4)
			 if ((gamepad_mode < VIEW_COUNT_41 || temp_gamepad_mode < VIEW_COUNT_41) && gamepad_mode != temp_gamepad_mode) {
						// For example, a stored mode of 2 while showing 0 rebuilds the overlay,
						// but 4 against a stored 3 is skipped, so the page chosen by a mode change
						// is kept.
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

						// The rebuild restacks the views: video view at the bottom, then the base
						// layout, the mark view, the overlay and, for mode 41, the hidden second
						// page.
						customLayout.removeAllViews();
					    if (gcclientBufferView != null) {
						    customLayout.addView(gcclientBufferView);
					    }
					    if (gcclientNativeBufferView != null) {
						    customLayout.addView(gcclientNativeBufferView);
					    }

						customLayout.addView(baselayoutView);
						customLayout.addView(markView);
						customLayout.addView(gamepadView[temp_gamepad_mode]);
						if (temp_gamepad_mode == VIEW_COUNT_41) {
							customLayout.addView(gamepadView[VIEW_COUNT_42]);
							gamepadView[VIEW_COUNT_42].setVisibility(View.INVISIBLE);
							markView.markScreen(false);
						}
						setContentView(customLayout);

						// The old control is replaced in the same transaction. An existing Sub
						// control is reused instead of being created again.
						if( mStreamingUiControl != null )ft.remove(mStreamingUiControl);
						mStreamingUiControl = null;
						mStreamingUiControl = new StreamingUiControl();
						mStreamingUiControl.StreamingUiControlInit(customLayout, gamepadView[temp_gamepad_mode], markView, temp_gamepad_mode, mHandler);
						ft.add(mStreamingUiControl,null);

						if (temp_gamepad_mode == VIEW_COUNT_41 && mStreamingUiControlSub == null) {
							mStreamingUiControlSub = new StreamingUiControl();
							mStreamingUiControlSub.StreamingUiControlInit(customLayout, gamepadView[VIEW_COUNT_42], markView, VIEW_COUNT_42, mHandler);
							ft.add(mStreamingUiControlSub,null);
						}
						ft.commit();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The shared mode is updated only after the new controls are committed.
						gamepad_mode = temp_gamepad_mode;
			 }
			 changeContext = true;

				showGamepad = sharedPreferences.getBoolean(
						"streaming_gamepad_show_checkbox_key", true);
				Log.d(TAG, "GAMEPAD " + gamepad_mode + " " + showGamepad);
				// When the mode has an overlay, the menu guide is closed. Input-only sessions
				// always show the gamepad.
				if (gamepadView[gamepad_mode] != null) {
					closeMenuGuide();
					if (m_bInputonly == true) {
						showGamepad = true;
					}
				}
			 // Runs only if a pause was recorded. It tells the server to wake, resumes the
			 // renderers and is the only place that sets isForeground back to true.
			 if ((isPauseSend & PAUSE_SEND) != 0 ) {
					isPauseSend = 0;
			        // ゲームサーバへ通知(localsocket経由)
			        SharedApplication.sendSleepToGame(0);

					if (gcclientBufferView != null && !m_bInputonly) gcclientBufferView.onResume();
					if (gcclientNativeBufferView != null) gcclientNativeBufferView.onResume();
					isForeground = true;
			 }
        // Tries the session start again if it is neither connected nor in progress, for example
        // after a failed CreateClient was followed by a new intent.
        if(!gameServerConnected && !sessionStartTaskProcessing) commonInit();
		// Shows what was deferred while in the background: a pending error dialog, and the
		// progress dismissal that connectServer or startRender marked with state 2.
		if(isForeground){
			if(mErrorFlag != 0) displayErrorDialog();
			if(mProgressDlg == 2) {
				dismissProgressDialog();
				mProgressDlg = 0;
			}
		}
    }

    /**
     * With true, posts an ongoing notification that reopens this activity. With false, cancels
     * every notification of the app and, from Android O on, stops OnClearFromRecentService.
     */
    private void setClientRunningNotification( boolean bSet ) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if( bSet == true ) {
			Context c = getApplicationContext();

			Intent intent = new Intent(c,StreamingModeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_IMMUTABLE);

			// From Android O on, the service is started so that removing the task from recents
			// cancels this notification. The channel id is the app name, and setChannelId replaces
			// the "NOTIFICATION" id passed to the builder.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				Intent clearIntent = new Intent(this, OnClearFromRecentService.class);
				startService(clearIntent);

				String channelId = c.getString(R.string.app_name);
				NotificationChannel channel = new NotificationChannel(channelId, c.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
				// Register the channel with the system
				mNotificationManager.createNotificationChannel(channel);

		        NotificationCompat.Builder builder =
		            new NotificationCompat.Builder(this, "NOTIFICATION")
		                .setSmallIcon(R.drawable.ic_launcher)
		                .setContentTitle(getResources().getString(R.string.app_name) + " 接続中")
		                .setContentText(getResources().getString(R.string.notification_message))
		                .setOngoing(true)
		                .setAutoCancel(true)
		                .setTicker(getResources().getString(R.string.notification_ticker))
		                .setChannelId(channelId)
		                .setContentIntent(contentIntent);
		        
		        // The notification id is the resource id R.string.notification_message.
		        // OnClearFromRecentService cancels the same id.
		        mNotificationManager.notify(R.string.notification_message, builder.build());
			}
			else {
		        NotificationCompat.Builder builder =
			            new NotificationCompat.Builder(this, "NOTIFICATION")
			                .setSmallIcon(R.drawable.ic_launcher)
			                .setContentTitle(getResources().getString(R.string.app_name) + " 接続中")
			                .setContentText(getResources().getString(R.string.notification_message))
			                .setOngoing(true)
			                .setAutoCancel(true)
			                .setTicker(getResources().getString(R.string.notification_ticker))
			                .setContentIntent(contentIntent);
			        mNotificationManager.notify(R.string.notification_message, builder.build());
			}

		} else {
	        mNotificationManager.cancelAll();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
	            Intent id = new Intent(this, OnClearFromRecentService.class);
	    	    stopService(id);
			}
		}
    }

    @Override
    protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		// Records the stop in the bit mask. onResume tests only the PAUSE_SEND bit.
		isPauseSend |= STOP_STATUS;
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		if(isForeground){
			dismissProgressDialog();
		}
		mProgressDlg = 0;

		// Killing the process at the end means every static field here starts fresh if the
		// activity is launched again.
		setClientRunningNotification(false);


		// Matches the two registrations made in onCreate.
		unregisterReceiver(stopSessionReceiver);
		unregisterReceiver(resumeSessionReceiver);
		if(mNotificationManager != null) mNotificationManager.cancelAll();
		gameServerConnected = false;
		clientNativeThread = null;
		gcclientBufferView = null;
		gcclientNativeBufferView = null;
        android.os.Process.killProcess(android.os.Process.myPid());
	}

    private SparseArray<GamepadDevice> mGamepadDevices;

    /**
     * The native thread calls this right after CreateClient succeeds.
     */
    private native static void gc_set_object();

	public void sendMessage() {
		GCGamePad.sendInput(0, 0);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {

		// Events from physical gamepads go to GamepadHandler first. It exists only after
		// connectServer, so until then every event reaches the framework.
		if (mGamepadDeviceHandler != null) {
			if (mGamepadDeviceHandler.dispatchGenericMotionEvent(event)) {
				return true;
			}
		}

		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mGamepadDeviceHandler != null) {
			if (mGamepadDeviceHandler.dispatchKeyEvent(event)) {
				return true;
			}
		}

		if(event.getAction() == KeyEvent.ACTION_DOWN){
			Log.d("KeyCode", "KeyCode:" + "6" + "=" + event.getKeyCode());
			// An ENDCALL key press stops the session, but the event is still passed on.
			if (KeyEvent.KEYCODE_ENDCALL == event.getKeyCode()) {
				stopSession();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Reads the connection extras from the current intent. A token containing "INPUTONLY" makes
	 * the session input-only with system type "0x100". With no extras, startSession gets nulls and
	 * shows the common error.
	 */
	private void commonInit() {

		Log.d(TAG, "commonInit");
		sessionStartTaskProcessing = true;

		Intent startIntent = getIntent();
		m_bInputonly = false;

		String hostname = null;
		int port = 0;
		String securitytoken = null;
		long start_time = 0;

		Bundle extra = startIntent.getExtras();
		if (extra != null) {
			hostname = extra.getString("hostname");
			port = extra.getInt("port");
			securitytoken = extra.getString("securitytoken");
			start_time = extra.getLong("starttime");
			mUserId = extra.getString("userinfo");
			mSystemtype = extra.getString("systemtype");
			mPurchased = extra.getBoolean("purchase");
			mPlaytime = extra.getInt("playtime");
			Log.d(TAG, "Client playtime " + mPlaytime);
			if (securitytoken.indexOf("INPUTONLY") != -1) {
				m_bInputonly = true;
				mSystemtype = "0x100";
			}
		}

		startSession(hostname, port, securitytoken, start_time);
	}

	private void startSession(String ip, int port, String token, long start_time) {
		long time_line = System.currentTimeMillis() - (5 * 1000);
		Log.d(TAG,"startSession hostname:" + ip
                + " port:" + String.valueOf(port)
                + " start_time" + String.valueOf(start_time)
                + " time_line" + String.valueOf(time_line) );
		// Needs a host, a non-zero port and a token; otherwise it shows the common error dialog.
		if (ip != null && port != 0 && token != null ) {
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int audio_sampling_buffer_size;
			// Starts from the device's frames-per-buffer property (1024 if absent). A positive
			// DeviceInfo.getAudiobufferSize() overrides it.
			String bufferSizeStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			if (bufferSizeStr != null) {
				audio_sampling_buffer_size = Integer.parseInt(bufferSizeStr);
			}
			else {
				audio_sampling_buffer_size = 1024;
			}

			int audio_sampling_rate;
			// System types "0x280" and "0x100" use 44100 Hz and all others 48000 Hz. Input-only
			// sessions therefore always get 44100.
			if (mSystemtype.equals("0x280") == true || mSystemtype.equals("0x100") == true) {
				audio_sampling_rate = 44100;
			}
			else {
				audio_sampling_rate = 48000;
			}
			int chkbuffersize = DeviceInfo.getAudiobufferSize();
			if (chkbuffersize > 0) {
				audio_sampling_buffer_size = chkbuffersize;
			}

			Log.d(TAG, " decided sample rate " + audio_sampling_rate + " decided frame size" + audio_sampling_buffer_size);
			GCGamePad.setOpenslesAudio(audio_sampling_rate, audio_sampling_buffer_size);
			int decoder = 	DeviceInfo.getDecoderConfiguration();
			// Types "0x100" and "0x101" render through GCClientBufferView with decoder mode 0. All
			// others use the native buffer view with half the display refresh above 25 Hz: 60 Hz
			// gives 30 and 30 gives 15, while 24 stays 24.
			if (mSystemtype.equals("0x100") == true || mSystemtype.equals("0x101") == true) {
				gcclientBufferView = new GCClientBufferView(SharedApplication.getInstance().getApplicationContext());
				GCGamePad.set_decoder_type(0, decoder, 0);
			}
			else {
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				Display disp = wm.getDefaultDisplay();
				float refreshRate = disp.getRefreshRate();
				Log.d(TAG, "refresh rate " + refreshRate);
				float refresh_rate;
				if (refreshRate <= 25) {
					refresh_rate = refreshRate;
				}
				else {
					refresh_rate = refreshRate / 2;
				}
				gcclientNativeBufferView = new GCClientNativeBufferView(SharedApplication.getInstance().getApplicationContext());
				GCGamePad.set_decoder_type(1, decoder, refresh_rate);
			}

			// Clears any deferred error before a new connection attempt.
			mErrorFlag = 0;

			startClient(ip, port, token);
		}
		else {
			// エラーメッセージ
			String message = ErrorCodeManager.getCommonErrorMessage();
    		String title = ErrorCodeManager.getCommonErrorTitle();
			displayError(title, message);
		}
	}

	/**
	 * Sleeps and ignores interruption, so the caller cannot be woken early.
	 */
	private void Sleep(int time){
		try{
			Thread.sleep(time);
		} catch (InterruptedException e) {
			;;
		}
	}
	/**
	 * Waits for the native view's surface, then creates the client. On success it posts
	 * CONNECT_SERVER and arms the render timer through clientConnectedCallback, then cancels that
	 * timer and posts START_RENDER if renderCallbackForNative has not already cleared it. On a
	 * non-zero result nothing here changes, and sessionStartTaskProcessing stays true.
	 */
	public class GCClientNativeThread extends Thread {
		boolean endClient = false;

		public GCClientNativeThread() {
			super();
			this.setName("StreamingModeNativeThread");
		}
		@Override
		public void run() {
			if (gcclientNativeBufferView != null) {
				// Polls every 100 ms until the surface exists. This wait is skipped when the
				// native view is not used.
				while(!gcclientNativeBufferView.getSurfaceFlag()){
					Sleep(100);
				}
			}

			int result = GCGamePad.CreateClient();

			if (result == 0) {
				clientConnectedCallback();
				gc_set_object();
				// A local copy, since renderCallbackForNative may clear the field meanwhile
				Timer renderTimer = mRenderTimer;
				if (renderTimer != null) {
					renderTimer.cancel();
					renderTimer.purge();
					mRenderTimer = null;

					Message message = mHandler.obtainMessage(MESSAGE_TYPE_START_RENDER);
		        	mHandler.sendMessage(message);
				}
				try {
					sessionStartTaskProcessing = false;
					endClient = false;

				} catch (Exception e) {
					Log.stackTrace(e);
				}
			}
		}
	};

	/**
	 * The address and token must be set before the thread starts, because CreateClient runs on
	 * that thread.
	 */
	public void startClient(String hostname, int port, String token) {
		Log.d(TAG, "startClient");
		clientNativeThread = new GCClientNativeThread();

		GCGamePad.setServerAddress(hostname, port);
		GCGamePad.setSecurityToken(token);
		clientNativeThread.start();
	}
	private int isPauseSend = 0;
	private boolean isForeground = true;
	/**
	 * Runs on the UI thread through stopCallbackForNative and chooses the ending from the server's
	 * close reason and close key.
	 */
	protected void onStopNativeThread() {
		Log.d(TAG, "onStopNativeThread");
		int closeReason; // endCode
		int closeKey; // closekey
		String errormsg;
		String errormsgtitle;

		closeReason = GCGamePad.getServerSideCloseReason();
		closeKey = GCGamePad.getServerSideCloseKey();
		Log.d("endcode = " + Integer.toString(closeReason) + "closekey =" + Integer.toString(closeKey));

		// Input-only sessions: reason 0 with key -1, before the game started and without an exit
		// confirmation, means the connection failed. Reason 6, or reason 0 with a real key, shows
		// the normal-end dialog. Anything else stops silently and leaves.
		if (m_bInputonly) {
			if (m_bSystemEnd == false && m_bstartingGame == false && closeReason == 0  &&  closeKey == -1) {
				// 接続失敗
	    		errormsg = getResources().getString(R.string.error_message_connect_fail);
	    		errormsgtitle = ErrorCodeManager.getCommonErrorTitle();
				displayError(errormsgtitle, errormsg);
			}
			else {
				if (closeReason == 6 || (closeReason == 0  &&  closeKey != -1)) {
					errormsg = getResources().getString(R.string.error_normal);
					errormsgtitle = ErrorCodeManager.getCommonErrorTitle();
					displayError(errormsgtitle, errormsg);
				}
				else {
					stopSession();
					returntoBrowserForInputOnly();
				}
			}
			return;
		}
		// endCode
		switch (closeReason) {
		// Reason 1 is the idle timeout and 2 or 3 is exceeded paid time; each shows a notice now
		// or defers it while in the background. Reason 13 shows the stuck-connection error unless
		// stopSession already ran. Any other reason stops and finishes without a dialog.
		case 1:
			// msg
			errormsg = SharedApplication.getInstance().getString(R.string.streaming_idle_timeout);
			errormsgtitle = SharedApplication.getInstance().getString(R.string.streaming_notice);
			setErrorDialog(errormsgtitle, errormsg);

			if (isForeground) {
				displayErrorDialog();
			} else {
				mErrorFlag = 1;
			}

			break;

		case 2:
		case 3:
			// msg
			errormsg = SharedApplication.getInstance().getString(R.string.streaming_paid_time_exceed);
			errormsgtitle = SharedApplication.getInstance().getString(R.string.streaming_notice);
			setErrorDialog(errormsgtitle, errormsg);

			if (isForeground) {
				displayErrorDialog();
			}
			else {
				mErrorFlag = 1;
			}

			break;

		case 13:
			if (appFinishFlag == false) {
				errormsg = SharedApplication.getInstance().getString(R.string.streaming_stuck_connection);
				errormsgtitle = ErrorCodeManager.getCommonErrorTitle();
				setErrorDialog(errormsgtitle, errormsg);

				if (isForeground) {
					displayErrorDialog();
				} else {
					mErrorFlag = 1;
				}
			}
			break;

		default:
			stopSession();
			finish();
			break;
		}

	}

	/**
	 * Stores the error and shows it now, or sets mErrorFlag so onResume shows it.
	 */
	public void displayError(String title, String message) {

		setErrorDialog(title, message);

		if (isForeground) {
			displayErrorDialog();
		} else {
			mErrorFlag = 1;
		}
	}

	/**
	 * Tells the browser to stop its web session, stops and destroys the native client, drops both
	 * buffer views, and notifies the active overlay control. It then clears the connection flags
	 * and every notification.
	 */
	private void stopSession() {
		Log.d("stopSession(StreamingMode)");
		sendBroadcast(new Intent("jp.ralrerio.browser.stopWebSession"));
		if (isForeground) {
			dismissProgressDialog();
		}
		else {
			mProgressDlg = 1;
		}
		appFinishFlag = true;

		GCGamePad.stopClient();
		if (gcclientBufferView != null){
			// exit rendering
			gcclientBufferView.exitView();
			gcclientBufferView = null;
		}
		if (gcclientNativeBufferView != null) {
			gcclientNativeBufferView = null;
		}

		GCGamePad.DestroyClient();

		// Mode 4 means page 42 is active, so its control gets the stop.
		if (gamepad_mode == VIEW_COUNT_42) {
			if( mStreamingUiControlSub != null )mStreamingUiControlSub.stopSession();
		}
		else {
			if( mStreamingUiControl != null )mStreamingUiControl.stopSession();
		}

		gameServerConnected = false;
		sessionStartTaskProcessing = false;
		mNotificationManager.cancelAll();
	}

	/**
	 * Written by setErrorDialog and shown by displayErrorDialog. mErrorFlag 1 means a dialog is
	 * waiting for onResume.
	 */
	private String mErrorMessage = null;
	private String mErrorTitle = null;
	private int mErrorFlag = 0;
	private int mProgressDlg = 0;
	private void setErrorDialog(String title, String message) {

		mErrorMessage = message;
		mErrorTitle = title;
	}

	/**
	 * Shows the stored error, filling a missing title or message with defaults (the
	 * connect-failure text for input-only sessions). OK, cancel or any key all end the session and
	 * leave the activity.
	 */
	private void displayErrorDialog() {

		dismissProgressDialog();
		mProgressDlg = 0;

		if (mErrorTitle == null) {
			mErrorTitle = ErrorCodeManager.getCommonErrorTitle();
		}
		if (mErrorMessage == null) {
			if (m_bInputonly) {
				mErrorMessage = getResources().getString(R.string.error_message_connect_fail);
			}
			else {
				mErrorMessage = ErrorCodeManager.getCommonErrorMessage();
			}
		}

		AlertDialog.Builder dlg = new AlertDialog.Builder(
				this,R.style.RalrerioDialogWideStyle);

		dlg.setTitle(mErrorTitle);
		dlg.setMessage(mErrorMessage);
		dlg.setIcon(R.drawable.ic_launcher);

		String ok = getResources().getString(R.string.general_ok);
		dlg.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				stopSession();
				if (m_bInputonly) {
					returntoBrowserForInputOnly();
				}
				else {
					finish();
				}
			}
		});

		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				stopSession();
				if (m_bInputonly) {
					returntoBrowserForInputOnly();
				}
				else {
					finish();
				}
			}
		});

		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Fires for any key event, up or down. It returns false, so the dialog still
				// handles the key itself.
				dialog.dismiss();
				stopSession();
				if (m_bInputonly) {
					returntoBrowserForInputOnly();
				}
				else {
					finish();
				}
				return false;
			}
		});

		AlertDialog aldlg = dlg.create();
		aldlg.setOwnerActivity(this);
		aldlg.show();
	}

	private void transition(Intent intent) {
		startActivity(intent);
		finish();
	}

	private boolean mPurchased;
	private int mPlaytime;

	/**
	 * Opens the normal or input-only preference screen with the gamepad name and user. Game mode 1
	 * is passed only for MURDEREDSOULSUSPECT. changeContext makes the overlay refresh when this
	 * activity regains focus.
	 */
	private void transitToPreference() {
		if (m_bInputonly) {
			changeContext = true;
			Intent menu = new Intent(getApplicationContext(), StreamingModeInputOnlyPreferenceActivity.class);
			int game_mode = 0;
			if (m_game_title == MURDEREDSOULSUSPECT) {
				game_mode = 1;
			}
			menu.putExtra("gamepadmode", game_mode);
			menu.putExtra("gamepadname", gamepad_name);
			menu.putExtra("userinfo", mUserId);
			menu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(menu);
		}
		else {
			changeContext = true;
			Intent menu = new Intent(getApplicationContext(), StreamingModePreferenceActivity.class);
			int game_mode = 0;
			if (m_game_title == MURDEREDSOULSUSPECT) {
				game_mode = 1;
			}
			menu.putExtra("gamepadmode", game_mode);
			menu.putExtra("gamepadname", gamepad_name);
			menu.putExtra("userinfo", mUserId);
			menu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(menu);
		}
	}

	/**
	 * Runs on the handler thread once the client has connected. It marks the connection, names the
	 * touch device, creates GamepadHandler and sends the default device state. If the idle timer
	 * exists, onPause already ran during connecting, so after 500 ms the notification and sleep
	 * notice are sent again unless settings caused the pause.
	 */
	public void connectServer() {
		gameServerConnected = true;
		// set device name
		GCGamePad.setTouchInputName(inputDeviceName);

		sessionStartTaskProcessing = false;
		mGamepadDeviceHandler = new GamepadHandler(this);
		mGamepadDeviceHandler.setDefaultDevice();
		Log.d(TAG, "create device handler");
		Log.d(TAG, "default device value send!!");
		if (isForeground) {
			mProgressDlg = 0;
		}
		else {
			mProgressDlg = 2;
		}
		Log.d(TAG, "Kanno connect with network");
		if (mBackgroundedIdleTimer != null) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.stackTrace(e);
			}
			Log.d(TAG, "Kanno connect with network   STOP");
			if (!transitToPreference) {
				Log.d(TAG,"Kanno connect with network   STOP EXEC");
				// 画面OFF時でもコントロールを続ける
				// (Activityが非表示になった時(onPause～onStopが呼ばれた場合、
				// しかしkillされないかもしれない点に注意)
				setClientRunningNotification(true);

				// ゲームサーバへ通知(localsocket経由)
				SharedApplication.sendSleepToGame(1);
			}
		}
	}

	/**
	 * Closes the connecting progress now in the foreground, or marks it (state 2) for onResume.
	 */
	public void startRender() {

		// レンダリング起動
		if(isForeground){
			dismissProgressDialog();
			mProgressDlg = 0;
		}
		else {
			mProgressDlg = 2;
		}

	}

	/**
	 * Posts CONNECT_SERVER and arms the 30 s render timeout. The timeout calls displayError from
	 * the timer's daemon thread.
	 */
	public void clientConnectedCallback() {
		Message message = mHandler.obtainMessage(MESSAGE_TYPE_CONNECT_SERVER);
    	mHandler.sendMessage(message);

    	mRenderTimer = new Timer("RenderTimer", true);
		mRenderTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// エラーメッセージ
				String message = ErrorCodeManager.getCommonErrorMessage();
	    		String title = ErrorCodeManager.getCommonErrorTitle();
				displayError(title, message);
			}
		}, RENDER_TIMEOUT);
	}

	/**
	 * Called when the native side stops. It clears the starting flag and runs onStopNativeThread
	 * on the UI thread.
	 */
	static public void stopCallbackForNative() {

		 m_bstartingGame = false;
		 mStreamingModeActivity.runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
				Log.d(TAG, "StreamingModeNativeThread callback");

				mStreamingModeActivity.onStopNativeThread();
			 }
		 });
	}

	/**
	 * Parses text app messages from the server. INPUTCONFIG for this title, ribbon or the portal
	 * drives game start; GAMESTART carries a start result; the exit confirmation sets
	 * m_bSystemEnd. Replies are posted to mHandler rather than handled on the native thread.
	 */
	static public void recvAppMsgCallbackForNative(String payload) {


		Log.d(TAG, "StreamingModeNativeThread callback");
        int i_ffx = payload.indexOf("INPUTCONFIG:" + ApplicationConfig.mStartGame );
        int i_ffx2 = payload.indexOf("INPUTCONFIG:ribbon");
        int j = payload.indexOf("INPUTCONFIG:");
        int k = payload.indexOf("GAMESTART:");
        int cancel_k = payload.indexOf("GC_ExitFromSystemMenuConfirmation");
        if (i_ffx != -1 || i_ffx2 != -1) {
     	   Log.d("game " + i_ffx + " ribbon " + i_ffx2);
     	   m_bstartingGame = true;;
        }
        if(j != -1) {
			int pos0 = payload.indexOf("portal");
			if (pos0 != -1) {
				// On the portal, the first message sends GAMESTART once. Any later portal message
				// after the start stops the client.
				if (m_bstartingGame == true) {
					// stop client
		    		Log.d(TAG, "StreamingModeNativeThread callback");
					GCGamePad.stopClient();
				}
				else {
					mStreamingModeActivity.sendStartGameMsg();
					m_bstartingGame = true;;
				}
				return;
			}
			else {
				// get game title
				int startidx = payload.indexOf("PUTCONFIG:");
				int endidx = -1;
				if (startidx != -1) {
					startidx += 10;
					endidx = payload.indexOf(":", startidx);
				}
				if (startidx != -1 && endidx != -1) {
					gamepad_name = payload.substring(startidx, endidx);
					if (gamepad_name.equals("ribbon")) {
						gamepad_name = ApplicationConfig.mStartGame;
					}
					// A different title fails the start. Otherwise the game-config message is
					// posted only once.
					if (gamepad_name.equals(ApplicationConfig.mStartGame) == false) {
						// start game error
						Message message = mHandler.obtainMessage(MESSAGE_TYPE_FAIL_START_OTHER);
				    	mHandler.sendMessage(message);
						return;
					}
					if (m_bConnectGame == false) {
						Bundle bundle = new Bundle();
						bundle.putIntArray(MESSAGE_KEY, new int[2]);
			            Message message = mHandler.obtainMessage(MESSAGE_TYPE_GAME_CONFIG);
			            message.setData(bundle);
			            mHandler.sendMessage(message);
			            m_bConnectGame = true;
					}
				}
			}
        }

        if (k != -1) {
        	// server start msg
        	Log.d("GAME START " + payload);
        	// Captures the signed code between "GAMESTART:" and ";". For example "GAMESTART:-3;"
        	// gives -3, which is not 1, so FAIL_START is posted with -3; "GAMESTART:1;" falls
        	// through.
        	String pattern = "GAMESTART:([-|\\d]+);";
        	Pattern p = Pattern.compile(pattern);
        	Matcher m = p.matcher(payload);

        	if (m.find()) {
	        	Integer val = Integer.parseInt(m.group(1));
	        	if (val != 1) {

	        		Bundle bundle = new Bundle();
				    bundle.putInt(MESSAGE_ERROR, val);

				    Message message = mHandler.obtainMessage(MESSAGE_TYPE_FAIL_START);
			    	message.setData(bundle);
				    mHandler.sendMessage(message);
				    return;
	        	}
        	}
        }

        if (cancel_k != -1) {
        	m_bSystemEnd = true;
        }
	}

	/**
	 * The first rendered frame cancels the 30 s timeout. Frames are requested only for the GL
	 * buffer view, only while connected and never in input-only sessions.
	 */
	static public void renderCallbackForNative() {
    	Timer renderTimer = mRenderTimer;
    	if(renderTimer != null) {
    		renderTimer.cancel();
    		renderTimer.purge();
    		mRenderTimer = null;
    	}
    	if (gameServerConnected) {
    		if (gcclientBufferView != null && !m_bInputonly) gcclientBufferView.requestRender();
    	}
	}

	public void renderCallback() {
		long startTime = System.currentTimeMillis();
		long executionTime = System.currentTimeMillis() - startTime;
		Log.v(TAG, "renderCallback       time       " + executionTime + "msec");

	}

	/**
	 * The click goes to the active overlay control first. Menu buttons are then ignored while the
	 * session is still starting.
	 */
	@Override
	public void onClick(View v) {
		 if(gamepad_mode == VIEW_COUNT_42){
			 if( mStreamingUiControlSub != null ){
				 mStreamingUiControlSub.Click( v );
			 }
		 }
		 else {
			 if( mStreamingUiControl != null ){
				 mStreamingUiControl.Click( v );
			 }
		 }

		 if (sessionStartTaskProcessing == true) {
			 return;
		 }

			switch(v.getId()) {
			case R.id.gamepad_menu_button:
				showMenuMainGuide();
				break;
			// Posting delays the exit confirmation until the current click has been handled.
			case R.id.exit_menu:
				Handler h = new Handler(Looper.myLooper());
				h.post(ExitDelay);
				break;
			case R.id.settings:
				if(gamepad_mode == VIEW_COUNT_42){
		            if( mStreamingUiControlSub != null ){
		            	mStreamingUiControlSub.vibration();
		            }
				}
				else {
		            if( mStreamingUiControl != null ){
		            	mStreamingUiControl.vibration();
		            }
				}
				transitToPreference();
				// Set after the preference screen is launched. The resulting onPause runs after
				// this handler returns, so it still sees the flag.
				transitToPreference = true;;
				break;
			case R.id.system_menu:
				// Presses and releases code 20 with a 100 ms hold, blocking the UI thread for that
				// time.
				GCGamePad.sendInput(20, 1);
		    	try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
				}
				GCGamePad.sendInput(20, 0);
				break;

			default:
				break;

			}
	}
	/**
	 * Created in handlerInit. It is static so the native callbacks can post to it.
	 */
	private static Handler mHandler = null;

	public void showMenuGuide() {
			if(gamepad_mode == VIEW_COUNT_42){
	            if( mStreamingUiControlSub != null ){
	            	mStreamingUiControlSub.ShowMenu();
	            }
			}
			else {
	            if( mStreamingUiControl != null ){
	            	mStreamingUiControl.ShowMenu();
	            }
			}
	}

	/**
	 * Shows the exit and settings buttons, then schedules them to hide after 3 s. Layouts without
	 * an exit button return early.
	 */
	private void showMenuMainGuide() {

		Button exitmenu = findViewById(R.id.exit_menu);
		Button settingsmenu = findViewById(R.id.settings);

		if (exitmenu == null) {
			return;
		}

		exitmenu.setVisibility(View.VISIBLE);
		settingsmenu.setVisibility(View.VISIBLE);

		closeMenuMainGuide();
	}

	public void closeMenuGuide() {
			if(gamepad_mode == VIEW_COUNT_42){
	            if( mStreamingUiControlSub != null ){
	            	mStreamingUiControlSub.CloseMenu();
	            }
			}
			else {
	            if( mStreamingUiControl != null ){
	            	mStreamingUiControl.CloseMenu();
	            }
			}
	}

	private void closeMenuMainGuide() {

		Button exitmenu = findViewById(R.id.exit_menu);

			if (exitmenu == null) {
				return;
			}

		Handler h = new Handler(Looper.myLooper());
		h.postDelayed(CloseMenuDelay, 3 * 1000);
	}

	/**
	 * Hides the two menu buttons when the 3 s delay ends, if they exist in the current layout.
	 */
	private final Runnable CloseMenuDelay = new Runnable() {
		@Override
		public void run() {
			Button exitmenu = findViewById(R.id.exit_menu);
			Button settingsmenu = findViewById(R.id.settings);
			if (exitmenu == null) {
				return;
			}
			exitmenu.setVisibility(View.GONE);
			settingsmenu.setVisibility(View.GONE);
		}
	};

	/**
	 * Asks whether to end the session. OK stops the session and finishes; cancel, dismissal or
	 * Back re-apply full-screen mode.
	 */
	private final Runnable ExitDelay = new Runnable() {

		@Override
		public void run() {
			Resources res = getResources();
			new AlertDialog.Builder(mStreamingModeActivity, R.style.RalrerioDialogStyle)
					.setTitle("")
					.setMessage(res.getString(R.string.inputonly_gamepad_exit))
					.setPositiveButton(res.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							stopSession();
			    			finish();
						}
					})
					.setNegativeButton(res.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setfullscreen();
						}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							setfullscreen();
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								setfullscreen();
							}
							return false;
						}
					})
					.show();
		}
	};

	/**
	 * Presses button 9 and releases it 100 ms later on a daemon timer, so the caller does not
	 * block. The release is scheduled only if the press was accepted.
	 */
	private void sendSelectToGame() {

		if (GCGamePad.sendInput(GC_AXIS_BUTTON_9, 1) == true) {
			Timer timer = new Timer("PauseButtonReleaseTimer", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					GCGamePad.sendInput(GC_AXIS_BUTTON_9, 0);
				}
			}, 100);
		}
	}

	private void sendPauseToGame() {

		if (GCGamePad.sendInput(GC_AXIS_PAUSE_BUTTON, 1) == true) {
			Timer timer = new Timer("PauseButtonReleaseTimer", true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					GCGamePad.sendInput(GC_AXIS_PAUSE_BUTTON, 0);
				}
			}, 100);
		}
	}

	/**
	 * Runs any pending FocusChange first, then gives the touch to the active page's control. It
	 * always consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (changeContext == true) {
			changeContext = false;
			FocusChange();
		}

		if (gamepad_mode == VIEW_COUNT_42) {
			if (mStreamingUiControlSub != null) {
				mStreamingUiControlSub.onTouchEvent(event);
			}
		}
		else {
			if(mStreamingUiControl != null )mStreamingUiControl.onTouchEvent(event);
		}

		return true;
	}

	/**
	 * Bits of isPauseSend: PAUSE_SEND is set by onPause and STOP_STATUS by onStop.
	 */
	private final int NOT_SEND = 0x00;
	private final int PAUSE_SEND = 0x01;
	private final int STOP_STATUS = 0x02;

	/**
	 * The stop broadcast runs the same background handling as onPause: notification, sleep notice
	 * and idle timer.
	 */
	class StopSessionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("StopSessionBroadcastReceiver#onReceive(Streaming)");
			onPause();
		}
	}

	class ResumeSessionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("ResumeSessionBroadcastReceiver#onReceive(Streaming)");
			onResume();
		}
	}

	private StopSessionBroadcastReceiver stopSessionReceiver = new StopSessionBroadcastReceiver();

	private ResumeSessionBroadcastReceiver resumeSessionReceiver = new ResumeSessionBroadcastReceiver();



	private GamepadHandler mGamepadDeviceHandler = null;

	/**
	 * Only input-only sessions send this, and only once. A purchase gives, for mStartGame "Foo"
	 * and user "42", "GAMESTART:Foo;p42;1;-1;"; otherwise, with 300 of playtime, it gives
	 * "GAMESTART:Foo;p42;0;300;". It returns false when nothing is sent.
	 */
	private boolean sendStartGameMsg() {
		if (m_bStartGameMsg == false) {
			if (m_bInputonly) {
				m_bStartGameMsg = true;
				String nativeConfig;
				if ( mPurchased ) {
					nativeConfig = String.format("GAMESTART:%s;p%s;1;-1;", ApplicationConfig.mStartGame, mUserId);
				}
				else {
					nativeConfig = String.format("GAMESTART:%s;p%s;0;%d;", ApplicationConfig.mStartGame, mUserId, mPlaytime);
				}

		       Log.d(nativeConfig);

				return GCGamePad.sendAppMessage(nativeConfig);
			}
		}

		return false;
	}

	private void returntoBrowserForInputOnly() {
		Intent browser = new Intent(getApplicationContext(), GCBrowserActivity.class);
		browser.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(browser);
		finish();
	}

	// Sends a message to game server via native interface.
	public void sendMessage(int sentValue, int[] temp) {
		// Decodes the same payloads as mHandler but runs on the caller's thread. The analog clamp
		// writes into the caller's array.
		switch( sentValue ) {
		case MESSAGE_TYPE_DPAD:

        	 if (temp[1] == 0) {
        		 temp[0] = -1;	// OFF
        	 }
             GCGamePad.sendInput(10000, temp[0]);
             break;
		case MESSAGE_TYPE_KEY:
           	  GCGamePad.sendInput(temp[0], temp[1]);
             break;
           case MESSAGE_TYPE_MOUSE_BUTTONL:
           	if (temp[0] >= 0) {
           		if (temp[1] >= 0) {
	             	  GCGamePad.sendMouse(GC_AXIS_MOUSE_X, temp[0], GC_AXIS_MOUSE_Y, temp[1]);
           		}
           	}
	             GCGamePad.sendInput(GC_AXIS_MOUSE_BUTTON_LEFT, temp[2]);

        	 break;
           case MESSAGE_TYPE_MOUSE_POS:
	        	if (temp[0] >= 0) {
	        		if (temp[1] >= 0) {
				   	  GCGamePad.sendMouse(GC_AXIS_MOUSE_X, temp[0], GC_AXIS_MOUSE_Y, temp[1]);
	        		}
	        	}
             break;
           case MESSAGE_TYPE_ANALOGL:
           	if ( temp[0] > ANALOG_MAX_DATA ) {
           		temp[0] = ANALOG_MAX_DATA;
           	}
           	if ( temp[0] < ANALOG_MIN_DATA ) {
           		temp[0] = ANALOG_MIN_DATA;
           	}
           	if ( temp[1] > ANALOG_MAX_DATA ) {
           		temp[1] = ANALOG_MAX_DATA;
           	}
           	if ( temp[1] < ANALOG_MIN_DATA ) {
           		temp[1] = ANALOG_MIN_DATA;
           	}
           	GCGamePad.sendInput(GC_AXIS_ANALOGL_X, temp[0]);
           	GCGamePad.sendInput(GC_AXIS_ANALOGL_Y, temp[1]);
           	break;

           case MESSAGE_TYPE_ANALOGR:
           	if ( temp[0] > ANALOG_MAX_DATA ) {
           		temp[0] = ANALOG_MAX_DATA;
           	}
           	if ( temp[0] < ANALOG_MIN_DATA ) {
           		temp[0] = ANALOG_MIN_DATA;
           	}
           	if ( temp[1] > ANALOG_MAX_DATA ) {
           		temp[1] = ANALOG_MAX_DATA;
           	}
           	if ( temp[1] < ANALOG_MIN_DATA ) {
           		temp[1] = ANALOG_MIN_DATA;
           	}
           	GCGamePad.sendInput(GC_AXIS_ANALOGR_X, temp[0]);
           	GCGamePad.sendInput(GC_AXIS_ANALOGR_Y, temp[1]);
           	break;

		default:
			break;
		}
	}

	public void onNewApplicationMessage(final byte[] bytes, final int length) {
	}

	/**
	 * Press, a 100 ms hold and release, all on the calling thread, which blocks for that time.
	 */
	private void sendKeyWithOnePushButton(int key_code) {
		sendMessage(MESSAGE_TYPE_KEY, new int[]{key_code,1});
    	try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		sendMessage(MESSAGE_TYPE_KEY, new int[]{key_code,0});
	}

	/**
	 * Built on the application context. Layout is left to FrameLayout.
	 */
	private class GamepadViewGroup extends FrameLayout {

		public GamepadViewGroup(Context context) {
			super(context.getApplicationContext());
		}

		@Override
		protected void onLayout(boolean changed, int left, int top,
				int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);

		}
	}

	public Boolean isInputOnly() {
		return m_bInputonly;
	}

	/**
	 * Started while the activity is in the background. When the user removes the task from
	 * recents, it cancels the notification with id R.string.notification_message and stops itself.
	 * START_NOT_STICKY keeps the system from restarting it after it is killed.
	 */
	public static class OnClearFromRecentService extends Service {

		@Override
		public void onDestroy() {
		      super.onDestroy();
		}


		@Override
		public IBinder onBind(Intent intent) { return null; }


	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        return START_NOT_STICKY;
	    }

	    @Override
	    public void onTaskRemoved(Intent rootIntent) {
	    	NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if( manager != null ) {
				manager.cancel(R.string.notification_message);
			}
	        this.stopSelf();
	    }
	}
}
