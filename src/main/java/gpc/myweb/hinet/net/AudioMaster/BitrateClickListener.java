/*
 * Turns a choice in the MP3 bitrate dialog into a conversion job: the chosen row indexes the
 * R.array.mp3_bitrate_value string array, and the parsed number goes to MainService.startConvert
 * with the tracks.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.DialogInterface;

final class BitrateClickListener implements DialogInterface.OnClickListener {
	
	final MainService service;
	private final SongInfo[] tracks;
	
	BitrateClickListener(MainService service, SongInfo[] tracks) {
		this.service = service;
		this.tracks = tracks;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		String[] bitrates = service.context.getResources().getStringArray(R.array.mp3_bitrate_value);
		int bitrate = Integer.valueOf(bitrates[which]);// 0 为 VBR 可变比特率
		MainService.startConvert(service, tracks, bitrate);
	}
}
