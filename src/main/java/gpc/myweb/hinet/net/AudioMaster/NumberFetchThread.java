/*
 * Background thread that checks the license and runs the blocking NumberChecker.loadNumber with
 * that result. It then posts message 8 so the activity's handler can dismiss the progress dialog.
 */
package gpc.myweb.hinet.net.AudioMaster;

import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;

final class NumberFetchThread extends Thread {
	final MainActivity activity;

	NumberFetchThread(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			NumberChecker checker = new NumberChecker();
			boolean licensed = AudioFileUtils.checkLicense(activity.context);
			checker.loadNumber(activity.context, licensed);
			activity.handler.sendEmptyMessage(8);
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // run
}
