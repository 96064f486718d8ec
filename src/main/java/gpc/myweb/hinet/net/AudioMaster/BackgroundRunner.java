package gpc.myweb.hinet.net.AudioMaster;

/**
 * Runs MainService.recordLoop on its own thread rather than the caller's.
 */
final class BackgroundRunner extends Thread {
	
	final MainService service;
	
	BackgroundRunner(MainService service) {
		super();
		this.service = service;
	}

	@Override
	public final void run() {
		MainService.recordLoop(service);
	}
}
