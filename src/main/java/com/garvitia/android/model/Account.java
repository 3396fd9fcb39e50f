/*
 * Holds a logged-in user's id and username, both fixed at construction.
 */
package com.garvitia.android.model;

public class Account {
	private final String mId;
	private final String mUsername;

	public Account(String aId, String aUsername){
		mId = aId;
		mUsername = aUsername;
	}

	public String getId(){
		return mId;
	}

	public String getUsername(){
		return mUsername;
	}
}
