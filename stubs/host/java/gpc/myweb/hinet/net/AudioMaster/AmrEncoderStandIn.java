// Stands in for the device's AMR-NB encoder, a platform codec that Robolectric lacks: registered with
// Robolectric's MediaCodec, it turns each 320-byte block (20 ms of 8 kHz PCM) into one 32-byte frame of
// 12.2 kbit/s, its mode header and 31 zero bytes: the framing and size of AMR, not the sound.
package gpc.myweb.hinet.net.AudioMaster;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class AmrEncoderStandIn {
	static final String NAME = "stand-in.amrnb.encoder";

	/** Registers the encoder for the running test (Robolectric forgets codecs between tests). */
	public static void register() {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AMR_NB);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
						.setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build())
				.build());
		ShadowMediaCodec.addEncoder(NAME, new ShadowMediaCodec.CodecConfig(320, 32, (in, out) -> {
			if (!in.hasRemaining()) return;
			in.position(in.limit());
			out.put((byte) 0x3C).put(new byte[31]);
		}));
	}
}
