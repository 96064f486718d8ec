// Stands in for the native FLAC encoder of fm.audioboo.jni, replaced by the pure-Java javaflacencoder.
package fm.audioboo.jni;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.sourceforge.javaflacencoder.EncodingConfiguration;
import net.sourceforge.javaflacencoder.FLACEncoder;
import net.sourceforge.javaflacencoder.FLACFileOutputStream;
import net.sourceforge.javaflacencoder.StreamConfiguration;

/**
 * Encodes interleaved 16-bit little-endian PCM to a FLAC file with javaflacencoder; write encodes
 * only full blocks, and release encodes the remainder and closes the file.
 */
public class FLACStreamEncoder {
	private final FLACEncoder encoder = new FLACEncoder();
	private FLACFileOutputStream output;
	private final int channels;

	public FLACStreamEncoder(String path, int sampleRate, int channels, int bitsPerSample) {
		this.channels = channels;
		StreamConfiguration config = new StreamConfiguration();
		config.setChannelCount(channels);
		config.setSampleRate(sampleRate);
		config.setBitsPerSample(bitsPerSample);
		encoder.setStreamConfiguration(config);
		encoder.setEncodingConfiguration(new EncodingConfiguration());
		try {
			output = new FLACFileOutputStream(path);
			encoder.setOutputStream(output);
			encoder.openFLACStream();
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot write " + path, e);
		}
	}

	// Takes interleaved 16-bit little-endian samples from the first bytes of the buffer.
	public void write(ByteBuffer buffer, int bytes) {
		int frames = bytes / (2 * channels);
		int[] samples = new int[frames * channels];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (buffer.get(2 * i) & 0xff) | (buffer.get(2 * i + 1) << 8);
		encoder.addSamples(samples, frames);
		try {
			encoder.encodeSamples(encoder.fullBlockSamplesAvailableToEncode(), false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void release() {
		if (output == null) return;
		try {
			encoder.encodeSamples(encoder.samplesAvailableToEncode(), true);
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		output = null;
	}
}
