/*
 * Converts each given track to an MP3 in the AudioMaster_MP3 folder under the working path, one
 * track after another on this thread. For each track it picks a decoder by type and feeds the
 * decoded samples to the LAME encoder through Wrapper. It reports progress by setting progressText
 * and sending message 65 to the service handler. The decoders live in shared MainService fields
 * and are released and nulled after each track. When the list ends or service.active turns false,
 * it clears the service state and sends message 66.
 */
package gpc.myweb.hinet.net.AudioMaster;

import fm.audioboo.jni.FLACStreamDecoder;

import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class ConvertThread extends Thread {
	
	final MainService service;
	private final SongInfo[] tracks;
	private final int bitrate;
	
	ConvertThread(MainService service, SongInfo[] tracks, int bitrate) {
		super();
		this.service = service;
		this.tracks = tracks;
		this.bitrate = bitrate;
	}

	@Override
	public final void run() {
		// service.active is checked before each track and again inside the decode loop, so
		// clearing it stops the job within one buffer.
		for (int j = 0; j < tracks.length && service.active; j++) {
			SongInfo info = tracks[j];
			// Hidden tracks skip fillAudioInfo, so their existing sampleRate, startTime and
			// duration fields are used as they are.
			if (!info.hidden) AudioFileUtils.fillAudioInfo(info, service.context);
			service.recordSampleRate = info.sampleRate;
			service.channels = info.channels;
			service.encoding = info.bytesPerSample;
			// Caps the sample width at 2 bytes, so the byte rate below never counts more than 16
			// bits per sample.
			if (service.encoding > 2) service.encoding = 2;
			String bitrateInfo = bitrate + "kbps ";
			if (bitrate == 0) bitrateInfo = "VBR ";
			String text = info.type.toUpperCase() + " " + service.context.getString(R.string.convert) + " (" + (service.recordSampleRate/1000) + "KHz " +
					bitrateInfo + service.channels + "CH)\n" + info.title + " [" + (j+1) + "/" + tracks.length + "]\n"; 
			// 0: wav, 1: mp3, 2: flac, 3: ape
			int fileType = 0;
			if (info.type.equals("wav")) fileType = 0;
			else if (info.type.equals("mp3")) fileType = 1;
			else if (info.type.equals("flac")) fileType = 2;
			else if (info.type.equals("ape")) fileType = 3;
			
			String outputPath = service.workingPath + File.separator + "AudioMaster_MP3" + File.separator + info.title + ".mp3";
			int bufferSize = 65536;
			long convertedMs = 0;
			// Bytes of decoded audio per millisecond, computed in int arithmetic before widening:
			// 44100 Hz, 2 channels and 2 bytes give 176400 / 1000 = 176.
			double bytesPerMillisecond = service.recordSampleRate * service.channels * service.encoding / 1000;
			
			// 如果文件存在，则删除
			new File(outputPath).delete();
			// 删除旧的 LameEncoder
			Wrapper.destroyLame();
			// 根据用户选择的比特率配置编码器
			Wrapper.initLame(service.channels, service.recordSampleRate, bitrate, 1, 1);
			
			String path = info.path;
			boolean failed = false;
			try {
				// The FLAC decoder sets its own buffer size and seeks to startTime. APE decoding
				// runs its own thread from startTime. WAV skips the first 44 bytes. An MP3 that
				// fails to load throws, which marks the track failed.
				if (fileType == 2) {
					service.flacDecoder = new FLACStreamDecoder(path);
					bufferSize = service.flacDecoder.minBufferSize();
					// startSample is a sample count, for example 2000 ms at 44100 Hz gives
					// 88200.
					int startSample = (int) ((info.startTime / 1000f) * service.recordSampleRate);
					service.flacDecoder.seekTo(startSample);
				} else if (fileType == 0) {
					service.wavFile = new RandomAccessFile(path, "r");
					service.wavFile.seek(44);
				} else if (fileType == 3) {
					service.apeDecoder = new ApeDecodeThread(path, info.startTime);
					service.apeDecoder.start();
				} else if (fileType == 1) {
					if (Wrapper.loadMP3(path) != 0) throw new FileNotFoundException();
				}
				while (service.active) {
					int decodedRead = 0;
					if (fileType == 1) {
						short[] buffer = new short[bufferSize / 2];
						// decodeMP3 gets the buffer size in bytes and its result is treated as a
						// byte count, so decodedRead / 2 is the number of samples kept.
						decodedRead = Wrapper.decodeMP3(buffer.length * 2, buffer);
						if (decodedRead > 0) {
							// 将 buffer 写入输出文件
							Wrapper.encodeData2(Arrays.copyOf(buffer, decodedRead / 2), outputPath);
						} else {
							break;
						}
					} else if (fileType == 3) {
						byte[] buffer = new byte[bufferSize];
						service.apeDecoder.resumeReading();
						// readInto returns a positive count for data and 0 at the end. Any
						// negative value sleeps 10 ms and reads again.
						decodedRead = service.apeDecoder.readInto(buffer, bufferSize);
						if (decodedRead > 0) {
							short[] buffer16 = service.bytesToShorts(Arrays.copyOf(buffer, decodedRead));
							// 将 buffer 写入输出文件
							Wrapper.encodeData2(buffer16, outputPath);
						} else if (decodedRead == 0){
							break;
						} else {
							try {
								Thread.sleep(10);
							} catch (Exception e) {}
						}
					} else if (fileType == 2) {
						ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
						byte[] buffer8 = new byte[bufferSize];
						decodedRead = service.flacDecoder.read(buffer, bufferSize);
						if (decodedRead > 0) {
							((Buffer) buffer).rewind();
							// The direct buffer is rewound first, so this copy starts at its first
							// decoded byte.
							buffer.get(buffer8, 0, decodedRead);
							short[] buffer16 = service.bytesToShorts(Arrays.copyOf(buffer8, decodedRead));
							// 将 buffer 写入输出文件
							Wrapper.encodeData2(buffer16, outputPath);
						} else{
							break;
						}
					} else if (fileType == 0) {
						byte[] buffer = new byte[bufferSize];
						if (service.wavFile == null) {
							decodedRead = -10;
						} else {
							decodedRead = service.wavFile.read(buffer);
						}
						if (decodedRead > 0) {
							short[] buffer16 = service.bytesToShorts(Arrays.copyOf(buffer, decodedRead));
							// 将 buffer 写入输出文件
							Wrapper.encodeData2(buffer16, outputPath);
						} else if (decodedRead == -10){// 文件尚未打开, 等待
							try {
								Thread.sleep(50);
							} catch (Exception e) {}
						} else {
							break;
						}
					}
					// 更新转换进度
					if (decodedRead > 0) {
						// For example, 65536 bytes at 176 bytes per ms adds about 372 ms.
						convertedMs = (long) (convertedMs + decodedRead / bytesPerMillisecond);
						// duration is the track length in milliseconds, for the progress percentage.
						this.service.progressText = text + (convertedMs / 1000) + " / " + (info.duration / 1000) + " (" + (convertedMs * 100) / info.duration + "%)";
						// Message 65 makes PlaybackHandler rebuild the notification.
						this.service.handler.sendMessage(this.service.handler.obtainMessage(65, 0, 0));
					}
					// Hidden tracks stop at their duration, even if the decoder has more data.
					if (info.hidden && convertedMs > info.duration) break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}
			
			// 将缓存中的编码数据写入到文件
			Wrapper.flushFile(outputPath);
			// A track that failed part way leaves no truncated MP3 behind.
			if (failed) new File(outputPath).delete();
			// The decoder fields are released here and set to null below, so the next track's null
			// checks see only its own decoder.
			if (this.service.flacDecoder != null) this.service.flacDecoder.release();
			if (this.service.apeDecoder != null) this.service.apeDecoder.stopDecoding();
			try {
				if (this.service.wavFile != null) this.service.wavFile.close();
			} catch (Exception e) {}
			this.service.releaseWakeLock();
			Wrapper.closeMP3();// 关闭 MP3 解码
			
			Wrapper.destroyLame();// 释放编码器
			this.service.apeDecoder = null;
			this.service.wavFile = null;
			this.service.flacDecoder = null;
			System.gc();
		}
		// After the last track or a stop, the service state is cleared and message 66 makes
		// PlaybackHandler refresh the notification, overlay, list and controls.
		MainService.clearPlaying(this.service);
		MainService.updateNotification(this.service);
		MainService.clearActive(this.service);
		MainService.clearConverting(this.service);
		this.service.handler.sendMessage(this.service.handler.obtainMessage(66, 0, 0));
	}
}
