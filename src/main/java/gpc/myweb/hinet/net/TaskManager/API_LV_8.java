/*
 * Thin wrappers over AudioManager that start and stop Bluetooth SCO audio and route media button
 * events to MediaButtonIntentReceiver.
 */
package gpc.myweb.hinet.net.TaskManager;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

import gpc.myweb.hinet.net.AudioMaster.MediaButtonIntentReceiver;

public class API_LV_8 {
	public void startBluetoothSco(AudioManager audioManager) {
		audioManager.startBluetoothSco();
	}

	public void stopBluetoothSco(AudioManager audioManager) {
		audioManager.stopBluetoothSco();
	}

	/**
	 * Register and unregister build an identical ComponentName for MediaButtonIntentReceiver, so
	 * unregistering removes exactly what registering added.
	 */
	public void registerMediaButtonEventReceiver(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.registerMediaButtonEventReceiver(new ComponentName(context, MediaButtonIntentReceiver.class));
	}

	public void unregisterMediaButtonEventReceiver(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.unregisterMediaButtonEventReceiver(new ComponentName(context,
				MediaButtonIntentReceiver.class));
	}
}
