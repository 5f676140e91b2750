/*
 * Manages push registration and calls to the push backend. getInstance creates one shared manager
 * around the application context. registerInBackground gets a GCM id once and stores it in
 * internal/appdata, where getRegistrationId and getDeviceNo read it. Backend calls go through
 * callBackend, a GET on a per-state URL from base/connectionpool, optionally with Basic
 * authentication. Answers are checked by checkResponse, and buildPropertiesFromXML then rewrites
 * notification/pushnotification with the products listed.
 */
package de.dravafen.lottoapp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Xml;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Push registration and the push backend. The backend answers with a products list
 * (&lt;products&gt;&lt;product id="" name="" active=""/&gt;&lt;/products&gt;) or refuses with
 * &lt;error&gt;message&lt;/error&gt;.
 */
public class GCMManager {

	private static final String TAG = "GCMManager";
	private static final String cNO_REGISTRATION_ID = "NO_REGISTRATION_ID";
	private static final int cPLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Created by the first getInstance and kept for the life of the process.
	 */
	private static GCMManager cInstance = null;
	private Context iContext;

	private GCMManager(Context pContext) {
		// Keeping the application context keeps the shared manager from holding on to the activity
		// passed in.
		iContext = pContext.getApplicationContext();
	}

	/**
	 * Returns the single shared instance; only the first call's context is used.
	 */
	public static GCMManager getInstance(Context pContext) {
		if (cInstance == null) {
			cInstance = new GCMManager(pContext);
		}
		return cInstance;
	}

	/**
	 * @return ConnectionResult.SUCCESS when Google Play services can be used, else its error code
	 */
	public int checkPlayServices() {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(iContext);
	}

	/**
	 * @return the dialog for an error the user can resolve, else null
	 */
	public Dialog getErrorDialog(Activity pActivity) {
		GoogleApiAvailability lAvailability = GoogleApiAvailability.getInstance();
		int lCode = checkPlayServices();
		// Only a code the user can resolve gets a dialog. Its outcome returns to the activity
		// under request code 9000.
		if (lAvailability.isUserResolvableError(lCode)) {
			return lAvailability.getErrorDialog(pActivity, lCode, cPLAY_SERVICES_RESOLUTION_REQUEST);
		}
		Log.d(TAG, "Google Play services not usable, code " + lCode);
		return null;
	}

	/**
	 * Registers with GCM under the sender id of the settings and stores the id. Runs only while no
	 * id is stored, so a token from a token change stays the id that the backend knows.
	 */
	public void registerInBackground() {
		// getRegistrationId turns a missing id into cNO_REGISTRATION_ID, so any stored id returns
		// here at once.
		if (!cNO_REGISTRATION_ID.equals(getRegistrationId())) return;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				PropertyManager lPropertyManager = PropertyManager.getInstance(iContext);
				try {
					String lSenderId = lPropertyManager.getProperty("internal/appdata", "gcm.senderid");
					// register blocks on the network, which is why it runs in the background.
					String lRegistrationId = GoogleCloudMessaging.getInstance(iContext).register(lSenderId);
					// Stored only on success. After an IOException nothing is stored, so the next
					// call tries again.
					lPropertyManager.setProperty("internal/appdata", "gcm.registrationid", lRegistrationId);
					Log.d(TAG, "registered with GCM");
				} catch (IOException e) {
					Log.e(TAG, "GCM registration failed", e);
				}
				return null;
			}
		}.execute();
	}

	public String getRegistrationId() {
		String lId = PropertyManager.getInstance(iContext).getProperty("internal/appdata", "gcm.registrationid");
		// Maps the property store's missing-key marker to this class's own marker.
		return lId.equals(PropertyManager.cKEY_NOT_EXIST) ? cNO_REGISTRATION_ID : lId;
	}

	/**
	 * The number the backend knows this device by: its push registration id.
	 *
	 * @return the id, or PropertyManager.cKEY_NOT_EXIST
	 */
	public static String getDeviceNo(Context pContext) {
		return PropertyManager.getInstance(pContext).getProperty("internal/appdata", "gcm.registrationid");
	}

	/**
	 * Accepts a products answer; for a refusal the backend's message is put on the result.
	 */
	public static boolean checkResponse(String pData, DownloadResult pResult) {
		try {
			// The parser already stands on the root element.
			XmlPullParser lParser = newParser(pData);
			if ("products".equals(lParser.getName())) {
				return true;
			}
			if ("error".equals(lParser.getName())) {
				// The root element's text becomes the message. "<error>closed</error>" returns
				// false with the message "closed".
				pResult.setMessage(lParser.nextText());
			}
		} catch (XmlPullParserException | IOException e) {
			Log.e(TAG, "push backend answer not readable", e);
		}
		// Any other root element, or a parse error, also gives false and leaves the message
		// unchanged.
		return false;
	}

	/**
	 * Stores the products of the backend's answer in notification/pushnotification: the name under
	 * the product's id, the state under id.active.
	 */
	public void buildPropertiesFromXML(String pData) throws IOException, XmlPullParserException {
		XmlPullParser lParser = newParser(pData);
		PropertyManager lPropertyManager = PropertyManager.getInstance(iContext);
		// Clearing first drops the products the answer no longer lists. If parsing throws midway,
		// only the products read so far remain.
		lPropertyManager.clearProperties("notification/pushnotification");
		while (lParser.next() != XmlPullParser.END_DOCUMENT) {
			if (lParser.getEventType() == XmlPullParser.START_TAG && "product".equals(lParser.getName())) {
				String lId = lParser.getAttributeValue(null, "id");
				lPropertyManager.setProperty("notification/pushnotification", lId, lParser.getAttributeValue(null, "name"));
				// The state is "true" only for an exact "true". For <product id="7" name="Weekly"
				// active="1"/>, "7" holds "Weekly" and "7.active" holds "false".
				lPropertyManager.setProperty("notification/pushnotification", lId + ".active",
						String.valueOf("true".equals(lParser.getAttributeValue(null, "active"))));
			}
		}
	}

	private static XmlPullParser newParser(String pData) throws XmlPullParserException, IOException {
		XmlPullParser lParser = Xml.newPullParser();
		lParser.setInput(new StringReader(pData));
		// nextTag skips whitespace to the root's start tag and throws when text or an end tag
		// comes first.
		lParser.nextTag();
		return lParser;
	}

	/**
	 * Tells the push backend the device's new id, in the background.
	 */
	public void updateRegistraionIdInBackend(final String pOldId, final String pNewId) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Both ids are URL-encoded before they are appended to the stored URL.
				callBackend("pn.updatetokenurl", "&olddid=" + Uri.encode(pOldId) + "&did=" + Uri.encode(pNewId) + "&dtp=2");
				return null;
			}
		}.execute();
	}

	/**
	 * Sends the user's choice for one push product and stores the products the backend answers.
	 * Runs on the caller's thread.
	 *
	 * @return true when the backend accepted it
	 */
	public boolean setProductInBackend(String pProductId, boolean pActive) {
		// When no id is stored, getRegistrationId gives cNO_REGISTRATION_ID, and that string is
		// then sent as did.
		String lData = callBackend("pn.setproductsurl", "&did=" + Uri.encode(getRegistrationId()) + "&dtp=2&product="
				+ Uri.encode(pProductId) + "&active=" + pActive);
		// A null answer means the call failed. checkResponse gets a throwaway result, so a refusal
		// message is not kept.
		if (lData == null || !checkResponse(lData, new DownloadResult())) {
			return false;
		}
		try {
			buildPropertiesFromXML(lData);
			return true;
		} catch (IOException | XmlPullParserException e) {
			Log.e(TAG, "products not readable", e);
			return false;
		}
	}

	/**
	 * GET on the chosen state's push URL of that key, with the push credentials as the products
	 * download sends them.
	 *
	 * @return the answer, or null when the call failed
	 */
	private String callBackend(String pUrlKey, String pParameters) {
		PropertyManager lPropertyManager = PropertyManager.getInstance(iContext);
		// Key prefix for the chosen state. Id 3 gives "GBN.3.", so the URL comes from
		// "GBN.3.pn.setproductsurl", for example.
		String lGbn = "GBN." + lPropertyManager.getProperty("internal/appdata", "user.federalstate.id") + ".";
		HttpURLConnection lConnection = null;
		try {
			// The parameters, which start with "&", are appended straight to the stored URL.
			URL lUrl = new URL(lPropertyManager.getProperty("base/connectionpool", lGbn + pUrlKey) + pParameters);
			lConnection = (HttpURLConnection) lUrl.openConnection();
			// 10 seconds for the connect and for each read.
			lConnection.setConnectTimeout(10000);
			lConnection.setReadTimeout(10000);
			// Credentials are sent only when the flag is exactly "true".
			if ("true".equals(lPropertyManager.getProperty("internal/appdata", "pn.service.authentication"))) {
				String lCredentials = lPropertyManager.getProperty("base/connectionpool", lGbn + "pn.pushusername") + ":"
						+ lPropertyManager.getProperty("base/connectionpool", lGbn + "pn.pushpassword");
				lConnection.setRequestProperty("Authorization",
						"Basic " + Base64.encodeToString(lCredentials.getBytes(), Base64.NO_WRAP));
			}
			ByteArrayOutputStream lBuffer = new ByteArrayOutputStream();
			// For an HTTP error status, getInputStream throws an IOException, so such an answer
			// ends in the catch and gives null.
			try (InputStream lIn = lConnection.getInputStream()) {
				byte[] lData = new byte[1024];
				for (int lCount; (lCount = lIn.read(lData)) != -1; ) {
					lBuffer.write(lData, 0, lCount);
				}
			}
			// The whole body is decoded as UTF-8.
			return lBuffer.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "push backend call failed: " + pUrlKey, e);
			return null;
		} finally {
			// Disconnects on every path, success or failure.
			if (lConnection != null) lConnection.disconnect();
		}
	}
}
