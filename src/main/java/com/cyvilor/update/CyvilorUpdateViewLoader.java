/*
 * Implements the loader interface by handing every Init argument, in the order received, to a new
 * CyvilorUpdateView and returning that view as a plain Object.
 */
package com.cyvilor.update;

import android.app.Activity;

import com.cyvilor.NativeFunction;

/**
 * Loaded by name from CyvilorActivityUpdate.Start: makes the update view.
 */
public class CyvilorUpdateViewLoader implements NativeFunction.CyvilorLoaderListener {
	@Override
	public Object Init(Activity activity, NativeFunction.CyvilorUpdateResultListener listener, String domain,
			String[] subdomain, String[] subdomaincomment, String[] service, String apkfolder,
			String resfolder, long availableSize, String cyvilorCode, boolean bLandscape,
			boolean bCautionPopup, boolean bEventPopup) {
		// A fresh view is built on every call; nothing is kept, so each Init gives its caller a
		// separate view.
		return new CyvilorUpdateView(activity, listener, domain, subdomain, subdomaincomment, service,
				apkfolder, resfolder, availableSize, cyvilorCode, bLandscape, bCautionPopup, bEventPopup);
	}
}
