/*
 * Wraps a context for a password generator and supplies AES key material along with a chosen
 * algorithm and a checksum. postRequest returns a fixed key pair and sets the algorithm and
 * checksum, which the getters return. The getters return null until postRequest or the JSON reader
 * has set them. Helper methods read an app id from the assets, hash the installed package file,
 * and pull a key from a JSON reply, wrapping failures in TruboxException.
 */
package com.RenbeRio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

class TruBoxWebServiceManager {
	/**
	 * Static, so each new instance replaces the context seen by all of them.
	 */
	private static Context ctx = null;
	private String key;
	private StringBuilder mStringBuilder;
	private JSONObject mJSONObject;
	private String mjsonString;
	private AlgorithmType algorithmType;
	private String checkSum;
	private InputStream is = null;
	protected String key1;
	protected TruBoxPasswordGenrator mTruBoxPasswordGenrator;

	public enum AlgorithmType {
		AES128, AES256 ,AES128CTR, AES256CTR
	};

	public TruBoxWebServiceManager(Context context) {

		TruBoxWebServiceManager.ctx = context;
		mTruBoxPasswordGenrator = new TruBoxPasswordGenrator(ctx);

	}

	public AlgorithmType getAlgorithmType() {
		return algorithmType;

	}

	public String getcheckSum() {
		return checkSum;

	}

	/**
	 * This method is used to get the application id from the asset folder of
	 * the application
	 * 
	 * @return
	 */
	private String getAppID() {

		String fileContent = null;
		AssetManager am = ctx.getAssets();
		try {
			// Only the first line is read and trimmed; an empty or missing asset yields null, and
			// the IOException is only printed.
			InputStream inputStream = am.open(Constants.APP_ID);
			if (inputStream != null) {
				InputStreamReader input = new InputStreamReader(inputStream);
				BufferedReader buffreader = new BufferedReader(input);
				String line;
				try {
					if ((line = buffreader.readLine()) != null) {
						fileContent = line.trim();
					}
				} finally {
					buffreader.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return fileContent;
	}

	/**
	 * This method computes the SHA-1 checksum of the app's installed package file.
	 * 
	 * @throws TruboxException
	 * */
	private String readChecksum() throws TruboxException {
		final StringBuffer sb = new StringBuffer("");
		try {
			final ApplicationInfo applicationInfo = ctx.getPackageManager()
					.getApplicationInfo(ctx.getPackageName(), 0);
			// Hashes the installed package file in 1024-byte blocks; each error is rethrown as a
			// TruboxException carrying only its message.
			final MessageDigest md = MessageDigest.getInstance("SHA1");
			final FileInputStream fis = new FileInputStream(
					applicationInfo.sourceDir);
			final byte[] dataBytes = new byte[1024];
			int nread = 0;
			try {
				while ((nread = fis.read(dataBytes)) != -1) {
					md.update(dataBytes, 0, nread);
				}
			} finally {
				fis.close();
			}
			final byte[] mdbytes = md.digest();
			for (int i = 0; i < mdbytes.length; i++) {
				// Adding 256 forces three hex digits, and substring(1) keeps the last two; 0x0a
				// gives 266, then "10a", then "0a".
				sb.append(Integer
						.toString((mdbytes[i] & 0xff) + 256, 16)
						.substring(1));
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new TruboxException(e.getMessage());
		} catch (FileNotFoundException e) {
			throw new TruboxException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new TruboxException(e.getMessage());
		} catch (IOException e) {
			throw new TruboxException(e.getMessage());
		}

		return sb.toString();
	}

	/**
	 * This method returns the fixed key pair and sets the algorithm and checksum
	 * 
	 * @return the two keys
	 * @throws TruboxException
	 */
	protected String[] postRequest() throws TruboxException {
         String encrptKey=   "YOUR_ENCRYPTION_KEY";
         String initVector=   "YOUR_SECOND_ENCRYPTION_KEY";
         // Sets the state that getAlgorithmType and getcheckSum return to later callers.
         algorithmType = AlgorithmType.AES128;
         checkSum = "MTM6Mjc6MTMuMTU4MjA2Mg==";
         
         return new String[]{encrptKey,initVector};
    	
	}

	/**
	 * This methods used for reading the key from the JSON result.
	 * 
	 * @param result
	 * @param hashKey
	 * @throws TruboxException
	 */
	private void getValueFromJSONResult(JSONObject result, String hashKey)
			throws TruboxException {

		try {
			// The status must equal Constants.SUCCESS. The store info field is itself a JSON
			// string that is parsed a second time to reach the key. Any missing field or malformed
			// JSON is rethrown as a TruboxException.
			String msgStatus = result.getString(Constants.MESSAGE_STATUS);
			if (msgStatus.equals(Constants.SUCCESS)) {
				String appStoreInfo = result.getString(Constants.APPSTORE_INFO);
				JSONObject jsonappStoreInfo = new JSONObject(appStoreInfo);
				key = jsonappStoreInfo.getString(Constants.ENCRYPTION_KEY);
				algorithmType = AlgorithmType.AES128;
				Log.e("appStoreInfo", appStoreInfo);
				Log.e("msgStatus", msgStatus);
			} else {

				throw new TruboxException("Failed to retrieve key");

			}

		} catch (JSONException e) {
			throw new TruboxException(e.toString());
		}
	}

}
