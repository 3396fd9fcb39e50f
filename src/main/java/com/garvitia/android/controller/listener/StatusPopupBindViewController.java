/*
 * Builds a status popup from a bind-warning layout that shows the message and has three buttons.
 * The close and later buttons both close the popup through the navigation controller, which then
 * runs the stored callback. The bind-now button asks Garvitia to bind the account and leaves the
 * popup open. The frame height is clamped to the screen and recomputed when the configuration
 * changes.
 */
package com.garvitia.android.controller.listener;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvitia.android.Garvitia;
import com.garvitia.android.R;
import com.garvitia.android.controller.StatusPopupViewController;

public class StatusPopupBindViewController extends StatusPopupViewController{
	private final String TAG = "Indo.SPVC";
	
	public StatusPopupBindViewController(Activity aActivity){
		super(aActivity);
	}
	
	@Override
	public void init() {
		// Relies on the inherited activity and message, so setPopupMessage must be called before
		// init.
		mView = (FrameLayout)LayoutInflater.from(mActivity).inflate(R.layout.popup_bind_warning_layout, null);
		TextView popupMessage = (TextView)mView.findViewById(R.id.popup_text);
		popupMessage.setText(mPopupMessage);
		
		ImageButton xButton = (ImageButton)mView.findViewById(R.id.x_button);
		xButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Close popup
				mNavigation.closeStatusPopupBind();
			}
			
		});
		
		ImageButton bindLaterButton = (ImageButton)mView.findViewById(R.id.bind_later_button);
		bindLaterButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Close popup
                mNavigation.closeStatusPopupBind();
            }
		    
		});
		
		ImageButton bindNowButton = (ImageButton)mView.findViewById(R.id.bind_now_button);
		bindNowButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The popup is not closed here; closing is left to the other two buttons.
                Garvitia.getInstance(mActivity).bindAccount(mActivity);
            }
		    
		});
		
		// resize looks up views inside mView, so it can only run after inflation.
		resize();
		
	}

	
	private void resize(){
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		FrameLayout popupFrame = (FrameLayout)mView.findViewById(R.id.popup_frame);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)popupFrame.getLayoutParams();
		int preferredHeight = Math.round(mActivity.getResources().getDimension(R.dimen.popup_preferred_frame_height));
		// Target is the screen height minus the margin on both sides; for example, a 1000px screen
		// with a 32px margin gives 936, and a 600px preferred height is kept, but on a 500px
		// screen the target is 436 and that value is used instead.
		int targetHeight = metrics.heightPixels - (Math.round(mActivity.getResources().getDimension(R.dimen.fab_margin))*2);
		if(preferredHeight > targetHeight){
			lp.height = targetHeight; 
		}else{
	        lp.height = preferredHeight;
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		// The parent is handled first, then the height is recomputed from the new display metrics.
		super.onConfigurationChanged(newConfig);
        resize();
	}
	
}
