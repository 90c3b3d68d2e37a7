/*
 * Fetches a pairing reply with one HTTP GET on a worker thread and pulls returncode, the message
 * and accessToken out of its XML. Construct it with the PairingCode parent, call setStartData,
 * then start. run calls httpFetch to fill mResponse and startSession to parse it. It reports to
 * the parent directly: setPairingCode with the token on success, otherwise errordisp with the
 * message.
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
import java.util.Locale;

import jp.ralrerio.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GCPairingCodeAPI extends Thread{

	private String mUserAgent = "G-cluster Android Client";

	private URL mStartUrl;

	PairingCode mParent;

	HttpURLConnection mUrlConnection = null;

	private String mResponse;

	private final int HTTP_CONNECTION_TIMEOUT_MS = 4000;
	/**
	 * Both the connect and the read wait are 4 seconds.
	 */
	private final int SOCKET_TIMEOUT_MS = 4000;
	private int mReturnCode;
	private String mReturnString;
	private String mAccessToken;

	public GCPairingCodeAPI(PairingCode parent) {
		mParent = parent;
		mStartUrl = null;

	}

	/**
	 * Only builds the URL and creates the connection object; every path returns true.
	 */
	public boolean setStartData(String appUrl) {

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

	@Override
	public void run() {
		httpFetch();

		// When startSession returns false, the parent is given the error at once.
		if (startSession()) {
			// startSession returning true only means a token was read; a nonzero return code from
			// the server still counts as an error.
			if ( mReturnCode != 0 ) {
				mParent.errordisp(mReturnString);
			} else {
				mParent.setPairingCode(mAccessToken);
			}
		} else {
			mParent.errordisp(mReturnString);
		}
	}
	/**
	 * Sets the same headers and timeouts as the session client. It leaves mResponse null on a
	 * non-200 status or an exception.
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
	 * Lines are concatenated without separators, and errors from closing the stream are ignored.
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
	public int getReturnCode() {
		return mReturnCode;
	}
	public String getReturnString() {
		return mReturnString;
	}

	/**
	 * Returns true exactly when accessToken text was read. Parse exceptions are logged and
	 * swallowed, so values read before the error remain. For example, a valid returncode and token
	 * followed by a broken tail still give true.
	 */
	public boolean startSession() {
		XmlPullParser xmlParser = Xml.newPullParser();

		if (mResponse == null || mResponse.isEmpty()) {
			return false;
		}

		// Strip a leading byte order mark
		if (mResponse.charAt(0) == '\uFEFF') {
			mResponse = mResponse.substring(1);
		}

		try {
			StringReader contentsReader = new StringReader(mResponse);
			xmlParser.setInput(contentsReader);
		} catch (XmlPullParserException e) {
			Log.e("GCClient","Failed to parse the server response.");
			return false;
		}

		try {
			final int RETURNCODE = 1;
			final int RETURNMSG = 2;
			final int TOKEN = 3;

			int substatus = -1;

			int xmlEvent = xmlParser.getEventType();
			while (xmlEvent != XmlPullParser.END_DOCUMENT) {
				if (xmlEvent == XmlPullParser.START_DOCUMENT) {
					Log.d("XmlPullParserSample", "Start document");
				} else if (xmlEvent == XmlPullParser.START_TAG) {
					Log.d("XmlPullParserSample", "Start tag " + xmlParser.getName());
					String tagname = xmlParser.getName();

					if (tagname.equals("returncode")) {
						substatus = RETURNCODE;
					}
					if (tagname.equals("returnstirng")) {
						substatus = RETURNMSG;
					}
					if (tagname.equals("accessToken")) {
						substatus = TOKEN;
					}

				} else if (xmlEvent == XmlPullParser.END_TAG) {
					Log.d("XmlPullParserSample", "End tag " + xmlParser.getName());
				} else if (xmlEvent == XmlPullParser.TEXT) {
					Log.d("XmlPullParserSample", "Text " + xmlParser.getText());

					// A non-numeric code throws, which ends the loop through the catch below.
					if (substatus == RETURNCODE) {
						mReturnCode = Integer.parseInt(xmlParser.getText());
						substatus = -1;
					}
					if (substatus == RETURNMSG) {
						mReturnString = xmlParser.getText();
						substatus = -1;
					}
					if (substatus == TOKEN) {
						mAccessToken = xmlParser.getText();
						substatus = -1;
					}

				} else if (xmlEvent == XmlPullParser.END_DOCUMENT) {
					Log.d("XmlPullParserSample", "End document");
				}

				xmlEvent = xmlParser.next();
			}

		} catch (Exception e) {
			Log.d("XmlPullParserSample", "Error");
		}

		// Sets the code to -999 so that getReturnCode reports a nonzero value. mReturnString may
		// still be null when run passes it to errordisp.
		if (mAccessToken == null) {
			mReturnCode = -999;
			return false;
		}
		return true;
	}

	/**
	 * Must be called before start to affect the request.
	 */
	public void setUserAgent(String useragent) {
		mUserAgent = useragent;
	}
}
