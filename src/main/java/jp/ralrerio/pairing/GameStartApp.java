/*
 * Starts a session for the pairing screen. If the parent reports a network, it launches a
 * GCClientAPI worker and polls that worker's mgetRet flag. It then either opens the streaming
 * activity with the first session or shows an error dialog. GCClientAPI writes mSessionInfo,
 * mSuccess and mgetRet on its own thread, and this thread reads them after polling. All dialog and
 * activity work is posted to the UI thread through runOnUiThread.
 */
package jp.ralrerio.pairing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import jp.co.ralretro.base.activity.StreamingModeActivity;
import jp.co.sqex.game.ff10.R;

class GameStartApp extends Thread {
	
	/**
	 * 300 polls of 100 ms give about 30 seconds. A reply that arrives later is reported as a
	 * connection failure, because mSuccess is checked once after the loop.
	 */
	final int TIMEOUT_API = 300;
	
	pairingActivity mParent;
	
	String mApiUrl;
	
	public volatile boolean mgetRet;
	
	public volatile boolean mSuccess;
	
	public SessionInfo mSessionInfo;
	
	GCClientAPI mGCClient;
	
	String mUserId;

	boolean mPurchase;
	
	int mPlayTime;
	
	GameStartApp mGamestartapp;
	
	final String PRE = "PREACCESS";
	final String PRE_IP = "IPADDR";
	final String PRE_PORT = "PORTNUM";
	final String PRE_SEC = "SECTOKEN";
	final String PRE_TIME = "ACCESSTIME";
	
	/**
	 * 1000*60*60*18 = 64,800,000 ms, which is 18 hours.
	 */
	final long STARTCHECK = 1000*60*60*18;
	
	SharedPreferences mSharedPre = null;

	
	/**
	 * purchase is unboxed into a boolean field, so it must not be null.
	 */
	GameStartApp(pairingActivity parent,SharedPreferences sharedPre,String apiurl,String physicalTerminalNumber,Boolean purchase,int playtime) {
		mGCClient = new GCClientAPI();
		mParent = parent;
		mSessionInfo = null;
		mApiUrl = apiurl;
		mUserId = physicalTerminalNumber;
		mPurchase = purchase;
		mPlayTime = playtime;
		mSharedPre = sharedPre;
		mGamestartapp = this;

		Log.d("GAMESTART","INIT");
	}
	@Override
	public void run() {	
		if(mParent.isNetwork()) {
			Log.d("GAMESTART","RUN 1");
			// setStartData must come before start so that the worker has its parent and
			// connection.
			mGCClient.setStartData(this, mApiUrl);
			mGCClient.start();
			
			//接続タイムアウトを考慮しスレッド処理
			for(int i=0;i<TIMEOUT_API;i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
				// The loop leaves early as soon as the worker signals, and otherwise runs out
				// after TIMEOUT_API polls.
				if(mgetRet) {
					break;
				}
			}
			Log.d("GAMESTART","RUN 2");
			// mSuccess and mgetRet are volatile: another thread writes them.
			if(mSuccess) {
				Callback call = new Callback() {
					
					@Override
					public void run() {
						mParent.dismissProgressDialog();
						mGamestartapp.succeedSessionStart(mSessionInfo);
						
					}
				};
				// Dismissing the dialog and starting an activity both run on the UI thread.
				mParent.runOnUiThread(call);
			} else {
				Callback call = new Callback() {
					
					@Override
					public void run() {
						mParent.dismissProgressDialog();
						mGamestartapp.errordisp(R.string.error_message_connect_fail);
					}
				};
				mParent.runOnUiThread(call);
			}
		} else {
			Callback call = new Callback() {
				
				@Override
				public void run() {
					mParent.dismissProgressDialog();
					mGamestartapp.errordisp(R.string.error_message_offline);
				}
			};
			mParent.runOnUiThread(call);
		}

	}
    /**
     * Uses only the first session, and get(0) throws if the list is empty. The host, port and
     * token go to the streaming activity, are saved to preferences, and then the pairing activity
     * finishes.
     */
    public void succeedSessionStart(SessionInfo si) {

    	Session session = si.getSessions().get(0);

        jp.ralrerio.util.Log.d("succeedSessionStart");
        Intent intentapp = new Intent();
        intentapp.setClass(mParent, StreamingModeActivity.class);
        long StartTick = System.currentTimeMillis();
        intentapp.putExtra("hostname",session.getIp());
        intentapp.putExtra("port",session.getPort());
        intentapp.putExtra("securitytoken",session.getSecurityToken());
        intentapp.putExtra("starttime",StartTick);
        // Every "=" in the user id becomes "@061", so "a=b" becomes "a@061b".
        intentapp.putExtra("userinfo",mUserId.replaceAll("=", "@061"));
        intentapp.putExtra("purchase",mPurchase);
        intentapp.putExtra("playtime",mPlayTime);
        jp.ralrerio.util.Log.d("purchase " + mPurchase + " playtime " + mPlayTime);


        setStartSession(session.getIp(),session.getPort(),session.getSecurityToken());
        
        jp.ralrerio.util.Log.d("start client " + " " +session.getIp() + ":" +session.getPort());
        // CLEAR_TOP, together with finish below, leaves the streaming activity in place of this
        // screen.
        intentapp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        mParent.startActivity(intentapp);
        mParent.finish();

    }
    /**
     * Saves the last session and the time it started under the PRE_* keys. apply commits in memory
     * and writes to disk asynchronously.
     */
    private void setStartSession(String IPaddr,int Portnum,String SecToken) {
    	SharedPreferences.Editor editor = mSharedPre.edit();
    	
    	editor.putString(PRE_IP,IPaddr);
    	editor.putInt(PRE_PORT,Portnum);
    	editor.putString(PRE_SEC,SecToken);
    	editor.putLong(PRE_TIME,System.currentTimeMillis());
    	
    	editor.apply();
    }
     /**
      * Marks the attempt as done and failed, then shows the message for the given string resource
      * id.
      */
     public void errordisp(int errorkey) {
		mSuccess = false;
		mgetRet = true;
		mParent.showOkDialog(errorkey);
	}
     /**
      * Does nothing itself; each use overrides run with the UI work to post.
      */
     private class Callback implements Runnable{
 		@Override
 		public void run() {
 		}
 	}
}
