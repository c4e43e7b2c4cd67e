// Stand-in for the maker's ad add-on (not here): no ads are shown, so no ad is ever clicked and
// no banner or popup web view exists.
package com.cyvilor.ad;

import android.app.Activity;
import android.view.View;

import com.cyvilor.CyvilorGraphic;

public class CyvilorAdvertiseManager {
	public static View mPopupWebView2 = null;
	public static BannerView mBannerView = null;

	public boolean mAdClicked = false;
	public long mAdClickTime = 0;
	public boolean mWebAdClicked = false;
	public long mWebAdClickTime = 0;

	public CyvilorAdvertiseManager(Activity activity, CyvilorGraphic graphic) {
	}

	public static class BannerView extends View {
		public BannerView(Activity activity) {
			super(activity);
		}

		public void clearTexture() {
		}
	}
}
