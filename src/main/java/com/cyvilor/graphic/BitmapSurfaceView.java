/*
 * Each timer tick runs onDrawFrame on the timer's thread: it locks the canvas, dispatches queued
 * input, lets the engine render, overlays the visible edit box and posts the canvas. Surface
 * callbacks tie the engine to the surface: creation reloads the typeface and initialises the
 * engine again, a resize forwards the new size, and destruction stops the timer. Touches go
 * straight to CyvilorSystem's queue.
 */
package com.cyvilor.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cyvilor.CyvilorGraphic;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.Font;
import com.cyvilor.NativeFunction;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The game view without GL (UseHardwareAccelerate off): the same frame cycle as
 * NativeGLSurfaceView, drawn on the surface's canvas by a timer.
 */
public class BitmapSurfaceView extends SurfaceView implements NativeFunction.RenderEventListener, SurfaceHolder.Callback
{
	/**
	 * Static, so every instance shares one timer; a new schedule cancels the old one.
	 */
	static Timer timer = null;
	/**
	 * Current frame period in milliseconds; it starts at 0, so the first SetTimer always
	 * schedules.
	 */
	int iFrameSec = 0;
	Canvas canvas = null;

	public BitmapSurfaceView(Context context) {
		super(context);
		Log.w("BitmapSurfaceView","*SurfaceView - BitmapSurfaceView");
		getHolder().addCallback(this);
		// Registers this view as the render listener, so NativeFunction.ForceResume reaches it.
		NativeFunction.setRenderEventListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		CyvilorSystem.onPushTouchEvent(ev);
		return true;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Font.invalidateAllFontBuffers();
		if( CyvilorSystem.bLoadLibaray ){
			NativeFunction.nativeInvaildateAllTexture();
			NativeFunction.nativeInit();
		}
		BeginRender();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if( CyvilorSystem.bLoadLibaray )
			NativeFunction.nativeResize(width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if( timer != null )
			timer.cancel();
		timer = null;
	}

	/**
	 * One frame: queued events, the engine's render, then the edit box over it and the canvas is
	 * shown, where the surface gives one.
	 */
	public synchronized void onDrawFrame() {
		// Stops at once while the activity finishes or a forced return is set, before the canvas
		// is locked.
		if( CyvilorSystem.GetActivity().isFinishing() || CyvilorSystem.bForceReturn ) return;
		// lockCanvas can give null; events are still dispatched and the engine still renders, but
		// nothing is posted.
		canvas = getHolder().lockCanvas();
		PrevWork();
		if( CyvilorSystem.bLoadLibaray && !CyvilorSystem.bForceReturn )
			NativeFunction.nativeRender();
		if( canvas == null ) return;
		PostWork();
		SwapBuffer();
	}

	@Override
	public void BeginRender() {
		if( timer == null )
			SetTimer( 10 );
	}

	@Override
	public void SwapBuffer() {
		if( canvas != null )
			getHolder().unlockCanvasAndPost(canvas);
		canvas = null;
	}

	@Override
	public int PrevWork() {
		CyvilorSystem.onDispatchEvent();
		return 1;
	}

	@Override
	public void PostWork() {
		// The edit box is not part of the surface's drawing, so it is drawn by hand at its layout
		// offset.
		if( CyvilorGraphic.mEdit != null && CyvilorGraphic.mEdit.getVisibility() == View.VISIBLE ) {
			canvas.save();
			canvas.translate(CyvilorGraphic.mEdit.getLeft(), CyvilorGraphic.mEdit.getTop());
			CyvilorGraphic.mEdit.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public void SetTimer( int miliseconds ) {
		// The same period keeps the running schedule; a new period cancels the old timer and
		// starts a new one.
		if( iFrameSec != miliseconds )
		{
			iFrameSec = miliseconds;
			TimerTask tt = new TimerTask() { public void run() { onDrawFrame(); } };
			if( timer != null )
				timer.cancel();
			// true makes the timer a daemon thread. The first tick comes after one period, so 10
			// ms gives about 100 ticks a second.
			timer = new Timer( true );
			timer.scheduleAtFixedRate( tt, iFrameSec, iFrameSec );
		}
	}

	@Override
	public void ForceResume() {
		// 50 ms gives about 20 ticks a second.
		SetTimer( 50 );
	}
}
