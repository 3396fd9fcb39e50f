package com.garvitia.android.common;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log.
 */
public class ILog {
	public static void d(String aTag, String aMessage){
		Log.d(aTag, aMessage);
	}

	public static void e(String aTag, String aMessage){
		Log.e(aTag, aMessage);
	}
}
