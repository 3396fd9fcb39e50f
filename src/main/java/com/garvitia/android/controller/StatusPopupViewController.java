package com.garvitia.android.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garvitia.android.R;
import com.garvitia.android.controller.listener.PopupViewListener;

/**
 * Popup with a message and a close button, which goes through closeStatusPopup and so runs the
 * close callback. The bind popup builds on its message and callback.
 */
public class StatusPopupViewController extends ViewController{
	protected String mPopupMessage;

	private PopupViewListener mCallback;

	public StatusPopupViewController(Activity aActivity){
		super(aActivity);
	}

	public void setPopupMessage(String aPopupMessage){
		mPopupMessage = aPopupMessage;
	}

	public void setCallback(PopupViewListener aCallback){
		mCallback = aCallback;
	}

	public PopupViewListener getCallback(){
		return mCallback;
	}

	@Override
	public void init() {
		mView = LayoutInflater.from(mActivity).inflate(R.layout.popup_layout, null);
		TextView popupMessage = (TextView)mView.findViewById(R.id.popup_text);
		popupMessage.setText(mPopupMessage);

		mView.findViewById(R.id.x_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mNavigation.closeStatusPopup();
			}
		});
	}
}
