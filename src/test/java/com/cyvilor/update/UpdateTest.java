/*
 * Runs the resource updater against UpdateServer, a local HTTP server serving a folder, and checks
 * downloads, deletions, dialogs and the hand-over to the game. Each test gets fresh server and res
 * folders. tree writes a subject with an update.lst whose file lines give name, size and MD5.
 * begin builds an UpdateProperty pointing the updater at that subject and starts it. update then
 * waits until the updater clears CyvilorSystem.Updater, meaning it handed over, or until a dialog
 * shows, and returns that dialog or null. Error paths end in confirmFinishes, which clicks OK and
 * expects the activity to finish.
 */
package com.cyvilor.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorActivityUpdate;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.Engine;
import com.cyvilor.activity.CyvilorActivity;
import com.cyvilor.start.Launcher;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

/** The updater from the start to the game, and the rules and exits it rests on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The sample subject, found through the update.tree system property. The first test compares
	 * against it, and tree copies its board images.
	 */
	static final File SAMPLE = new File(System.getProperty("update.tree"), "elgard/latest");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	CyvilorActivity activity;
	File root, res;

	@Before
	public void start() throws Exception {
		activity = Launcher.launch().get();
		root = tmp.newFolder("server");
		res = tmp.newFolder("res");
		// The server answers for the updater's configured domain and serves files from root.
		UpdateServer.start(ApplicationProperty.UpdateSystem_Domain, root);
	}

	@Test
	public void startDownloadsAndUnpacksThenStartsGameAndSecondStartFindsNothingNew() throws Exception {
		// The launch in setup has already run a full update from the sample: the updater is gone,
		// the library is loaded and the files are unpacked.
		File folder = new File(CyvilorSystem.property.ResDestPath);
		assertNull(CyvilorSystem.Updater);
		assertTrue(CyvilorSystem.bLoadLibaray);
		assertEquals(read(new File(SAMPLE, "update.lst")), read(new File(folder, "update.lst")));
		assertEquals(read(new File(SAMPLE, "notice.txt")), read(new File(folder, "notice.txt")));
		assertEquals("stage 1 sample data\n", read(new File(folder, "data/stage1.txt")));

		// A second launch must fetch only update.lst and then start the game, since nothing has
		// changed.
		int requests = UpdateServer.requests.size(), mark = Engine.mark();
		Launcher.launch();
		assertEquals(Arrays.asList("/elgard/latest/update.lst"), UpdateServer.requests.subList(requests, UpdateServer.requests.size()));
		assertTrue(Engine.since(mark).contains("FirstInit()"));
	}

	@Test
	public void secondUpdateFetchesNewAndChangedFilesAndDeletesRemovedOnes() throws Exception {
		// Files are given as name, then text. The first update stores all three.
		tree("t/list", new String[0], "same.txt", "1", "changed.txt", "old", "removed.txt", "x");
		assertNull(update("t", "list", 1 << 20));
		assertTrue(new File(res, "removed.txt").exists());

		// changed.txt differs in size and MD5, added.txt is new, and removed.txt is gone from the
		// list. Only the two new or changed files are fetched after update.lst, removed.txt is
		// deleted locally and same.txt is kept.
		tree("t/list", new String[0], "same.txt", "1", "changed.txt", "new!", "added.txt", "y");
		int requests = UpdateServer.requests.size();
		assertNull(update("t", "list", 1 << 20));
		List<String> fetched = new ArrayList<String>(UpdateServer.requests.subList(requests, UpdateServer.requests.size()));
		assertEquals(Arrays.asList("/t/list/update.lst", "/t/list/changed.txt", "/t/list/added.txt"), fetched);
		assertEquals("new!", read(new File(res, "changed.txt")));
		assertFalse(new File(res, "removed.txt").exists());
		assertTrue(new File(res, "same.txt").exists());
	}

	@Test
	public void wrongSizeOrMd5EndsWithItsNameAndFinishes() throws Exception {
		tree("t/md5", new String[0], "good.txt", "good", "bad.txt", "bad");
		// BAD has the same three-byte length as bad, so only the MD5 check can catch it. The
		// dialog must name the file, and the file must not be kept.
		Files.write(new File(root, "t/md5/bad.txt").toPath(), "BAD".getBytes());
		AlertDialog dialog = update("t", "md5", 1 << 20);
		assertTrue(shadowOf(dialog).getMessage().toString().contains("bad.txt"));
		assertFalse(new File(res, "bad.txt").exists());
		confirmFinishes(dialog);
	}

	@Test
	public void serverExitCodeShowsItsDialogThenFinishes() throws Exception {
		// An exit line ahead of the file lines makes the updater show the BlackList message and
		// fetch no files.
		tree("t/exit", new String[] { "exit -8 XBL0001" }, "a.txt", "a");
		AlertDialog dialog = update("t", "exit", 1 << 20);
		assertEquals(Messages.getString("CyvilorUpdateView.BlackList"), shadowOf(dialog).getMessage().toString());
		assertFalse(new File(res, "a.txt").exists());
		confirmFinishes(dialog);
	}

	@Test
	public void unreachableServerShowsConnectionErrorThenFinishes() throws Exception {
		// Nothing listens on port 1 of localhost, so the connection fails and the dialog title is
		// the connection error.
		AlertDialog dialog = update("localhost:1", "t", "none", 1 << 20);
		assertEquals(Messages.getString("CyvilorUpdateView.ConnectError"), shadowOf(dialog).getTitle().toString());
		confirmFinishes(dialog);
	}

	@Test
	public void aStalledDownloadEndsAtTheReceiveTimeout() throws Exception {
		// For big.txt, 1000 bytes are announced but only 100 are sent, then the handler holds the
		// connection for 25 s. The updater must give up on its receive timeout within 20 s and
		// show the connection error.
		tree("t/stall", new String[0], "big.txt", String.join("", Collections.nCopies(1000, "s")));
		HttpServer stalling = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool lets update.lst be served while the big.txt handler is parked.
		stalling.setExecutor(Executors.newCachedThreadPool());
		stalling.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(new File(root, exchange.getRequestURI().getPath()).toPath());
			exchange.sendResponseHeaders(200, body.length);
			boolean stall = exchange.getRequestURI().getPath().endsWith("big.txt");
			exchange.getResponseBody().write(body, 0, stall ? 100 : body.length);
			exchange.getResponseBody().flush();
			if (stall)
				LockSupport.parkNanos(25000000000L);
			exchange.close();
		});
		stalling.start();
		try {
			long begin = System.currentTimeMillis();
			AlertDialog dialog = update("localhost:" + stalling.getAddress().getPort(), "t", "stall", 1 << 20);
			assertTrue(System.currentTimeMillis() - begin < 20000);
			assertEquals(Messages.getString("CyvilorUpdateView.ConnectError"), shadowOf(dialog).getTitle().toString());
			confirmFinishes(dialog);
		} finally {
			stalling.stop(0);
		}
	}

	@Test
	public void notEnoughSpaceStopsBeforeDownloading() throws Exception {
		tree("t/space", new String[0], "big.txt", "0123456789");
		// 5 bytes of space against a 10-byte file: the updater stops before fetching big.txt and
		// shows NotEnoughSpace.
		AlertDialog dialog = update("t", "space", 5);
		CyvilorUpdateView view = Launcher.find(activity.getWindow().getDecorView(), CyvilorUpdateView.class);
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(Messages.getString("CyvilorUpdateView.NotEnoughSpace")));
		assertFalse(new File(res, "big.txt").exists());
		confirmFinishes(dialog);
		// The download thread must have ended after the dialog, so a relaunch in the same process
		// starts cleanly. The later update must never have asked for big.txt.
		view.DownloadThread.join(5000);
		assertFalse(view.DownloadThread.isAlive());
		activity = Launcher.launch().get(); // started again in the same process, with space to spare
		tree("t/later", new String[0], "l.txt", "l");
		assertNull(update("t", "later", 1 << 20));
		assertFalse(UpdateServer.requests.contains("/t/space/big.txt"));
	}

	@Test
	public void packageChoiceIsAskedOnceAndReadBack() throws Exception {
		tree("t/one", new String[0], "one.txt", "1");
		tree("t/two", new String[0], "two.txt", "2");
		String[] services = { "one", "two" };
		// Two services offer a choice. The chooser asks, item 1 picks two, and OK starts the
		// update of t/two.
		AlertDialog chooser = update(ApplicationProperty.UpdateSystem_Domain, new String[] { "t", "t" }, services, 1 << 20);
		assertEquals(Messages.getString("CyvilorUpdateView.SelectPackage"), shadowOf(chooser).getTitle().toString());
		shadowOf(chooser).clickOnItem(1);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.run(() -> CyvilorSystem.Updater == null);
		assertTrue(new File(res, "two.txt").exists());

		// With the local update.lst removed, the next run goes straight to the stored choice
		// without asking again, so its first request is t/two's list.
		ShadowAlertDialog.reset();
		new File(res, "update.lst").delete();
		int requests = UpdateServer.requests.size();
		assertNull(update(ApplicationProperty.UpdateSystem_Domain, new String[] { "t", "t" }, services, 1 << 20));
		assertEquals("/t/two/update.lst", UpdateServer.requests.get(requests));
	}

	@Test
	public void eventScreenBackAsksToExitAndOkGoesOn() throws Exception {
		// The event popup settings are static and are set before begin, so the view loads the
		// event images.
		ApplicationProperty.UpdateSystem_bEventPopup = true;
		ApplicationProperty.UpdateSystem_UpdateBoardEventImageFile = "updateboard_event.png";
		ApplicationProperty.UpdateSystem_UpdateBoardEventOkImageFile = "updateboard_event_ok.png";
		ApplicationProperty.UpdateSystem_UpdateBoardEventOkTextFile = "updateboard_event_ok.txt";
		tree("t/event", new String[0], "e.txt", "e");
		CyvilorUpdateView view = begin(ApplicationProperty.UpdateSystem_Domain, new String[] { "t" }, new String[] { "event" }, 1 << 20);
		// Pause and resume must put the download to sleep and wake it again.
		Launcher.run(() -> view.EventOK != null);
		CyvilorSystem.onPause();
		assertTrue(view.Update.DoSleep);
		CyvilorSystem.onResume();
		assertFalse(view.Update.DoSleep);

		// Back shows the Exit dialog, and its negative button goes on with the update.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Launcher.run(() -> dialog() != null);
		assertEquals(Messages.getString("CyvilorUpdateView.Exit"), shadowOf(dialog()).getTitle().toString());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// The centre of the OK image, scaled from the event background's pixels to the view size
		// so the touch lands on it: x = (EventOK_X + width / 2) * view width / background width,
		// and y the same way.
		float x = (view.EventOK_X + view.EventOK.getWidth() / 2f) * view.getWidth() / view.EventBG.getWidth();
		float y = (view.EventOK_Y + view.EventOK.getHeight() / 2f) * view.getHeight() / view.EventBG.getHeight();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
		// Touching OK lets the update finish and hand over without finishing the activity.
		Launcher.run(() -> CyvilorSystem.Updater == null);
		assertNull(CyvilorSystem.Updater);
		assertTrue(new File(res, "e.txt").exists());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backThenCancelWhileTheBarsFillStillStartsTheGameAndStopsRedrawing() throws Exception {
		tree("t/back", new String[0], "b.txt", "b");
		CyvilorUpdateView view = begin(ApplicationProperty.UpdateSystem_Domain, new String[] { "t" }, new String[] { "back" }, 1 << 20);
		Launcher.run(() -> CyvilorUpdateView.DownloadCheckDone);
		// Waits up to 10 s for update.lst to be written locally.
		for (long end = System.currentTimeMillis() + 10000; !new File(res, "update.lst").exists() && System.currentTimeMillis() < end;)
			Thread.sleep(50); // downloaded, not drawn yet: the thread waits for the full bars
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back during the bar fill shows the exit dialog. DownloadDoneByDraw must also be set
		// before cancel is clicked.
		Launcher.run(() -> dialog() != null && CyvilorUpdateView.DownloadDoneByDraw);
		Thread.sleep(1000); // the thread looks at the bars each 500 ms
		// Cancelling the exit must still start the game and leave the downloaded file in place.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Launcher.run(() -> CyvilorSystem.Updater == null);
		assertNull(CyvilorSystem.Updater);
		assertTrue(new File(res, "b.txt").exists());

		// After idle and a short wait, the view must have no redraw left queued on MyHandler.
		Launcher.idle();
		Thread.sleep(200);
		assertFalse(CyvilorUpdateView.MyHandler.hasCallbacks(view.InvalidateRunnable));
	}

	@Test
	public void apkInTheListAsksForInstallInsteadOfTheGame() throws Exception {
		// An .apk in the list triggers an install request for the downloaded file under
		// ApkDestPath instead of FirstInit.
		tree("t/apk", new String[0], "game.apk", "PK-apk", "r.txt", "r");
		int mark = Engine.mark();
		assertNull(update("t", "apk", 1 << 20));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/apk/game.apk"));
		assertFalse(Engine.since(mark).contains("FirstInit()"));
	}

	/** Writes a subject of the server: the board images, the files (name, text, ...) and update.lst. */
	void tree(String subject, String[] lines, String... files) throws Exception {
		File dir = new File(root, subject);
		dir.mkdirs();
		// Copies the sample's files that carry this prefix, which by the method's comment are the
		// board images.
		for (String board : SAMPLE.list())
			if (board.startsWith("r00000000n."))
				Files.copy(new File(SAMPLE, board).toPath(), new File(dir, board).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Extra lines such as exit commands come first. With none given, the list starts with an
		// empty line.
		StringBuilder list = new StringBuilder(String.join("\n", lines) + "\n");
		for (int i = 0; i < files.length; i += 2) {
			byte[] data = files[i + 1].getBytes();
			Files.write(new File(dir, files[i]).toPath(), data);
			StringBuilder md5 = new StringBuilder();
			// The MD5 is written as lowercase hex with two digits per byte, and each file line
			// reads file, name, byte length, MD5.
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				md5.append(String.format("%02x", b));
			list.append("file " + files[i] + " " + data.length + " " + md5 + "\n");
		}
		Files.write(new File(dir, "update.lst").toPath(), list.toString().getBytes());
	}

	AlertDialog update(String subdomain, String service, long space) throws Exception {
		// Uses the updater's configured domain.
		return update(ApplicationProperty.UpdateSystem_Domain, subdomain, service, space);
	}

	AlertDialog update(String domain, String subdomain, String service, long space) throws Exception {
		// A single subdomain and service.
		return update(domain, new String[] { subdomain }, new String[] { service }, space);
	}

	/** Runs an updater as CyvilorSystem.onCreate does, until it hands over or a dialog asks. */
	AlertDialog update(String domain, String[] subdomains, String[] services, long space) throws Exception {
		begin(domain, subdomains, services, space);
		// Returns null when the updater handed over, and the showing dialog otherwise.
		Launcher.run(() -> CyvilorSystem.Updater == null || dialog() != null);
		return dialog();
	}

	CyvilorUpdateView begin(String domain, String[] subdomains, String[] services, long space) {
		// Mirrors the UpdateProperty that onCreate sets, with SubdomainComment taken from the
		// services and every path inside the test's temporary folder. ApkDestPath is a sibling of
		// res.
		CyvilorActivityUpdate.UpdateProperty p = new CyvilorActivityUpdate.UpdateProperty();
		p.l = CyvilorSystem.property.l;
		p.Domain = domain;
		p.Subdomain = subdomains;
		p.SubdomainComment = services;
		p.Service = services;
		p.ApkDestPath = new File(res.getParentFile(), "apk").getPath();
		p.ResDestPath = res.getPath();
		p.AvailableSize = space;
		// The updater is stored in CyvilorSystem.Updater before Start, so the wait loops and the
		// lifecycle calls can find it there.
		CyvilorSystem.Updater = new CyvilorActivityUpdate(activity, p);
		CyvilorSystem.Updater.Start();
		return Launcher.find(activity.getWindow().getDecorView(), CyvilorUpdateView.class);
	}

	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only a showing alert that is not a progress dialog counts, because ProgressDialog is
		// also an AlertDialog.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	void confirmFinishes(AlertDialog dialog) {
		assertNotNull(dialog);
		// OK on an error dialog must finish the activity once the looper runs.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle();
		assertTrue(activity.isFinishing());
	}

	static String read(File f) throws Exception {
		// Decodes with the platform default charset, the same one tree writes with.
		return new String(Files.readAllBytes(f.toPath()));
	}
}
