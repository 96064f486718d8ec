/*
 * Restarts MainService from any broadcast it receives, passing from_boot = true. It does so only
 * when the stored preferences need_restart and auto_restart are both true, and either one missing
 * counts as false.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TaskReceiver extends BroadcastReceiver {
	boolean restarting=false;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean needRestart = prefs.getBoolean("need_restart", false);
		boolean autoRestart = prefs.getBoolean("auto_restart", false);
		if(needRestart && autoRestart){
			Intent newIntent = new Intent(context, MainService.class);
			newIntent.putExtra("from_boot", true);
			context.startService(newIntent);
		}

	}

}
