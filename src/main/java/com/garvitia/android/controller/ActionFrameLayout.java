package com.garvitia.android.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A layer of the SDK over the game. It takes the touches that reach it, so they don't reach the
 * game underneath.
 */
public class ActionFrameLayout extends FrameLayout {
	public ActionFrameLayout(Context aContext){
		super(aContext);
	}

	public ActionFrameLayout(Context aContext, AttributeSet aAttrs){
		super(aContext, aAttrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent aEvent){
		return true;
	}
}
