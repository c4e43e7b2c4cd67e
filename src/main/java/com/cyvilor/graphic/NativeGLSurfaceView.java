/*
 * Hosts the app's OpenGL ES 1.x rendering as a GLSurfaceView that is also its own renderer. It
 * draws only when a frame is requested, and a static daemon Timer makes those requests: one
 * request 10 ms after construction, then a fixed period once SetTimer is called. Each frame
 * dispatches queued events, runs the native render once the library is loaded, draws overlay
 * textures such as the edit box in PostWork, and then tries a manual buffer swap. The GL handle is
 * kept in the static gl1 so PostWork can reach it, and the view registers itself as
 * NativeFunction's render event listener.
 */
package com.cyvilor.graphic;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorGraphic;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.Font;
import com.cyvilor.NativeFunction;
import com.cyvilor.ad.CyvilorAdvertiseManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class NativeGLSurfaceView extends GLSurfaceView implements NativeFunction.RenderEventListener, GLSurfaceView.Renderer 
{
	/**
	 * Assigned in onSurfaceCreated and at the start of every onDrawFrame; PostWork dereferences
	 * it, so PostWork must only run after one of those assignments.
	 */
	public static GL10 gl1 = null;
	/**
	 * These three start null and SwapBuffer does nothing until all of them are non-null.
	 */
	public EGL10 	Ref_egl;
	public EGLDisplay Ref_display;
	public EGLSurface Ref_surface;
	/**
	 * Static, so it is shared by every instance; BeginRender creates it only while it is null, and
	 * SetTimer cancels and replaces it.
	 */
	static Timer timer = null;
	
	/**
	 * Current timer period in milliseconds; 0 until SetTimer first runs, and compared there to
	 * skip rescheduling at an unchanged rate.
	 */
	int iFrameSec = 0;
	int iLastTime = 0;
		
	public NativeGLSurfaceView(Context context) {
		super(context);
		Log.w("NativeGLSurfaceView","*GLSurfaceView - NativeGLSurfaceView");
		Ref_egl = null;
	    Ref_display = null;
		Ref_surface = null;
		// Requests 8 bits per red, green, blue and alpha channel with no depth or stencil buffer,
		// matching the RGBA_8888 holder format set next.
		setEGLConfigChooser( 8, 8, 8, 8, 0, 0 );
		getHolder().setFormat(PixelFormat.RGBA_8888);

		setRenderer( this );
		// In this mode frames are drawn only after requestRender, so the timer alone drives the
		// frame rate.
		this.setRenderMode( RENDERMODE_WHEN_DIRTY );
		BeginRender();
		NativeFunction.setRenderEventListener(this);
		
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent ev) 
	{ 
		// Returning true consumes every touch event, so the view keeps receiving the rest of each
		// gesture.
		CyvilorSystem.onPushTouchEvent(ev);
		return true;
	}		
	@Override 
	public void BeginRender()
	{
		if(timer == null)
		{
			TimerTask tt = new TimerTask() { public void run() { requestRender();		} };
			// A daemon timer thread does not keep the process alive on its own.
			timer = new Timer(true);
			// Schedules a single render; repeated frames start only when SetTimer installs a
			// fixed-rate timer.
			timer.schedule(tt, 10);
		}
	}
	
	@Override 
	public void SwapBuffer()
	{
        if(Ref_egl!=null && Ref_display!=null && Ref_surface!=null)
            Ref_egl.eglSwapBuffers(Ref_display, Ref_surface);
	}
	
	// called before rendering
	@Override
	public int PrevWork()
	{
		CyvilorSystem.onDispatchEvent();
		return 1;
	}
	
	// called after rendering
	@Override
	public void PostWork()
	{		
		// The identity matrix and full-screen viewport make overlays independent of whatever
		// transform the native render left; glPopMatrix at the end restores it.
		gl1.glPushMatrix();
		gl1.glLoadIdentity();
		gl1.glViewport(0, 0, ApplicationProperty.iScreenWidth, ApplicationProperty.iScreenHeight);
		
		if( CyvilorGraphic.mEdit!= null && CyvilorGraphic.mEdit.getVisibility() == View.VISIBLE ) 
			CyvilorGraphic.mEdit.drawTexture( gl1 );

		if( CyvilorAdvertiseManager.mPopupWebView2 != null ) 
			CyvilorAdvertiseManager.mPopupWebView2.getVisibility();
		
		if( CyvilorAdvertiseManager.mBannerView!= null ) 
			CyvilorAdvertiseManager.mBannerView.getVisibility();
		
		gl1.glPopMatrix();

	}
	
    public void onDrawFrame(GL10 gl) 
    {
    	if((CyvilorSystem.GetActivity().isFinishing())) {
    		Log.e("GL", "onFinishing but draw called");    		
    	} 
    	// Returns before touching GL while the activity is finishing or a forced return is set, so
    	// the frame draws nothing.
    	if( (CyvilorSystem.GetActivity().isFinishing()) || CyvilorSystem.bForceReturn ) return;

		gl1 = gl;
		PrevWork();
		// Without a loaded library the frame still runs PrevWork and PostWork, so overlays are
		// drawn.
		if( CyvilorSystem.bLoadLibaray && !CyvilorSystem.bForceReturn )
			NativeFunction.nativeRender();
		
		PostWork();
		
		SwapBuffer();
    }
	        
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	Log.w("CyvilorActivity","*Renderer - onSurfaceChanged");
		if( CyvilorSystem.bLoadLibaray )
			NativeFunction.nativeResize(width, height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	Log.w("CyvilorActivity","*Renderer - onSurfaceCreated"+config);
    	
    	String extensionsList = "" + gl.glGetString(GL10.GL_EXTENSIONS);
    	Log.w("CyvilorActivity","*Renderer - onSurfaceCreated extensionsList "+extensionsList.split(" "));
        // A new surface may come with a new GL context, so font buffers and native textures are
        // invalidated and the native side is initialised again.
        Font.invalidateAllFontBuffers();
		if( CyvilorSystem.bLoadLibaray ){
			NativeFunction.nativeInvaildateAllTexture();	// c++ texture regist
			NativeFunction.nativeInit();
		}
		gl1 = gl;
		
		// Clearing these textures lets them be rebuilt for the new context.
		if(CyvilorGraphic.mEdit != null){ 
			CyvilorGraphic.mEdit.clearTexture();
		}
		if( CyvilorAdvertiseManager.mBannerView != null ){
			CyvilorAdvertiseManager.mBannerView.clearTexture(); 
		}

		gl.glHint (GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }
    
    @Override
	public void SetTimer( int miliseconds )
    {
    	// Example: SetTimer(50) cancels the old timer and requests a render every 50 ms, first
    	// after 50 ms; a second SetTimer(50) changes nothing.
    	if( iFrameSec != miliseconds ) 
    	{
    		iFrameSec = miliseconds;		
    		TimerTask tt = new TimerTask() { public void run() { requestRender();		} };
    		if( timer != null )
    			timer.cancel();
			timer = new Timer( true );
    		timer.scheduleAtFixedRate( tt,	iFrameSec,   iFrameSec );		
    	}
    }    
    
    @Override
	public void ForceResume()
    {
    	// Does nothing if the period is already 50 ms.
    	SetTimer( 50 );
    }
    
    
    private void TestDraw(GL10 gl, View v)
    {
    	TestDraw( gl, v.getLeft(), v.getTop(), v.getRight(), v.getBottom() );
    }
    /**
     * Draws a line strip through top-left, top-right, bottom-left and bottom-right, coloured red,
     * green, white and blue; the buffers are direct and in native byte order, 4 bytes per float,
     * so GL can read them.
     */
    private void TestDraw(GL10 gl, float l, float t, float r, float b)
    {
		float[] linesCoords		= new float[] {
			l		, t		,
			r		, t		,
			l		, b		,
			r		, b		};
		
		float[] colors = new float[]
		{
			1.0f, 0.0f, 0.0f, 1.0f,
			0.0f, 1.0f, 0.0f, 1.0f,
			1.0f, 1.0f, 1.0f, 1.0f,
			0.0f, 0.0f, 1.0f, 1.0f
		};
		
		ByteBuffer vbb = ByteBuffer.allocateDirect(linesCoords.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length * 4);
		cbb.order(ByteOrder.nativeOrder());
		
		FloatBuffer vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(linesCoords);
		vertexBuffer.position(0);
		
		FloatBuffer colorBuffer = cbb.asFloatBuffer();
		colorBuffer.put(colors);
		colorBuffer.position(0);

		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);		
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 4);
    }
	
}
