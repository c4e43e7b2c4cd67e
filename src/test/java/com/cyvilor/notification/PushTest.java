/*
 * Feeds push registration and message intents to the GCM intent service through Launcher.push. It
 * checks what reaches the registrar, the engine, the toast and the notification manager. Setup
 * launches the activity and drains the services already started, so getNextStartedService then
 * returns only those the test causes. GCMRegistrar stores registration ids, which are handed to
 * the engine on later frames, and a message's Flag chooses an app notification, a link
 * notification or a toast alone.
 */
package com.cyvilor.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cyvilor.Engine;
import com.cyvilor.NativeFunction;
import com.cyvilor.activity.CyvilorActivity;
import com.cyvilor.start.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Push registration and messages, delivered as Android delivers the push service's intents. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	Application app;
	CyvilorActivity activity;
	NotificationManager notifications;

	@Before
	public void start() throws Exception {
		activity = Launcher.launch().get();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each call removes one started service, so the loop has no body.
		while (shadowOf(app).getNextStartedService() != null)
			;
	}

	@Test
	public void registrationReachesTheEngineAndAStoredIdIsQueuedAtInit() throws Exception {
		// With no stored id, GCMInit sends a REGISTER intent naming SEND_ID as its sender.
		CyvilorGCMIntentService.GCMInit();
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(CyvilorGCMIntentService.SEND_ID, register.getStringExtra("sender"));

		int mark = Engine.mark();
		// The registration id is stored, and on the next frame it is given to the engine along
		// with the MAC address and the package name.
		Launcher.push(GCMBaseIntentService.ACTION_REGISTRATION, "registration_id", "reg-1");
		assertEquals("reg-1", GCMRegistrar.getRegistrationId(app));
		Launcher.frames(activity, 1);
		assertTrue(Engine.since(mark).contains("nativePushRegister(" + NativeFunction.GetMacAddress() + ", " + app.getPackageName() + ", reg-1)"));

		// With an id already stored, GCMInit starts no service and instead queues the id for the
		// engine as push event -1.
		CyvilorGCMIntentService.GCMInit();
		assertNull(shadowOf(app).getNextStartedService());
		Launcher.frames(activity, 1);
		assertTrue(Engine.since(mark).contains("nativeCallbackPushEvent(-1, reg-1)"));
	}

	@Test
	public void messageFlagChoosesTheNotification() throws Exception {
		// Flag 0 toasts the text and posts notification 0, which opens the app with ACTION_MAIN on
		// this package.
		Launcher.push(GCMBaseIntentService.ACTION_RECEIVE, "Msg", "news for you", "Flag", "0");
		assertEquals("news for you", ShadowToast.getTextOfLatestToast());
		Notification app0 = shadowOf(notifications).getNotification(0);
		Intent open = shadowOf(app0.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_MAIN, open.getAction());
		assertEquals(app.getPackageName(), open.getPackage());

		ShadowToast.reset();
		// Flag 1 posts notification 1, which opens the URL extra with ACTION_VIEW.
		Launcher.push(GCMBaseIntentService.ACTION_RECEIVE, "Msg", "a link", "Flag", "1", "URL", "http://localhost/event");
		Intent view = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/event", view.getDataString());

		ShadowToast.reset();
		notifications.cancelAll();
		// Flag 5 only shows a toast and posts no notification.
		Launcher.push(GCMBaseIntentService.ACTION_RECEIVE, "Msg", "toast only", "Flag", "5");
		assertEquals("toast only", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void missingOrNonNumericFlagShowsNothing() throws Exception {
		// The service is built directly so the test can call onHandleIntent itself and see what it
		// throws.
		CyvilorGCMIntentService service = Robolectric.buildService(CyvilorGCMIntentService.class).create().get();
		// A null Flag and a non-numeric Flag both throw NumberFormatException, before any toast or
		// notification is made.
		for (String flag : new String[] { null, "news" }) {
			try {
				service.onHandleIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("Msg", "m").putExtra("Flag", flag));
				fail("Flag " + flag);
			} catch (NumberFormatException expected) {
			}
			Launcher.idle();
			assertNull(ShadowToast.getLatestToast());
			assertEquals(0, shadowOf(notifications).size());
		}
	}

	@Test
	public void registrationErrorsAndUnregistration() throws Exception {
		// An error other than SERVICE_NOT_AVAILABLE keeps the stored id and starts no retry.
		Launcher.push(GCMBaseIntentService.ACTION_REGISTRATION, "registration_id", "reg-2");
		Launcher.push(GCMBaseIntentService.ACTION_REGISTRATION, "error", "INVALID_SENDER");
		assertEquals("reg-2", GCMRegistrar.getRegistrationId(app));
		assertNull(shadowOf(app).getNextStartedService());

		// SERVICE_NOT_AVAILABLE leads to a new REGISTER request.
		Launcher.push(GCMBaseIntentService.ACTION_REGISTRATION, "error", GCMBaseIntentService.ERROR_SERVICE_NOT_AVAILABLE);
		Intent again = shadowOf(app).getNextStartedService();
		assertNotNull(again);
		assertEquals("com.google.android.c2dm.intent.REGISTER", again.getAction());

		// Unregistration leaves the stored id empty.
		Launcher.push(GCMBaseIntentService.ACTION_REGISTRATION, "unregistered", "reg-2");
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}
}
