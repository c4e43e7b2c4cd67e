/*
 * Hosts the game's drawing surface, one hidden single-line edit box and a debug text view, and
 * serves as NativeFunction's edit box listener. Native calls store settings in fields (position,
 * font, input type, colour, maximum length, pending text), and messages to mHandler later apply
 * them to the box. Game-content coordinates are scaled to screen pixels by the ratio of screen
 * size to content size. The constructor builds the edit box, and AddViews must then be called to
 * create the surface. onResume reports ad clicks that stayed away long enough, then resumes the
 * native side.
 */
package com.cyvilor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvilor.ad.CyvilorAdvertiseManager;
import com.cyvilor.graphic.BitmapSurfaceView;
import com.cyvilor.graphic.NativeGLSurfaceView;
import com.cyvilor.ui.EnterEditBox;

public class CyvilorGraphic extends RelativeLayout implements NativeFunction.EditBoxEventListener{
	/**
	 * Either the GL or the bitmap surface; it stays null until AddViews runs.
	 */
	View mGraphicView	= null;
	WebView		mWebView		= null;

	/**
	 * This field is static, so each new CyvilorGraphic replaces the box that the handler and the
	 * keyboard calls act on.
	 */
	public static	 EnterEditBox mEdit		= null;
	/**
	 * Static like mEdit, so each new instance replaces it; it is given a 200 by 200 layout in the
	 * constructor.
	 */
	static TextView			debugText		= null;
	
	/**
	 * Message codes read by mHandler: EnableControl sends Show and Hide, and DeleteText sends
	 * Delete.
	 */
	private final int EditBoxShow=100;
	private final int EditBoxHide=101;
	private final int EditBoxSetPosition=102;
	private final int EditBoxInsertText=103;
	private final int EditBoxDeleteText=104;
	// Applies edit box changes on the UI thread
	Handler mHandler =new Handler(){
		public void handleMessage(final Message msg) {
			// Show applies every setting stored by the setters, so they only take effect if they
			// are called before EnableControl(true).
			if(msg.what==EditBoxShow){
				// Each show rebuilds the filter, so a SetMaxTextSize call between shows takes
				// effect here.
				mEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxText)});
				mEdit.setInputType(EditBoxInputType);
				mEdit.setImeOptions(ImeOptions);
				mEdit.setLayoutParams(mEditparam);
				mEdit.setTypeface(font);
				// Uses the scaled line height from SetFont, one pixel smaller, in raw pixels.
				mEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,lineHeight-1);
				// The spare height is split evenly: a height of 51 with a line height of 41 gives
				// 10, so 5 pixels go above and 5 below.
				int nPadding=mEditparam.height-mEdit.getLineHeight();
				mEdit.setPadding(0, nPadding/2, 0, nPadding/2);
				mEdit.setTextColor(textColor);
				mEdit.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				mEdit.setGravity(Gravity.CENTER_VERTICAL);
				// The box is cleared and seeded with text stored by InsertText. The pending text
				// is then emptied so the next show does not repeat it.
				mEdit.getText().clear();
				mEdit.getText().append(strInsertText);
				strInsertText="";
				mEdit.setSelection(mEdit.getText().length());
				// The surface is added after the box, so the box must be raised to be drawn above
				// it.
				mEdit.bringToFront();
				mEdit.setVisibility(android.view.View.VISIBLE);
				mEdit.UpdateBitmap();
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Restarting input makes the keyboard pick up the new input type and IME options
				// before it is shown.
				imm.restartInput(mEdit);
				imm.showSoftInput(mEdit, 0);
			}
			else if(msg.what==EditBoxHide){
				mEdit.setVisibility(android.view.View.INVISIBLE);
				mEdit.clearFocus();
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEdit.getWindowToken(),0);
			}
			else if(msg.what==EditBoxSetPosition){
				// Reapplies mEditparam, whose fields SetPosition changes in place.
				mEdit.setLayoutParams(mEditparam);
			}else if(msg.what==EditBoxInsertText){
				mEdit.getText().append(strInsertText);
				strInsertText="";
				Log.w("CyvilorActivity","*InsertMessage : string = " + strInsertText +" length :" + length);

			}
			else if(msg.what==EditBoxDeleteText){
				// start and length are read when the message is handled. A second DeleteText
				// before then overwrites them, and only the last range is removed.
				mEdit.getText().delete(start, start+length);
			}
		}
	};
	/**
	 * Shared between SetPosition, which mutates it, and the handler, which applies it; it starts
	 * at 200 by 51.
	 */
	RelativeLayout.LayoutParams mEditparam;
	String strEditBoxString,strInsertText;
	/**
	 * start and length are written by DeleteText and InsertText. maxText defaults to 255.
	 */
	int start,length,maxText=255;
	int EditBoxInputType;
	
	int ImeOptions;
	int lineHeight,textColor;
	Typeface font;
	
	final Activity context;
	CyvilorAdvertiseManager ad = null;
	
	int lx, ly;
	/**
	 * Threshold in milliseconds for onResume. At 0, any absence longer than 0 ms counts.
	 */
	int iTimeLimit=0;
	/**
	 * The edit box is created first, which also registers this object as the native listener. The
	 * graphic view is created later by AddViews.
	 */
	public CyvilorGraphic(Activity activity) {
		super(activity);
		context = activity;
		CreateEditBox();
		Log.w("Graphic","CyvilorGraphic CreateEditBox - end");
		
		ad = new CyvilorAdvertiseManager(activity, this);
		lx=0;
		ly=0;
		iTimeLimit = 0;
		
		debugText = new TextView(activity);
		debugText.layout(0, 0, 200, 200);
		addView(debugText);
	}
	public void AddViews() {

		CreateGraphicView();
	}
	
	/**
	 * The native side is initialised only when the library has loaded. The content size read here
	 * is the divisor for every scaling in SetPosition and SetFont.
	 */
	void CreateGraphicView() {
		if( (ApplicationProperty.UseHardwareAccelerate) ) {
			mGraphicView = new NativeGLSurfaceView(getContext());
		} else {
			mGraphicView = new BitmapSurfaceView(getContext());
		}
			
		if (CyvilorSystem.bLoadLibaray) {
			NativeFunction.FirstInit();
			ApplicationProperty.iContentsWidth = NativeFunction.GetGameWidth();
			ApplicationProperty.iContentsHeight = NativeFunction.GetGameHeight();
		}
        addView(mGraphicView);
	}
	
	void CreateEditBox() {
		NativeFunction.setEditBoxEventListener(this);
		mEdit = new EnterEditBox(getContext());
		
		mEdit.setTextSize(12);		
		mEdit.setSingleLine();
		mEdit.setPadding(0,0,0,0);
		mEdit.setVisibility(android.view.View.INVISIBLE);
		mEdit.setBackgroundResource(0);
		strInsertText="";
		mEditparam=new RelativeLayout.LayoutParams(200, 51);
		addView(mEdit,mEditparam);
		EditBoxInputType=InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		
	}
	
	@Override
	public EditText GetEditBoxControl(){
		return mEdit;
	}

	@Override
	public void EnableControl(EditText edittext, boolean bEnable) {
		// The argument is not used; the static mEdit is the box shown or hidden, and the change
		// runs when the handler processes the message.
		if(bEnable)
			mHandler.sendEmptyMessage(EditBoxShow);
		else
			mHandler.sendEmptyMessage(EditBoxHide);
	}

	public void onPause() {

	}

	/**
	 * The native ad flag is checked before the web ad flag, so one resume handles at most one
	 * click. Each flag is cleared whether or not events 23 and 24 were pushed, so a click counts
	 * once. ForceResume is always called.
	 */
	public void onResume() {
		if( ad.mAdClicked ){
			
			if( System.currentTimeMillis() - ad.mAdClickTime > iTimeLimit )
			{
				Log.d("CyvilorGraphic", "Adshowen more "+iTimeLimit+"ms");
				CyvilorSystem.onPushEvent(23, 0, 0, 0, 0);
				CyvilorSystem.onPushEvent(24, 0, 0, 0, 0 );
			}
			else
			{
				Log.d("CyvilorGraphic", "Adshowen less "+iTimeLimit+"ms");
			}
			
			ad.mAdClicked = false;
		}else if( true == ad.mWebAdClicked )
		{	if( System.currentTimeMillis() - ad.mWebAdClickTime > iTimeLimit )
			{
				Log.d("CyvilorGraphic", "WebAdshowen more "+iTimeLimit+"ms");
				CyvilorSystem.onPushEvent(23, 0, 0, 0, 0);
				CyvilorSystem.onPushEvent(24, 0, 0, 0, 0 );
			}
			else
			{
				Log.d("CyvilorGraphic", "WebAdshowen less "+iTimeLimit+"ms");
			}
			ad.mWebAdClicked = false;
		}
		
		NativeFunction.ForceResume();
	}
	
	@Override
	public void SetFont(Font font) {
		this.font=Font.typeface;
		// Integer scaling with multiplication before division: a font line of 20, screen height
		// 1080 and content height 720 give 30.
		lineHeight=font.getLineHeight()*ApplicationProperty.iScreenHeight/ApplicationProperty.iContentsHeight;
		Log.w("EditBox","SetFont linHeight = " + lineHeight);
	}
	
	@Override
	public void SetPosition(EditText edittext, int l, int t, int w, int h) {
		int SingleLineHeight=edittext.getLineHeight()+2;
		Log.v("EditBox","SingleLineHeight="+SingleLineHeight + ", RequestHeight="+ h);
		// For example, content width 720 and screen width 1440 turn l=100 into 200. Only the
		// params change here; the box moves at the next Show.
		l= ApplicationProperty.iScreenWidth*l/ApplicationProperty.iContentsWidth;
		w= ApplicationProperty.iScreenWidth*w/ApplicationProperty.iContentsWidth;
		t= ApplicationProperty.iScreenHeight*t/ApplicationProperty.iContentsHeight;
		h= ApplicationProperty.iScreenHeight*h/ApplicationProperty.iContentsHeight;
		Log.v("EditBox","ApplyLineHeight="+h);
		mEditparam.leftMargin = l;
		mEditparam.topMargin = t;
		mEditparam.width = w;
		mEditparam.height = h;
	}

	@Override
	public int GetMaxTextSize(EditText edittext) {
		return maxText;
	}

	@Override
	public String GetText(EditText edittext) {
		return edittext.getText().toString();
	}
	
	@Override
	public int GetTextSize(final EditText edittext) {
		String strEditText=edittext.getText().toString();
		// Counts bytes in the platform charset, UTF-8 on Android, not characters: "abc" gives 3,
		// but a character outside ASCII counts 2 to 4.
		byte[] strByte=strEditText.getBytes();
		return strByte.length;
	}

	@Override
	public void SetMaxTextSize(EditText edittext, int maxTextSize) {
		maxText=maxTextSize;
	}

	@Override
	public void DeleteText(EditText edittext, int start, int length){
		// Stores the range for the handler, then posts the delete.
		this.start=start;
		this.length=length;
		mHandler.sendEmptyMessage(EditBoxDeleteText);
	}
	
	@Override
	public void InsertText(EditText editText,  String strText, int start, int length) {
		// Only stores the text, without posting a message. The Show branch appends it the next
		// time the box is shown.
		this.start=start;
		this.length=length;
		this.strInsertText= new String(strText);
	}

	@Override
	public void SetInputType(boolean bNumberLic, boolean bEmail,boolean bPassword, boolean bReturnClose) {
		int inputtype=0;
		// A number class leaves out the no-suggestions flag. The email variation is ORed onto
		// whichever class was chosen; the password variation is the one of that class.
		if(bNumberLic)
			inputtype|=InputType.TYPE_CLASS_NUMBER;
		else
			inputtype|=InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			
		if(bEmail)
			inputtype|=InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		if(bPassword)
			inputtype|=bNumberLic?InputType.TYPE_NUMBER_VARIATION_PASSWORD:InputType.TYPE_TEXT_VARIATION_PASSWORD;
		EditBoxInputType=inputtype;
		
		// Suppresses the full-screen extract editor and the accessory action. The Enter key
		// reports Done or Send, applied at the next Show through setImeOptions and restartInput.
		int enterType=EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION;
		if(bReturnClose)
			enterType|=EditorInfo.IME_ACTION_DONE;
		else
			enterType|=EditorInfo.IME_ACTION_SEND;
		ImeOptions=enterType;
	}
	@Override
	public void SetTextColor(int textColor) {
		this.textColor=textColor;
	}
	
	@Override
	public boolean IsKeyboardShown() {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// True while the box is the input method's current target.
		return imm.isActive(mEdit);
	}
	@Override
	public void KeyboardHide() {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdit.getWindowToken(),0);
	}
	@Override
	public void KeyboardShow() {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forced, unlike the flag 0 used by the Show branch.
		imm.showSoftInput(mEdit,InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * A TextKeyListener with no auto-capitalisation and no autotext that logs key events. Enter
	 * gets no special handling, and super decides every result.
	 */
	class EnterKeyListener extends TextKeyListener {
		public  EnterKeyListener() {
			super(Capitalize.NONE, false);
		}
	 
		@Override
		public boolean onKeyDown(View view, Editable content, int keyCode,
				KeyEvent event) {
			Log.e("EnterKeyListener", "onKeyDown KEYCODE"+keyCode+event);
			if(keyCode==KeyEvent.KEYCODE_ENTER){
				Log.e("EnterKeyListener", "onKeyDown KEYCODE_ENTER");
		    }
			return super.onKeyDown(view, content, keyCode, event);
		}
		@Override
		public boolean onKeyUp(View view, Editable content, int keyCode,
				KeyEvent event) {
			Log.e("EnterKeyListener", "onKeyUp KEYCODE"+keyCode+event);
			return super.onKeyUp(view, content, keyCode, event);
		}
	}
}
