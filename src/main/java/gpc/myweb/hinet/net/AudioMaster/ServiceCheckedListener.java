/*
 * Receives checked-state changes from compound buttons and keeps the service, but its callback
 * body is empty, so a toggle changes nothing here.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.widget.CompoundButton;

final class ServiceCheckedListener implements CompoundButton.OnCheckedChangeListener
{

    final MainService service;

    ServiceCheckedListener(MainService service)
    {
        super();
        this.service = service;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
    }
    	 
}
