/*
 * Seek bar listener holding a MainService reference. All three callbacks have empty bodies, so
 * seek bar changes trigger nothing through this class.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final MainService service;
	
	SeekBarListener(MainService service) {
		this.service = service;
	} //ctor

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {		
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
