package de.dravafen.lottoapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Type to get access to files stored internally in the apps' context.
 */
public class PropertyManager {

	private static final String TAG = "PropertyManager";
	private Context iContext = null;

	private static PropertyManager cInstance = null;
	private SecretKeySpec sKey = null;
	public static String cKEY_NOT_EXIST = "KEY_NOT_EXIST";
	public static String cPATH_SEPERATOR = "/";
	public static String cALT_PATH_SEPERATOR = "_";

	private PropertyManager(Context pContext) {
		iContext = pContext.getApplicationContext();
		initializeKey(iContext);
	}

	/**
	 * Returns the single shared instance; only the first call's context is used, and later calls
	 * ignore pContext.
	 */
	public static PropertyManager getInstance(Context pContext) {
		if (cInstance == null) {
			cInstance = new PropertyManager(pContext.getApplicationContext());
		}
		return cInstance;
	}

	/**
	 * get your properties from xml-file with given name
	 * 
	 * @param pFileName
	 * @return properties, or null if the file could not be read
	 */
	private Properties getPropertiesFromAssets(String pFileName) {
		Properties result = new Properties();
		AssetManager assMag = iContext.getResources().getAssets();
		InputStream stream = null;
		try {
			// Assets are read as XML properties from "properties/<name>.properties", so a
			// pFileName of "a/b" opens "properties/a/b.properties".
			stream = assMag.open("properties/" + pFileName + ".properties");
			result.loadFromXML(stream);
		} catch (IOException e) {
			Log.d(TAG, "could not get " + pFileName + ".properties from assets");
			// Any read or XML parse failure gives null, not empty properties.
			return null;
		} finally {
			if (stream != null) try { stream.close(); } catch (IOException ignored) { }
		}
		Log.d(TAG, "returning properties " + pFileName + ".properties from assets. properies are: " + result);
		return result;
	}

	/**
	 * write properties to shared prefs
	 * 
	 * @param pProperties
	 *            properties to write
	 * @param pFileName
	 *            file to write to
	 */
	public synchronized void writePropertiesToSharedPreferences(Properties pProperties, String pFileName) {
		Log.d(TAG, "ENTER: writePropertiesToSharedPreferences");
		// Preference file names may not contain "/", so every accessor maps it to "_" the same
		// way; "a/b" and "a_b" therefore name the same file.
		pFileName = erasePathSeperators(pFileName);
		SharedPreferences sharedPrefs = iContext.getSharedPreferences(pFileName, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		for (String key : pProperties.stringPropertyNames()) {
			String value = pProperties.getProperty(key);
			editor.putString(key, value);
			Log.d(TAG, "Writing value[" + value + "] for key[" + key + "] to file[" + pFileName + "]");
		}
		// commit() writes synchronously, so the values are stored before this returns.
		editor.commit();
		Log.d(TAG, "wrote all properties to sharedPrefs");
	}

	public synchronized String getProperty(String pFileName, String pKey) {
		pFileName = erasePathSeperators(pFileName);
		SharedPreferences sharedPrefs = iContext.getSharedPreferences(pFileName, Context.MODE_MULTI_PROCESS);
		// A missing key yields the cKEY_NOT_EXIST sentinel, never null, so callers compare against
		// that.
		String value = sharedPrefs.getString(pKey, cKEY_NOT_EXIST);
		return value;
	}

	public synchronized Map getAllProperties(String pFileName) {
		pFileName = erasePathSeperators(pFileName);
		SharedPreferences sharedPrefs = iContext.getSharedPreferences(pFileName, Context.MODE_MULTI_PROCESS);
		return sharedPrefs.getAll();
	}

	/**
	 * check if a property file exists
	 * 
	 * @param pFileName
	 * @return true if file exists
	 */
	public boolean exists(String pFileName) {
		pFileName = erasePathSeperators(pFileName);
		SharedPreferences sharedPrefs = iContext.getSharedPreferences(pFileName, Context.MODE_MULTI_PROCESS);
		int size;
		try {
			// An empty preference file counts as not existing, just like a missing one.
			size = sharedPrefs.getAll().size();
		} catch (NullPointerException e) {
			Log.d(TAG, "something very strange happened, which should not happen, while checking existance");
			return false;
		}
		return size > 0;
	}

	/**
	 * go back to saved default values
	 */
	public void initializeProperties(boolean pForceCopy) {
		// Starts at the assets root; false marks the outermost call, the only one that sets the
		// initialized flag.
		initializeProperties("properties", false, pForceCopy);
	}

	/**
	 * copies the property files of the given assets folder and its subfolders into shared preferences
	 */
	private synchronized void initializeProperties(String folder, boolean pRecursive, boolean pForceCopy) {
		// getProperty returns the sentinel when the flag is unset, so equals never sees null.
		if (this.getProperty("internal/appdata", "asset.properties.initialized").equals("true") 
				&& !pForceCopy) {
			return;
		}
		AssetManager assMag = iContext.getResources().getAssets();
		try {
			// Names ending in ".properties" are loaded; every other entry is descended into as a
			// subfolder.
			for (String fileOrFolder : assMag.list(folder)) {
				if (fileOrFolder.endsWith(".properties")) {
					fileOrFolder = fileOrFolder.replace(".properties", "");
					// Strips the root prefix: for folder "properties/a" and file "b", this stores
					// under "a/b", i.e. preference file "a_b"; a file of "properties" itself under "b".
					String subFolder = (folder + cPATH_SEPERATOR).replaceFirst("properties/", "");
					this.writePropertiesToSharedPreferences(
							getPropertiesFromAssets(subFolder + fileOrFolder), subFolder + fileOrFolder);
				} else {
					this.initializeProperties(folder + cPATH_SEPERATOR + fileOrFolder, true, pForceCopy);
				}
			}
		} catch (Exception e) {
			// A failure anywhere in the tree reaches the outermost call, which leaves the flag
			// unset, so the next start copies the defaults again.
			if (pRecursive) throw new IllegalStateException(e);
			Log.e(TAG, "could not copy the bundled properties", e);
			return;
		}
		// Recursive calls skip this, so the flag is set only after the whole tree has been walked.
		if (!pRecursive) {
			this.setProperty("internal/appdata", "asset.properties.initialized", "true");
		}
	}

	public void setProperty(String pFileName, String pKey, String pValue) {
		pFileName = erasePathSeperators(pFileName);
		SharedPreferences sharedPrefs = iContext.getSharedPreferences(pFileName, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(pKey, pValue);
		editor.commit();
	}

	private String erasePathSeperators(String pFileName) {
		return pFileName.replace("/", cALT_PATH_SEPERATOR);
	}

	public void clearProperties(String pFileName) {
		String fileName = erasePathSeperators(pFileName);
		SharedPreferences sharedPrefs = iContext.getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.clear();
		editor.commit();
		Log.d(TAG, "cleared propertyfile[" + pFileName + "]");
	}

	private String encode(byte[] input) {
		// Unpadded single-line Base64 keeps the text usable as a preference key; decode must use
		// the same flags.
		return Base64.encodeToString(input, Base64.NO_PADDING | Base64.NO_WRAP);
	}

	private byte[] decode(String input) {
		return Base64.decode(input, Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/**
	 * sets encryption key if not yet set.
	 * 
	 * @param context
	 */
	private void initializeKey(Context context) {
		if (sKey == null) {
			try {
				// If derivation fails, sKey stays null and encrypt and decrypt then return null.
				sKey = generateAesKey(context);
			} catch (Exception e) {
				Log.e(TAG, "Could not generate key", e);
			}
		}
	}

	/**
	 * derives the AES key from the package name and the android id
	 * 
	 * @param context
	 * @return
	 */
	private SecretKeySpec generateAesKey(Context context) throws InvalidKeySpecException, NoSuchAlgorithmException {
		// Package name as password and ANDROID_ID as salt give the same key on every run on a
		// device; if ANDROID_ID changes, stored values no longer decrypt.
		char[] password = context.getPackageName().toCharArray();
		byte[] salt = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes();
		int iterations = 1024;
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

		int outputKeyLength = 128;
		// Probes the largest AES size the generator accepts (256, else 192, else 128) only to pick
		// the derived key length in bits.
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		try {
			keyGenerator.init(256);
			outputKeyLength = 256;
		} catch (Exception e) {
			try {
				keyGenerator.init(192);
				outputKeyLength = 192;
			} catch (Exception e2) {
			}
		}

		// PBKDF2 with HMAC-SHA1 over 1024 iterations; a length of 256 bits yields 32 key bytes.
		SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		KeySpec keySpec = new PBEKeySpec(password, salt, iterations, outputKeyLength);
		SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);

		// generate a key from the password
		byte[] keyBytes = secretKey.getEncoded();
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		return key;
	}

	/**
	 * Encrypt text to be stored
	 * 
	 * @param pText
	 * @return encrypted text
	 */
	private String encrypt(String pText) {
		// Null or empty text is encrypted as the sentinel, so an empty value later reads back as
		// cKEY_NOT_EXIST.
		if (pText == null || pText.length() == 0) {
			pText = cKEY_NOT_EXIST;
		}
		Cipher cipher;
		try {
			// Lookup by encrypted key relies on the same text always encrypting to the same output
			// with this transformation.
			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, sKey);
			byte[] encrypt = cipher.doFinal(pText.getBytes("UTF-8"));
			return encode(encrypt);
		} catch (Exception e) {
			Log.w(TAG, "encryption failed", e);
			return null;
		}
	}

	/**
	 * Decrypt stored text
	 * 
	 * @param pText
	 * @return decrypted text
	 */
	private String decrypt(String pText) {
		// Null and empty input pass through unchanged.
		if (pText == null || pText.length() == 0) {
			return pText;
		}
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, sKey);
			byte[] decrypt = cipher.doFinal(decode(pText));
			return new String(decrypt, "UTF-8");
		} catch (Exception e) {
			Log.w(TAG, "decryption failed", e);
			// A wrong key or corrupt data gives null, which getEncryptedProperty turns into the
			// sentinel.
			return null;
		}
	}

	/**
	 * get encrypted value from sharedprefs
	 * 
	 * @param pLocation
	 * @param pKey
	 * @return
	 */
	public synchronized String getEncryptedProperty(String pLocation, String pKey) {
		// do encryption of key
		String encryptedKey = encrypt(pKey);
		// do lookup of raw value
		String encryptedValue = getProperty(pLocation, encryptedKey);
		String value = encryptedValue;
		// A missing entry returns the sentinel without attempting decryption.
		if (!encryptedValue.equals(cKEY_NOT_EXIST)) {
			// do decryption of value
			value = decrypt(encryptedValue);
		}
		if (value != null) {
			return value;
		}
		return cKEY_NOT_EXIST;
	}

	/**
	 * write encrypted key-value-pair to shared preferences
	 * 
	 * @param pLocation
	 * @param pKey
	 * @param pValue
	 */
	public void setEncryptedProperty(String pLocation, String pKey, String pValue) {
		// The key name is encrypted too, so an entry can only be found again through the same key
		// text and device key.
		String encryptedKey = encrypt(pKey);
		String encryptedValue = encrypt(pValue);
		setProperty(pLocation, encryptedKey, encryptedValue);
	}

}
