/*
 * Shows a stack of view controllers inside a full-screen frame attached to the activity's layout
 * root, and adds separate overlay frames to that same root for a status popup and a loading
 * screen. Push detaches the current top view and attaches the new one, and pop reattaches the one
 * below it. Popping the last controller removes the frame and unregisters this controller from
 * Garvitia. Both popup kinds share one overlay field, so only one popup can be open at a time, and
 * back presses go to the loading screen first, then to the popup, then to the top controller.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvitia.android.Garvitia;
import com.garvitia.android.R;
import com.garvitia.android.controller.listener.PopupViewListener;
import com.garvitia.android.controller.listener.StatusPopupBindViewController;

import java.util.Stack;

public class NavigationController{
	
	private Activity mActivity;
	/**
	 * Holds every pushed controller, but only the top one's view is attached to mActionRootView at
	 * any time.
	 */
	private Stack<ViewController> mStack;
	private ViewController mTopViewController;
	
	private ActionFrameLayout mActionRootView;
	
	/**
	 * Shared by both popup kinds; while it is non-null, both show methods refuse to open another
	 * popup.
	 */
	private ActionFrameLayout mStatusPopupView;
	private StatusPopupViewController mStatusPopupViewController;
	
	private ActionFrameLayout mLoadingView;
	
    /**
     * onBackPressed uses this being non-null to choose which close method to call.
     */
    private StatusPopupBindViewController mStatusPopupBindViewController;
	
	public NavigationController(Activity aActivity){
		mActivity = aActivity;
		mStack = new Stack<ViewController>();
		// init reads the activity's view tree, so the activity's content view must already be set.
		init();
	}
	
	private void init(){
        mActionRootView = new ActionFrameLayout(mActivity);
        mActionRootView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT, 
                Gravity.CENTER
        ));

        // The frame goes under the first child of the content frame, which must be a ViewGroup for
        // this cast to succeed.
        ViewGroup root = (ViewGroup)((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0);
        root.addView(mActionRootView);
	}
	
	public void pushViewController(final ViewController aViewController){
		// The previous top view is detached before onPutBehind, so only one stacked view is ever
		// on screen.
		if(mTopViewController != null){
			mActionRootView.removeView(mTopViewController.getView());
			mTopViewController.onPutBehind();
		}
		mStack.push(aViewController);
		// The back-reference is set before the lifecycle callbacks so onPush and onPutFront can
		// already navigate.
		aViewController.setNavigationController(this);
		
		mTopViewController = aViewController;
		
		mActionRootView.addView(aViewController.getView());
		aViewController.onPush();
		aViewController.onPutFront();	
	}
	
	public void popViewController(){
		// Popping with an empty stack only dismisses the whole frame.
		if(mStack.empty()){
			dismissView();
			return;
		}
		ViewController poppedViewController;
		poppedViewController = mStack.pop();
		mActionRootView.removeView(poppedViewController.getView());
		poppedViewController.onPop();
		// When the last controller is popped, the frame is removed and the controller is
		// unregistered.
		if(mStack.empty()){
			dismissView();
		}else{
			ViewController topViewController = mStack.peek();
			topViewController.onPutFront();
			mTopViewController = topViewController;
			mActionRootView.addView(topViewController.getView());
		}
		// The link is cleared last, so onPop runs while the popped controller can still reach this
		// navigation controller.
		poppedViewController.setNavigationController(null);
	}
	
	public boolean showStatusPopup(String aMessage, PopupViewListener aOnCloseCallback){
        // The loading overlay is removed even if the popup below is refused.
        closeLoading();

		// If a popup of either kind is already open, this returns false and the new message and
		// callback are dropped.
		if(mStatusPopupView != null){
			return false;
		}
		
        mStatusPopupView = new ActionFrameLayout(mActivity, null);
        mStatusPopupView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT, 
                Gravity.CENTER
        ));

        mStatusPopupViewController = new StatusPopupViewController(mActivity);
        mStatusPopupViewController.setPopupMessage(aMessage);
        mStatusPopupViewController.setCallback(aOnCloseCallback);
        mStatusPopupViewController.setNavigationController(this);
        mStatusPopupViewController.init();
        mStatusPopupView.addView(mStatusPopupViewController.getView());

        ViewGroup root = (ViewGroup)((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0);
        // The popup is added after the stack frame, so it draws above the stacked views.
        root.addView(mStatusPopupView);


		
		return true;
	}

	public void closeStatusPopup(){
        if(mStatusPopupView != null){
            ViewGroup root = (ViewGroup)((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0);
            root.removeView(mStatusPopupView);
            
            // The close callback runs after the popup has been removed from the screen.
            if(mStatusPopupViewController.getCallback() != null){
            	mStatusPopupViewController.getCallback().onCallback();
            }
            
            mStatusPopupView = null;
            mStatusPopupViewController = null;
        }
		
	}
	
	
	/**
	 * Works like showStatusPopup but uses the bind controller, and it shares the same overlay
	 * field.
	 */
	public boolean showStatusPopupBind(String aMessage, PopupViewListener aOnCloseCallback){
        closeLoading();

        if(mStatusPopupView != null){
            return false;
        }
        
        mStatusPopupView = new ActionFrameLayout(mActivity, null);
        mStatusPopupView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT, 
                Gravity.CENTER
        ));

        mStatusPopupBindViewController = new StatusPopupBindViewController(mActivity);
        mStatusPopupBindViewController.setPopupMessage(aMessage);
        mStatusPopupBindViewController.setCallback(aOnCloseCallback);
        mStatusPopupBindViewController.setNavigationController(this);
        mStatusPopupBindViewController.init();
        mStatusPopupView.addView(mStatusPopupBindViewController.getView());

        ViewGroup root = (ViewGroup)((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0);
        root.addView(mStatusPopupView);


        
        return true;
	
	}
	
    public void closeStatusPopupBind(){
        if(mStatusPopupView != null){
            ViewGroup root = (ViewGroup)((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0);
            root.removeView(mStatusPopupView);
            
            if(mStatusPopupBindViewController.getCallback() != null){
                mStatusPopupBindViewController.getCallback().onCallback();
            }
            
            mStatusPopupView = null;
            // Clearing this stops onBackPressed and onConfigurationChanged from routing to the
            // bind popup.
            mStatusPopupBindViewController = null;
        }
        
    }
    
    

	public void showLoading(){
        // Repeated calls keep a single loading overlay.
        if(mLoadingView == null){
            mLoadingView = new ActionFrameLayout(mActivity, null);
            mLoadingView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    Gravity.CENTER
            ));
            
            FrameLayout loadingView = (FrameLayout)LayoutInflater.from(mActivity).inflate(R.layout.loading_layout, null);
            mLoadingView.addView(loadingView);
            
            ViewGroup root = (ViewGroup)((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0);
            root.addView(mLoadingView);
        }
	}
	
	public void closeLoading(){
        if(mLoadingView != null){
            ViewGroup root = (ViewGroup)((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0);
            root.removeView(mLoadingView);
            
            mLoadingView = null;
        }
                   
	}
	
	public void dismissView(){

        ViewGroup root = (ViewGroup)((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0);
        root.removeView(mActionRootView);
        
        // Only unregisters this controller; the stack itself is left as it is.
        Garvitia.getInstance(mActivity).removeNavigationController(this);
		
	}
	
	
	public boolean onBackPressed(){
        // While loading is shown, back is consumed and nothing else happens.
        if(mLoadingView != null){
        	return true;
        }else if(mStatusPopupView != null){
			if(mStatusPopupBindViewController != null)
				closeStatusPopupBind();
			else
				closeStatusPopup();
			// A popup opened with no pushed controllers also takes the empty frame away when it
			// closes.
			if(mStack.empty())
				dismissView();
			return true;
			
		}else if(mTopViewController != null){
			// The top controller decides whether back is consumed; with nothing on screen, true is
			// returned.
			return mTopViewController.onBackPressed();
		}
		return true;
	}
	
	public void onConfigurationChanged(Configuration newConfig){
		for(ViewController vc:mStack){
			vc.onConfigurationChanged(newConfig);
		}
		// Of the two popup kinds, only the bind popup is forwarded configuration changes, which it
		// uses to resize.
		if(mStatusPopupBindViewController != null)
			mStatusPopupBindViewController.onConfigurationChanged(newConfig);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the top controller receives activity results.
        if(mTopViewController != null){
        	mTopViewController.onActivityResult(requestCode, resultCode, data);
        }
	}
	
}
