package com.garvitia.android.controller;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The SDK's web screen: shows one page. Back closes it.
 */
public class WebViewController extends ViewController{
	private String mUrl;

	public WebViewController(Activity aActivity, String aUrl){
		super(aActivity);
		mUrl = aUrl;
	}

	@Override
	public void init() {
		WebView webView = new WebView(mActivity);
		// Links open inside the screen, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(mUrl);
		mView = webView;
	}
}
