/*
 * Checks SMS and LMS sending against the shadow SmsManager, and how sent broadcasts, empty input
 * and the send timeout reach the engine. It also checks the compose screen, the contacts list and
 * the HTTP calls sent to a local server.
 */
package com.cyvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import com.cyvilor.activity.CyvilorActivity;
import com.cyvilor.start.Launcher;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** SMS, LMS, contacts and the engine's HTTP calls. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
	CyvilorActivity activity;
	CyvilorSystem system;

	@Before
	public void start() throws Exception {
		// Each test gets a freshly launched activity and the CyvilorSystem it registered.
		activity = Launcher.launch().get();
		system = (CyvilorSystem) NativeFunction.systemListener;
	}

	/** The phone's contacts, as the contacts provider answers them. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Returns the same two rows whatever is asked, filling the first two requested columns
		 * with name and number.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor rows = new MatrixCursor(projection);
			rows.addRow(new Object[] { "Kim", "010-1111" });
			rows.addRow(new Object[] { "Lee", "010-2222" });
			return rows;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void smsIsSentAndItsResultBroadcastReachesTheEngine() throws Exception {
		int mark = Engine.mark();
		system.SendSMS("01012345678", "hi");
		// The same message is sent twice, but only one result for this number reaches the engine.
		system.SendSMS("01012345678", "hi");
		Launcher.idle();
		assertEquals("hi", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// Firing the sent intent with RESULT_OK acts as the carrier's confirmation.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(activity, Activity.RESULT_OK, null);
		Launcher.idle();
		assertEquals("SMS sent", ShadowToast.getTextOfLatestToast());
		// A confirmed send shows a toast and clears SMS_sender.
		assertNull(CyvilorSystem.SMS_sender);

		// 40 words of 4 letters plus 39 spaces make 199 characters, too long for one SMS, so it
		// goes out in parts.
		String lms = String.join(" ", java.util.Collections.nCopies(40, "long"));
		system.SendLMS("01087654321", lms);
		Launcher.idle();
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size() > 1);
		// An error result code on LMS_SENT is reported to the engine as false.
		activity.sendOrderedBroadcast(new Intent("LMS_SENT"), null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
		Launcher.idle();

		// An empty number is reported as false with "00000000000", and empty text as false with
		// the number.
		system.SendSMS("", "no number");
		system.SendSMS("01012345678", "");
		Launcher.idle();
		assertEquals(Arrays.asList("nativeSMSSendResult(true, 01012345678)", "nativeLMSSendResult(false, 01087654321)",
				"nativeSMSSendResult(false, 00000000000)", "nativeSMSSendResult(false, 01012345678)"), Engine.since(mark));

		system.SendSMS("01099999999", "unanswered");
		Launcher.idle();
		// With no broadcast, the send gives up within 16 seconds and reports false.
		Thread.sleep(16000);
		assertEquals("nativeSMSSendResult(false, 01099999999)", Engine.since(mark).get(4));
		assertNull(CyvilorSystem.SMS_sender);
	}

	@Test
	public void composerAndAddressList() {
		system.sendSMSonView("0105555", "come play");
		Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SENDTO, compose.getAction());
		assertEquals("smsto:0105555", compose.getDataString());
		assertEquals("come play", compose.getStringExtra("sms_body"));

		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Contacts come as one string, with a bar before each name and number and one at the end.
		assertEquals("|Kim|010-1111|Lee|010-2222|", system.GetAddressLists());
	}

	@Test
	public void httpCallsGoOutWithTheirMethodAndParameters() throws Exception {
		BlockingQueue<String> seen = new ArrayBlockingQueue<String>(4);
		// Port 0 picks a free loopback port, read back below for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes()));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/call";
			system.HttpCallSend(url, "id=7&score=10", "GET");
			// GET puts the parameters in the query and sends an empty body.
			assertEquals("GET /call?id=7&score=10 ", seen.poll(10, TimeUnit.SECONDS));
			system.HttpCallSend(url, "id=7&score=10", "POST");
			// POST sends the parameters as the body and leaves the query empty.
			assertEquals("POST /call id=7&score=10", seen.poll(10, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
	}
}
