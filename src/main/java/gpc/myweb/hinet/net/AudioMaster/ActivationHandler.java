/*
 * Reacts to message 8, which NumberFetchThread posts when its fetch finishes. It dismisses the
 * activity's progress dialog, rechecks the license, and then either refreshes the purchase state
 * and shows a confirmation dialog or falls back to the buy dialog. Other message codes are
 * ignored, and any exception during handling is swallowed.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;

final class ActivationHandler extends Handler {
	final MainActivity activity;
	
	ActivationHandler(MainActivity activity) {
		this.activity = activity;
	} //ctor
	
	@Override
	public final void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case 8: {
				// A failed dismiss is ignored so that the license result is still shown.
				try {
					if(activity.progressDialog != null) {
						activity.progressDialog.dismiss();
					}
				} catch(Exception e) {
				}

				boolean licensed = AudioFileUtils.checkLicense(activity.context);
							
				if(licensed) {
					activity.updatePurchaseStatus();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.active_ok);
					builder.setCancelable(true);
					builder.setNegativeButton(R.string.ok, null);
					builder.setOnKeyListener(AudioFileUtils.keyListener);
					Dialog dialog = builder.create();
					dialog.show();
				} else {
					activity.showBuyDialog();
				}

				break;
			}
			
			}
		} catch(Exception e) {
		}
	} // handleMessage
}
