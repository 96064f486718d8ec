/*
 * Dialog button handler that calls MainService.clearActive on its service for any button it is
 * attached to.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
	
	final MainService service;
	
	ConfirmClickListener(MainService service) {
		this.service = service;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MainService.clearActive(service);
	}
}
