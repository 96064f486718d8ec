/*
 * Selects the list's last row, or the row before it when biggerLayout is set, and clamps at row 0
 * for short lists.
 */
package gpc.myweb.hinet.net.AudioMaster;

final class ScrollToEndTask implements Runnable {
	
	final MainService service;
	
	ScrollToEndTask(MainService service) {
		this.service = service;
	}
	
	@Override
	public final void run() {
		int index = service.listAdapter.getCount() - 1;
		if (service.biggerLayout) index--;
		if (index < 0) index = 0;
		service.listView.setSelection(index);
	}
}
