/*
 * Checks how CyvilorActivity starts under Robolectric: window flags, orientation, the font file,
 * the library load, the engine calls and their order, and the views and callbacks left in place.
 * Engine.mark and Engine.since bracket the calls each test expects, so calls from earlier launches
 * are ignored. The other two tests rerun CyvilorSystem.onGameInit with one static
 * ApplicationProperty switch flipped, and restore the switch in finally so it does not leak into
 * other tests.
 */
package com.cyvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.cyvilor.activity.CyvilorActivity;
import com.cyvilor.graphic.NativeGLSurfaceView;
import com.cyvilor.start.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The activity as Android starts it reaches game start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startLoadsEngineAndShowsGameView() throws Exception {
		// The mark is taken before launch, so every engine call made while starting shows up in
		// since(mark).
		int mark = Engine.mark();
		CyvilorActivity activity = Launcher.launch().get();

		assertEquals("CyvilorLib", ApplicationProperty.NativeLibName);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		int flags = activity.getWindow().getAttributes().flags;
		assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The font must have been placed at FontPath before the game starts; a missing or empty
		// file has length 0.
		assertTrue(new File(ApplicationProperty.FontPath + ApplicationProperty.FontFileName).length() > 0);

		assertTrue(CyvilorSystem.bLoadLibaray);
		List<String> calls = Engine.since(mark);
		int w = ApplicationProperty.iScreenWidth, h = ApplicationProperty.iScreenHeight;
		assertTrue(calls.toString(), calls.contains("nativeSetDeviceResolution(" + w + ", " + h + ")"));
		assertTrue(calls.contains("nativeSetPackageSourcePath(" + activity.getPackageResourcePath() + ")"));
		// FirstInit must reach the engine before GetGameWidth reports the screen width.
		assertTrue(calls.indexOf("FirstInit()") < calls.indexOf("GetGameWidth() = " + w));
		// The content size must end up equal to the screen size.
		assertEquals(w, ApplicationProperty.iContentsWidth);
		assertEquals(h, ApplicationProperty.iContentsHeight);
		assertNotNull(Launcher.find(activity.getWindow().getDecorView(), NativeGLSurfaceView.class));
		assertNotNull(Launcher.find(activity.getWindow().getDecorView(), CyvilorGraphic.class));
		assertNotNull(Addon.Me);
		// AdTracking must have been added to the callback list during start, and its log line
		// under the CyvilorSystem tag is the evidence.
		assertTrue(ShadowLog.getLogsForTag("CyvilorSystem").stream().anyMatch(l -> l.msg.equals("CallbackCore-AddObject : com.cyvilor.callback.AdTracking")));
		// nativeInitComplete is expected once one frame has run.
		Launcher.frames(activity, 1);
		assertTrue(Engine.since(mark).contains("nativeInitComplete(true, UserData)"));
	}

	@Test
	public void downloadedLibraryThatTheUpdateListDoesNotNameIsNotLoaded() throws Exception {
		Launcher.launch();
		// A library file is planted where downloaded libraries go, but the update list does not
		// name it.
		File lib = new File(CyvilorSystem.property.LibDestPath, "lib" + ApplicationProperty.NativeLibName + ".so");
		lib.getParentFile().mkdirs();
		Files.write(lib.toPath(), "put there by another app".getBytes());
		int mark = Engine.mark();
		// With the packaged library no longer forced, onGameInit has to decide which library to
		// use. The static flag is set back in finally.
		ApplicationProperty.bForceUseIncludeLibaray = false;
		try {
			CyvilorSystem.onGameInit();
		} finally {
			ApplicationProperty.bForceUseIncludeLibaray = true;
			lib.delete();
		}
		int w = ApplicationProperty.iScreenWidth, h = ApplicationProperty.iScreenHeight;
		// The engine still gets the resolution call, so start went on with the packaged library
		// and not the planted file.
		assertTrue(Engine.since(mark).contains("nativeSetDeviceResolution(" + w + ", " + h + ")"));
	}

	@Test
	public void licenceCheckRefusesSoTheGameDoesNotStart() throws Exception {
		Launcher.launch();
		// Events left over from the launch are drained first, so the emptiness check below sees
		// only calls made after the mark.
		CyvilorSystem.onDispatchEvent();
		int mark = Engine.mark();
		ApplicationProperty.bUseDRM = true;
		try {
			CyvilorSystem.onGameInit();
		} finally {
			ApplicationProperty.bUseDRM = false;
		}
		// With DRM on and the check refusing, bPassDRM stays false and the engine gets no call at
		// all.
		assertFalse(ApplicationProperty.bPassDRM);
		assertTrue(Engine.since(mark).isEmpty());
	}
}
