/*
 * Sends touches and keys to the game view and the activity and reads the engine's log. Events are
 * queued and reach the engine only at the next frame, with coordinates scaled from screen to
 * content size.
 */
package com.cyvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cyvilor.activity.CyvilorActivity;
import com.cyvilor.graphic.NativeGLSurfaceView;
import com.cyvilor.start.Launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Touch and keys reach the engine as events, in order, before the next frame. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
	@After
	public void restoreContentSize() {
		ApplicationProperty.iContentsWidth = ApplicationProperty.iScreenWidth;
		ApplicationProperty.iContentsHeight = ApplicationProperty.iScreenHeight;
	}

	/**
	 * Takes x,y pairs, one per pointer, and gives the pointers ids 0, 1 and so on; for example,
	 * four floats make two pointers.
	 */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Keeps only the argument lists of nativeHandleEvent calls, such as "(23, 50, 100, 50, 100)".
	 */
	List<String> events(int mark) {
		List<String> found = new ArrayList<String>();
		for (String call : Engine.since(mark))
			if (call.startsWith("nativeHandleEvent"))
				found.add(call.substring("nativeHandleEvent".length()));
		return found;
	}

	@Test
	public void touchesAndKeysBecomeEngineEventsInContentCoordinates() throws Exception {
		CyvilorActivity activity = Launcher.launch().get();
		// One frame first, so the surface is running before input arrives.
		Launcher.frames(activity, 1);
		View game = Launcher.find(activity.getWindow().getDecorView(), NativeGLSurfaceView.class);
		ApplicationProperty.iContentsWidth = ApplicationProperty.iScreenWidth / 2;
		// Half the width and twice the height: screen x 100 becomes 50, and y 50 becomes 100.
		ApplicationProperty.iContentsHeight = ApplicationProperty.iScreenHeight * 2;
		int mark = Engine.mark();

		game.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 50));
		game.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 60, 40, 10));
		game.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 120, 60));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		// KEYCODE_A is not consumed, while back and menu are.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// Nothing reaches the engine before the next frame.
		assertTrue(events(mark).isEmpty());

		Launcher.frames(activity, 1);
		// Each entry is a code, then the scaled position, then the previous one. The move gives
		// 60,120 after 50,100; the second pointer's 40,10 becomes 20,20 with no earlier position,
		// so 0,0. Only back produces a key event.
		assertEquals(Arrays.asList("(23, 50, 100, 50, 100)", "(26, 60, 120, 50, 100)", "(26, 20, 20, 0, 0)",
				"(24, 60, 120, 60, 120)", "(2, -22, 0, 0, 0)"), events(mark));
	}
}
