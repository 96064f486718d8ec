/*
 * Handles the storage dialog. An item click saves that entry of dirPaths as working_path, while
 * the positive button keeps the stored path. The activity then finishes, and Loader starts as a
 * new task when the dialog came from the EULA flow.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class StorageSelectClickListener implements DialogInterface.OnClickListener {
	final StorageSelect activity;
	
	StorageSelectClickListener(StorageSelect activity) {
		this.activity = activity;
	} //ctor
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Item clicks pass a zero-or-greater index, while BUTTON_POSITIVE is negative, so the two
		// cannot collide.
		if(which != DialogInterface.BUTTON_POSITIVE) {
			activity.selectedIndex = which;
			activity.workingPath = (String) activity.dirPaths.get(activity.selectedIndex);

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.context).edit();
			editor.putString("working_path", activity.workingPath);
			editor.commit();
		}
		
		dialog.dismiss();
		activity.finish();
		
		if(activity.fromEula) {
			Intent intent = new Intent();
			intent.setClass(activity.context, Loader.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}
}
