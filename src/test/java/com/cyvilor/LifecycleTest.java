/*
 * Drives the activity through its lifecycle with Robolectric and checks each stage. The audio
 * device's state, the engine calls, the receiver's removal and a recording callback's order of
 * calls are checked. It also shows that a callback registered twice is called twice and that one
 * removal drops one registration.
 */
package com.cyvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.cyvilor.activity.CyvilorActivity;
import com.cyvilor.callback.CallbackCore;
import com.cyvilor.callback.ICallback;
import com.cyvilor.start.Launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Android's lifecycle calls reach the audio device, the engine, the network monitor and each callback. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	final List<String> calls = new ArrayList<String>();
	/**
	 * Records each callback as a short word, so the order of calls can be compared as a list.
	 */
	final ICallback recorder = new ICallback() {
		public void onCreate(Context c, Bundle b) { calls.add("create"); }
		public void onRestart(Context c) { calls.add("restart"); }
		public void onStart(Context c) { calls.add("start"); }
		public void onResume(Context c) { calls.add("resume"); }
		public void onPause(Context c) { calls.add("pause"); }
		public void onStop(Context c) { calls.add("stop"); }
		public void onDestroy(Context c) { calls.add("destroy"); }
		public void onNative2Java(Context c, int type, String data) { calls.add("native " + type + " " + data); }
		public void onActivityResult(int request, int result, Intent data) { calls.add("result " + request + " " + result); }
		public void onSaveInstanceState(Bundle b) { calls.add("save"); }
	};

	@After
	public void unregister() {
		CallbackCore.RemoveObject(recorder);
		// Removed twice because the second test registers it twice.
		CallbackCore.RemoveObject(recorder);
	}

	@Test
	public void lifecycleIsForwardedToEachPart() throws Exception {
		ActivityController<CyvilorActivity> app = Launcher.launch();
		CyvilorActivity activity = app.get();
		// Registered after launch, so "create" never appears in the recorded calls.
		CallbackCore.AddObject(recorder);
		// Drains launch events so the mark below starts after them.
		CyvilorSystem.onDispatchEvent();
		int mark = Engine.mark();

		app.pause();
		assertEquals("paused", CyvilorSystem.fmodDevice.state);
		app.stop();
		assertEquals("stopped", CyvilorSystem.fmodDevice.state);
		app.restart();
		assertEquals("started", CyvilorSystem.fmodDevice.state);
		app.resume();
		assertEquals("resumed", CyvilorSystem.fmodDevice.state);
		app.saveInstanceState(new Bundle());
		shadowOf(activity).callOnActivityResult(7, 1, null);
		Launcher.frames(activity, 1);
		// Pausing and resuming each reach both audio and the engine, in that order.
		assertEquals(Arrays.asList("nativePauseAudio()", "nativePauseClet()", "nativeResumeAudio()", "nativeResumeClet()"), natives(mark, "Audio", "Clet"));

		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		app.configurationChange(turned);
		// A configuration change updates the stored screen width to the display's width.
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), ApplicationProperty.iScreenWidth);

		activity.finish();
		app.pause();
		Launcher.frames(activity, 0);
		CyvilorSystem.onDispatchEvent();
		// A pause while finishing sets bForceReturn once events are dispatched.
		assertTrue(CyvilorSystem.bForceReturn);
		app.stop().destroy();
		assertTrue(Engine.since(mark).containsAll(Arrays.asList("nativeDestroyClet()", "nativeDone()")));
		// The network receiver is unregistered by destroy.
		for (ShadowApplication.Wrapper w : shadowOf(activity.getApplication()).getRegisteredReceivers())
			assertFalse(w.broadcastReceiver instanceof NetworkReceiver);

		// The restart comes before its start, and finishing adds a second pause, stop and destroy.
		assertEquals(Arrays.asList("pause", "stop", "restart", "start", "resume", "save", "result 7 1", "pause", "stop", "destroy"), calls);
	}

	@Test
	public void aCallbackAddedTwiceIsCalledTwiceAndRemoveObjectDropsOne() {
		CallbackCore.AddObject(recorder);
		CallbackCore.AddObject(recorder);
		// A null context is passed; the recorder ignores it.
		CallbackCore.Instance().onNative2Java(null, 3, "x");
		CallbackCore.RemoveObject(recorder);
		CallbackCore.Instance().onNative2Java(null, 4, "y");
		assertEquals(Arrays.asList("native 3 x", "native 3 x", "native 4 y"), calls);
	}

	/**
	 * Collects the engine calls since the mark that contain any of the given parts, in log order.
	 */
	List<String> natives(int mark, String... parts) {
		List<String> found = new ArrayList<String>();
		for (String call : Engine.since(mark))
			for (String part : parts)
				if (call.contains(part))
					found.add(call);
		return found;
	}
}
