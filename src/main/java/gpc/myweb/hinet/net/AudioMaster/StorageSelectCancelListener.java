/*
 * When the storage dialog is cancelled, it dismisses the dialog and finishes StorageSelect without
 * saving a path.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.DialogInterface;

final class StorageSelectCancelListener implements DialogInterface.OnCancelListener {
	final StorageSelect activity;
	
	StorageSelectCancelListener(StorageSelect activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		activity.finish();
	}
}
