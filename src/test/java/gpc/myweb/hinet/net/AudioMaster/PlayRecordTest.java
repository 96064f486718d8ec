/*
 * Plays WAV, FLAC, MP3 and APE files and cue tracks, and records takes, through `MainService`'s
 * views. The audio listener set in `setUp` blocks each write until `budget` allows it, copies the
 * PCM into `pcm`, and counts writes and distinct tracks. `let`, `playUntil` and `playOut` hand out
 * budget; `take` and `pcmBytes` drain the copied audio; `await` polls a condition while advancing
 * the main looper. Recording reads from a `ShadowAudioRecord` source fed one chunk at a time by
 * `feed`. `tearDown` sets `closed` so any blocked write or read falls through, then stops the
 * service and waits for its playback loop to end.
 */
package gpc.myweb.hinet.net.AudioMaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import davaguine.jmac.core.APESimple;
import davaguine.jmac.info.CompressionLevel;
import davaguine.jmac.tools.ProgressCallback;
import de.sciss.jump3r.lowlevel.LameEncoder;
import net.sourceforge.javaflacencoder.FLAC_FileEncoder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

// Plays, cue tracks and records through the overlay's own rows and buttons. The AudioTrack is the
// clock: each write of decoded PCM waits in the listener until the test lets it through.
@RunWith(RobolectricTestRunner.class)
public class PlayRecordTest {
	final File card = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card");
	final File music = new File(card, "music");
	MainService s;
	/**
	 * `budget` is how many more writes may pass; `writes` counts every passed write; `tracks`
	 * counts distinct `AudioTrack` objects seen.
	 */
	final AtomicInteger budget = new AtomicInteger(), writes = new AtomicInteger(), tracks = new AtomicInteger();
	volatile boolean waiting, closed;
	/**
	 * Samples in the latest write (16-bit, so bytes / 2); `assertStartsAt` uses it to find where
	 * that write begins.
	 */
	volatile int lastWrite;
	AudioTrack lastTrack;
	/**
	 * Filled on the player's thread and drained on the test thread, so every access locks on
	 * `pcm`.
	 */
	final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

	@Before
	public void setUp() {
		music.mkdirs();
		MyApplication.sdCardPaths[14] = card.getPath();
		// At this size, the tests below see WAV, MP3 and APE writes of 800 samples (15 writes give
		// 12000) and FLAC writes of 4096.
		ShadowAudioTrack.setMinBufferSize(1600);
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
			if (track != lastTrack) {
				lastTrack = track;
				// A new track starts with no budget, so leftover budget from the last track cannot
				// let its first writes through unasked.
				budget.set(0);
				tracks.incrementAndGet();
			}
			waiting = true;
			while (budget.get() <= 0 && s.active && !closed) sleep(1);
			// A write released because the service went inactive or the test closed has no budget
			// to spend, so nothing is taken.
			if (budget.get() > 0) budget.decrementAndGet();
			waiting = false;
			synchronized (pcm) {
				pcm.write(bytes, 0, bytes.length);
			}
			lastWrite = bytes.length / 2;
			writes.incrementAndGet();
		});
	}

	@After
	public void tearDown() {
		closed = true;
		// Set back to 1024 so the next test starts from that size.
		ShadowAudioTrack.setMinBufferSize(1024);
		if (s != null) {
			s.stopAll();
			await(() -> !s.playbackRunning);
		}
	}

	@Test
	public void tappedRowsPlayPauseSeekSkipAndRepeat() throws Exception {
		// a is 48000 samples (6 s at 8000 Hz) and its ramp wraps past 32767 to negative; b is 3 s;
		// d is 24100 samples.
		short[] a = ramp(48000, 1), b = ramp(24000, 7), d = ramp(24100, 5);
		ServiceRig.wav(new File(music, "a.wav"), 8000, 1, a);
		flac(new File(music, "b.flac"), b);
		mp3(new File(music, "c.mp3"), 16000);
		ape(new File(music, "d.ape"), d);
		start();
		tap(1);
		await(() -> s.listAdapter.getCount() == 1);
		tap(0);
		assertEquals(4, s.listAdapter.getCount());
		tap(0);
		await(() -> waiting);
		let(15);
		// 15 writes of 800 samples give the first 12000 samples, 1.5 s, so the time shows one
		// second and the progress bar 1 of 6.
		assertArrayEquals(Arrays.copyOf(a, 12000), take());
		assertEquals("00:0001", s.timeText.getText().toString());
		assertEquals(1, s.progressBar.getProgress());
		assertEquals(6, s.progressBar.getMax());
		assertEquals(R.drawable.file_play, rowIcon(0));

		s.btnRecord.performClick();
		assertEquals(R.drawable.file_pause, rowIcon(0));
		// While paused, at most one write may take the budget, so at least 2 of the 3 remain after
		// 300 ms.
		budget.set(3);
		sleep(300);
		assertTrue(budget.get() >= 2);
		s.btnRecord.performClick();
		await(() -> budget.get() == 0 && waiting);

		seekBar(4);
		// Second 4 at 8000 Hz is sample 32000.
		assertStartsAt(a, 32000);
		s.btnPrev.performLongClick();
		assertStartsAt(a, 0);
		s.btnNext.performLongClick();
		// 41600 samples, that is 5200 ms at 8 samples per ms.
		assertStartsAt(a, 5200 * 8);
		s.btnPrev.performClick();
		assertStartsAt(a, 0);

		s.btnNext.performClick();
		await(() -> s.currentTrack.title.equals("b") && waiting);
		take();
		let(2);
		// Two FLAC writes of 4096 samples each give 8192.
		assertArrayEquals(Arrays.copyOf(b, 8192), take());
		seekBar(2);
		assertStartsAt(b, 16000);

		s.btnNext.performClick();
		await(() -> s.currentTrack.title.equals("c") && waiting);
		take();
		let(10);
		short[] begin = take();
		assertTrue(peak(begin) > 5000);
		seekBar(0);
		playOut();
		// The replay's first 800 samples are the write already pending at the seek; the rest must
		// match the first playback's 8000 samples.
		assertArrayEquals(begin, Arrays.copyOfRange(take(), 800, 8800));
		assertFalse(s.playing);
		assertEquals(R.drawable.file_mp3, rowIcon(2));

		tap(3);
		await(() -> waiting);
		let(2);
		assertArrayEquals(Arrays.copyOf(d, 1600), take());
		seekBar(2);
		assertStartsAt(d, 16000);
		s.btnPrev.performClick();
		await(() -> s.currentTrack.title.equals("c") && waiting);

		// Each pass presses repeat once, lets the playing track run out and checks which title
		// opens next; when the mode reads 1 it first starts d and checks all of d was written.
		for (String next : new String[] {"a", "a", "b|c|d"}) {
			s.btnRepeat.performClick();
			if (s.repeatMode == 1) tap(3);
			await(() -> waiting);
			take();
			int started = tracks.get();
			budget.set(Integer.MAX_VALUE);
			await(() -> tracks.get() == started + 1 && waiting);
			assertTrue(s.currentTrack.title.matches(next));
			if (s.repeatMode == 1) assertArrayEquals(d, take());
		}
		s.loadPlayedList();
		assertEquals(s.currentTrack.path, s.playedList.get(0));
		assertEquals(4, s.playedList.size());
		HashMap<String, Long> counts = new HashMap<>();
		counts.put(new File(music, "a.wav").getAbsolutePath(), 2L);
		counts.put(new File(music, "c.mp3").getAbsolutePath(), 1L);
		counts.put(new File(music, "d.ape").getAbsolutePath(), 1L);
		// b is missing from the saved counts; a has 2, c and d have 1 each.
		assertEquals(counts, MainService.loadPlayCounts());
	}

	@Test
	public void cueSheetsListTracksThatPlayFromTheirStartToTheirEnd() throws Exception {
		short[] c = ramp(40000, 3), d = ramp(24000, 5);
		flac(new File(music, "c.flac"), c);
		ape(new File(music, "d.ape"), d);
		cue("c", "flac", "One", "00:00:00", "Two", "00:02:00");
		cue("d", "ape", "Three", "00:00:00", "Four", "00:01:00");
		// A sheet saved with plain newlines lists its tracks too.
		File sheet = new File(music, "d.cue");
		Files.write(sheet.toPath(), new String(Files.readAllBytes(sheet.toPath()), "US-ASCII").replace("\r\n", "\n").getBytes("US-ASCII"));
		start();
		tap(1);
		await(() -> s.listAdapter.getCount() == 1);
		tap(0);
		// Four cue tracks plus two more rows; the first four sort by their built titles.
		assertEquals(6, s.listAdapter.getCount());
		SongInfo[] rows = new SongInfo[4];
		for (int i = 0; i < 4; i++) rows[i] = (SongInfo) s.listAdapter.getItem(i);
		assertEquals("(01) Band - One", rows[0].title);
		assertEquals("(01) Band - Three", rows[1].title);
		assertEquals("(02) Band - Four", rows[2].title);
		assertEquals("(02) Band - Two", rows[3].title);
		assertEquals(2000, rows[0].duration);
		assertEquals(1000, rows[1].duration);
		assertEquals(2000, rows[2].duration);
		// c lasts 5 s, so Two, starting at 2 s, lasts 3000 ms; d lasts 3 s, so Four, starting at 1
		// s, lasts 2000 ms.
		assertEquals(3000, rows[3].duration);
		assertEquals(R.drawable.file_flac_cue, rowIcon(0));
		assertEquals(R.drawable.file_ape_cue, rowIcon(1));

		s.btnRepeat.performClick();
		tap(0);
		short[] got = playUntil(rows[1]);
		// One is 2 s, 16000 samples; up to two 4096-sample FLAC writes may run past its end before
		// Three opens.
		assertTrue(got.length >= 16000 && got.length <= 16000 + 2 * 4096);
		assertArrayEquals(Arrays.copyOf(c, got.length), got);
		got = playUntil(rows[2]);
		assertTrue(got.length >= 8000 && got.length <= 8000 + 2 * 800);
		assertArrayEquals(Arrays.copyOf(d, got.length), got);
		assertArrayEquals(Arrays.copyOfRange(d, 8000, 24000), playUntil(rows[3]));
		assertEquals(3, s.progressBar.getMax());
		let(1);
		// One 4096-sample write from Two's start at sample 16000.
		assertArrayEquals(Arrays.copyOfRange(c, 16000, 20096), take());
		seekBar(1);
		// Seek positions count from the cue track's start: 16000 + 1 s × 8000 = 24000.
		assertStartsAt(c, 24000);
		budget.set(Integer.MAX_VALUE);
		await(() -> s.currentTrack.title.equals("c") && waiting);
	}

	@Test
	public void cueIndexFramesAreSeventyFifthsOfASecond() throws Exception {
		short[] d = ramp(24000, 5);
		ape(new File(music, "d.ape"), d);
		cue("d", "ape", "One", "00:00:00", "Two", "00:02:50");
		start();
		tap(1);
		await(() -> s.listAdapter.getCount() == 1);
		tap(0);
		SongInfo two = (SongInfo) s.listAdapter.getItem(1);
		// 00:02:50 is 2 s plus 50 of 75 frames, 2666.67 ms, truncated to 2666.
		assertEquals(2666, two.startTime);
		tap(1);
		let(1);
		short[] got = take();
		// 2666 ms × 8 samples per ms gives sample 21328, where the first write begins.
		assertArrayEquals(Arrays.copyOfRange(d, 21328, 21328 + got.length), got);
	}

	void cue(String name, String type, String one, String start1, String two, String start2) throws IOException {
		try (FileOutputStream o = new FileOutputStream(new File(music, name + ".cue"))) {
			// Every line ends in CRLF, and the FILE line names `<name>.<type>` beside the sheet.
			o.write(("PERFORMER \"Band\"\r\nTITLE \"Disc\"\r\nFILE \"" + name + "." + type + "\" WAVE\r\n  TRACK 01 AUDIO\r\n    TITLE \"" + one
					+ "\"\r\n    INDEX 01 " + start1 + "\r\n  TRACK 02 AUDIO\r\n    TITLE \"" + two + "\"\r\n    INDEX 01 " + start2 + "\r\n").getBytes("US-ASCII"));
		}
	}

	// Lets writes through one at a time until the given track waits to play; gives what was written.
	short[] playUntil(SongInfo next) {
		while (s.currentTrack != next) let(1);
		// Compares by identity, so `next` must be the same object the list adapter holds.
		await(() -> waiting);
		return take();
	}

	@Test
	public void recordPauseResumeAndStopIntoTheRecordFolder() throws Exception {
		// Values go in as strings in key, value pairs through `start`.
		start("wave_hz", "8000", "flac_hz", "8000", "rec_file_type", "1", "sound_detection_idle_value", "100");
		File records = new File(card, "AudioMaster_Record");
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int k;

			@Override
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				recWaiting = true;
				while (chunks.isEmpty() && s.active && !closed) sleep(1);
				recWaiting = false;
				Integer amp = chunks.poll();
				// No chunk is left only when the service went inactive or the test closed; 0 bytes
				// are read then.
				if (amp == null) return 0;
				// Fills `len` bytes with 16-bit little-endian sine samples; `k` runs on across
				// reads, so the wave keeps its phase.
				for (int i = 0; i < len; i += 2, k++) {
					int v = (int) (amp * Math.sin(k * 0.3));
					b[off + i] = (byte) v;
					b[off + i + 1] = (byte) (v >> 8);
				}
				return len;
			}
		});
		s.btnEjectRevert.performClick();
		s.titleText.performLongClick();
		assertEquals(View.VISIBLE, s.fileNameEdit.getVisibility());
		s.fileNameEdit.setText("take");
		s.btnRecord.performClick();
		feed(4000, 4000, 4000);
		s.btnRecord.performClick();
		await(() -> !s.playbackRunning);
		File take = new File(records, "take.wav");
		assertTrue(s.armed);
		// Three 500 ms chunks at 8000 Hz, 16 bits: 3 × 8000 bytes after the 44-byte header.
		assertEquals(44 + 3 * 8000, take.length());
		s.btnRecord.performClick();
		s.btnBoost.performClick();
		feed(4000);
		s.btnEject.performClick();
		await(() -> !s.playbackRunning && s.listMode);
		byte[] file = java.nio.file.Files.readAllBytes(take.toPath());
		assertEquals(44 + 4 * 8000, file.length);
		ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		// WAV fields, little-endian: RIFF size at offset 4 (36 + data), sample rate at 24, data
		// size at 40.
		assertEquals(36 + 4 * 8000, header.getInt(4));
		assertEquals(4 * 8000, header.getInt(40));
		assertEquals(8000, header.getInt(24));
		// Sampling at steps of 0.3 radians never hits the sine's top, so amplitude 4000 peaks at
		// 3999.
		assertEquals(3999, peak(file, 44, 44 + 3 * 8000));
		// After the boost the peak is 3 × 3999 = 11997.
		assertEquals(11997, peak(file, 44 + 3 * 8000, file.length));

		tap(0);
		await(() -> waiting);
		playOut();
		assertArrayEquals(Arrays.copyOfRange(file, 44, file.length), pcmBytes());

		s.btnEjectRevert.performClick();
		s.formatText.performClick();
		s.btnSensor.performClick();
		s.btnRecord.performClick();
		feed(4000, 4000);
		s.btnRecord.performClick();
		await(() -> !s.playbackRunning);
		s.btnRecord.performClick();
		feed(0, 0, 0, 0, 0, 0, 4000, 4000);
		s.btnRecord.performClick();
		await(() -> !s.playbackRunning);
		s.btnEject.performClick();
		await(() -> !s.playbackRunning && s.listMode);
		assertTrue(new File(records, "Record0001.flac").exists());
		SongInfo flac = (SongInfo) s.listAdapter.getItem(0);
		assertEquals("Record0001", flac.title);
		// Ten half-second chunks (5 s) were fed, yet the stored take lasts between 2 and 4 s.
		assertTrue(flac.duration >= 2000 && flac.duration < 4000);
		tap(0);
		await(() -> waiting);
		playOut();
		byte[] played = pcmBytes();
		// 8000 Hz × 2 bytes is 16 bytes per millisecond.
		assertEquals(flac.duration * 16, played.length);
		// Still 11997, so the boost stays on for this take.
		assertEquals(11997, peak(played, 0, 8000));

		s.btnEjectRevert.performClick();
		s.formatText.performClick();
		s.btnSensor.performClick();
		s.btnRecord.performClick();
		feed(4000, 4000);
		s.btnRecord.performClick();
		await(() -> !s.playbackRunning);
		s.btnRecord.performClick();
		feed(4000);
		s.btnEject.performClick();
		await(() -> !s.playbackRunning && s.listMode);
		SongInfo mp3 = (SongInfo) s.listAdapter.getItem(1);
		assertEquals("Record0002", mp3.title);
		assertEquals(44100, mp3.sampleRate);
		assertEquals(128000, mp3.bitRate);
		// Three chunks, 1.5 s, give a duration of 1500 to 1600 ms.
		assertTrue(mp3.duration >= 1500 && mp3.duration < 1600);
		tap(1);
		await(() -> waiting);
		playOut();
		played = pcmBytes();
		// At 44100 Hz, samples should be duration × 44.1, within one millisecond's worth.
		assertEquals(mp3.duration * 44.1, played.length / 2, 44.1);
		assertTrue(peak(played, 0, played.length) > 10000);
	}

	final java.util.concurrent.ConcurrentLinkedQueue<Integer> chunks = new java.util.concurrent.ConcurrentLinkedQueue<>();
	volatile boolean recWaiting;

	// Hands the recorder one 500 ms chunk of a sine of each amplitude, waiting 150 ms between them.
	void feed(int... amplitudes) {
		for (int amp : amplitudes) {
			// Waits until the source blocks for data, so each chunk answers exactly one read.
			await(() -> recWaiting);
			chunks.add(amp);
			// Waits until that chunk is read and the source blocks again, or recording has
			// stopped.
			await(() -> chunks.isEmpty() && (recWaiting || !s.playbackRunning));
			sleep(150);
		}
	}

	static int peak(short[] pcm) {
		int max = 0;
		for (short v : pcm) max = Math.max(max, Math.abs(v));
		return max;
	}

	void seekBar(int second) {
		// Calls the listener as a user drag would, with `fromUser` true.
		shadowOf(s.progressBar).getOnSeekBarChangeListener().onProgressChanged(s.progressBar, second, true);
	}

	static int peak(byte[] pcm, int from, int to) {
		int max = 0;
		// Little-endian 16-bit; the high byte's sign extension gives the signed sample once the
		// low byte is masked.
		for (int i = from; i < to; i += 2) max = Math.max(max, Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)));
		return max;
	}

	byte[] pcmBytes() {
		synchronized (pcm) {
			byte[] out = pcm.toByteArray();
			pcm.reset();
			return out;
		}
	}

	// Lets the track play to its end and the handler take that end (message 202, then 203 10 ms later).
	void playOut() {
		// An unlimited budget lets every remaining write through.
		budget.set(Integer.MAX_VALUE);
		// The player's thread posts 202 after playbackRunning clears, so its end is the condition.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof OpenTrackThread));
		// Advances the clock 100 ms so the end messages, posted 10 ms apart, are both handled.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	void start(String... prefs) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("eula_value", 1).putString("working_path", card.getPath());
		// Reads pairs; an odd count throws `ArrayIndexOutOfBoundsException` at the last key.
		for (int i = 0; i < prefs.length; i += 2) e.putString(prefs[i], prefs[i + 1]);
		e.commit();
		s = Robolectric.buildService(MainService.class, new Intent()).create().startCommand(0, 1).get();
		idle();
	}

	void tap(int row) {
		shadowOf(s.listView).performItemClick(row);
		idle();
	}

	int rowIcon(int row) {
		View view = s.listAdapter.getView(row, null, s.listView);
		return shadowOf(((ImageView) view.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
	}

	// Lets n more writes through and waits until the loop waits again (or has ended).
	void let(int n) {
		SongInfo track = s.currentTrack;
		await(() -> waiting || !s.playbackRunning);
		// Grants nothing if playback ended or a different track opened while waiting.
		if (!s.playbackRunning || s.currentTrack != track) return;
		int target = writes.get() + n;
		budget.addAndGet(n);
		await(() -> writes.get() >= target && waiting || !s.playbackRunning);
	}

	// The write pending at a seek holds data read before it; the next one starts at the new place.
	void assertStartsAt(short[] source, int sample) {
		idle();
		take();
		let(2);
		short[] got = take();
		// Index of the last write's first sample; the comparison needs that write to hold at least
		// 800 samples.
		int at = got.length - lastWrite;
		assertArrayEquals(Arrays.copyOfRange(source, sample, sample + 800), Arrays.copyOfRange(got, at, at + 800));
	}

	short[] take() {
		synchronized (pcm) {
			short[] out = new short[pcm.size() / 2];
			// Reads the bytes as little-endian shorts; an odd trailing byte is dropped.
			ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
			pcm.reset();
			return out;
		}
	}

	void await(BooleanSupplier condition) {
		// Up to 2000 tries of 10 ms of looper time plus a 5 ms sleep, so at least 10 s of real
		// time before failing.
		for (int i = 0; i < 2000; i++) {
			idle();
			if (condition.getAsBoolean()) {
				// Runs the looper once more so messages posted just before the condition held are
				// handled.
				idle();
				return;
			}
			sleep(5);
		}
		fail("timed out");
	}

	static void idle() {
		// Moves the looper clock 10 ms, so delayed messages due within that time run too.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
	}

	static void sleep(long ms) {
		try {
			// An interrupt is swallowed; the sleep just ends early.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static short[] ramp(int n, int step) {
		short[] out = new short[n];
		// The `(short)` cast wraps products past 32767 into negative values.
		for (int i = 0; i < n; i++) out[i] = (short) (i * step);
		return out;
	}


	static void mp3(File file, int n) throws IOException {
		byte[] in = new byte[n * 2];
		for (int i = 0; i < n; i++) {
			int v = (int) (8000 * Math.sin(i * 0.3));
			in[2 * i] = (byte) v;
			in[2 * i + 1] = (byte) (v >> 8);
		}
		// Input is 8000 Hz, 16-bit, mono, signed little-endian, encoded at 32 kbps.
		LameEncoder lame = new LameEncoder(new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false), 32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] out = new byte[in.length + 65536], rest = new byte[65536];
		int len = lame.encodeBuffer(in, 0, in.length, out);
		try (FileOutputStream o = new FileOutputStream(file)) {
			o.write(out, 0, len);
			// `encodeFinish` flushes the frames still held in the encoder after the last buffer.
			o.write(rest, 0, lame.encodeFinish(rest));
		}
		lame.close();
	}

	static void ape(File file, short[] samples) throws Exception {
		// The temporary WAV sits two levels up, in `card`, so it never shows in the music folder
		// listing.
		File tmp = new File(file.getParentFile().getParentFile(), "tmp.wav");
		ServiceRig.wav(tmp, 8000, 1, samples);
		APESimple.CompressFile(tmp.getPath(), file.getPath(), CompressionLevel.COMPRESSION_LEVEL_NORMAL, new ProgressCallback() {
			public void callback(int percent) {
			}
		});
		tmp.delete();
	}

	static void flac(File file, short[] samples) throws IOException {
		File tmp = new File(file.getParentFile().getParentFile(), "tmp.wav");
		ServiceRig.wav(tmp, 8000, 1, samples);
		new FLAC_FileEncoder().encode(tmp, file);
		tmp.delete();
	}
}
