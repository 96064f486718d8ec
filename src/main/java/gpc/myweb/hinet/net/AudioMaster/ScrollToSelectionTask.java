/*
 * Scrolls the list to lastPlayedIndex once and then resets it to -1, so later runs do nothing
 * until it is set again.
 */
package gpc.myweb.hinet.net.AudioMaster;

final class ScrollToSelectionTask implements Runnable {
	
	final MainService service;
	
	ScrollToSelectionTask(MainService service) {
		this.service = service;
	}
	
	@Override
	public final void run() {
		if (service.lastPlayedIndex != -1) {
			service.listView.setSelection(service.lastPlayedIndex);
			service.lastPlayedIndex = -1;
		}
	}
}
