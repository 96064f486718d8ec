/*
 * Checked exception for audio failures, with or without a message.
 */
package gpc.myweb.hinet.net.AudioMaster.errors;

public final class AudioException extends Exception {
	public AudioException() {
		super();
	}

	public AudioException(String message) {
		super(message);
	}
}
