/*
 * Drives the app inside Robolectric by hand. launch prepares the package and the update server,
 * builds the activity, then hands control to run, which idles the main looper every 50 ms and
 * keeps a fresh picture of the update view in the shared static updateScreen until its condition
 * holds or 30 s pass. push and frames reuse idle, run and find to feed the app intents and render
 * callbacks, and print walks the final view tree. start chains these into two starts, destroying
 * the first activity and idling the looper before the second launch so the first activity's queued
 * work has run.
 */
package com.cyvilor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvilor.CyvilorSystem;
import com.cyvilor.activity.CyvilorActivity;
import com.cyvilor.graphic.BitmapSurfaceView;
import com.cyvilor.notification.CyvilorGCMIntentService;
import com.cyvilor.update.CyvilorUpdateView;
import com.facebook.AppEventsLogger;
import com.igaworks.adbrixtracersdk.interfaces.ADBrixManager;
import com.inmobi.commons.InMobi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

/**
 * Runs the app with Robolectric as its Android host: CyvilorActivity is built from the manifest
 * with the permissions that the installer would grant, the main looper runs, the update screen is
 * drawn until the updater hands over to the game (twice: a first start and a second one), the
 * push service's intents are broadcast as Android delivers them, and the game view gets the
 * surface and frame callbacks that Android's render thread would give it. Prints what the screen
 * holds and saves pictures of it (target/update-screen.png, target/screen.png). What reaches the
 * engine and update server stand-ins is printed by them, on standard error. Not a test: it asserts
 * nothing; the tests use its helpers to start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land") // the display turned as the app asks (DisplayOrientation), as Android would
public class Launcher {
	/**
	 * The whole report goes through this stream, which is taken once when the class loads.
	 */
	static final PrintStream out = System.out;

	public static void main(String[] args) {
		// Going through JUnit lets RobolectricTestRunner build the Android environment; calling
		// start directly would leave RuntimeEnvironment with no application.
		Result r = JUnitCore.runClasses(Launcher.class);
		// runClasses collects failures without printing them, so each stack trace is printed here.
		r.getFailures().forEach(f -> f.getException().printStackTrace());
		// The exit code is 0 only when start ran without failure, otherwise 1.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		out.println("First start:");
		ActivityController<CyvilorActivity> app = launch();
		trackers("created and resumed");
		// updateScreen holds the last frame that run drew of the update view during launch; save
		// does nothing if that view was never laid out.
		save(updateScreen, "update-screen.png");
		out.println("Resource folder after the update:");
		// Lists every file the updater left under ResDestPath, with its size.
		for (File f : Files.walk(new File(CyvilorSystem.property.ResDestPath).toPath()).map(Path::toFile).toArray(File[]::new))
			if (f.isFile())
				out.println("  " + f + " (" + f.length() + " bytes)");
		// Pausing between the two tracker reports shows what the pause callbacks told the
		// trackers, such as an ended AdBrix session.
		app.pause();
		trackers("paused");
		app.stop().destroy();
		// Runs the messages posted during teardown before the second launch starts.
		idle();
		out.println("Second start:");
		// Nothing here clears the resource folder, so the second launch finds the files the first
		// one wrote.
		app = launch();
		frames(app.get(), 5);
		out.println("Push (GCMInit as the engine calls it, then the push service's intents):");
		CyvilorGCMIntentService.GCMInit();
		// Robolectric records startService calls instead of running them; getNextStartedService
		// takes the oldest recorded intent.
		out.println("  asked the push service: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		push("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "launcher-registration");
		// getTextOfLatestToast returns the latest toast of the whole run, so a flag that shows no
		// toast prints the previous text again.
		for (String flag : new String[] { "0", "1", "2" }) {
			push("com.google.android.c2dm.intent.RECEIVE", "Msg", "message with Flag " + flag, "Flag", flag, "URL", "http://localhost/news");
			out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		NotificationManager notifications = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notifications).getAllNotifications())
			out.println("  notification: " + n.tickerText + " -> " + shadowOf(n.contentIntent).getSavedIntent());
		// One more frame so the view tree printed and drawn below reflects the pushes.
		frames(app.get(), 1);
		out.println("Screen of " + app.get().getClass().getSimpleName() + ":");
		print(app.get().getWindow().getDecorView(), "  ");
		View root = app.get().getWindow().getDecorView().getRootView();
		// A root that was never laid out has width 0, and createBitmap then throws.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		save(shot, "screen.png");
		app.pause().stop().destroy();
		idle();
	}

	/** What the ad trackers' stand-ins were told through the callbacks that the start registered. */
	static void trackers(String when) {
		out.println("Ad tracking, " + when + ": InMobi initialised with " + InMobi.initializedAppId + ", Facebook activated with "
				+ AppEventsLogger.activatedAppId + ", AdBrix " + (ADBrixManager.inSession ? "session started" : "session ended")
				+ " (" + ADBrixManager.sessions + " started)");
	}

	static void save(Bitmap picture, String name) throws Exception {
		// Null when run never found a laid-out update view, as when the updater hands over at
		// once.
		if (picture == null)
			return;
		// The name is opened relative to the working directory; PNG is lossless, so the quality
		// 100 is ignored.
		try (FileOutputStream png = new FileOutputStream(name)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		out.println("Picture: target/" + name);
	}

	/**
	 * Written by run on each round where the update view has a size and read by start; a later
	 * launch overwrites it.
	 */
	static Bitmap updateScreen = null;

	/**
	 * Installs and starts the app as Android would (permissions granted, 1 GiB free on both
	 * storages, the update server on this machine), then runs it until the updater has handed over
	 * to the game or the activity finishes.
	 */
	public static ActivityController<CyvilorActivity> launch() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// GET_PERMISSIONS fills requestedPermissions from the manifest; it is null when the
		// manifest asks for none.
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null)
			shadowOf(context).grantPermissions(info.requestedPermissions);
		// 262144 blocks of Robolectric's 4096-byte block size give 262144 × 4096 = 1 073 741 824
		// bytes, 1 GiB total, free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 262144, 262144);
		// getIdentifier gives 0 when the string is absent, and getString(0) then throws
		// Resources.NotFoundException.
		int domain = context.getResources().getIdentifier("UpdateSystem_Domain", "string", context.getPackageName());
		// The update.tree system property must be set; new File(null) throws NullPointerException.
		UpdateServer.start(context.getString(domain), new File(System.getProperty("update.tree")));
		// setup takes the activity through create, start, resume and makes it visible.
		ActivityController<CyvilorActivity> app = Robolectric.buildActivity(CyvilorActivity.class).setup();
		// Returns when the updater field is cleared or the activity finishes; after 30 s run
		// returns all the same, so a timeout looks like success here.
		run(() -> CyvilorSystem.Updater == null || app.get().isFinishing());
		return app;
	}

	/**
	 * Runs the main looper and draws the update screen each 50 ms, as Android would, until done
	 * holds (at most 30 s).
	 */
	public static void run(BooleanSupplier done) throws InterruptedException {
		// The sleep runs after each round's check; with 30000 ms and 50 ms sleeps that is at most
		// about 600 rounds, fewer as each round's work adds time.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			idle();
			// Before the activity exists GetActivity is null, and no picture is taken.
			View screen = CyvilorSystem.GetActivity() == null ? null : find(CyvilorSystem.GetActivity().getWindow().getDecorView(), CyvilorUpdateView.class);
			// Width 0 means not laid out; createBitmap refuses a zero size.
			if (screen != null && screen.getWidth() > 0) {
				updateScreen = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
				screen.draw(new android.graphics.Canvas(updateScreen));
			}
			// Checked after drawing, so the round that ends the wait still leaves its frame in
			// updateScreen.
			if (done.getAsBoolean())
				return;
		}
	}

	public static void idle() {
		// Runs the tasks queued on the main looper, on this thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Broadcasts an intent of the push service to the app, as Android does; the manifest's receiver
	 * starts the push service class, which handles it on its own thread.
	 */
	public static void push(String action, String... extras) throws InterruptedException {
		Application context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action).addCategory(context.getPackageName());
		// Extras come as name/value pairs: ("Msg", "hi", "Flag", "1") puts Msg=hi and Flag=1; an
		// odd count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		context.sendBroadcast(intent);
		idle();
		// The receiver's startService was only recorded, so the service is built here by hand from
		// that intent.
		Intent started = shadowOf(context).getNextStartedService();
		// Flags 0 and start id 1, as a first start of the service.
		Service service = Robolectric.buildService(CyvilorGCMIntentService.class, started).create().startCommand(0, 1).get();
		// stopSelf marks the end of the service's work; run also keeps drawing the update screen
		// if one is shown.
		run(() -> shadowOf(service).isStoppedBySelf());
		Thread.sleep(100); // the message's toast is posted from a thread of its own
		idle();
	}

	/** A GL10 whose every call does nothing and answers zero, as a context with no GPU behind it. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);

	/** The surface callbacks and n frames, as the render thread gives them to the game view. */
	public static void frames(CyvilorActivity activity, int n) {
		// Prefers a GLSurfaceView; if neither kind is found, view stays null and getWidth throws
		// NullPointerException.
		View view = find(activity.getWindow().getDecorView(), GLSurfaceView.class);
		if (view == null)
			view = find(activity.getWindow().getDecorView(), BitmapSurfaceView.class);
		int w = view.getWidth(), h = view.getHeight();
		if (view instanceof GLSurfaceView) {
			// The game's GLSurfaceView subclass must itself be the Renderer, or this cast throws
			// ClassCastException.
			GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) view;
			// Same order as the render thread: created, changed to the view's laid-out size, then
			// n frames; the EGLConfig is null.
			renderer.onSurfaceCreated(GL, null);
			renderer.onSurfaceChanged(GL, w, h);
			for (int i = 0; i < n; i++)
				renderer.onDrawFrame(GL);
		} else {
			BitmapSurfaceView bitmapView = (BitmapSurfaceView) view;
			SurfaceHolder holder = bitmapView.getHolder();
			// The same order for the bitmap view, with pixel format 0.
			bitmapView.surfaceCreated(holder);
			bitmapView.surfaceChanged(holder, 0, w, h);
			for (int i = 0; i < n; i++)
				bitmapView.onDrawFrame();
		}
		// Runs whatever the frames posted to the main thread.
		idle();
	}

	@SuppressWarnings("unchecked")
	public static <T> T find(View v, Class<T> type) {
		// Depth-first in child order, the given view included, so the first match in that order
		// wins.
		if (type.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	static void print(View v, String indent) {
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		out.println(indent + v.getClass().getName() + " " + v.getWidth() + "x" + v.getHeight()
				+ (v.getVisibility() == View.VISIBLE ? "" : " (hidden)") + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
