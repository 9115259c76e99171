package com.RenbeRio;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences: the app keeps its user name there
 * under "trumobi_username", and the SDK keeps each file's chunk data.
 */
class SharedPreferences {

	private android.content.SharedPreferences mPreferences;

	public SharedPreferences(Context context) {
		// Uses the default preferences file, the same one the app writes its user name to through
		// PreferenceManager.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public boolean contains(String key) {
		return mPreferences.contains(key);
	}

	public android.content.SharedPreferences.Editor edit() {
		return mPreferences.edit();
	}
}
