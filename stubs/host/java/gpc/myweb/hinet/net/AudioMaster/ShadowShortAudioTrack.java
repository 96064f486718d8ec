// Stands in for the device's AudioTrack taking 16-bit PCM as short[] (Robolectric's ShadowAudioTrack takes only bytes): the shorts go on as little-endian bytes.
package gpc.myweb.hinet.net.AudioMaster;

import android.media.AudioTrack;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowShortAudioTrack extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		byte[] bytes = new byte[size * 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data, offset, size);
		return native_write_byte(bytes, 0, bytes.length, format, blocking) / 2;
	}
}
