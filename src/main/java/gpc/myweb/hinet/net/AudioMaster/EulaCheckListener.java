/*
 * Keeps the EULA accept button enabled exactly while the agree checkbox is checked, reading the
 * checkbox itself instead of the isChecked argument.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.widget.CompoundButton;

final class EulaCheckListener implements CompoundButton.OnCheckedChangeListener {
	final EULA eula;
	
	EulaCheckListener(EULA eula) {
		this.eula = eula;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(eula.agreeCheckBox.isChecked()) {
			eula.acceptButton.setEnabled(true);
		} else {
			eula.acceptButton.setEnabled(false);
		}
	}
}
