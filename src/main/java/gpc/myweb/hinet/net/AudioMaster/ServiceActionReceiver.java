/*
 * Turns broadcasts into the same actions as the panel buttons. The custom Show1 to Show4 actions,
 * the noisy-audio broadcast and the Show action mostly become clicks on the service's click
 * listener, gated by the active, playing, armed and converting flags. SCO and screen broadcasts
 * update service fields, and a headset plug changes nothing.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ServiceActionReceiver extends BroadcastReceiver
{

    final MainService service;

    ServiceActionReceiver(MainService service)
    {
        super();
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Previous, like Next below, fires only while playing or when the service is neither
        // active nor armed; an active session that is not playing, or an armed one, blocks it.
        if(action.equals("gpc.myweb.hinet.net.AudioMaster.Show1"))
        {
                if(!service.active || service.playing)
                        if(service.active || !service.armed)
                                service.clickListener.onClick(service.btnPrev);
        } else
        if(action.equals("gpc.myweb.hinet.net.AudioMaster.Show2"))
        {
                // With rec_switch set and nothing playing, an active or armed session gets an
                // Eject press and an idle one gets a Record press; during playback the broadcast
                // does nothing. Without the extra it is a plain Record press.
                if(intent.getBooleanExtra("rec_switch", false))
                {
                        if(!service.playing)
                                if(service.active && !service.playing || !service.active && service.armed)
                                        service.clickListener.onClick(service.btnEject);
                                else
                                        service.clickListener.onClick(service.btnRecord);
                } else
                {
                        service.clickListener.onClick(service.btnRecord);
                }
        } else
        if(action.equals("gpc.myweb.hinet.net.AudioMaster.Show3"))
        {
                service.clickListener.onClick(service.btnRecord);
        } else
        if(action.equals("gpc.myweb.hinet.net.AudioMaster.Show4"))
        {
                if(!service.active || service.playing)
                        if(service.active || !service.armed)
                                service.clickListener.onClick(service.btnNext);
        } else
        if(action.equals("android.media.SCO_AUDIO_STATE_CHANGED") || action.equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED"))
        {
                // The value -1 is stored when the broadcast lacks the state extra.
                service.scoState = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
        } else
        if(action.equals("android.media.AUDIO_BECOMING_NOISY"))
        {
                // Record is pressed only for active, unpaused playback, and the Record toggle then
                // pauses a playing track.
                if(!service.active || !service.playing || service.paused)
                        ;
                else
                        service.clickListener.onClick(service.btnRecord);
        } else
        if(action.equals("android.intent.action.HEADSET_PLUG"))
        {
                return;
        } else
        if(action.equals("gpc.myweb.hinet.net.AudioMaster.Show"))
        {
                // During a conversion the Show action offers to abort instead of opening the
                // overlay; while playing, list mode is turned off after the overlay opens.
                if(service.converting)
                {
                        service.showAbortDialog();
                } else
                {
                        service.showOverlay();
                        if(service.playing)
                                service.setListMode(false);
                }
        } else
        if(action.equals("android.intent.action.SCREEN_OFF"))
        {
                service.screenOff = true;
                // Screen off stops the visualizer unless a conversion is running, and screen on
                // reapplies the current list mode so the service redraws for it.
                if(!service.converting && service.visualizer != null)
                        service.visualizer.stop();
        } else
        if(action.equals("android.intent.action.SCREEN_ON"))
        {
                service.screenOff = false;
                if(!service.converting)
                        service.setListMode(service.listMode);
        }
    }
}
