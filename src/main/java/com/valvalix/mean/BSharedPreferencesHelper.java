package com.valvalix.mean;

import android.content.Context;

/**
 * The banner side's preferences, kept through SharedPreferencesHelper.
 */
public class BSharedPreferencesHelper extends SharedPreferencesHelper {

	public BSharedPreferencesHelper(Context context, String name) {
		super(context, name);
	}
}
