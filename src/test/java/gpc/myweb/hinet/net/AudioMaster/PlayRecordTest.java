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
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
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
	final AtomicInteger budget = new AtomicInteger(), writes = new AtomicInteger(), tracks = new AtomicInteger();
	volatile boolean waiting, closed;
	volatile int lastWrite;
	AudioTrack lastTrack;
	final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

	@Before
	public void setUp() {
		music.mkdirs();
		MyApplication.sdCardPaths[14] = card.getPath();
		ShadowAudioTrack.setMinBufferSize(1600);
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
			if (track != lastTrack) {
				lastTrack = track;
				budget.set(0);
				tracks.incrementAndGet();
			}
			waiting = true;
			while (budget.get() <= 0 && s.active && !closed) sleep(1);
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
		if (s != null) {
			s.stopAll();
			await(() -> !s.playbackRunning);
		}
	}

	@Test
	public void tappedRowsPlayPauseSeekSkipAndRepeat() throws Exception {
		short[] a = ramp(48000, 1), b = ramp(24000, 7);
		wav(new File(music, "a.wav"), a);
		flac(new File(music, "b.flac"), b);
		start();
		tap(1);
		await(() -> s.listAdapter.getCount() == 1);
		tap(0);
		assertEquals(2, s.listAdapter.getCount());
		tap(0);
		await(() -> waiting);
		let(15);
		assertArrayEquals(Arrays.copyOf(a, 12000), take());
		assertEquals("00:0001", s.timeText.getText().toString());
		assertEquals(1, s.progressBar.getProgress());
		assertEquals(6, s.progressBar.getMax());
		assertEquals(R.drawable.file_play, rowIcon(0));

		s.btnRecord.performClick();
		assertEquals(R.drawable.file_pause, rowIcon(0));
		budget.set(3);
		sleep(300);
		assertTrue(budget.get() >= 2);
		s.btnRecord.performClick();
		await(() -> budget.get() == 0 && waiting);

		shadowOf(s.progressBar).getOnSeekBarChangeListener().onProgressChanged(s.progressBar, 4, true);
		assertStartsAt(a, 32000);
		s.btnPrev.performLongClick();
		assertStartsAt(a, 0);
		s.btnNext.performLongClick();
		assertStartsAt(a, 5200 * 8);

		s.btnNext.performClick();
		await(() -> s.currentTrack.title.equals("b") && waiting);
		take();
		let(2);
		assertArrayEquals(Arrays.copyOf(b, 8192), take());
		s.btnPrev.performClick();
		await(() -> s.currentTrack.title.equals("a") && waiting);

		budget.set(Integer.MAX_VALUE);
		await(() -> !s.playing);
		assertEquals(R.drawable.file_wav, rowIcon(0));
		for (String next : new String[] {"a", "a", "b"}) {
			s.btnRepeat.performClick();
			if (s.repeatMode == 1) tap(1);
			await(() -> waiting);
			int started = tracks.get();
			budget.set(Integer.MAX_VALUE);
			await(() -> tracks.get() == started + 1 && waiting);
			assertEquals(next, s.currentTrack.title);
		}
	}

	@Test
	public void cueSheetListsTracksThatPlayFromTheirStartToTheirEnd() throws Exception {
		short[] c = ramp(40000, 3);
		flac(new File(music, "c.flac"), c);
		try (FileOutputStream o = new FileOutputStream(new File(music, "c.cue"))) {
			o.write(("PERFORMER \"Band\"\r\nTITLE \"Disc\"\r\nFILE \"c.flac\" WAVE\r\n  TRACK 01 AUDIO\r\n    TITLE \"One\"\r\n"
					+ "    INDEX 01 00:00:00\r\n  TRACK 02 AUDIO\r\n    TITLE \"Two\"\r\n    INDEX 01 00:02:00\r\n").getBytes("US-ASCII"));
		}
		start();
		tap(1);
		await(() -> s.listAdapter.getCount() == 1);
		tap(0);
		assertEquals(3, s.listAdapter.getCount());
		SongInfo one = (SongInfo) s.listAdapter.getItem(0), two = (SongInfo) s.listAdapter.getItem(1);
		assertEquals("(01) Band - One", one.title);
		assertEquals("(02) Band - Two", two.title);
		assertEquals(2000, one.addedTime);
		assertEquals(3000, two.addedTime);
		assertEquals(2000, two.lastAccess);
		assertEquals(R.drawable.file_flac_cue, rowIcon(1));

		s.btnRepeat.performClick();
		tap(0);
		await(() -> waiting);
		while (s.currentTrack != two || !waiting) let(1);
		short[] got = take();
		assertTrue(got.length >= 16000 && got.length <= 16000 + 2 * 4096);
		assertArrayEquals(Arrays.copyOf(c, got.length), got);
		assertEquals(3, s.progressBar.getMax());
		let(1);
		assertArrayEquals(Arrays.copyOfRange(c, 16000, 20096), take());
		shadowOf(s.progressBar).getOnSeekBarChangeListener().onProgressChanged(s.progressBar, 1, true);
		assertStartsAt(c, 24000);
		budget.set(Integer.MAX_VALUE);
		await(() -> s.currentTrack.title.equals("c") && waiting);
	}

	@Test
	public void recordPauseResumeAndStopIntoTheRecordFolder() throws Exception {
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
				if (amp == null) return 0;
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
		assertEquals(44 + 3 * 8000, take.length());
		s.btnRecord.performClick();
		s.btnBoost.performClick();
		feed(4000);
		s.btnEject.performClick();
		await(() -> !s.playbackRunning && s.listMode);
		byte[] file = java.nio.file.Files.readAllBytes(take.toPath());
		assertEquals(44 + 4 * 8000, file.length);
		ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(36 + 4 * 8000, header.getInt(4));
		assertEquals(4 * 8000, header.getInt(40));
		assertEquals(8000, header.getInt(24));
		assertEquals(3999, peak(file, 44, 44 + 3 * 8000));
		assertEquals(11997, peak(file, 44 + 3 * 8000, file.length));

		tap(0);
		await(() -> waiting);
		budget.set(Integer.MAX_VALUE);
		await(() -> !s.playing);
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
		s.btnEject.performClick();
		await(() -> !s.playbackRunning && s.listMode);
		assertTrue(new File(records, "Record0001.flac").exists());
		SongInfo flac = (SongInfo) s.listAdapter.getItem(0);
		assertEquals("Record0001", flac.title);
		assertTrue(flac.addedTime >= 2500 && flac.addedTime < 4000);
		tap(0);
		await(() -> waiting);
		budget.set(Integer.MAX_VALUE);
		await(() -> !s.playing);
		byte[] played = pcmBytes();
		assertEquals(flac.addedTime * 16, played.length);
		assertEquals(11997, peak(played, 0, 8000));
	}

	final java.util.concurrent.ConcurrentLinkedQueue<Integer> chunks = new java.util.concurrent.ConcurrentLinkedQueue<>();
	volatile boolean recWaiting;

	// Hands the recorder one 500 ms chunk of a sine of each amplitude, waiting 150 ms between them.
	void feed(int... amplitudes) {
		for (int amp : amplitudes) {
			await(() -> recWaiting);
			chunks.add(amp);
			await(() -> chunks.isEmpty() && (recWaiting || !s.playbackRunning));
			sleep(150);
		}
	}

	static int peak(byte[] pcm, int from, int to) {
		int max = 0;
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

	void start(String... prefs) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("eula_value", 1).putString("working_path", card.getPath());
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
		await(() -> waiting || !s.playbackRunning);
		if (!s.playbackRunning) return;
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
		int at = got.length - lastWrite;
		assertArrayEquals(Arrays.copyOfRange(source, sample, sample + 800), Arrays.copyOfRange(got, at, at + 800));
	}

	short[] take() {
		synchronized (pcm) {
			short[] out = new short[pcm.size() / 2];
			ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
			pcm.reset();
			return out;
		}
	}

	void await(BooleanSupplier condition) {
		for (int i = 0; i < 2000; i++) {
			idle();
			if (condition.getAsBoolean()) {
				idle();
				return;
			}
			sleep(5);
		}
		fail("timed out");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static short[] ramp(int n, int step) {
		short[] out = new short[n];
		for (int i = 0; i < n; i++) out[i] = (short) (i * step);
		return out;
	}

	// 8000 Hz mono 16-bit
	static void wav(File file, short[] samples) throws IOException {
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(file))) {
			o.writeBytes("RIFF");
			o.writeInt(Integer.reverseBytes(36 + samples.length * 2));
			o.writeBytes("WAVEfmt ");
			for (int v : new int[] {16, 0x10001, 8000, 16000, 0x100002}) o.writeInt(Integer.reverseBytes(v));
			o.writeBytes("data");
			o.writeInt(Integer.reverseBytes(samples.length * 2));
			for (short v : samples) o.writeShort(Short.reverseBytes(v));
		}
	}

	static void flac(File file, short[] samples) throws IOException {
		File tmp = new File(file.getParentFile().getParentFile(), "tmp.wav");
		wav(tmp, samples);
		new FLAC_FileEncoder().encode(tmp, file);
		tmp.delete();
	}
}
