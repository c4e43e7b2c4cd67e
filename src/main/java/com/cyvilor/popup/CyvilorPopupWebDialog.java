/*
 * Builds its WebView in onCreate, so the page starts loading only when the dialog is first shown.
 */
package com.cyvilor.popup;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog that shows one URL in a WebView; links open inside it.
 */
public class CyvilorPopupWebDialog extends Dialog {
	final String url;

	public CyvilorPopupWebDialog(Activity activity, String url) {
		super(activity);
		this.url = url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; asking for a window feature after content is added
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView web = new WebView(getContext());
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(url);
		setContentView(web);
	}
}
