/*
 * Builds the bind form and sends its three fields, together with the saved session, to the portal.
 * A click first checks that no field is empty and shows a popup instead of sending if one is.
 * Otherwise it shows the loading overlay, and the answer listener closes that overlay before
 * showing the portal's message.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.garvitia.android.Garvitia;
import com.garvitia.android.R;
import com.garvitia.android.controller.listener.PopupViewListener;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.manager.net.RequestFactory;

import org.json.JSONObject;

/**
 * Bind form: gives the logged-in guest a username, password and email. The portal's answer is
 * shown in a status popup; once bound, closing it closes the form.
 */
public class BindViewController extends ViewController{
	public BindViewController(Activity aActivity){
		super(aActivity);
	}

	@Override
	public void init() {
		mView = LayoutInflater.from(mActivity).inflate(R.layout.bind_layout, null);
		final EditText username = (EditText)mView.findViewById(R.id.bind_username_field);
		final EditText password = (EditText)mView.findViewById(R.id.bind_password_field);
		final EditText email = (EditText)mView.findViewById(R.id.bind_email_field);

		mView.findViewById(R.id.bind_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only emptiness is checked; text made only of spaces passes.
				if(username.getText().length() == 0 || password.getText().length() == 0 || email.getText().length() == 0){
					mNavigation.showStatusPopup(mActivity.getString(R.string.garvitia_empty_field), null);
					return;
				}
				SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(mActivity);
				mNavigation.showLoading();
				// The user id and token come from the saved session and are null if none is saved.
				RequestFactory.getInstance(mActivity).postBindGarvitiaRequest(preferences.getLastUserId(), preferences.getLastToken(),
						username.getText().toString(), password.getText().toString(), email.getText().toString(),
						new Garvitia.AnswerListener(mActivity, mNavigation){
					@Override
					public void onAnswer(int aStatus, String aMessage, JSONObject aData) {
						// Any status other than 1 gives no callback, so closing the popup leaves
						// the form open for another try.
						mNavigation.showStatusPopup(aMessage, aStatus != 1 ? null : new PopupViewListener(){
							@Override
							public void onCallback() {
								mNavigation.popViewController();
							}
						});
					}
				});
			}
		});
	}
}
