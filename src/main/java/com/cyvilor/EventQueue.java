package com.cyvilor;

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
	}
	
	public static void dispatchEvent() {
		try {
			// If a callback throws, the loop stops. The remaining events stay queued until the
			// next dispatchEvent call.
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
