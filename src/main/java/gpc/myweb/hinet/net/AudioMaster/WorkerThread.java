/*
 * Runs MainActivity.startBilling on its own thread so that billing setup does not block the
 * caller.
 */
package gpc.myweb.hinet.net.AudioMaster;

final class WorkerThread extends Thread {
	final MainActivity activity;

	WorkerThread(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.startBilling();
	}
}
