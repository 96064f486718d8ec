/*
 * Hides the soft keyboard when Enter is pressed in the search field, reaching the input method
 * manager through the service context.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class EnterKeyHideListener implements View.OnKeyListener {
	 private final EditText searchText;

	 final ControlClickListener controlListener;

	  EnterKeyHideListener(ControlClickListener controlListener,EditText searchText)
    {
        super();
        this.controlListener = controlListener;
        this.searchText=searchText;
    }
      @Override
	public final boolean onKey (View v, int keyCode, KeyEvent event) 
	  {
	    // Only the key code is tested, so the hide runs for both the down and the up event of
	    // Enter.
	    if (keyCode == KeyEvent.KEYCODE_ENTER) 
	    {
	      InputMethodManager imm = (InputMethodManager)controlListener.service.context.
				getSystemService(Context.INPUT_METHOD_SERVICE);
	      imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	    }
	    // Returning false never consumes the key, so the field's own handling of it still runs.
	    return false;
	  }
}
