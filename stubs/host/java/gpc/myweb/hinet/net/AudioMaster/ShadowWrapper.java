// Stands in for the app's native C codec library (mpg123, Lame, Monkey's Audio), absent here, with jump3r, jmac and juniversalchardet.
package gpc.myweb.hinet.net.AudioMaster;

import davaguine.jmac.decoder.IAPEDecompress;
import davaguine.jmac.tools.RandomAccessFile;
import de.sciss.jump3r.lowlevel.LameEncoder;
import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.sound.sampled.AudioFormat;
import org.mozilla.universalchardet.UniversalDetector;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Runs the codec calls of Wrapper in Java, keeping one open MP3 decode, one Lame encoder and one
 * APE decode at a time in static fields; the entry points that use those fields are synchronized
 * on the class. Mp3File does its own parsing: it finds each audio frame's offset and reads ID3v1
 * and ID3v2 titles, artists and albums. loadMP3 returns -1 unless initMPG123 came first. decodeMP3
 * then feeds jump3r one frame at a time and copies out interleaved shorts, and setMP3Seek takes a
 * sample position. initLame must precede encodeData2 and flushFile, which append Lame's output to
 * the named file. APE goes through jmac, and getMP3Info, getAPEInfo and getCharset give null on
 * failure.
 */
@Implements(value = Wrapper.class, isInAndroidSdk = false)
public class ShadowWrapper {
	private static final int[][] KBPS = {
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
	private static final int[] RATES = { 44100, 48000, 32000 };

	private static MPGLib mpg;
	private static MPGLib.mpstr_tag hip;
	private static Mp3File mp3;
	private static short[] pcm = new short[0];
	private static int pcmPos, pcmLen;
	private static int fed, seekFrame, seekOffset;
	private static LameEncoder lame;
	private static RandomAccessFile apeFile;
	private static IAPEDecompress ape;

	/** The frames of an MP3 file: where each audio frame starts, and what its tags say. */
	static final class Mp3File {
		byte[] data;
		int[] frames = new int[0];
		int count, end, rate, channels, spf, kbps;
		byte[][] tags = { {}, {}, {} };

		Mp3File(String path) throws Exception {
			data = java.nio.file.Files.readAllBytes(new File(path).toPath());
			int pos = 0;
			if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
				pos = 10 + syncsafe(data, 6) + ((data[5] & 0x10) != 0 ? 10 : 0);
				readId3v2(Arrays.copyOfRange(data, 10, Math.min(data.length, 10 + syncsafe(data, 6))), data[3], data[5]);
			}
			int limit = data.length;
			if (limit >= 128 && data[limit - 128] == 'T' && data[limit - 127] == 'A' && data[limit - 126] == 'G') {
				limit -= 128;
				for (int i = 0; i < 3; i++)
					if (tags[i].length == 0) tags[i] = trim(Arrays.copyOfRange(data, limit + 3 + 30 * i, limit + 33 + 30 * i));
			}
			boolean varying = false, tagged = false;
			while (pos + 4 <= limit) {
				int len = frameLength(pos);
				if (len <= 0 || pos + len > limit || (count == 0 && pos + len + 4 <= limit && frameLength(pos + len) <= 0)) {
					pos++;
					continue;
				}
				int h = header(pos);
				if (count == 0 && !tagged && rate == 0 && pos + 40 <= data.length) {
					rate = sampleRate(h);
					channels = ((h >> 6) & 3) == 3 ? 1 : 2;
					spf = layer(h) == 1 ? 384 : (layer(h) == 3 && version(h) != 3) ? 576 : 1152;
					kbps = bitrate(h);
					int side = 4 + (version(h) == 3 ? (channels == 1 ? 17 : 32) : (channels == 1 ? 9 : 17));
					String id = new String(data, pos + side, 4, StandardCharsets.ISO_8859_1);
					if (id.equals("Xing") || id.equals("Info") || new String(data, pos + 36, 4, StandardCharsets.ISO_8859_1).equals("VBRI")) {
						tagged = true;
						kbps = id.equals("Info") ? kbps : lameMethod(pos + side) == 2 || lameMethod(pos + side) == 9 ? -2 : -1;
						pos += len;
						continue;
					}
				}
				if (!tagged && bitrate(h) != kbps) varying = true;
				if (count == frames.length) frames = Arrays.copyOf(frames, count * 2 + 64);
				frames[count++] = pos;
				pos += len;
				end = pos;
			}
			if (varying) kbps = -1;
		}

		private int lameMethod(int xing) {
			int flags = data[xing + 7], p = xing + 8 + ((flags & 1) != 0 ? 4 : 0) + ((flags & 2) != 0 ? 4 : 0) + ((flags & 4) != 0 ? 100 : 0) + ((flags & 8) != 0 ? 4 : 0);
			return p + 10 <= data.length && data[p] == 'L' && data[p + 1] == 'A' ? data[p + 9] & 0x0f : 0;
		}

		private void readId3v2(byte[] tag, int ver, int flags) {
			if ((flags & 0x80) != 0 && ver < 4) tag = unsync(tag);
			int p = 0;
			if ((flags & 0x40) != 0 && ver >= 3) p = ver == 3 ? 4 + be32(tag, 0) : syncsafe(tag, 0);
			int idLen = ver == 2 ? 3 : 4, headLen = ver == 2 ? 6 : 10;
			while (p + headLen <= tag.length && tag[p] != 0) {
				String id = new String(tag, p, idLen, StandardCharsets.ISO_8859_1);
				int size = ver == 2 ? (be32(tag, p + 2) & 0xffffff) : ver == 4 ? syncsafe(tag, p + 4) : be32(tag, p + 4);
				int start = p + headLen;
				if (size < 0 || start + size > tag.length) break;
				byte[] body = Arrays.copyOfRange(tag, start, start + size);
				if (ver == 4 && (tag[p + 9] & 0x02) != 0) body = unsync(body);
				if (ver == 4 && (tag[p + 9] & 0x01) != 0 && body.length >= 4) body = Arrays.copyOfRange(body, 4, body.length);
				int i = Arrays.asList("TT2", "TP1", "TAL", "TIT2", "TPE1", "TALB").indexOf(id) % 3;
				if (i >= 0 && body.length > 1) tags[i] = text(body);
				p = start + size;
			}
		}

		private int header(int pos) {
			return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
		}

		private int frameLength(int pos) {
			if (pos + 4 > data.length) return -1;
			int h = header(pos);
			if ((h & 0xffe00000) != 0xffe00000 || version(h) == 1 || layer(h) == 0 || ((h >> 12) & 15) == 0 || ((h >> 12) & 15) == 15 || ((h >> 10) & 3) == 3) return -1;
			int br = bitrate(h) * 1000, sr = sampleRate(h), pad = (h >> 9) & 1;
			if (layer(h) == 1) return (12 * br / sr + pad) * 4;
			return (layer(h) == 3 && version(h) != 3 ? 72 : 144) * br / sr + pad;
		}
	}

	private static int version(int h) {
		return (h >> 19) & 3;
	}

	private static int layer(int h) {
		return 4 - ((h >> 17) & 3);
	}

	private static int bitrate(int h) {
		int row = version(h) == 3 ? layer(h) - 1 : layer(h) == 1 ? 3 : 4;
		return KBPS[row][(h >> 12) & 15];
	}

	private static int sampleRate(int h) {
		return RATES[(h >> 10) & 3] >> (version(h) == 3 ? 0 : version(h) == 2 ? 1 : 2);
	}

	private static int syncsafe(byte[] b, int p) {
		return ((b[p] & 0x7f) << 21) | ((b[p + 1] & 0x7f) << 14) | ((b[p + 2] & 0x7f) << 7) | (b[p + 3] & 0x7f);
	}

	private static int be32(byte[] b, int p) {
		return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
	}

	private static byte[] unsync(byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
		for (int i = 0; i < b.length; i++) {
			out.write(b[i]);
			if ((b[i] & 0xff) == 0xff && i + 1 < b.length && b[i + 1] == 0) i++;
		}
		return out.toByteArray();
	}

	private static byte[] trim(byte[] b) {
		int n = b.length;
		while (n > 0 && (b[n - 1] == 0 || b[n - 1] == ' ')) n--;
		int z = 0;
		while (z < n && b[z] != 0) z++;
		return Arrays.copyOf(b, z);
	}

	/** An ID3v2 text frame: Latin-1/local and UTF-8 text stays as its bytes, UTF-16 becomes UTF-8. */
	private static byte[] text(byte[] body) {
		byte[] raw = Arrays.copyOfRange(body, 1, body.length);
		if (body[0] == 1 || body[0] == 2) {
			String s = new String(raw, body[0] == 1 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_16BE);
			int z = s.indexOf('\0');
			return (z >= 0 ? s.substring(0, z) : s).trim().getBytes(StandardCharsets.UTF_8);
		}
		return trim(raw);
	}

	private static MPGLib newMpgLib() {
		Common common = new Common();
		Interface intf = new Interface();
		intf.setModules(new VBRTag(), common);
		MPGLib lib = new MPGLib();
		lib.setModules(intf, common);
		return lib;
	}

	@Implementation
	protected static synchronized void initMPG123() {
		if (mpg == null) mpg = newMpgLib();
	}

	@Implementation
	protected static synchronized void destroyMPG123() {
		closeMP3();
		mpg = null;
	}

	@Implementation
	protected static synchronized int loadMP3(String local) {
		closeMP3();
		if (mpg == null) return -1;
		try {
			mp3 = new Mp3File(local);
		} catch (Exception e) {
			return -1;
		}
		if (mp3.count == 0) {
			mp3 = null;
			return -1;
		}
		startAt(0);
		return 0;
	}

	/** Restarts the decoder at audio frame {@code frame}. */
	private static void startAt(int frame) {
		if (hip != null) mpg.hip_decode_exit(hip);
		hip = mpg.hip_decode_init();
		pcmPos = pcmLen = 0;
		fed = seekFrame = frame;
		seekOffset = 0;
	}

	/** Decodes the next frame(s) into pcm; false at the end of the file. */
	private static boolean decodeMore() {
		short[] l = new short[1152], r = new short[1152];
		MP3Data info = new MP3Data();
		while (true) {
			int n = mpg.hip_decode1_headers(hip, new byte[0], 0, l, r, info);
			if (n <= 0) {
				if (fed >= mp3.count) return false;
				int from = mp3.frames[fed], to = fed + 1 < mp3.count ? mp3.frames[fed + 1] : mp3.end;
				fed++;
				n = mpg.hip_decode1_headers(hip, Arrays.copyOfRange(mp3.data, from, to), to - from, l, r, info);
			}
			// One frame is fed at a time, so this output is frame fed - 1: frames before the seek target are dropped.
			if (n > 0 && fed - 1 >= seekFrame) {
				int ch = info.stereo == 2 ? 2 : 1;
				if (pcm.length < n * ch) pcm = new short[n * ch];
				for (int i = 0; i < n; i++) {
					pcm[i * ch] = l[i];
					if (ch == 2) pcm[i * ch + 1] = r[i];
				}
				pcmPos = fed - 1 == seekFrame ? Math.min(n, seekOffset) * ch : 0;
				pcmLen = n * ch;
				if (pcmPos < pcmLen) return true;
			}
		}
	}

	@Implementation
	protected static synchronized int decodeMP3(int length, short[] result) {
		if (mp3 == null || hip == null) return 0;
		int want = Math.min(length / 2, result.length), done = 0;
		while (done < want) {
			if (pcmPos >= pcmLen && !decodeMore()) break;
			int n = Math.min(want - done, pcmLen - pcmPos);
			System.arraycopy(pcm, pcmPos, result, done, n);
			pcmPos += n;
			done += n;
		}
		return done * 2;
	}

	@Implementation
	protected static synchronized void setMP3Seek(long seek) {
		if (mp3 == null || hip == null) return;
		// The frames in the 2 KiB before the target refill the bit reservoir; their output is dropped.
		int frame = (int) Math.min(Math.max(seek, 0) / mp3.spf, mp3.count - 1), start = frame;
		while (start > 0 && mp3.frames[frame] - mp3.frames[start] < 2048) start--;
		startAt(start);
		seekFrame = frame;
		seekOffset = (int) (Math.max(seek, 0) - (long) frame * mp3.spf);
	}

	@Implementation
	protected static synchronized void closeMP3() {
		if (hip != null && mpg != null) mpg.hip_decode_exit(hip);
		hip = null;
		mp3 = null;
		pcmPos = pcmLen = 0;
	}

	@Implementation
	protected static byte[] getMP3Info(String path) {
		try {
			Mp3File f = new Mp3File(path);
			if (f.count == 0) return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write((f.rate + ",;," + f.channels + ",;,16,;," + f.kbps + ",;," + (long) f.count * f.spf).getBytes(StandardCharsets.US_ASCII));
			for (byte[] tag : f.tags) {
				out.write(",;,".getBytes(StandardCharsets.US_ASCII));
				out.write(tag);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	@Implementation
	protected static String getCharset(byte[] bytes, int tagType, int langFlag) {
		UniversalDetector detector = new UniversalDetector(null);
		detector.handleData(bytes, tagType, langFlag);
		detector.dataEnd();
		String name = detector.getDetectedCharset();
		return name != null && Charset.isSupported(name) ? name : null;
	}

	@Implementation
	protected static synchronized void initLame(int channels, int sampleRate, int kbps, int mode, int quality) {
		// The callers pass (channels, sample rate, kbps or 0 for VBR, Lame's mode, Lame's quality).
		AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
		lame = new LameEncoder(format, kbps == 0 ? LameEncoder.BITRATE_AUTO : kbps,
				channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : mode, quality, kbps == 0);
	}

	@Implementation
	protected static synchronized void encodeData2(short[] rawBuffer, String outFile) {
		int frame = lame.getSourceFormat().getChannels();
		int n = rawBuffer.length / frame * frame;
		byte[] in = new byte[n * 2];
		for (int i = 0; i < n; i++) {
			in[2 * i] = (byte) rawBuffer[i];
			in[2 * i + 1] = (byte) (rawBuffer[i] >> 8);
		}
		byte[] out = new byte[n * 5 / 4 + 7200];
		append(outFile, out, lame.encodeBuffer(in, 0, in.length, out));
	}

	@Implementation
	protected static synchronized void flushFile(String outFile) {
		byte[] out = new byte[65536];
		append(outFile, out, lame.encodeFinish(out));
	}

	private static void append(String path, byte[] b, int n) {
		if (n <= 0) return;
		try (FileOutputStream out = new FileOutputStream(path, true)) {
			out.write(b, 0, n);
		} catch (Exception e) {
		}
	}

	@Implementation
	protected static synchronized void destroyLame() {
		if (lame != null) lame.close();
		lame = null;
	}

	@Implementation
	protected static String getAPEInfo(String path) {
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(new File(path), "r");
			IAPEDecompress d = IAPEDecompress.CreateIAPEDecompress(file);
			return d.getApeInfoSampleRate() + ",;," + d.getApeInfoChannels() + ",;," + d.getApeInfoCompressionLevel() + ",;,"
					+ d.getApeInfoBitsPerSample() + ",;," + d.getApeInfoTotalBlocks();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (file != null) file.close();
			} catch (Exception e) {
			}
		}
	}

	@Implementation
	protected static synchronized int loadAPE(String path) {
		closeAPE();
		try {
			apeFile = new RandomAccessFile(new File(path), "r");
			ape = IAPEDecompress.CreateIAPEDecompress(apeFile);
			return 0;
		} catch (Exception e) {
			closeAPE();
			return -1;
		}
	}

	@Implementation
	protected static synchronized int setAPESeek(long seek) {
		if (ape == null) return -1;
		try {
			int block = (int) Math.min(seek * ape.getApeInfoSampleRate() / 1000, ape.getApeInfoDecompressTotalBlocks());
			// jmac's Seek into the frame it has just opened (frame 0) breaks its bit reader: that one is skipped by decoding.
			if (block >= ape.getApeInfoBlocksPerFrame()) ape.Seek(block);
			else if (block > 0) ape.GetData(new byte[block * ape.getApeInfoBlockAlign()], block);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Decodes whole APE frames (the rest of the current one first) as 16-bit PCM while they fit. */
	@Implementation
	protected static synchronized int decodeAPE(int length, byte[] result) {
		if (ape == null) return 0;
		try {
			int align = ape.getApeInfoBlockAlign(), bytes = ape.getApeInfoBytesPerSample(), ch = ape.getApeInfoChannels();
			int perFrame = ape.getApeInfoBlocksPerFrame(), done = 0;
			length = Math.min(length, result.length);
			while (true) {
				int current = ape.getApeInfoDecompressCurrentBlock();
				int blocks = Math.min(perFrame - current % perFrame, ape.getApeInfoDecompressTotalBlocks() - current);
				if (blocks <= 0) return done;
				if (done + blocks * ch * 2 > length) return done > 0 ? done : -(blocks * ch * 2);
				byte[] raw = new byte[blocks * align];
				int got = ape.GetData(raw, blocks);
				if (got <= 0) return done;
				for (int i = 0; i < got * ch; i++) {
					int p = i * bytes;
					int s = bytes == 1 ? ((raw[p] & 0xff) - 128) << 8 : (raw[p + bytes - 2] & 0xff) | (raw[p + bytes - 1] << 8);
					result[done++] = (byte) s;
					result[done++] = (byte) (s >> 8);
				}
			}
		} catch (Exception e) {
			return -1;
		}
	}

	@Implementation
	protected static synchronized void closeAPE() {
		try {
			if (apeFile != null) apeFile.close();
		} catch (Exception e) {
		}
		apeFile = null;
		ape = null;
	}
}
