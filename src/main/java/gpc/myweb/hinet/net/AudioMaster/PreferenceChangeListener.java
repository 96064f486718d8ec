/*
 * Passes the preference's new value, cast to String, to MainActivity.updateRecordFormat and
 * returns true so that the preference stores the change.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.preference.Preference;

final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
	final MainActivity activity;
	
	PreferenceChangeListener(MainActivity activity) {
		this.activity = activity;
	} //ctor
	
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		activity.updateRecordFormat((String)newValue);
		return true;
	} //onPreferenceChange
}
