/*
 * Any dialog button press becomes a list-mode button click, which the control listener handles by
 * opening MainActivity and hiding the overlay.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.DialogInterface;

final class ServiceDialogClickListener implements DialogInterface.OnClickListener
{

    final MainService service;

    ServiceDialogClickListener(MainService service)
    {
        super();
        this.service = service;
    }

    @Override
	public final void onClick(DialogInterface dialog, int which)
    {
        
    	service.clickListener.onClick(service.btnListMode);
        
    }
}
