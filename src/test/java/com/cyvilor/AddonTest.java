/*
 * Drives the add-on bridge's static entry points and reads the engine's log to check results. Some
 * results are reported synchronously, while others are queued until the next
 * CyvilorSystem.onDispatchEvent. CallbackJavaFunc from another thread reaches registered callbacks
 * only on the main looper. With Addon.Me cleared, calls are only logged.
 */
package com.cyvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.provider.ContactsContract;

import com.cyvilor.activity.CyvilorActivity;
import com.cyvilor.callback.CallbackCore;
import com.cyvilor.callback.ICallback;
import com.cyvilor.start.Launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The address-book add-on bridge, from the engine's static calls to the results at the engine. */
@RunWith(RobolectricTestRunner.class)
public class AddonTest {
	@Test
	public void callsForwardAndResultsReachTheEngine() throws Exception {
		CyvilorActivity activity = Launcher.launch().get();
		// Two contacts rows make SyncAddress report "2 users".
		Robolectric.setupContentProvider(MessagingTest.Contacts.class, ContactsContract.AUTHORITY);
		// Drains events left from launch, so the mark below counts only this test's calls.
		CyvilorSystem.onDispatchEvent();
		int mark = Engine.mark();

		Addon.SyncMe();
		Addon.SyncRegistMyPushId();
		Addon.SyncGetMyPushId();
		Addon.SyncGameInfo(new byte[] { 1, 2 });
		Addon.SyncAddress();
		Addon.SendSMS("0101", "hi");
		// A 100-character message is still reported as one successful result for its number.
		Addon.SendSMS("0102", String.join("", java.util.Collections.nCopies(100, "x")));
		Addon.SendPush("0103", "join me");
		Addon.SetPushBlock(true);
		List<String> now = Engine.since(mark);
		assertEquals(Arrays.asList("nativeGameInfoResult(true)", "nativeAddressListResult(true, 2 users)", "nativeSMSResult(true, 0101)",
				"nativeSMSResult(true, 0102)", "nativePushResult(true, 0103)", "nativeSetPushBlockResult(true)"), now);

		// Only this dispatch releases the queued results: init complete, then the push id
		// registered and read.
		CyvilorSystem.onDispatchEvent();
		// Lines after the synchronous results are the ones this dispatch produced.
		List<String> queued = Engine.since(mark).subList(now.size(), Engine.since(mark).size());
		assertEquals("nativeInitComplete(true, UserData)", queued.get(0));
		// The push id is 36 characters of hex digits and dashes.
		assertTrue(queued.get(1).matches("nativeRegistMyPushIdResult\\(true, [0-9a-f-]{36}\\)"));
		// Getting the push id returns the same id that registering produced.
		assertEquals(queued.get(1).replace("Regist", "Get"), queued.get(2));

		final List<String> got = new ArrayList<String>();
		// The proxy answers equals by identity; returning null for equals' boolean result would
		// make the proxy throw.
		ICallback callback = (ICallback) java.lang.reflect.Proxy.newProxyInstance(ICallback.class.getClassLoader(), new Class<?>[] { ICallback.class },
				(proxy, method, args) -> {
					if (method.getName().equals("onNative2Java"))
						got.add(args[1] + " " + args[2] + " " + (Thread.currentThread() == Looper.getMainLooper().getThread()) + " " + (args[0] == activity));
					return method.getName().equals("equals") ? proxy == args[0] : null;
				});
		CallbackCore.AddObject(callback);
		// Called from a non-main thread, as the engine would call it.
		Thread engine = new Thread(() -> Addon.CallbackJavaFunc(5, "data"));
		engine.start();
		engine.join();
		// Nothing has run yet, because delivery waits for the main looper.
		assertTrue(got.isEmpty());
		Launcher.idle();
		CallbackCore.RemoveObject(callback);
		// Type 5 and "data" arrive on the main thread, with the launched activity as the context.
		assertEquals(Arrays.asList("5 data true true"), got);
	}

	@Test
	public void callsBeforeTheAddonIsReadyAreLoggedOnly() throws Exception {
		Launcher.launch();
		// Me is cleared to mimic a bridge that is not ready, and restored before any assertion so
		// later tests get it back.
		Addon ready = Addon.Me;
		Addon.Me = null;
		int mark = Engine.mark();
		Addon.SyncGameInfo(new byte[] { 1 });
		Addon.SetPushBlock(false);
		Addon.Me = ready;
		assertTrue(Engine.since(mark).isEmpty());
		// Each of the two calls logs one "Addon is not ready" line under the tag "Addon".
		assertEquals(2, ShadowLog.getLogsForTag("Addon").stream().filter(l -> l.msg.equals("Addon is not ready")).count());
	}
}
