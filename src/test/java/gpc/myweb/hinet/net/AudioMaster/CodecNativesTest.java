/*
 * Robolectric tests that drive the service's codec-backed features: converting recordings to MP3
 * once a purchase is recorded, per-format details in list rows, favourites and play counts kept
 * across a restart, a license restore that the server refuses, and MP3 and APE decoding. Fixtures
 * start from a generated 440 Hz WAV, which the mp3, flac and ape helpers re-encode through LAME,
 * FLACStreamEncoder and APESimple. startService points storage at a folder inside the files dir
 * before the service is created; the list helpers then tap menu rows and read rows by title, while
 * waitWhile and idle let background threads and the main looper advance together.
 */
package gpc.myweb.hinet.net.AudioMaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import davaguine.jmac.core.APESimple;
import davaguine.jmac.info.CompressionLevel;
import davaguine.jmac.tools.ProgressCallback;
import fm.audioboo.jni.FLACStreamEncoder;
import gpc.myweb.hinet.net.AudioMaster.Billing.BillingService;
import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CodecNativesTest {
	final Context app = RuntimeEnvironment.getApplication();
	final ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
	final File dir = app.getFilesDir();
	final File card = new File(dir, "card");
	/**
	 * Written into the MP3's ID3 title frame; the rows test expects it back as that row's artist.
	 */
	static final String TITLE = "音樂大師測試錄音檔案";

	/** appUnlocked is static: a purchase made in one test must not carry over to the next. */
	@After
	public void forgetPurchase() {
		MainActivity.appUnlocked = false;
	}

	/** A 440 Hz tone, 44100 Hz stereo 16-bit, as a canonical 44-byte-header WAV. */
	static File wav(File f, int seconds) throws Exception {
		// Interleaved stereo: i / 2 is the frame index, so both channels of a frame get the same
		// value; two seconds give 176400 shorts peaking at 12000.
		short[] samples = new short[44100 * seconds * 2];
		for (int i = 0; i < samples.length; i++) samples[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * (i / 2) / 44100.0));
		f.getParentFile().mkdirs();
		return ServiceRig.wav(f, 44100, 2, samples);
	}

	/** An MP3 of the WAV at 128 kbps behind an ID3v2.3 tag whose UTF-8 title the charset detection has to find. */
	static File mp3(File wav, File mp3) throws Exception {
		byte[] title = TITLE.getBytes(StandardCharsets.UTF_8);
		// 10-byte ID3 header, 10-byte frame header, one encoding byte and the title: 21 +
		// title.length bytes in all.
		ByteBuffer tag = ByteBuffer.allocate(21 + title.length);
		// Version 3.0, no flags, and a size whose last byte is 11 + title.length; the 30-byte
		// UTF-8 title makes it 41, small enough to need no other size byte.
		tag.put("ID3".getBytes()).put(new byte[] { 3, 0, 0, 0, 0, 0, (byte) (11 + title.length) });
		// The frame size 1 + title.length covers the encoding byte 3 and the title bytes.
		tag.put("TIT2".getBytes()).putInt(1 + title.length).putShort((short) 0).put((byte) 3).put(title);
		try (FileOutputStream out = new FileOutputStream(mp3)) {
			out.write(tag.array());
		}
		byte[] pcm = Files.readAllBytes(wav.toPath());
		// Everything after the 44-byte header is read as little-endian 16-bit samples.
		short[] s = new short[(pcm.length - 44) / 2];
		ByteBuffer.wrap(pcm, 44, s.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		Wrapper.destroyLame();
		// Stereo at 44100 Hz and 128 kbps, the rate the rows test expects as "128Kbps".
		Wrapper.initLame(2, 44100, 128, 1, 1);
		Wrapper.encodeData2(s, mp3.getPath());
		Wrapper.flushFile(mp3.getPath());
		Wrapper.destroyLame();
		return mp3;
	}

	static File flac(File wav, File flac) throws Exception {
		byte[] pcm = Files.readAllBytes(wav.toPath());
		// The encoder is given a direct buffer holding only the PCM after the 44-byte header, plus
		// its byte count.
		ByteBuffer b = ByteBuffer.allocateDirect(pcm.length - 44).put(pcm, 44, pcm.length - 44);
		FLACStreamEncoder encoder = new FLACStreamEncoder(flac.getPath(), 44100, 2, 16);
		encoder.write(b, pcm.length - 44);
		encoder.release();
		return flac;
	}

	static File ape(File wav, File ape) throws Exception {
		// Progress is ignored; the call returns once the file is written.
		APESimple.CompressFile(wav.getPath(), ape.getPath(), CompressionLevel.COMPRESSION_LEVEL_NORMAL, new ProgressCallback() {
			public void callback(int percent) {
			}
		});
		return ape;
	}

	/**
	 * Largest absolute value among the first n samples, 0 when n is 0; Math.abs works on the int,
	 * so -32768 gives 32768.
	 */
	static int peak(short[] s, int n) {
		int p = 0;
		for (int i = 0; i < n; i++) p = Math.max(p, Math.abs(s[i]));
		return p;
	}

	static void idle() {
		// Runs the main-looper tasks already due, without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the service as the Loader does after the EULA and the storage choice. */
	ServiceController<MainService> startService() {
		// Stores card as a storage path and as working_path with eula_value 1, the state the
		// Loader leaves behind.
		MyApplication.sdCardPaths[14] = card.getPath();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("eula_value", 1).putString("working_path", card.getPath()).commit();
		// Start id 1; the convert test later delivers the settings' restart of the service as
		// start id 2.
		ServiceController<MainService> c = Robolectric.buildService(MainService.class, new Intent(app, MainService.class)).create().startCommand(0, 1);
		idle();
		return c;
	}

	/** Taps the menu row, then waits for the list (Audio Folder scans on its own thread). */
	static void openMenu(MainService s, int row) throws Exception {
		shadowOf(s.listView).performItemClick(row);
		// The list is empty until the scan thread fills it.
		waitWhile(() -> s.listView.getCount() == 0);
	}

	static int row(MainService s, String title) {
		// Linear search returning the first row with that title; a missing title fails the test
		// with its name.
		for (int i = 0; i < s.listAdapter.getCount(); i++)
			if (((SongInfo) s.listAdapter.getItem(i)).title.equals(title)) return i;
		throw new AssertionError(title + " is not listed");
	}

	static View rowView(MainService s, String title) {
		// A fresh row view each call, built by the adapter with no view to reuse.
		return s.listAdapter.getView(row(s, title), null, s.listView);
	}

	static String subtitle(MainService s, String title) {
		return ((TextView) rowView(s, title).findViewById(R.id.textView2)).getText().toString();
	}

	/** Lets the app's threads run while the main looper's clock moves on with them, so delayed messages come due. */
	static void waitWhile(java.util.function.BooleanSupplier busy) throws Exception {
		// At most 3000 rounds of 10 ms, about 30 s; if still busy it returns anyway and the
		// caller's asserts catch it.
		for (int i = 0; i < 3000 && busy.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static long millis(File f, Context app) {
		// A duration in milliseconds, which the tests compare with 2000 for two-second sources.
		return AudioFileUtils.fillAudioInfo(AudioFileUtils.getAudioInfo(f), app).duration;
	}

	@Test
	public void convertNeedsThePurchaseThenTheChosenRowsBecomeMp3AndAbortStopsIt() throws Exception {
		// a, c, d and e are two seconds in four formats, b is never chosen, y is long enough to
		// abort during, and z would follow it.
		File rec = new File(card, "AudioMaster_Record");
		File two = wav(new File(dir, "two.wav"), 2);
		wav(new File(rec, "a.wav"), 2);
		wav(new File(rec, "b.wav"), 1);
		ape(two, new File(rec, "c.ape"));
		flac(two, new File(rec, "d.flac"));
		mp3(two, new File(rec, "e.mp3"));
		wav(new File(rec, "y.wav"), 30);
		wav(new File(rec, "z.wav"), 1);
		ServiceController<MainService> c = startService();
		MainService s = c.get();
		openMenu(s, 0);

		// First Convert tap starts choosing rows, the second opens the rate list.
		s.btnConvert.performClick();
		shadowOf(s.listView).performItemClick(row(s, "a"));
		s.btnConvert.performClick();
		// Without a purchase the rate choice opens an offer instead of converting.
		shadowOf(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView()).performItemClick(2);
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		assertEquals(AudioFileUtils.readAssetText("buy2.txt", "utf-8", app), shadowOf(offer).getMessage().toString());
		assertFalse(s.converting);
		assertFalse(new File(card, "AudioMaster_MP3/a.mp3").exists());

		// OK opens the settings; there the store answers through the billing stand-in and the app records the purchase.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class, host.getNextStartedActivity()).setup();
		// Up to 300 rounds of 10 ms; a purchase is sent only once the settings have a billing
		// service.
		for (int i = 0; i < 300 && !MainActivity.appUnlocked; i++) {
			if (settings.get().billingService != null) BillingService.purchaseForTest("app1");
			idle();
			Thread.sleep(10);
		}
		settings.pause().stop().destroy();
		// Delivers the service start the settings made, after which the running service is
		// premium.
		c.withIntent(host.getNextStartedService()).startCommand(0, 2);
		idle();
		assertTrue(s.premium);

		s.btnConvert.performClick();
		// Six rows chosen, b left out, hence "[6]" in the title.
		for (String t : new String[] { "a", "c", "d", "e", "y", "z" }) shadowOf(s.listView).performItemClick(row(s, t));
		s.btnConvert.performClick();
		AlertDialog rates = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Convert to MP3 [6]", shadowOf(rates).getTitle().toString());
		shadowOf(rates.getListView()).performItemClick(2);
		assertTrue(s.converting);

		// The notification shows the progress; tapping it while converting asks whether to abort.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String[] text = { "" };
		// Polls the first notification until it reaches y, the fifth of six after a, c, d and e.
		waitWhile(() -> {
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			text[0] = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
			return !text[0].contains("y [5/6]");
		});
		// The last line is seconds done out of y's 30 and a percentage.
		assertTrue(text[0], text[0].matches("Converting: ?WAV Convert to MP3 \\(44KHz 128kbps 2CH\\)\ny \\[5/6\\]\n\\d+ / 30 \\(\\d+%\\)"));
		// Tapping the notification while converting asks whether to abort.
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		idle();
		AlertDialog abort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.are_you_sure_to_abort), shadowOf(abort).getMessage().toString());
		abort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The thread clears converting, then posts the message (66) that brings the window back.
		waitWhile(() -> s.converting || s.overlayLayout.getVisibility() != View.VISIBLE);

		File out = new File(card, "AudioMaster_MP3");
		// Each two-second source converts to about 2000 ms, within 100 ms.
		for (String t : new String[] { "a", "c", "d" }) assertEquals(t, 2000, millis(new File(out, t + ".mp3"), app), 100);
		assertEquals(2000, millis(new File(out, "e.mp3"), app), 200);
		assertFalse(new File(out, "b.mp3").exists());
		// y was cut short by the abort: some audio, but under 28 of its 30 seconds.
		long cut = millis(new File(out, "y.mp3"), app);
		assertTrue(cut > 0 && cut < 28000);
		// The abort ends the whole batch: the track after it is not written.
		assertFalse(new File(out, "z.mp3").exists());
		assertEquals(View.VISIBLE, s.overlayLayout.getVisibility());
	}

	@Test
	public void rowsShowDetailsOfEachFormatAndFoldersTheirFileCount() throws Exception {
		File music = new File(card, "Music");
		File w = wav(new File(music, "w.wav"), 2);
		File m = mp3(w, new File(music, "m.mp3"));
		File f = flac(w, new File(music, "f.flac"));
		File a = ape(w, new File(music, "a.ape"));
		MainService s = startService().get();
		openMenu(s, 1);
		// The folder row's subtitle counts the four files in it.
		assertTrue(subtitle(s, "Music").startsWith("Files: 4\n"));

		shadowOf(s.listView).performItemClick(row(s, "Music"));
		idle();
		// 44100 Hz * 16 bits * 2 channels = 1411.2 kbps, and 44 + 352800 bytes / 1024 = 344.6 KB.
		assertEquals("1411Kbps\r44KHz\r00:00:02\r344.6KB", subtitle(s, "w").split("\r\n")[0]);
		// Subtitle lines are split by "\r\n"; fields of the first line are joined by "\r".
		assertEquals("128Kbps\r44KHz\r00:00:02\r" + AudioFileUtils.formatSize(m.length()), subtitle(s, "m").split("\r\n")[0]);
		// The title from the ID3 tag is shown as the artist.
		assertEquals(TITLE, ((SongInfo) s.listAdapter.getItem(row(s, "m"))).artist);
		for (File x : new File[] { f, a }) {
			String t = x.getName().substring(0, 1);
			// FLAC and APE rates come from size over two seconds: 8 * bytes / 2000, so a
			// 200000-byte file gives 800Kbps.
			assertEquals(t, 8 * x.length() / 2000 + "Kbps\r44KHz\r00:00:02\r" + AudioFileUtils.formatSize(x.length()), subtitle(s, t).split("\r\n")[0]);
		}
	}

	@Test
	public void favouritesPlayedListAndCountsSurviveARestart() throws Exception {
		File music = new File(card, "Music");
		// b runs 20 s so it is still playing when Next is pressed; the others run 1 s.
		for (String t : new String[] { "a", "b", "c", "d" }) wav(new File(music, t + ".wav"), t.equals("b") ? 20 : 1);
		ServiceController<MainService> c = startService();
		MainService s = c.get();
		openMenu(s, 1);
		shadowOf(s.listView).performItemClick(row(s, "Music"));
		idle();

		// Three stars are accepted; the fourth opens a new dialog with the purchase offer and is
		// not added.
		for (String t : new String[] { "a", "b", "c" }) rowView(s, t).findViewById(R.id.ImageView02).performClick();
		Dialog before = ShadowDialog.getLatestDialog();
		rowView(s, "d").findViewById(R.id.ImageView02).performClick();
		assertNotSame(before, ShadowDialog.getLatestDialog());
		assertEquals(AudioFileUtils.readAssetText("buy2.txt", "utf-8", app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(3, s.favorites.size());

		shadowOf(s.listView).performItemClick(row(s, "a"));
		// Playing a is counted once its play count is saved.
		waitWhile(() -> !MainService.loadPlayCounts().containsKey(new File(music, "a.wav").getAbsolutePath()));
		// Next early in shuffle (repeat mode 3) counts a skip; back in mode 0 the next track plays once.
		// The speaker holds b's first block until then, so the next comes early on any machine.
		Semaphore speaker = new Semaphore(0);
		// Each block waits for a permit and hands it straight back, so playback stalls until the
		// release below, after which every block passes.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			speaker.acquireUninterruptibly();
			speaker.release();
		});
		// Three taps from mode 0 reach mode 3; one more below wraps back to mode 0.
		for (int i = 0; i < 3; i++) s.btnRepeat.performClick();
		shadowOf(s.listView).performItemClick(row(s, "b"));
		s.btnNext.performClick();
		s.btnRepeat.performClick();
		speaker.release();
		waitWhile(() -> !MainService.loadPlayCounts().containsKey(new File(music, "c.wav").getAbsolutePath()));
		// Destroying and restarting the service makes it read favourites and counts back from
		// storage.
		c.destroy();

		MainService r = startService().get();
		// Menu row 5 lists favourites in the order they were starred, each with the filled star.
		openMenu(r, 5);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < r.listAdapter.getCount(); i++) {
			shown.add(((SongInfo) r.listAdapter.getItem(i)).title);
			ImageView star = r.listAdapter.getView(i, null, r.listView).findViewById(R.id.ImageView02);
			assertEquals(R.drawable.favor1, shadowOf(star.getDrawable()).getCreatedFromResId());
		}
		assertEquals(List.of("a", "b", "c"), shown);
		r.btnHome.performClick();
		// Menu row 7 holds at least the two tracks that played, a and b.
		openMenu(r, 7);
		assertTrue(r.listAdapter.getCount() >= 2);
		row(r, "a");
		row(r, "b");
		r.btnHome.performClick();
		openMenu(r, 8);
		// a played once, and b's single early skip is kept in the smart counts.
		assertTrue(subtitle(r, "a").contains("Played: 1  "));
		assertEquals(1L, MainService.loadSmartPlayCounts().get(new File(music, "b.wav").getAbsolutePath()));
	}

	@Test
	public void anEmptiedFavouritesListTakesThreeStarsAgain() throws Exception {
		File music = new File(card, "Music");
		for (String t : new String[] { "a", "b", "c" }) wav(new File(music, t + ".wav"), 1);
		MainService s = startService().get();
		openMenu(s, 1);
		shadowOf(s.listView).performItemClick(row(s, "Music"));
		idle();
		// The first tap stars a and the second unstars it, leaving the list empty.
		rowView(s, "a").findViewById(R.id.ImageView02).performClick();
		rowView(s, "a").findViewById(R.id.ImageView02).performClick();
		s.btnHome.performClick();
		idle();
		shadowOf(s.listView).performItemClick(row(s, "Music"));
		idle();
		for (String t : new String[] { "a", "b", "c" }) rowView(s, t).findViewById(R.id.ImageView02).performClick();
		// No dialog after three stars on the emptied list.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(3, s.favorites.size());
	}

	@Test
	public void restoreAsksTheRefusingServerAndTheAppStaysUnlicensed() throws Exception {
		host.grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView prefs = settings.getListView();
		// Finds the restore entry by identity among the preference rows and taps it.
		for (int i = 0; i < prefs.getAdapter().getCount(); i++)
			if (prefs.getAdapter().getItem(i) == settings.restorePref) shadowOf(prefs).performItemClick(i);
		assertTrue(settings.progressDialog.isShowing());
		// The dialog hides once the server has answered.
		waitWhile(() -> settings.progressDialog.isShowing());

		AlertDialog buy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(buy.isShowing());
		// A refusal offers the store and leaves restore enabled, no license, and no have_number
		// saved.
		assertEquals("Google Play", buy.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertFalse(AudioFileUtils.checkLicense(settings));
		assertFalse(MainActivity.appUnlocked);
		assertTrue(settings.restorePref.isEnabled());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("have_number"));
	}

	@Test
	public void mp3DecodesBackAndSeeks() throws Exception {
		File mp3 = mp3(wav(new File(dir, "tone.wav"), 2), new File(dir, "tone.mp3"));
		Wrapper.initMPG123();
		// 0 means the file loaded; the missing file below gives a nonzero result.
		assertEquals(0, Wrapper.loadMP3(mp3.getPath()));
		short[] buf = new short[4096];
		long bytes = 0;
		int loudest = 0;
		// Capacity is passed in bytes and n comes back in bytes, so n / 2 samples are checked.
		for (int n; (n = Wrapper.decodeMP3(buf.length * 2, buf)) > 0; bytes += n) loudest = Math.max(loudest, peak(buf, n / 2));
		// Two seconds of 4-byte stereo frames: 88200 * 4 = 352800 bytes, give or take 0.1 s.
		assertEquals(88200 * 4, bytes, 44100 * 4 / 10);
		assertTrue(loudest > 8000);
		// Seeking to frame 44100 leaves one second: 176400 bytes.
		Wrapper.setMP3Seek(44100);
		bytes = 0;
		for (int n; (n = Wrapper.decodeMP3(buf.length * 2, buf)) > 0; bytes += n);
		assertEquals(44100 * 4, bytes, 44100 * 4 / 10);
		Wrapper.closeMP3();
		assertNotEquals(0, Wrapper.loadMP3(new File(dir, "missing.mp3").getPath()));
	}

	@Test
	public void apeDecodesThroughApeDecodeThread() throws Exception {
		File ape = ape(wav(new File(dir, "tone.wav"), 2), new File(dir, "tone.ape"));
		for (long seek : new long[] { 0, 1000 }) {
			// Seek in milliseconds: from the start, then one second in.
			ApeDecodeThread decoder = new ApeDecodeThread(ape.getPath(), seek);
			decoder.start();
			byte[] chunk = new byte[8192];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// readInto returns 0 at the end and a negative value when nothing is ready yet, which
			// is waited out 5 ms at a time.
			for (int n; (n = decoder.readInto(chunk, chunk.length)) != 0;) {
				if (n > 0) out.write(chunk, 0, n);
				else Thread.sleep(5);
			}
			decoder.stopDecoding();
			byte[] got = out.toByteArray();
			// (2000 - 1000) * 44100 / 1000 * 4 = 176400 bytes for seek 1000, 352800 for seek 0.
			assertEquals((2000 - seek) * 44100 / 1000 * 4, got.length);
			short[] s = new short[got.length / 2];
			ByteBuffer.wrap(got).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
			// Close to the 12000 amplitude the WAV was written with.
			assertTrue(peak(s, s.length) > 11000);
		}
	}
}
