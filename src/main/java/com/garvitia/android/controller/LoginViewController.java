/*
 * Builds the login screen and runs its two portal requests, both answered through
 * Garvitia.AnswerListener with mNavigation, so the loading overlay closes first. On status 1 the
 * answer data is saved as the session by saveSession and turned into an Account, and authenticated
 * pops the screen before telling the listener. Guest sign-in delays that until the bind-warning
 * popup's callback runs. Any other status shows the portal's message and keeps the screen open.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.garvitia.android.Garvitia;
import com.garvitia.android.R;
import com.garvitia.android.controller.listener.AuthenticationListener;
import com.garvitia.android.controller.listener.PopupViewListener;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.manager.net.RequestFactory;
import com.garvitia.android.model.Account;

import org.json.JSONObject;

/**
 * Login screen: "Login" with username and password, or "Play now" as a guest, who is then warned
 * to bind an account. A login saves the session and reaches the listener with code 1; back
 * closes the screen and reaches it with code 0.
 */
public class LoginViewController extends ViewController{
	/**
	 * Code reported when the screen is closed; success uses the literal 1 in authenticated.
	 */
	public static final int CANCELLED = 0;

	private AuthenticationListener mListener;

	public LoginViewController(Activity aActivity, AuthenticationListener aListener){
		super(aActivity);
		mListener = aListener;
	}

	@Override
	public void init() {
		mView = LayoutInflater.from(mActivity).inflate(R.layout.login_layout, null);
		final EditText username = (EditText)mView.findViewById(R.id.username_field);
		final EditText password = (EditText)mView.findViewById(R.id.password_field);

		mView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Empty fields are refused locally, before any overlay or request.
				if(username.getText().length() == 0 || password.getText().length() == 0){
					mNavigation.showStatusPopup(mActivity.getString(R.string.garvitia_empty_field), null);
					return;
				}
				mNavigation.showLoading();
				RequestFactory.getInstance(mActivity).postGuestLoginRequest(username.getText().toString(),
						password.getText().toString(), new Garvitia.AnswerListener(mActivity, mNavigation){
					@Override
					public void onAnswer(int aStatus, String aMessage, JSONObject aData) {
						if(aStatus == 1){
							authenticated(saveSession(aData));
						}else{
							mNavigation.showStatusPopup(aMessage, null);
						}
					}
				});
			}
		});

		mView.findViewById(R.id.play_now_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mNavigation.showLoading();
				RequestFactory.getInstance(mActivity).postRegisterPlayNowRequest(new Garvitia.AnswerListener(mActivity, mNavigation){
					@Override
					public void onAnswer(int aStatus, String aMessage, JSONObject aData) {
						if(aStatus == 1){
							// The session is saved at once, before the user answers the bind
							// warning, so it is stored even if the callback never runs.
							final Account account = saveSession(aData);
							mNavigation.showStatusPopupBind(mActivity.getString(R.string.garvitia_bind_warning), new PopupViewListener(){
								@Override
								public void onCallback() {
									authenticated(account);
								}
							});
						}else{
							mNavigation.showStatusPopup(aMessage, null);
						}
					}
				});
			}
		});
	}

	private Account saveSession(JSONObject aData){
		// Keys i, tk and sk become the user id, token and security token; missing keys are saved
		// as empty strings, not null.
		SharedPreferencesManager.getInstance(mActivity).setLastSession(aData.optString("i"), aData.optString("tk"), aData.optString("sk"));
		// u gives the username; the id is read from i a second time.
		return new Account(aData.optString("i"), aData.optString("u"));
	}

	private void authenticated(Account aAccount){
		// Popped first, so the screen is already gone when the listener hears of the login.
		mNavigation.popViewController();
		mListener.onAuthenticated(1, aAccount);
	}

	@Override
	public boolean onBackPressed(){
		// Reports CANCELLED with no account and returns true, so nothing else handles this press.
		mNavigation.popViewController();
		mListener.onAuthenticated(CANCELLED, null);
		return true;
	}
}
