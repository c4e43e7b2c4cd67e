/*
 * Checks that engine-bound events run in push order when dispatched, and that a throwing one ends
 * only that dispatch. Main-thread events pushed from another thread run in order, on the main
 * looper, once it idles.
 */
package com.cyvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.cyvilor.start.Launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The queues that carry events to the engine (before each frame) and to the main thread. */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
	/**
	 * Each event records its name here when it runs.
	 */
	final List<String> ran = new ArrayList<String>();

	@Before
	public void drain() {
		// Clears events left queued by earlier tests.
		EventQueue.dispatchEvent();
	}

	EventQueue.NativeCallBack event(final String name) {
		return new EventQueue.NativeCallBack() {
			public void NativeRun() {
				ran.add(name);
			}
		};
	}

	@Test
	public void engineEventsRunInOrderAndAThrowingOneLeavesTheRestQueued() {
		EventQueue.PushEvent(event("a"));
		EventQueue.PushEvent(new EventQueue.NativeCallBack() {
			public void NativeRun() {
				throw new IllegalStateException("engine failed");
			}
		});
		EventQueue.PushEvent(event("b"));
		EventQueue.PushEvent(event("c"));

		// The throw stops this pass after "a" without escaping dispatchEvent, and "b" and "c" stay
		// queued.
		EventQueue.dispatchEvent();
		assertEquals(Arrays.asList("a"), ran);
		assertFalse(EventQueue.eventQueue.isEmpty());

		// The next pass runs "b" and "c" but not the thrower again, so it was taken off the queue
		// before it ran.
		EventQueue.dispatchEvent();
		assertEquals(Arrays.asList("a", "b", "c"), ran);
		assertTrue(EventQueue.eventQueue.isEmpty());
	}

	@Test
	public void mainEventsRunInOrderOnTheMainThread() throws Exception {
		final List<Thread> threads = new ArrayList<Thread>();
		Thread engine = new Thread() {
			public void run() {
				for (final String name : new String[] { "x", "y" })
					EventQueue.PushEvent(new EventQueue.MainCallBack() {
						public void MainRun() {
							ran.add(name);
							threads.add(Thread.currentThread());
						}
					});
			}
		};
		engine.start();
		engine.join();
		// Pushing from another thread runs nothing right away.
		assertTrue(ran.isEmpty());

		Launcher.idle();
		assertEquals(Arrays.asList("x", "y"), ran);
		assertEquals(Arrays.asList(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread()), threads);
	}
}
