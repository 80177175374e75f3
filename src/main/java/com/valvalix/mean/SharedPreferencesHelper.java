package com.valvalix.mean;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one SharedPreferences file; every write is committed at once.
 */
public class SharedPreferencesHelper {

	// read for a long that was never saved: "never happened"
	static final long NO_TIME = 1111111111L;

	private SharedPreferences sp;

	public SharedPreferencesHelper(Context context, String name) {
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getValue(String key) {
		// Null when the key was never saved.
		return sp.getString(key, null);
	}

	public void putValue(String key, String value) {
		// commit writes to disk before returning, so another helper opened on the same file reads
		// the value at once.
		sp.edit().putString(key, value).commit();
	}

	public int getInt(String key) {
		// A missing key reads as 0, the same as a stored 0.
		return sp.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public long getLong(String key) {
		return sp.getLong(key, NO_TIME);
	}

	public void putLong(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}
}
