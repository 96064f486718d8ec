package gpc.myweb.hinet.net.AudioMaster;

/**
 * Runs MainService.recordLoop on its own thread rather than the caller's.
 */
final class RecordThread extends Thread {
	
	final MainService service;
	
	RecordThread(MainService service) {
		super();
		this.service = service;
	}

	@Override
	public final void run() {
		MainService.recordLoop(service);
	}
}
