package com.RenbeRio;

import android.content.Context;

import org.json.JSONArray;

/**
 * Per-file record kept through SharedPreferences under the file name, as a JSON array [chunk,
 * size, extraChunk]. Each setter rewrites all three slots and carries the other two over.
 */
public class TruBoxEncryptionPreference {
	private static TruBoxEncryptionPreference mEncryptionPreference = null;
	private static Context mContext = null;

	/**
	 * Returns the shared instance, created with the given context on first use
	 */
	public static TruBoxEncryptionPreference getInstance(Context context) {
		// Only the first call's context is kept; contexts passed on later calls are ignored.
		if (mEncryptionPreference == null) {
			mContext = context;
			mEncryptionPreference = new TruBoxEncryptionPreference();
		}
		return mEncryptionPreference;
	}

	private TruBoxEncryptionPreference() {
	}

	/**
	 * This method is used to sets the size of file before encryption
	 * 
	 * @param size
	 * @param filename
	 */
	public void setSize(int size, String filename) {
		// Slot order must match the getters: 0 chunk, 1 size, 2 extra chunk. Example:
		// setChunk(4096, "a") then setSize(10000, "a") stores [4096,10000,0].
		JSONArray jsonArray = new JSONArray();

		if (this.getChunk(filename) != 0) {
			jsonArray.put(this.getChunk(filename));
		}

		else {
			jsonArray.put(0);
		}
		jsonArray.put(size);

		if (this.getExtraChunk(filename) != 0) {
			jsonArray.put(this.getExtraChunk(filename));
		} else {
			jsonArray.put(0);
		}

		new SharedPreferences(mContext).edit()
				.putString(filename, jsonArray.toString()).commit();

	}

	/**
	 * This method is used to set the chunk size
	 * 
	 * @param size
	 * @param filename
	 */
	public void setChunk(int size, String filename) {
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(size);

		if (this.getSize(filename) != 0) {
			jsonArray.put(this.getSize(filename));
		}

		else {
			jsonArray.put(0);
		}

		if (this.getExtraChunk(filename) != 0) {
			jsonArray.put(this.getExtraChunk(filename));
		}

		else {
			jsonArray.put(0);
		}

		new SharedPreferences(mContext).edit()
				.putString(filename, jsonArray.toString()).commit();
	}

	/**
	 * This method is used to get the file size
	 * 
	 * @param filename
	 * @return the size of the file
	 */
	public int getSize(String filename) {
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(new SharedPreferences(mContext)
					.getString(filename, "[]"));
			// A missing entry reads as "[]", so getInt throws and 0 is returned. So 0 means both
			// "never set" and "stored as zero".
			return jsonArray.getInt(1);
		} catch (Exception e) {
			return 0;
		}

	}

	/**
	 * This method is used to get the chunk size
	 * 
	 * @param filename
	 * @return chunk size
	 */
	public int getChunk(String filename) {
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(new SharedPreferences(mContext)
					.getString(filename, "[]"));
			return jsonArray.getInt(0);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * This method is used to get the extra chunk size
	 * 
	 * @param filename
	 * @return extra chunk size
	 */
	public int getExtraChunk(String filename) {
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(new SharedPreferences(mContext)
					.getString(filename, "[]"));
			return jsonArray.getInt(2);
		} catch (Exception e) {
			return 0;
		}

	}

	/**
	 * This method is used to set the extra chunk size
	 * 
	 * @param size
	 * @param filename
	 */
	public void setExtraChunk(int size, String filename) {
		JSONArray jsonArray = new JSONArray();
		if (this.getChunk(filename) != 0) {
			jsonArray.put(this.getChunk(filename));
		}

		else {
			jsonArray.put(0);
		}

		if (this.getSize(filename) != 0) {
			jsonArray.put(this.getSize(filename));
		}

		else {
			jsonArray.put(0);
		}

		jsonArray.put(size);

		new SharedPreferences(mContext).edit()
				.putString(filename, jsonArray.toString()).commit();

	}

	/**
	 * This method is used to key is available or not
	 * 
	 * @param key
	 * @return true if key is available.false if keey is not available.
	 */
	public boolean isKeyAvailable(String key) {
		// Checks any key in the store, not only file records.
		return new SharedPreferences(mContext).contains(key);
	}

	/**
	 * This method used for removing particular key from shared preference.
	 * 
	 * @param key
	 */
	public void removeKey(String key) {
		new SharedPreferences(mContext).edit().remove(key).commit();
	}
}
