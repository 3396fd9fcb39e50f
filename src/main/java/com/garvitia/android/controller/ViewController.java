package com.garvitia.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

/**
 * One SDK screen. init builds mView; the NavigationController that shows it calls the on* hooks.
 */
public abstract class ViewController {
	protected Activity mActivity;
	protected View mView;
	protected NavigationController mNavigation;

	public ViewController(Activity aActivity){
		mActivity = aActivity;
	}

	public abstract void init();

	public View getView(){
		return mView;
	}

	public void setNavigationController(NavigationController aNavigation){
		mNavigation = aNavigation;
	}

	public void onPush(){
	}

	public void onPop(){
	}

	public void onPutFront(){
	}

	public void onPutBehind(){
	}

	/**
	 * Pops this screen; back is handled.
	 */
	public boolean onBackPressed(){
		mNavigation.popViewController();
		return true;
	}

	public void onConfigurationChanged(Configuration newConfig){
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
	}
}
