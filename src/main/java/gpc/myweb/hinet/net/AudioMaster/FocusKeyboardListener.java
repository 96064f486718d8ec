/*
 * Opens the soft keyboard whenever a watched view gains focus, first forcing it with
 * toggleSoftInput and then asking for it on that view; losing focus does nothing.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class FocusKeyboardListener implements View.OnFocusChangeListener {
	
	final MainService service;
	
	FocusKeyboardListener(MainService service) {
		this.service = service;
	}
	
	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			service.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			service.inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
