/*
 * Runs the frame cycle of NativeGLSurfaceView, and of BitmapSurfaceView, which is used when
 * hardware acceleration is off, and checks which engine calls happen and in what order. The GL
 * view is driven by calling its renderer methods directly with a GL10 proxy that records method
 * names. The bitmap view runs its frames through Launcher.frames. The static bForceReturn is reset
 * after each test.
 */
package com.cyvilor.graphic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import com.cyvilor.CyvilorGraphic;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.Engine;
import com.cyvilor.Font;
import com.cyvilor.NativeFunction;
import com.cyvilor.activity.CyvilorActivity;
import com.cyvilor.start.Launcher;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame cycle of both game views. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {
	/**
	 * A synchronized list, so names added from any thread are kept.
	 */
	final List<String> gl = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Every GL10 call records its name and returns 0, false or null by its return type. Returning
	 * null for an int or boolean would fail when unboxed, which is why those two types get values.
	 */
	final GL10 recorder = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
		gl.add(method.getName());
		return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
	});

	@After
	public void reset() {
		CyvilorSystem.bForceReturn = false;
	}

	/**
	 * Counts the nativeRender calls since the mark.
	 */
	int renders(int mark) {
		return Collections.frequency(Engine.since(mark), "nativeRender()");
	}

	@Test
	public void glViewRunsTheFrameCycleWithTheEditBoxOverlay() throws Exception {
		CyvilorActivity activity = Launcher.launch().get();
		NativeGLSurfaceView view = Launcher.find(activity.getWindow().getDecorView(), NativeGLSurfaceView.class);
		assertNotNull(NativeGLSurfaceView.timer);
		// ForceResume resets the frame time to 50, whatever SetTimer gave.
		view.SetTimer(100);
		assertEquals(100, view.iFrameSec);
		NativeFunction.ForceResume();
		assertEquals(50, view.iFrameSec);

		// A new surface must reload the typeface, and call invalidate, init and resize with the
		// new size, 320 by 200.
		Typeface before = Font.typeface;
		int mark = Engine.mark();
		view.onSurfaceCreated(recorder, null);
		view.onSurfaceChanged(recorder, 320, 200);
		assertNotSame(before, Font.typeface);
		assertTrue(Engine.since(mark).containsAll(List.of("nativeInvaildateAllTexture()", "nativeInit()", "nativeResize(320, 200)")));

		// With the edit box enabled, the queued event (9, 1, 2) must reach nativeHandleEvent,
		// padded with two zeros, before that frame's render. The overlay draws with its own
		// texture.
		NativeFunction.editBoxListener.EnableControl(CyvilorGraphic.mEdit, true);
		Launcher.idle();
		CyvilorSystem.onPushEvent(9, 1, 2);
		view.onDrawFrame(recorder);
		assertTrue(Engine.since(mark).indexOf("nativeHandleEvent(9, 1, 2, 0, 0)") < Engine.since(mark).lastIndexOf("nativeRender()"));
		assertTrue(gl.contains("glGenTextures") && gl.contains("glDrawArrays"));

		// A second surface creation must generate textures again, since GL objects do not survive
		// a new surface.
		gl.clear();
		view.onSurfaceCreated(recorder, null);
		view.onDrawFrame(recorder);
		assertTrue(gl.contains("glGenTextures"));

		// No frame renders while bForceReturn is set, nor once the activity is finishing, so the
		// render count is the same after both frames.
		CyvilorSystem.bForceReturn = true;
		int rendered = renders(mark);
		view.onDrawFrame(recorder);
		activity.finish();
		CyvilorSystem.bForceReturn = false;
		view.onDrawFrame(recorder);
		assertEquals(rendered, renders(mark));
	}

	@Test
	public void withoutHardwareAccelerationTheBitmapViewRunsTheSameCycle() throws Exception {
		Launcher.launch();
		// Hardware acceleration is on by default. Turning it off takes effect at the next launch,
		// which builds a BitmapSurfaceView that is also the render listener.
		assertTrue(NativeFunction.systemListener.GetUseHardwareAccelrate());
		NativeFunction.systemListener.SetUseHardwareAccelerate(false);

		CyvilorActivity activity = Launcher.launch().get();
		assertFalse(NativeFunction.systemListener.GetUseHardwareAccelrate());
		BitmapSurfaceView view = Launcher.find(activity.getWindow().getDecorView(), BitmapSurfaceView.class);
		assertTrue(NativeFunction.renderListener == view);
		try {
			// The view's own timer starts with the surface; its frames wait for the view's lock.
			synchronized (view) {
				int mark = Engine.mark();
				CyvilorSystem.onPushEvent(9, 3, 4);
				// The lock is reentrant, so frames run by this thread still render while the
				// view's timer frames wait. Exactly two renders follow, and they come after the
				// event.
				Launcher.frames(activity, 2);
				List<String> calls = Engine.since(mark);
				assertTrue(calls.indexOf("nativeHandleEvent(9, 3, 4, 0, 0)") < calls.indexOf("nativeRender()"));
				assertEquals(2, renders(mark));
				assertTrue(calls.contains("nativeInit()"));
				assertNotNull(BitmapSurfaceView.timer);
			}
			// Outside the lock, ForceResume sets the frame time back to 50.
			view.ForceResume();
			assertEquals(50, view.iFrameSec);
		} finally {
			// Destroying the surface stops the timer and clears the static field, so no timer
			// outlives the test.
			view.surfaceDestroyed(view.getHolder());
		}
		assertEquals(null, BitmapSurfaceView.timer);
	}
}
