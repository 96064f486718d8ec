package gpc.myweb.hinet.net.AudioMaster;

import android.util.Log;

/**
 * Decodes an APE file on its own thread into a byte buffer, which readInto drains.
 */
public final class ApeDecodeThread extends Thread {
	/**
	 * Static, so a size grown after a too-small buffer carries over to later instances. The ring
	 * buffer is twice the chunk: 2621440 * 2 = 5242880.
	 */
	private static int readBufferSize = 2621440;
	private static int bufferCapacity = 5242880;
	long seekPosition = 0;
	String filePath="";

	// output buffer
	private byte ringBuffer[] = null;
	private int available = 0;
	private int readOffset = 0;

	// status
	private volatile boolean running = false;
	private volatile boolean stopRequested = false;
	private volatile boolean paused = false;
	private volatile boolean endOfFile = false;

	// input buffer
	private byte chunk[] = new byte[readBufferSize];

	public ApeDecodeThread(String filePath, long seek) {
		this.filePath=filePath;
		this.seekPosition=seek;
		// The file is opened and seeked here, before the thread starts. Seeking happens only for
		// positive offsets.
		Wrapper.loadAPE(filePath);
		if (seek > 0)
			Wrapper.setAPESeek(seek);
		this.ringBuffer = new byte[bufferCapacity];
	}


	/**
	 * Stop decoding thread and wait until stopped
	 */
	public final void stopDecoding() {
		stopRequested = true;
		// Polls every 20 ms until run() clears running and has closed the native decoder.
		while (running)
			try {
				Thread.sleep(20);
			} catch (final InterruptedException e) {
			}
	}

	/**
	 * Read unpacked bytes
	 * 
	 * @param target
	 *            Array to receive the data
	 * @param length
	 *            Maximum número of bytes to read
	 * @return Number of bytes copied, or error status
	 *         (-1: paused, -2: data not available yet, -3 internal error)
	 */
	public final int readInto(final byte[] target, final int length) {
		// Returns -1 while paused, -2 when nothing is buffered yet, and 0 only after end of file
		// with the buffer drained.
		if (paused)
			return -1;
		synchronized (ringBuffer) { // evitar problemas de sincronismo
			if (available == 0 ) {
				if(!endOfFile)
					return -2; // Need to wait
				else
					return 0;
			} else if (length >= available) {
				final int count = available;
				System.arraycopy(ringBuffer, readOffset, target, 0, available);
				// When everything has been read, the offset goes back to 0 so the next write
				// starts at the front.
				available = 0;
				readOffset = 0;
				return count;
			} else if (length < available) {
				System.arraycopy(ringBuffer, readOffset, target, 0, length);
				readOffset += length;
				available -= length;
				return length;
			} else { // Esofar no llego nunca :)
				return -3;
			}
		}
	}

	/**
	 * Pause reading
	 */
	public final void pauseReading() {
		paused = true;
	}

	/**
	 * Resume reading after pause
	 */
	public final void resumeReading() {
		paused = false;
	}

	/**
	 * Start decoding
	 */
	@Override
	public final void run() {
		running = true;
		Log.i("gpc", "APE start...");
		while (!stopRequested) {
			// esperar un cacho de cuando en cuando, para no comer todo el CPU
			if (available >= readBufferSize) {
				try {
					Thread.sleep(33);
				} catch (final InterruptedException e) {
				}
				continue;
			}
			// decodificar samples hasta llenar el buffer, o hasta el fin del
			// fichero
			int bytes_decoded = Wrapper.decodeAPE(chunk.length, chunk);
			
			if (bytes_decoded > 0 || bytes_decoded<-9) {
				synchronized (ringBuffer) {
					// A too-small buffer: both buffers are resized to the reported size, the data
					// already buffered is dropped, and the file is reopened at the original seek
					// position. Example: -3000000 gives a 3000000-byte chunk and a 6000000-byte
					// ring buffer.
					if(bytes_decoded<-9)
					{
						bytes_decoded = Math.abs(bytes_decoded);
						Log.w("gpc","buffer is not enought , re-create the buffer with "+bytes_decoded);
						readBufferSize = bytes_decoded;
						bufferCapacity = bytes_decoded * 2;
						chunk = new byte[readBufferSize];
						ringBuffer = new byte[bufferCapacity];
						readOffset = 0;
						available = 0;
						Wrapper.closeAPE();
						Wrapper.loadAPE(filePath);
						Wrapper.setAPESeek(seekPosition);
						continue;
					}
					// acomodar el buffer si es necesario
					if (readOffset + available + bytes_decoded >= bufferCapacity) {
						System.arraycopy(ringBuffer, readOffset, ringBuffer, 0, available);
						readOffset = 0;
					}
					// acoplar lo nuevo decodificado
					System.arraycopy(chunk, 0, ringBuffer, readOffset + available, bytes_decoded);
					available += bytes_decoded;
				}
			} else {
				// Any result from -9 to 0 is treated as end of file.
				endOfFile = true;
				break;
			}
		}
		// liberar
		chunk = null;
		Wrapper.closeAPE();
		running = false;
		Log.i("gpc", "APE closed... EOF="+endOfFile);
	}
}
