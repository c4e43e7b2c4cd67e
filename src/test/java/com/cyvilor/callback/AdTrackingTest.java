/*
 * Checks the AdTracking callback that start-up adds to CallbackCore, and the trackers it drives:
 * InMobi, the Facebook app events logger and ADBrix. The tracker classes used here expose static
 * fields recording what they were given, and clearTrackers resets them before each test because
 * statics outlive a test. The tests cover the lifecycle calls, a class loader lacking the
 * com.cyvilor.adtracking classes, and a context with no tracking resources.
 */
package com.cyvilor.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.cyvilor.activity.CyvilorActivity;
import com.cyvilor.adtracking.CyvilorAdTracking;
import com.cyvilor.adtracking.TrackingProperty;
import com.cyvilor.start.Launcher;
import com.facebook.AppEventsLogger;
import com.igaworks.adbrixtracersdk.interfaces.ADBrixManager;
import com.inmobi.commons.InMobi;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The AdTracking callback, registered by the start, drives the trackers on create, resume and pause. */
@RunWith(RobolectricTestRunner.class)
public class AdTrackingTest {
	@Before
	public void clearTrackers() {
		InMobi.initializedAppId = null;
		AppEventsLogger.activatedAppId = null;
		ADBrixManager.inSession = false;
	}

	@Test
	public void theStartRegistersAdTrackingWhichFollowsTheLifecycle() throws Exception {
		ActivityController<CyvilorActivity> app = Launcher.launch();
		AdTracking tracking = null;
		// Picks the AdTracking instance out of everything start-up registered.
		for (ICallback callback : CallbackCore.callbackList)
			if (callback instanceof AdTracking)
				tracking = (AdTracking) callback;
		assertEquals("elgard-inmobi", InMobi.initializedAppId);
		// The JumpTap parameters hold a 36-character hyphenated hex id, this package name and the
		// Download event.
		assertTrue(tracking.ad.getJumpTapParams().matches("hid=[0-9a-f-]{36}&app=" + app.get().getPackageName() + "&event=Download"));
		assertEquals("elgard-facebook", AppEventsLogger.activatedAppId);
		assertTrue(ADBrixManager.inSession);

		// Pause ends the ADBrix session. The Facebook id is cleared so that resume has to activate
		// it again for the next assert to pass.
		app.pause();
		assertFalse(ADBrixManager.inSession);
		AppEventsLogger.activatedAppId = null;
		app.resume();
		assertEquals("elgard-facebook", AppEventsLogger.activatedAppId);
		assertTrue(ADBrixManager.inSession);
	}

	@Test
	public void aTrackerThatIsNotPackagedLeavesTheActivityRunning() throws Exception {
		CyvilorActivity activity = Launcher.launch().get();
		ClassLoader app = getClass().getClassLoader();
		// A loader that acts as if the tracker package were not packaged. It refuses
		// com.cyvilor.adtracking classes and defines AdTracking afresh from its class bytes, so
		// AdTracking's own references resolve through this loader. Everything else goes to the
		// parent.
		ClassLoader withoutTracker = new ClassLoader(app) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.startsWith("com.cyvilor.adtracking."))
					throw new ClassNotFoundException(name);
				if (!name.equals(AdTracking.class.getName()))
					return super.loadClass(name, resolve);
				try (InputStream in = app.getResourceAsStream(name.replace('.', '/') + ".class")) {
					byte[] code = in.readAllBytes();
					return defineClass(name, code, 0, code.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		// The lifecycle calls must return without throwing even though the tracker classes cannot
		// load; reaching the end is the test.
		ICallback tracking = (ICallback) withoutTracker.loadClass(AdTracking.class.getName()).getDeclaredConstructor().newInstance();
		tracking.onCreate(activity, null);
		tracking.onResume(activity);
		tracking.onPause(activity);
	}

	@Test
	public void withoutTrackingResourcesNoTrackerRuns() throws Exception {
		CyvilorActivity activity = Launcher.launch().get();
		clearTrackers();
		// A context whose package name is android and which is its own application context, so
		// none of the game's tracking resources are found.
		Context bare = new ContextWrapper(activity) {
			public String getPackageName() { return "android"; }
			public Context getApplicationContext() { return this; }
		};
		CyvilorAdTracking ad = new CyvilorAdTracking(bare);
		// Building the tracker on the bare context leaves FacebookId null and bUseAdBrix false, so
		// these settings come from the context it is given.
		assertNull(TrackingProperty.FacebookId);
		assertFalse(TrackingProperty.bUseAdBrix);
		ad.OnCreate();
		ad.OnResume();
		assertNull(InMobi.initializedAppId);
		assertNull(AppEventsLogger.activatedAppId);
		assertFalse(ADBrixManager.inSession);
	}
}
