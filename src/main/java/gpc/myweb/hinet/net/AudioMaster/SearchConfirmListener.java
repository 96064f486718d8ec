/*
 * Applies the text typed in the search dialog as the list filter when the confirm button is
 * pressed, then reloads the adapter and redraws the controls.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;

final class SearchConfirmListener implements DialogInterface.OnClickListener {
	 private final EditText searchText;

	 final ControlClickListener controlListener;

	  SearchConfirmListener(ControlClickListener controlListener,EditText searchText)
    {
        super();
        this.controlListener = controlListener;
        this.searchText=searchText;
    }
	  @Override
	  public final void onClick(DialogInterface dialog, int whichButton) {
		// Get the EditText and its Editable
		Editable value = searchText.getText();
		if(value!=null){
			String target = value.toString();
			// Empty input leaves the current filter untouched, and the dialog still closes, so
			// confirming an empty field changes nothing.
			if(target.length()>0)
			{
				controlListener.service.listAdapter.filterText = searchText.getText().toString();
				controlListener.service.listAdapter.loadItems();
				controlListener.service.updateControls();
			}
		}

	}

	
}
