/*
 * Dispatches clicks on MainActivity's preferences by comparing the clicked object with the
 * activity's fields. The clear entries delete played-list files under MyApplication.dataDir. The
 * other entries open storage selection, the EULA, the changelog or a store search, or start a
 * restore. It returns true for every preference, marking each click as handled.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.Toast;

import java.io.File;

import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;

final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
	final MainActivity activity;
	
	PreferenceClickListener(MainActivity activity) {
		this.activity = activity;
	} //ctor

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		if(preference == activity.clearPlayedPref) {
			new File(MyApplication.dataDir + "/my_played_list").delete();
			Toast.makeText(activity.context, R.string.clear_ok, Toast.LENGTH_SHORT).show();
		} else if(preference == activity.clearPlayCountsPref) {
			// Play counts are kept in two files and both are deleted. The toast shows whether or
			// not the deletes succeeded.
			new File(MyApplication.dataDir + "/my_played_list2").delete();
			
			new File(MyApplication.dataDir + "/my_played_list3").delete();
			
			Toast.makeText(activity.context, R.string.clear_ok, Toast.LENGTH_SHORT).show();
		} else if(preference == activity.workingPathPref) {
			Intent intent = new Intent();
			intent.setClass(activity.context, StorageSelect.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} else if(preference == activity.whatsNewPref) {
			try {
				AudioFileUtils.showMessage(activity.context, activity.changelog);
			} catch (Exception e) {
			}
		} else if(preference == activity.aboutPref) {
			Intent intent = new Intent();
			intent.setClass(activity.context, EULA.class);
			// The ignore extra set to true is passed to EULA on this path.
			intent.putExtra("ignore", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} else if(preference == activity.moreAppsPref) {
			// A failure to open the store link is swallowed.
			try {
				Uri uri = Uri.parse("market://search?q=pub:" + "ExampleDev");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			} catch (Exception e) {
			}
		} else if(preference == activity.restorePref) {
			activity.showRestoreProgress();
		}
		
		return true;
	} //onPreferenceClick
}
