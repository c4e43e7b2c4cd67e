/*
 * Shows an update screen whose view comes from a class loaded by name at run time. The constructor
 * adds an empty RelativeLayout, sized from ApplicationProperty's screen values, on top of the
 * activity's content. Start builds the loader, passes it the UpdateProperty values and some
 * ApplicationProperty flags, then puts the returned view into that layout. Pause, Resume and
 * Destroy do nothing to the view until Start has set it, while ApkReinstall and onKeyDown need it
 * to be set.
 */
package com.cyvilor;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import java.io.File;

public class CyvilorActivityUpdate {
	/**
	 * Filled in by the caller. Start appends File.separator to the apk and resource paths, so
	 * "apk" becomes "apk/".
	 */
	public static class UpdateProperty {
		public NativeFunction.CyvilorUpdateResultListener l;
		public String Domain;
		public String[] Subdomain;
		public String[] SubdomainComment;
		public String[] Service;
		public String ApkDestPath;
		public String LibDestPath;
		public String ResDestPath;
		public long AvailableSize;
	}

	private int screensize;
	private UpdateProperty updateProperty;
	private Activity _activity;
	NativeFunction.CyvilorViewListener UpdateView;
	RelativeLayout UpdateLayout;
	public CyvilorActivityUpdate(Activity activity, UpdateProperty property) {
		updateProperty = property;
		_activity = activity;
		
		UpdateLayout = new RelativeLayout(_activity);
		// Takes the larger of the two sides; when both are still -1, the result is -1.
		this.screensize = (ApplicationProperty.iScreenWidth > ApplicationProperty.iScreenHeight) ? ApplicationProperty.iScreenWidth
				: ApplicationProperty.iScreenHeight;

		_activity.addContentView(UpdateLayout, new RelativeLayout.LayoutParams(
				ApplicationProperty.iScreenWidth,
				ApplicationProperty.iScreenHeight));
	}

	public void Start() {
		try {
			// newInstance needs a public no-argument constructor. Any exception, including a
			// missing class, is swallowed by the catch below, and UpdateView stays null.
			Class<?> loadertype = Class
					.forName("com.cyvilor.update.CyvilorUpdateViewLoader");
			NativeFunction.CyvilorLoaderListener loader = (NativeFunction.CyvilorLoaderListener) loadertype
					.newInstance();

			UpdateView = (NativeFunction.CyvilorViewListener) loader
					.Init(
							_activity,
							updateProperty.l,
							updateProperty.Domain,
							updateProperty.Subdomain,
							updateProperty.SubdomainComment,
							updateProperty.Service,
							updateProperty.ApkDestPath + File.separator,
							updateProperty.ResDestPath + File.separator,
							updateProperty.AvailableSize,
							NativeFunction.GetUDID(),
							ApplicationProperty.Orientation == ApplicationProperty.eDisplayOrientation.Landscape,
							ApplicationProperty.UpdateSystem_bCautionPopup,
							ApplicationProperty.UpdateSystem_bEventPopup);

			UpdateLayout.addView(UpdateView.getView(),new RelativeLayout.LayoutParams(
					ApplicationProperty.iScreenWidth, ApplicationProperty.iScreenHeight));
			
			// Lays the view out again at the top-left corner, with zero margins and the same width
			// and height.
			RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(0,0);
			prm.leftMargin = 0;
			prm.topMargin = 0;
			prm.width = ApplicationProperty.iScreenWidth;
			prm.height = ApplicationProperty.iScreenHeight;
			UpdateLayout.updateViewLayout(UpdateView.getView(), prm);
			
		} catch (Exception e) {
		}

	}

	public void Pause() {
		if (UpdateView != null) {
			UpdateView.pauseThread();
		}
	}

	public void Resume() {
		if (UpdateView != null) {
			UpdateView.resumeThread();
		}
	}

	/**
	 * The layout's children are removed, but the layout itself stays attached to the activity.
	 */
	public void Destroy() {
		if (UpdateView != null) {
			
			UpdateView.closeThread();
		}
		if(UpdateLayout != null) {
			UpdateLayout.removeAllViews();
		}
	}

	/**
	 * UpdateView must already be set by a successful Start.
	 */
	public void ApkReinstall(String filename) {
		UpdateView.process(filename);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return UpdateView.getView().onKeyDown(keyCode,event);
	}

}
