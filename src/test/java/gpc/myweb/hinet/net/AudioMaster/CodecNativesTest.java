package gpc.myweb.hinet.net.AudioMaster;

import static org.junit.Assert.*;

import android.content.Context;
import davaguine.jmac.core.APESimple;
import davaguine.jmac.info.CompressionLevel;
import davaguine.jmac.tools.ProgressCallback;
import gpc.myweb.hinet.net.SmartDialTW.SmartDialTW;
import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CodecNativesTest {
	final Context app = RuntimeEnvironment.getApplication();
	final File dir = app.getFilesDir();

	/** Two seconds of a 440 Hz tone, 44100 Hz stereo 16-bit, as a canonical 44-byte-header WAV. */
	File writeWav() throws Exception {
		int frames = 88200;
		ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
				.putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(frames * 4);
		for (int i = 0; i < frames; i++) {
			short s = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
			b.putShort(s).putShort(s);
		}
		File wav = new File(dir, "tone.wav");
		try (FileOutputStream out = new FileOutputStream(wav)) {
			out.write(b.array());
		}
		return wav;
	}

	static SongInfo info(File f, Context app) {
		return AudioFileUtils.fillAudioInfo(AudioFileUtils.getAudioInfo(f), app);
	}

	static int peak(short[] s, int n) {
		int p = 0;
		for (int i = 0; i < n; i++) p = Math.max(p, Math.abs(s[i]));
		return p;
	}

	@Test
	public void wavToMp3ThenInfoAndDecodeBack() throws Exception {
		File wav = writeWav();
		SongInfo w = info(wav, app);
		assertEquals(44100, w.rating);
		assertEquals(2, w.priority);
		assertEquals(2000, w.addedTime);

		// An ID3v2.3 tag whose UTF-8 title the charset detection has to find.
		byte[] title = "音樂大師測試錄音檔案".getBytes(StandardCharsets.UTF_8);
		ByteBuffer tag = ByteBuffer.allocate(21 + title.length);
		tag.put("ID3".getBytes()).put(new byte[] { 3, 0, 0, 0, 0, 0, (byte) (11 + title.length) });
		tag.put("TIT2".getBytes()).putInt(1 + title.length).putShort((short) 0).put((byte) 3).put(title);
		File mp3 = new File(dir, "tone.mp3");
		try (FileOutputStream out = new FileOutputStream(mp3)) {
			out.write(tag.array());
		}
		// As ConvertThread does for a WAV: encode 64 KiB reads after the 44-byte header, then flush.
		byte[] pcm = java.nio.file.Files.readAllBytes(wav.toPath());
		Wrapper.destroyLame();
		Wrapper.initLame(2, 44100, 128, 1, 1);
		for (int off = 44; off < pcm.length; off += 65536) {
			short[] s = new short[Math.min(65536, pcm.length - off) / 2];
			ByteBuffer.wrap(pcm, off, s.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
			Wrapper.encodeData2(s, mp3.getPath());
		}
		Wrapper.flushFile(mp3.getPath());
		Wrapper.destroyLame();

		SongInfo m = info(mp3, app);
		assertEquals(44100, m.rating);
		assertEquals(2, m.priority);
		assertEquals(128000, m.trackNo);
		assertEquals(2000, m.addedTime, 150);
		assertEquals(new String(title, StandardCharsets.UTF_8), m.artist);

		Wrapper.initMPG123();
		assertEquals(0, Wrapper.loadMP3(mp3.getPath()));
		short[] buf = new short[4096];
		long bytes = 0;
		int loudest = 0;
		for (int n; (n = Wrapper.decodeMP3(buf.length * 2, buf)) > 0; bytes += n) loudest = Math.max(loudest, peak(buf, n / 2));
		assertEquals(88200 * 4, bytes, 44100 * 4 / 10);
		assertTrue(loudest > 8000);
		Wrapper.setMP3Seek(44100);
		bytes = 0;
		for (int n; (n = Wrapper.decodeMP3(buf.length * 2, buf)) > 0; bytes += n);
		assertEquals(44100 * 4, bytes, 44100 * 4 / 10);
		Wrapper.closeMP3();
		assertNotEquals(0, Wrapper.loadMP3(new File(dir, "missing.mp3").getPath()));
	}

	@Test
	public void apeInfoAndDecodeThroughApeDecodeThread() throws Exception {
		File wav = writeWav();
		File ape = new File(dir, "tone.ape");
		APESimple.CompressFile(wav.getPath(), ape.getPath(), CompressionLevel.COMPRESSION_LEVEL_NORMAL, new ProgressCallback() {
			public void callback(int percent) {
			}
		});
		SongInfo a = info(ape, app);
		assertEquals(44100, a.rating);
		assertEquals(2, a.priority);
		assertEquals(2, a.order);
		assertEquals(2000, a.addedTime);

		for (long seek : new long[] { 0, 1000 }) {
			ApeDecodeThread decoder = new ApeDecodeThread(ape.getPath(), seek);
			decoder.start();
			byte[] chunk = new byte[8192];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int n; (n = decoder.readInto(chunk, chunk.length)) != 0;) {
				if (n > 0) out.write(chunk, 0, n);
				else Thread.sleep(5);
			}
			decoder.stopDecoding();
			byte[] got = out.toByteArray();
			assertEquals((2000 - seek) * 44100 / 1000 * 4, got.length);
			short[] s = new short[got.length / 2];
			ByteBuffer.wrap(got).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
			assertTrue(peak(s, s.length) > 11000);
		}
	}

	@Test
	public void licenceServerRefusesAndInappFileIsRead() {
		MyApplication.dataDir = dir.getPath() + File.separator;
		assertEquals(5, SmartDialTW.fWrite(MyApplication.dataDir + "inapp", "app1\rapp2\r", 5));
		assertEquals("app1\r", SmartDialTW.fRead(MyApplication.dataDir + "inapp"));
		MainActivity.appUnlocked = false;
		assertFalse(AudioFileUtils.checkLicense(app));
		assertTrue(MainActivity.appUnlocked);
		assertNull(SmartDialTW.fRead(MyApplication.dataDir + "absent"));
	}
}
