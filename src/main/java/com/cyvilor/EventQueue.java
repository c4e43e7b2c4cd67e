/*
 * Holds two static queues of callbacks. Native callbacks wait until some caller runs
 * dispatchEvent, on that caller's thread. Pushing a main callback also posts a drain to the main
 * looper.
 */
package com.cyvilor;

import android.os.Handler;
import android.os.Looper;

public class EventQueue{
	static MessageQueue<NativeCallBack> eventQueue=new MessageQueue<NativeCallBack>();
	static MessageQueue<MainCallBack> eventMainQueue=new MessageQueue<MainCallBack>();
	
	public static void PushEvent(NativeCallBack ncb) {
		try {
			eventQueue.PushMessage(ncb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void PushEvent(MainCallBack mcb) {
		try {
			eventMainQueue.PushMessage(mcb);
			// Each push posts its own drain, and an earlier drain may already have emptied the
			// queue, so later runnables can find nothing left.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					dispatchMainEvent();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Runs on the main thread: the main queue's events, in the order they were pushed.
	static void dispatchMainEvent() {
		try {
			while(!eventMainQueue.isEmpty()) {
				eventMainQueue.PopMessage().MainRun();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void dispatchEvent() {
		try {
			// An exception stops the loop, and the rest of the events wait for the next call.
			while(!eventQueue.isEmpty()) {
				NativeCallBack ncb=eventQueue.PopMessage();
				ncb.NativeRun();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public interface MainCallBack {
		public void MainRun();
	};
	
	public interface NativeCallBack {
		public void NativeRun();
	};
}
