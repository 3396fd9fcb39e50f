/*
 * Stores the last user's id, token and security token in the private preferences file named
 * garvitia, through one shared instance. setLastSession writes all three together and
 * clearLastSession removes all three, so the getters return null after a logout.
 */
package com.garvitia.android.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved session of the last user: set at login, cleared at logout.
 */
public class SharedPreferencesManager {
	private static final String PREFERENCES_NAME = "garvitia";
	private static final String USER_ID = "last_user_id";
	private static final String TOKEN = "last_token";
	private static final String SECURITY_TOKEN = "last_security_token";

	private static SharedPreferencesManager mSingletonInstance;
	private SharedPreferences mPreferences;

	private SharedPreferencesManager(Context aContext){
		// MODE_PRIVATE limits the file to this app.
		mPreferences = aContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Only the first call's context opens the file; later calls ignore their argument.
	 */
	public static SharedPreferencesManager getInstance(Context aContext){
		if(mSingletonInstance == null)
			mSingletonInstance = new SharedPreferencesManager(aContext);
		return mSingletonInstance;
	}

	public String getLastUserId(){
		return mPreferences.getString(USER_ID, null);
	}

	public String getLastToken(){
		return mPreferences.getString(TOKEN, null);
	}

	public String getLastSecurityToken(){
		return mPreferences.getString(SECURITY_TOKEN, null);
	}

	public void setLastSession(String aUserId, String aToken, String aSecurityToken){
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// getter called right after this sees the new session.
		mPreferences.edit().putString(USER_ID, aUserId).putString(TOKEN, aToken)
				.putString(SECURITY_TOKEN, aSecurityToken).apply();
	}

	public void clearLastSession(){
		mPreferences.edit().remove(USER_ID).remove(TOKEN).remove(SECURITY_TOKEN).apply();
	}
}
