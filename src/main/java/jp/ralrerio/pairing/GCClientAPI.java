/*
 * Runs one HTTP GET on its own thread and turns the XML reply into a list of sessions, each with a
 * host, port and security token, plus a return code and message. Call setStartData before start,
 * because run uses the parent and the connection that setStartData stores. run calls httpFetch to
 * fill mResponse, then startSession to parse it into mSessionInfo. It then writes the outcome into
 * the parent's mSessionInfo, mSuccess and mgetRet fields, which the parent polls. The public host,
 * port, token, nickname and slot fields gather values tag by tag during parsing and are cleared
 * after each entry is added.
 */
package jp.ralrerio.pairing;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.ralrerio.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GCClientAPI extends Thread{

	private String mUserAgent = "G-cluster Android Client";

	private URL mStartUrl;

	public GameStartApp mParent;

	private int mPlayMode;
	HttpURLConnection mUrlConnection = null;

	public SessionInfo mSessionInfo;

	private String mResponse;
	private String mScheme;

	public String mGameserverHost;
	public int mGameserverPort;
	public String mSecurityToken;
	public String mClientProfile;
	public String mNickName;
	public int mSlotId;
	public int mReturnCode;
	public String mReturnMsg;
	/**
	 * Connection may take up to 4 seconds; the read timeout below allows 40 seconds for the reply.
	 */
	private final int HTTP_CONNECTION_TIMEOUT_MS = 4000;
	private final int SOCKET_TIMEOUT_MS = 40000;
	public String mErrorCode;

	public GCClientAPI() {
	}

	/**
	 * Stores the parent and builds the URL. openConnection only creates the connection object; no
	 * request is sent until httpFetch. Every path returns true.
	 */
	public boolean setStartData(GameStartApp parent,String appUrl) {


		mParent = parent;
		try {
			mStartUrl = new URL(appUrl);
		} catch (MalformedURLException e) {

		}

		try {
			mUrlConnection = (HttpURLConnection) mStartUrl.openConnection();
		} catch (IOException e) {
			return true;
		}

		return true;
	}

	/**
	 * The parent's mSessionInfo is written before the two volatile flags. A poller that sees
	 * mgetRet true therefore also sees the session info. On failure the parent's mSessionInfo is
	 * left untouched.
	 */
	@Override
	public void run() {
		httpFetch();

		if (startSession()) {
			mParent.mSessionInfo = mSessionInfo;
			mParent.mSuccess = true;
			mParent.mgetRet = true;
		}
		else
		{
			mParent.mSuccess = false;
			mParent.mgetRet = true;
		}
	}
	/**
	 * Leaves mResponse null on a non-200 status or any exception, and startSession treats null as
	 * failure.
	 */
	private void httpFetch() {
		mResponse = null;


		mUrlConnection.setRequestProperty("User-Agent", mUserAgent);
		mUrlConnection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT_MS);
		mUrlConnection.setReadTimeout(SOCKET_TIMEOUT_MS);
		mUrlConnection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		mUrlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try {
			mUrlConnection.setRequestMethod("GET");
		} catch (IOException e) {

		}
		mUrlConnection.setDoOutput(true);
		mUrlConnection.setDoInput(true);

		try {
			// getResponseCode sends the request, so every header and timeout must be set above
			// this point.
			int status = mUrlConnection.getResponseCode();

			if (status != HttpURLConnection.HTTP_OK) {
				Log.d("GCClient","Launch request failed with status " + status);
				return;
			}
		}catch (Exception e) {
			Log.d("GCClient","Launch request failed.");
			return;
		}

		try {
			mResponse = convertToString(mUrlConnection.getInputStream());
			Log.d("GCClient",mResponse);
		} catch (Exception e) {

		}
	}

	/**
	 * Lines are joined with no separator, so "<a>\n<b>" becomes "<a><b>". Only the stream is
	 * closed, and a failure to close is ignored.
	 */
	private String convertToString(final InputStream is) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line;

		while ((line = br.readLine()) != null) {
			sb.append(line);

		}
		try {
			is.close();
		} catch (Exception e) {

		}

		return sb.toString();
	}

	public String getErrorCode() {
		return mErrorCode;
	}



	/**
	 * Returns false when there is no response, when the parser cannot take or parse the input, or
	 * when returncode is non-zero.
	 */
	public boolean startSession() {
		XmlPullParser xmlParser = Xml.newPullParser();

		// Collects complete entries in document order; SessionInfo receives it only when the
		// return code is 0.
		List<Session> sessionlist = new ArrayList<Session>();

		if (mResponse == null || mResponse.isEmpty()) {
			return false;
		}

		// Strip a leading byte order mark
		if (mResponse.charAt(0) == '\uFEFF') {
			mResponse = mResponse.substring(1);
		}

		try {
			StringReader contentsReader = new StringReader(mResponse);
			Log.d("GCClientAPI",contentsReader.toString());
			xmlParser.setInput(contentsReader);
		} catch (XmlPullParserException e) {
			Log.e("GCClient","Failed to parse the server response.");
			return false;
		}

		try {
			// Cleared so that a parse exception below returns false with mSessionInfo null.
			mSessionInfo = null;


			// The portal* tags and the plain tags map to the same codes, so whichever tag comes
			// later overwrites the field.
			final int IP = 1;
			final int PORT = 2;
			final int TOKEN = 3;
			final int RETURNCODE = 4;
			final int RETURNMSG = 5;
			final int NICKNAME = 6;
			final int CLID = 7;
			final int SESSION = 99;


			// -1 means no field is waiting for text. A known START_TAG sets the code, and the next
			// TEXT event stores the value and resets it to -1. For example, <port>8080</port> sets
			// PORT and then stores 8080. Unknown tags leave the code as it was.
			int substatus = -1;

			int xmlEvent = xmlParser.getEventType();
			while (xmlEvent != XmlPullParser.END_DOCUMENT) {
				if (xmlEvent == XmlPullParser.START_DOCUMENT) {
					Log.d("XmlPullParserSample", "Start document");
				} else if (xmlEvent == XmlPullParser.START_TAG) {
					Log.d("XmlPullParserSample", "Start tag " + xmlParser.getName());
					String tagname = xmlParser.getName();
					if (tagname.equals("portalIp")) {
						substatus = IP;
					}
					if (tagname.equals("portalPort")) {
						substatus = PORT;
					}

					if (tagname.equals("portalToken")) {
						substatus = TOKEN;
					}                    if (tagname.equals("ip")) {
						substatus = IP;
					}
					if (tagname.equals("port")) {
						substatus = PORT;
					}
					if (tagname.equals("securityToken")) {
						substatus = TOKEN;
					}
					if (tagname.equals("returncode")) {
						substatus = RETURNCODE;
					}
					if (tagname.equals("returnstring")) {
						substatus = RETURNMSG;
					}
					if (tagname.equals("nickName")) {
						substatus = NICKNAME;
					}
					// The clientProfile text is parsed as an integer into mSlotId at the CLID
					// branch; mClientProfile is not filled from the reply.
					if (tagname.equals("clientProfile")) {
						substatus = CLID;
					}
					if (tagname.equals("session")) {
						substatus = SESSION;
					}

				} else if (xmlEvent == XmlPullParser.END_TAG) {
					Log.d("XmlPullParserSample", "End tag " + xmlParser.getName());
				} else if (xmlEvent == XmlPullParser.TEXT) {
					Log.d("XmlPullParserSample", "Text " + xmlParser.getText());
					// Each branch resets substatus to -1, so the later ifs cannot take the same
					// text as well.
					if (substatus == IP) {
						mGameserverHost = xmlParser.getText();
						substatus = -1;
					}
					if (substatus == PORT) {
						// A non-numeric port throws and ends parsing, and the reply fails.
						mGameserverPort = Integer.parseInt(xmlParser.getText());
						substatus = -1;
					}
					if (substatus == TOKEN) {
						mSecurityToken = xmlParser.getText();
						substatus = -1;
					}                    if (substatus == RETURNCODE) {
						// A non-numeric returncode also throws, and the method returns false.
						mReturnCode = Integer.parseInt(xmlParser.getText());
						substatus = -1;
					}
					if (substatus == RETURNMSG) {
						mReturnMsg = xmlParser.getText();
						substatus = -1;
					}
					if (substatus == NICKNAME) {
						mNickName = xmlParser.getText();
						substatus = -1;
					}
					if (substatus == CLID) {
						mSlotId = Integer.parseInt(xmlParser.getText());
						substatus = -1;
					}
					// SESSION is not reset here. It fires on text that follows a <session> start
					// tag before the next known tag, such as indentation. That text adds the entry
					// built from the fields read so far.
					if (substatus == SESSION) {
						// A port, host and token are required for an entry; the slot id and
						// nickname are optional, at 0 or null.
						if (mGameserverPort != 0 && mGameserverHost != null && mSecurityToken != null) {
							sessionlist.add(new Session(mGameserverHost, mGameserverPort, mSecurityToken, mSlotId, 0, mNickName, "xxxxx", mClientProfile));

							mGameserverHost = null;
							mGameserverPort = 0;
							mSecurityToken = null;
							mClientProfile = null;
							mNickName = null;
							mSlotId = 0;

						}
					}
				} else if (xmlEvent == XmlPullParser.END_DOCUMENT) {
					if (mGameserverPort != 0) {
						sessionlist.add(new Session(mGameserverHost, mGameserverPort, mSecurityToken, mSlotId, 0, mNickName, "xxxxx", mClientProfile));
						mGameserverHost = null;
						mGameserverPort = 0;
						mSecurityToken = null;
						mClientProfile = null;
						mNickName = null;
						mSlotId = 0;

					}
					Log.d("XmlPullParserSample", "End document");
				}

				xmlEvent = xmlParser.next();
			}

		} catch (Exception e) {
			Log.d("XmlPullParserSample", "Error");
			return false;
		}
		// Saves the last entry.
		if (mGameserverPort != 0 && mGameserverHost != null && mSecurityToken != null) {
			sessionlist.add(new Session(mGameserverHost, mGameserverPort, mSecurityToken,mSlotId, 0, mNickName, "xxxxx", mClientProfile));

			mGameserverHost = null;
			mGameserverPort = 0;
			mSecurityToken = null;
			mClientProfile = null;
			mNickName = null;
			mSlotId = 0;

		}




		// A nonzero code gives a failing SessionInfo with a null list even if sessions were
		// parsed. On a fresh instance mReturnCode starts at 0, so a reply without returncode
		// counts as success, possibly with an empty list.
		if (mReturnCode != 0) {
			mSessionInfo = new SessionInfo(false,mReturnMsg,null);
			return false;
		}
		mSessionInfo = new SessionInfo(true,mReturnMsg,sessionlist);
		return true;
	}

	/**
	 * Takes effect only if called before start, since httpFetch reads the value when it builds the
	 * request.
	 */
	public void setUserAgent(String useragent) {
		mUserAgent = useragent;
	}
}
