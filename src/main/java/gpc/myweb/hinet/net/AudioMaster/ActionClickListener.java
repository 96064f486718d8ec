/*
 * Relays a click to the service's own click listener as though its record button had been pressed,
 * but only when the service is not playing, armed or active.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.view.View;

final class ActionClickListener implements android.view.View.OnClickListener
{
    final AudioListAdapter adapter;

    ActionClickListener(AudioListAdapter adapter)
    {
        super();
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view)
    {
        if (!adapter.service.playing && !adapter.service.armed && !adapter.service.active)
            adapter.service.clickListener.onClick(adapter.service.btnRecord);
    }
}
