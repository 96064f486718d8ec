/*
 * Watches the phone's call state and goes through the service's record-button click handler to
 * pause playback when a call rings or goes off-hook, then resume it once the line is idle again.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public final class CallStateListener extends PhoneStateListener 
{
    final MainService service;

    public CallStateListener(MainService service)
    {
        super();
        this.service = service;
    }

    @Override
    public final void onCallStateChanged(int state, String incomingNumber)
    {
        super.onCallStateChanged(state, incomingNumber);
        if (state == TelephonyManager.CALL_STATE_IDLE)
        {
            // Resumes on idle only if this listener paused playback, which pausedByCall marks.
            if (service.pausedByCall && service.playing && service.paused)
                service.clickListener.onClick(service.btnRecord);
            // Cleared on every idle report, so a pause the user makes later is not undone when the
            // next call ends.
            service.pausedByCall = false;
        } else
        if (service.playing && !service.paused)
        {
            service.clickListener.onClick(service.btnRecord);
            service.pausedByCall = true;
        }
    }

}
