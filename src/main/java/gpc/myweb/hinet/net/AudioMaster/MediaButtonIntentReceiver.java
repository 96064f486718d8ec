/*
 * Forwards media-button presses to MainService's static handler as message 888, with the key code
 * in arg1. It acts only on ACTION_DOWN, so each press is sent once.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context , Intent intent) {
        if( Intent.ACTION_MEDIA_BUTTON.equals( intent.getAction() ))  {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null 
            		|| keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return;
            try{
            	Handler handler = MainService.serviceHandler;
	        	if( handler != null )
	        		handler.sendMessage(handler.obtainMessage( 888,
	        										   keyEvent.getKeyCode() , 0 ));
	            // abortBroadcast stops lower-priority receivers of the ordered broadcast. It runs
	            // even when the handler is null, and any exception here is ignored.
	            abortBroadcast();
            }catch(Exception ex){                
        	}
        }
    }
}
