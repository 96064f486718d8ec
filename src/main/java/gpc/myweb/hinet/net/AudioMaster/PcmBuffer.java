/*
 * Collects up to capacity samples as ints, taking every stride-th sample from shorts or from
 * 16-bit little-endian byte pairs. The array is allocated on the first write after a nonzero
 * setCapacity. Samples beyond capacity are dropped, and drain resets the position and returns the
 * same array.
 */
package gpc.myweb.hinet.net.AudioMaster;

public final class PcmBuffer {
	private int stride = 1;
	private int capacity = 0;
	private int[] buffer = null;
	private int position = 0;
	
	public PcmBuffer(int stride) {
		this.stride = stride;
	} //ctor

	public final void setCapacity(int capacity) {
		this.capacity = capacity;
	}
	
	public final void writeShorts(short[] samples) {
		int i = 0;

		if(buffer == null) {
			if(capacity == 0) {
				return;
			} else {
				buffer = new int[capacity];
				position = 0;
			}
		}

		if(position < capacity) {
			for(i = 0; i < samples.length; i += (stride)) {
				buffer[position++] = samples[i];

				if(position >= capacity) {
					return;
				}
			}
		}
	}
	
	public final void writeBytes(byte[] bytes) {
		int i = 0;

		if(buffer == null) {
			if(capacity == 0) {
				return;
			} else {
				buffer = new int[capacity];
				position = 0;
			}
		}

		if(position < capacity) {
			// For example, stride 2 steps 4 bytes and reads pairs at offsets 0, 4 and 8.
			for(i = 0; i < bytes.length; i += (stride * 2)) {
				int lsb = bytes[i] & 0xff;
				// The msb keeps its sign: 0x34, 0x12 gives 0x1234, while 0xFF, 0xFF gives -1.
				int msb = bytes[i + 1] << 8;
				
				buffer[position++] = lsb | msb;

				if(position >= capacity) {
					return;
				}
			}
		}
	}
	
	public final int[] drain() {
		position = 0;
		return buffer;
	}
}
