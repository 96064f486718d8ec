/*
 * Accept button handler for the EULA screen. It stores eula_value as 1 in default preferences with
 * a synchronous commit, then asks the EULA activity to finish and move on to storage selection.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

final class EulaAcceptListener implements View.OnClickListener {
	final EULA eula;
	
	EulaAcceptListener(EULA eula) {
		this.eula = eula;
	}
	
	@Override
	public final void onClick(View v) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(eula.context).edit();
		editor.putInt("eula_value", 1);
		editor.commit();
		eula.finishAndSelectStorage();
	}
}
