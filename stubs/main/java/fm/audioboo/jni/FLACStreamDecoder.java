// Stands in for the native FLAC decoder of fm.audioboo.jni, replaced by the pure-Java jflac codec.
package fm.audioboo.jni;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jflac.ChannelData;
import org.jflac.FLACDecoder;
import org.jflac.frame.Frame;
import org.jflac.io.RandomFileInputStream;
import org.jflac.metadata.StreamInfo;

/**
 * Decodes a FLAC file with jflac, one frame at a time, into interleaved 16-bit little-endian PCM,
 * shifting any other bit depth to 16. read copies only whole sample frames into the buffer,
 * starting at index 0, and returns -1 when it copied nothing; a file that is not FLAC makes the
 * constructor throw IllegalArgumentException.
 */
public class FLACStreamDecoder {
	private RandomFileInputStream input;
	private FLACDecoder decoder;
	private StreamInfo info;
	// Decoded 16-bit little-endian PCM not yet handed out by read().
	private byte[] pending = new byte[0];
	private int pendingPos = 0;
	private boolean ended = false;

	public FLACStreamDecoder(String path) {
		try {
			input = new RandomFileInputStream(path);
			decoder = new FLACDecoder(input);
			decoder.readMetadata();
			info = decoder.getStreamInfo();
		} catch (IOException e) {
			info = null;
		}
		if (info == null) {
			release();
			throw new IllegalArgumentException("Not a FLAC file: " + path);
		}
	}

	public int sampleRate() {
		return info.getSampleRate();
	}

	public int channels() {
		return info.getChannels();
	}

	public int bitsPerSample() {
		return info.getBitsPerSample();
	}

	public long totalSamples() {
		return info.getTotalSamples();
	}

	public int minBufferSize() {
		return info.getMaxBlockSize() * info.getChannels() * 2;
	}

	public void seekTo(int sample) {
		pending = new byte[0];
		pendingPos = 0;
		ended = false;
		try {
			long frameStart = decoder.seek(sample);
			// seek lands on the start of the frame holding the sample; drop the samples before it.
			if (fillFrame()) pendingPos = Math.min(pending.length, (int) Math.max(0, sample - frameStart) * info.getChannels() * 2);
		} catch (IOException | IllegalArgumentException e) {
			ended = true;
		}
	}

	public int read(ByteBuffer buffer, int bytes) {
		int frameBytes = info.getChannels() * 2;
		int count = 0;
		while (count + frameBytes <= bytes) {
			if (pendingPos >= pending.length && !fillFrame()) break;
			int n = Math.min(pending.length - pendingPos, (bytes - count) / frameBytes * frameBytes);
			for (int i = 0; i < n; i++) buffer.put(count + i, pending[pendingPos + i]);
			pendingPos += n;
			count += n;
		}
		return count > 0 ? count : -1;
	}

	// Decodes the next frame into pending as interleaved 16-bit little-endian samples.
	private boolean fillFrame() {
		if (ended) return false;
		Frame frame;
		try {
			frame = decoder.readNextFrame();
		} catch (IOException e) {
			frame = null;
		}
		if (frame == null) {
			ended = true;
			return false;
		}
		int channels = info.getChannels();
		int blockSize = frame.header.blockSize;
		int shift = info.getBitsPerSample() - 16;
		byte[] out = new byte[blockSize * channels * 2];
		ChannelData[] data = decoder.getChannelData();
		int k = 0;
		for (int i = 0; i < blockSize; i++) {
			for (int c = 0; c < channels; c++) {
				int s = data[c].getOutput()[i];
				s = shift >= 0 ? s >> shift : s << -shift;
				out[k++] = (byte) s;
				out[k++] = (byte) (s >> 8);
			}
		}
		pending = out;
		pendingPos = 0;
		return true;
	}

	public void release() {
		try {
			if (input != null) input.close();
		} catch (IOException e) {
		}
		input = null;
	}
}
