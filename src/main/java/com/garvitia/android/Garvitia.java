/*
 * Lets the game open SDK screens and send portal requests through one shared object. Each
 * screen-opening call (login, bindAccount, openBanner and the button's click) goes through open,
 * which adds a new NavigationController to mNavigationControllers. Back goes only to the last of
 * them, while configuration changes, activity results and onDestroy reach each of them in turn.
 * onCreate builds the RequestFactory and SharedPreferencesManager singletons early, though every
 * later call also passes a context to getInstance. Portal answers come back through
 * AnswerListener, which turns the raw body into a status, a message and data.
 */
package com.garvitia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garvitia.android.common.StringResourceReader;
import com.garvitia.android.controller.BindViewController;
import com.garvitia.android.controller.LoginViewController;
import com.garvitia.android.controller.NavigationController;
import com.garvitia.android.controller.ViewController;
import com.garvitia.android.controller.WebViewController;
import com.garvitia.android.controller.listener.AuthenticationListener;
import com.garvitia.android.controller.listener.TopupListener;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.manager.net.RequestFactory;
import com.garvitia.android.model.Payment;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The SDK's entry point. Each flow opens its screens on a new NavigationController, kept here
 * until it is dismissed; the last one kept is the topmost.
 */
public class Garvitia {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static Garvitia mSingletonInstance;

	/**
	 * Kept in opening order; removeNavigationController takes entries out, and onBackPressed reads
	 * only the end.
	 */
	private ArrayList<NavigationController> mNavigationControllers = new ArrayList<NavigationController>();

	/**
	 * Returns the same object on every call after the first; the activity takes no part in
	 * building it.
	 */
	public static Garvitia getInstance(Activity aActivity){
		if(mSingletonInstance == null)
			mSingletonInstance = new Garvitia();
		return mSingletonInstance;
	}

	public void onCreate(Activity aActivity, Bundle aSavedInstanceState){
		// Calls getInstance on both managers so they exist before any flow needs them; the
		// returned objects are not kept here.
		RequestFactory.getInstance(aActivity);
		SharedPreferencesManager.getInstance(aActivity);
	}

	/**
	 * The customer-service button, bottom right over the game, fab_margin from the edges.
	 */
	public void showFloatingAction(final Activity aActivity){
		ImageButton fab = new ImageButton(aActivity);
		fab.setImageResource(R.drawable.garvitia_fab);
		// getDimension gives pixels as a float, so it is rounded; for example 16dp at density 1.5
		// is 24.0 and becomes 24.
		int margin = Math.round(aActivity.getResources().getDimension(R.dimen.fab_margin));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.END
		);
		// The same margin goes on all four sides; with BOTTOM|END gravity only the bottom and end
		// margins move the button away from the corner.
		lp.setMargins(margin, margin, margin, margin);
		fab.setLayoutParams(lp);
		// Each click calls open, which builds a new NavigationController, so repeated clicks stack
		// web screens.
		fab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				open(aActivity, new WebViewController(aActivity, RequestFactory.getCustomerServiceUrl(aActivity)));
			}
		});
		// The first child of the activity's content frame is the game's own layout, and the cast
		// fails if it is not a ViewGroup; the button is added last, so it draws above the game's
		// other children.
		ViewGroup root = (ViewGroup)((ViewGroup)aActivity.findViewById(android.R.id.content)).getChildAt(0);
		root.addView(fab);
	}

	public void login(Activity aActivity, AuthenticationListener aListener){
		open(aActivity, new LoginViewController(aActivity, aListener));
	}

	/**
	 * Ends the saved session at the portal and clears it. The game is told by its own caller.
	 */
	public void logout(Activity aActivity, AuthenticationListener aListener){
		SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(aActivity);
		// The stored id and token are read before clearLastSession removes them; no listener is
		// passed, so nothing here sees the portal's answer.
		RequestFactory.getInstance(aActivity).postLogoutRequest(preferences.getLastUserId(), preferences.getLastToken(), null);
		// Cleared right after sending, without waiting for the portal, so getLastUserId returns
		// null at once.
		preferences.clearLastSession();
	}

	public void bindAccount(Activity aActivity){
		open(aActivity, new BindViewController(aActivity));
	}

	public void openBanner(Activity aActivity){
		// The page address is BANNER_URL followed directly by the game id resource, with no
		// separator added.
		open(aActivity, new WebViewController(aActivity, RequestFactory.BANNER_URL + StringResourceReader.getGameId(aActivity)));
	}

	/**
	 * Sends the order for the logged-in user; the portal's status reaches aListener as its code.
	 */
	public void topup(Activity aActivity, String aGameOrderId, String aServerId, String aServerName,
			String aCharacterLevel, String aCharacterId, String aInGameName, String aGoodsId,
			String aGoodsName, String aCustomParameters, final TopupListener aListener){
		// The user id comes from the saved session, so it is null when no one is logged in; the
		// five arguments before the listener are sent as null.
		RequestFactory.getInstance(aActivity).postPaymentRequest(
				SharedPreferencesManager.getInstance(aActivity).getLastUserId(), aGameOrderId, aServerId,
				aServerName, aCharacterLevel, aCharacterId, aInGameName, aGoodsId, aGoodsName,
				aCustomParameters, null, null, null, null, null, new AnswerListener(aActivity, null){
					@Override
					public void onAnswer(int aStatus, String aMessage, JSONObject aData) {
						// Fields oi, gi and gn of the answer data become the order id, goods id
						// and goods name; a missing field becomes an empty string, and a missing
						// data object gives a null Payment.
						aListener.onTopupComplete(aStatus, aData == null ? null
								: new Payment(aData.optString("oi"), aData.optString("gi"), aData.optString("gn")));
					}
				});
	}

	/**
	 * init runs before pushViewController so that mView exists when the navigation receives the
	 * screen.
	 */
	private void open(Activity aActivity, ViewController aViewController){
		NavigationController navigation = new NavigationController(aActivity);
		mNavigationControllers.add(navigation);
		aViewController.init();
		navigation.pushViewController(aViewController);
	}

	public void removeNavigationController(NavigationController aNavigation){
		// Removes by equality; an unknown controller leaves the list unchanged.
		mNavigationControllers.remove(aNavigation);
	}

	/**
	 * The topmost open NavigationController handles back; false when none is open.
	 */
	public boolean onBackPressed(){
		if(mNavigationControllers.isEmpty())
			return false;
		// Only the last-opened controller is asked, and its answer is returned as is.
		return mNavigationControllers.get(mNavigationControllers.size() - 1).onBackPressed();
	}

	public void onConfigurationChanged(Configuration aNewConfig){
		// Looping over a copy keeps the loop valid if a call removes a controller from
		// mNavigationControllers.
		for(NavigationController navigation : new ArrayList<NavigationController>(mNavigationControllers)){
			navigation.onConfigurationChanged(aNewConfig);
		}
	}

	public void onActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData){
		for(NavigationController navigation : new ArrayList<NavigationController>(mNavigationControllers)){
			navigation.onActivityResult(aRequestCode, aResultCode, aData);
		}
	}

	public void onStart(Activity aActivity){
	}

	public void onStop(Activity aActivity){
	}

	public void onRequestPermissionsResult(Activity aActivity, int aRequestCode, String[] aPermissions, int[] aGrantResults){
	}

	/**
	 * Closes every open screen.
	 */
	public void onDestroy(){
		// A copy is used because dismissing a controller may take it out of mNavigationControllers
		// during the loop.
		for(NavigationController navigation : new ArrayList<NavigationController>(mNavigationControllers)){
			navigation.dismissView();
		}
	}

	/**
	 * Reads a portal answer, {"status": 1 on success, "message": ..., "data": {...}}, and hands on
	 * its status, or -1 when the request failed or the answer is not the portal's. A loading
	 * overlay on aNavigation is closed first.
	 */
	public static abstract class AnswerListener implements RequestFactory.MOkHttpListener {
		/**
		 * Used only to read the fallback request-failed message.
		 */
		private Activity mAnswerActivity;
		/**
		 * May be null, as it is when topup passes it.
		 */
		private NavigationController mLoadingNavigation;

		public AnswerListener(Activity aActivity, NavigationController aNavigation){
			mAnswerActivity = aActivity;
			mLoadingNavigation = aNavigation;
		}

		@Override
		public void OnOkComplete(int aResponseCode, byte[] aResponseBody) {
			// Closed before parsing, so the overlay goes away even when the body is not valid
			// JSON.
			if(mLoadingNavigation != null)
				mLoadingNavigation.closeLoading();
			JSONObject answer;
			try {
				// A null or non-JSON body throws here and falls back to an empty object, which
				// gives status -1.
				answer = new JSONObject(new String(aResponseBody, StandardCharsets.UTF_8));
			} catch (Exception e) {
				answer = new JSONObject();
			}
			// optString gives an empty string for a missing message, which is then replaced by the
			// request-failed text; for example, the body {"status":0} reaches onAnswer as 0, that
			// text and null data.
			String message = answer.optString("message");
			onAnswer(answer.optInt("status", -1),
					message.isEmpty() ? mAnswerActivity.getString(R.string.garvitia_request_failed) : message,
					answer.optJSONObject("data"));
		}

		public abstract void onAnswer(int aStatus, String aMessage, JSONObject aData);
	}
}
