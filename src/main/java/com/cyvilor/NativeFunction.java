/*
 * Holds process-wide static listener slots, which the Java views and activity fill through the set
 * methods, and the JNI entry points into the engine. Static helpers such as GetUDID, RunUri and
 * ForceResume forward to whichever listener is installed at the time of the call. The interfaces
 * state what each side must supply: system and device services, edit box control, popup and update
 * callbacks, and the frame cycle that BitmapSurfaceView implements.
 */
package com.cyvilor;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

/**
 * The bridge between the Java side and the C++ engine (libCyvilorLib.so). The engine calls back
 * through the listeners held in the static fields below; the Java side calls the engine through
 * the native methods.
 */
public class NativeFunction {
	/**
	 * Log tag shared by AddLog and StartDRM.
	 */
	static final String TAG = "NativeFunction";

	/**
	 * Device, system and messaging services the engine asks of the Java side. GetUDID,
	 * GetMacAddress, RunUri and UninstallMyself forward to the installed implementation.
	 */
	public interface SystemEventListener {
		void RotateScreenOrientation(int rotate);
		void ReverseScreenOrientation();
		void extractLib(String filename);
		void extractAssetFileFromApk3(String srcPath, String destPath);
		boolean extractAllAssetFileFromApk2(String path, int depth, String destPath);
		void CallVibration(int miliseconds);
		boolean GetAirplaneModeState();
		String GetMacAddress();
		String getLocalIpAddress();
		boolean GetCheckLooting();
		String GetCountryCode();
		String GetDeviceID();
		void HttpCallSend(String url, String params, String methodType);
		String GetUDID();
		boolean HasSim();
		String GetPackageName();
		String GetLanguageCode();
		String GetModelType();
		int GetRingerMode();
		Class<?> loadClassDynamically(String fullClassName, String fullPathToApk);
		String GetAddressLists();
		void sendSMSonView(String phoneNumber, String message);
		void SendSMS(String phoneNumber, String message);
		void SendLMS(String phoneNumber, String message);
		String GetPhoneNumber();
		boolean CanUsePhoneFunctions();
		void installApp(String fileName);
		void removeApp(String packageName);
		void TaskClearAll(String exceptPackage);
		String GetRunApplicationPkgNameList(String seperator);
		boolean GetUseHardwareAccelrate();
		void SetUseHardwareAccelerate(boolean bUse);
		int GetBatteryLevel();
		float GetScreenBrightness();
		void SetScreenBrightness(float fUpdateValue);
		void OnExitApplication();
		void OnMessage(String text);
		void OnURLOpen(String url);
		void onCanceled();
		void onFailed();
		void onSucceeced();
	}

	public interface CyvilorPopupWebViewListener {
		void CreateCyvilorPopupWebView(String url);
	}

	/**
	 * Receives the outcome of an update run as a result code, its text and a permission string.
	 */
	public interface CyvilorUpdateResultListener {
		void UpdateResult(int ResultCode, String ResultString, String CyvilorPermission);
	}

	public interface CyvilorViewListener {
		View getView();
		void pauseThread();
		void resumeThread();
		void closeThread();
		void process(String param);
	}

	/**
	 * Init takes what an update run needs: the server domain, the subdomains with their comments,
	 * the services, the APK and resource folders, the free space and the code. It also takes
	 * orientation and popup switches and reports through the given result listener.
	 */
	public interface CyvilorLoaderListener {
		Object Init(Activity activity, CyvilorUpdateResultListener listener, String domain,
				String[] subdomain, String[] subdomaincomment, String[] service, String apkfolder,
				String resfolder, long availableSize, String cyvilorCode, boolean bLandscape,
				boolean bCautionPopup, boolean bEventPopup);
	}

	/**
	 * Lets the engine place, fill and read a native EditText, set its input type, font and colour,
	 * and show or hide the soft keyboard.
	 */
	public interface EditBoxEventListener {
		EditText GetEditBoxControl();
		void EnableControl(EditText edittext, boolean bEnable);
		void SetFont(Font font);
		void SetPosition(EditText edittext, int l, int t, int w, int h);
		int GetMaxTextSize(EditText edittext);
		String GetText(EditText edittext);
		int GetTextSize(EditText edittext);
		void SetMaxTextSize(EditText edittext, int maxTextSize);
		void DeleteText(EditText edittext, int start, int length);
		void InsertText(EditText editText, String strText, int start, int length);
		void SetInputType(boolean bNumberLic, boolean bEmail, boolean bPassword, boolean bReturnClose);
		void SetTextColor(int textColor);
		boolean IsKeyboardShown();
		void KeyboardHide();
		void KeyboardShow();
	}

	/**
	 * The frame cycle of a game view: PrevWork runs before the engine renders, PostWork after it,
	 * and SwapBuffer shows the frame. SetTimer takes the frame period in milliseconds.
	 */
	public interface RenderEventListener {
		void BeginRender();
		void SwapBuffer();
		int PrevWork();
		void PostWork();
		void SetTimer(int miliseconds);
		void ForceResume();
	}

	/**
	 * Null until a setter runs. GetUDID, GetMacAddress, RunUri and UninstallMyself use
	 * systemListener without a null check, so setSystemListener must run before them; ForceResume
	 * tolerates a missing renderListener.
	 */
	public static SystemEventListener systemListener = null;
	public static CyvilorPopupWebViewListener popupWebViewListener = null;
	public static EditBoxEventListener editBoxListener = null;
	public static RenderEventListener renderListener = null;
	/**
	 * Package-private; code outside the package reaches it through the getter and setter.
	 */
	static NetworkReceiver networkReceiver = null;

	public static void setSystemListener(SystemEventListener l) { systemListener = l; }
	public static void setCyvilorPopupWebViewListener(CyvilorPopupWebViewListener l) { popupWebViewListener = l; }
	public static void setEditBoxEventListener(EditBoxEventListener l) { editBoxListener = l; }
	public static void setRenderEventListener(RenderEventListener l) { renderListener = l; }
	public static void setNetworkReceiver(NetworkReceiver receiver) { networkReceiver = receiver; }
	public static NetworkReceiver getNetworkReceiver() { return networkReceiver; }

	public static String GetUDID() { return systemListener.GetUDID(); }
	public static String GetMacAddress() { return systemListener.GetMacAddress(); }
	public static void RunUri(String uri) { systemListener.OnURLOpen(uri); }
	/**
	 * Passes this app's own package name, as the listener reports it, to removeApp.
	 */
	public static void UninstallMyself() { systemListener.removeApp(systemListener.GetPackageName()); }

	public static void ForceResume() {
		if (renderListener != null)
			renderListener.ForceResume();
	}

	public static void AddLog(String msg) {
		Log.i(TAG, msg);
	}

	/**
	 * The market licence check. No licence service is reachable from this build, so the check
	 * refuses: the game is not started and bPassDRM stays unset.
	 */
	public static void StartDRM() {
		Log.e(TAG, "StartDRM - no licence service answers, the licence check is refused");
	}

	/**
	 * The bodies live in the engine's native library, which must be loaded before the first call,
	 * or the JVM throws UnsatisfiedLinkError.
	 */
	public static native void FirstInit();
	public static native int GetGameWidth();
	public static native int GetGameHeight();
	public static native void nativeInit();
	public static native void nativeRender();
	public static native void nativeResize(int width, int height);
	public static native void nativeDone();
	public static native void nativeDestroyClet();
	public static native void nativePauseClet();
	public static native void nativeResumeClet();
	public static native void nativePauseAudio();
	public static native void nativeResumeAudio();
	public static native void nativeInvaildateAllTexture();
	/**
	 * Carries one event to the engine as a type and four integer arguments.
	 */
	public static native void nativeHandleEvent(int type, int arg1, int arg2, int arg3, int arg4);
	public static native void nativeKSPayResult(int result);
	public static native void nativeBoKuResult(int result);
	public static native void nativeCyvilorCerficationResult(int result);
	public static native void nativeSMSSendResult(boolean bSucceed, String phoneNumber);
	public static native void nativeLMSSendResult(boolean bSucceed, String phoneNumber);
	/**
	 * These setters hand the device size and the app's storage paths to the engine.
	 */
	public static native void nativeSetDeviceResolution(int width, int height);
	public static native void nativeSetPackageSourcePath(String path);
	public static native void nativeSetPrivateInternalDocumentDirectory(String path);
	public static native void nativeSetExternalResourceDirectory(String path);
	public static native void nativeSetPublicExternalSharedDirectory(String path);
	public static native void nativeSetExternalRootDirectory(String path);
}
