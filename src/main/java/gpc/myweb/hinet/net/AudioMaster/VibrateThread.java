/*
 * Waits 33 ms on its own thread and then vibrates for 33 ms; any exception along the way is only
 * printed.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.Context;
import android.os.Vibrator;

final class VibrateThread extends Thread {
	
	final MainService service;
	
	VibrateThread(MainService service) {
		super();
		this.service = service;
	}
	
	@Override
	public final void run() {
		try {
			sleep(33);
			((Vibrator)service.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(33);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
