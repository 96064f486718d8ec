package gpc.myweb.hinet.net.AudioMaster;

final class OpenTrackThread extends Thread {
	
	final MainService service;
	private final SongInfo track;
	
	OpenTrackThread(MainService service, SongInfo track) {
		super();
		this.service = service;
		this.track = track;
	}

	@Override
	public final void run() {
		// 0: wav, 1: mp3, 2: flac, 3: ape
		int fileType = 0;
		// Any unknown value falls back to 0, the WAV path.
		if (track.type.equals("wav")) fileType = 0;
		else if (track.type.equals("mp3")) fileType = 1;
		else if (track.type.equals("flac")) fileType = 2;
		else if (track.type.equals("ape")) fileType = 3;
		MainService.playbackLoop(service, track.path, fileType);
	}
}
