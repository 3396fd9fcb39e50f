/*
 * Reads the running app's version name and code from the package manager, and the game id and SDK
 * key from string resources.
 */
package com.garvitia.android.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.garvitia.android.R;

/**
 * The game's version from its package info, and the SDK settings kept in string resources.
 */
public class StringResourceReader {
	public static String getGameVersionName(Context aContext) throws PackageManager.NameNotFoundException {
		// Flags 0 requests only the basic PackageInfo, which holds both version fields.
		return aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).versionName;
	}

	public static int getGameVersionCode(Context aContext) throws PackageManager.NameNotFoundException {
		return aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).versionCode;
	}

	public static String getGameId(Context aContext){
		// Each call reads the resource again; nothing is cached.
		return aContext.getString(R.string.garvitia_game_id);
	}

	public static String getSdkKey(Context aContext){
		return aContext.getString(R.string.garvitia_sdk_key);
	}
}
