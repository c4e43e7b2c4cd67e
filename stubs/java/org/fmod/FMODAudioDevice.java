// Stand-in for FMOD's Android audio device (the audio library is not here): it only keeps the
// state that the app's lifecycle gives it; no sound is played.
package org.fmod;

import android.app.Activity;
import android.util.Log;

public class FMODAudioDevice {
	public String state = "created";

	public void start() { set("started"); }
	public void stop() { set("stopped"); }
	public void pause(Activity activity) { set("paused"); }
	public void resume(Activity activity) { set("resumed"); }

	void set(String s) {
		state = s;
		Log.i("FMODAudioDevice", s);
	}
}
