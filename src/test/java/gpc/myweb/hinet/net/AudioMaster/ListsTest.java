/*
 * Drives the service's list screens under Robolectric and checks what the list adapter draws. Each
 * test builds audio files under a `card` directory, may index them in the registered media
 * provider and may write saved list files, then starts `MainService`. It taps rows and the home,
 * back and edit buttons, running the main looper after each action, and compares the title text,
 * `listCategory` and the rows' texts and icons. `setUp` points slot 14 of
 * `MyApplication.sdCardPaths` and the `working_path` preference at that directory and sets
 * `eula_value` to 1 before each test. The folder scan is polled by `scanned` rather than settled
 * by one looper pass.
 */
package gpc.myweb.hinet.net.AudioMaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import fm.audioboo.jni.FLACStreamEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	final Context app = RuntimeEnvironment.getApplication();
	File card;
	MainService service;

	@Before
	public void setUp() {
		card = new File(app.getFilesDir(), "card");
		// The same path is stored as `working_path` below, so both settings name one directory.
		MyApplication.sdCardPaths[14] = card.getPath();
		// The media store's external audio URI has the authority "media", so the inserts in
		// `index` reach this provider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// `commit` writes at once, so the service sees these values when it is created in `open`.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("eula_value", 1).putString("working_path", card.getPath()).commit();
	}

	void open() {
		// `create()` then `startCommand(0, 1)` runs the service's create and start callbacks with
		// flags 0 and start id 1.
		service = Robolectric.buildService(MainService.class, new Intent()).create().startCommand(0, 1).get();
		idle();
	}

	void idle() {
		// Runs every task already due on the paused main looper without moving its clock, so
		// delayed messages stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(int row) {
		// Calls the list's item-click listener for that position, as a finger tap would.
		shadowOf(service.listView).performItemClick(row);
		idle();
	}

	void click(View button) {
		button.performClick();
		idle();
	}

	String title() {
		return service.titleText.getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	// The rows' titles as the adapter draws them.
	List<String> shown() {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < service.listView.getCount(); i++)
			out.add(text(service.listAdapter.getView(i, null, service.listView), R.id.textView1));
		return out;
	}

	// A one-second 8 kHz 8-bit mono WAV, as the app reads its header.
	File wav(String path) throws Exception {
		File f = new File(card, path);
		f.getParentFile().mkdirs();
		// 44 header bytes plus 8000 data bytes; at the comment's format that is 8000 one-byte
		// samples, one second.
		byte[] b = new byte[44 + 8000];
		// Only these header bytes are set; every other header byte and all 8000 samples stay zero.
		b[22] = 1; b[24] = 0x40; b[25] = 0x1f; b[28] = 0x40; b[29] = 0x1f; b[34] = 8;
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(b); }
		return f;
	}

	// An AMR take's magic and one frame's header.
	void amr(String path) throws Exception {
		File f = new File(card, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) { out.write("#!AMR\n<".getBytes()); }
	}

	void index(File f, String title, String artist, String album, long duration) {
		ContentValues row = new ContentValues();
		// `duration` is in milliseconds, as the media store keeps it; `_data` is the absolute path
		// the service can check on disk.
		row.put("_data", f.getAbsolutePath()); row.put("title", title); row.put("artist", artist); row.put("album", album); row.put("duration", duration);
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
	}

	void search(String text) {
		// With a list showing and no filter set, back opens the search dialog; with a filter set,
		// back clears it instead (see the test below).
		click(service.btnBack);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.EditText01)).setText(text);
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	@Test
	public void menuOpensEachCategoryAndBackReturnsToTheParentAtItsScrollPosition() throws Exception {
		// Twelve tracks with albums Album10 to Album21, so the album list has 12 rows and row 1 is
		// Album11.
		for (int i = 10; i < 22; i++) index(wav("Lib/s" + i + ".wav"), "T" + i, "Ann", "Album" + i, 0);
		open();
		assertTrue(service.listAdapter.menuMode);
		assertEquals(9, service.listView.getCount());
		for (int i = 0; i < 9; i++) {
			View row = service.listAdapter.getView(i, null, service.listView);
			assertEquals(service.listAdapter.menuItems[i], text(row, R.id.textView1));
			// The icon for menu row i is looked up by reflection as `R.drawable.folder<i>`, so
			// rows 0 to 8 need `folder0` to `folder8`.
			int icon = R.drawable.class.getField("folder" + i).getInt(null);
			assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
			tap(i);
			assertEquals(i, service.listCategory);
			assertTrue(title(), title().startsWith(service.listAdapter.menuItems[i] + " ("));
			click(service.btnHome);
			assertTrue(service.listAdapter.menuMode);
		}
		tap(3);
		assertEquals("Album Library (12)", title());
		// Scrolls to the top before opening an album, so the later check can confirm that home
		// restores position 0.
		service.listView.setSelection(0);
		idle();
		tap(1);
		// An album's tracks are shown under category 12; home returns to category 3.
		assertEquals(12, service.listCategory);
		assertEquals("Album11 (1)", title());
		assertEquals(Arrays.asList("s11"), shown());
		click(service.btnHome);
		assertEquals(3, service.listCategory);
		assertEquals(0, service.listView.getFirstVisiblePosition());
	}

	@Test
	public void voiceRecordListsTheRecordingsInNumberOrder() throws Exception {
		wav("AudioMaster_Record/Record0002.wav");
		wav("AudioMaster_Record/Record0010.wav");
		// Created out of number order, so the expected order comes from the names, not from
		// creation order.
		wav("AudioMaster_Record/Record0001.wav");
		// Outside the record folder, so it is not listed; the AMR take inside it is.
		wav("Elsewhere/Record0003.wav");
		amr("AudioMaster_Record/Record0004.amr");
		open();
		tap(0);
		assertEquals(Arrays.asList("Record0001", "Record0002", "Record0004", "Record0010"), shown());
		assertEquals("Voice Record (4)", title());
	}

	@Test
	public void audioFolderScansTheCardAndOpensAFolderWithItsCueTracks() throws Exception {
		wav("Music/a.wav");
		wav("Music/b.wav");
		// 8000 Hz, one channel, 16 bits: 16000 bytes per second, so 16000 × 60 bytes is 60
		// seconds.
		FLACStreamEncoder flac = new FLACStreamEncoder(new File(card, "Music/album.flac").getPath(), 8000, 1, 16);
		flac.write(ByteBuffer.allocate(16000 * 60), 16000 * 60);
		flac.release();
		try (FileOutputStream out = new FileOutputStream(new File(card, "Music/album.cue"))) {
			// Track 02 begins at 00:30:00, thirty seconds into the sixty, so it starts at 30000 ms
			// and lasts the remaining 30000 ms.
			out.write(("PERFORMER \"Pat\"\r\nTITLE \"Live\"\r\nFILE \"album.flac\" WAVE\r\n  TRACK 01 AUDIO\r\n    TITLE \"One\"\r\n    INDEX 01 00:00:00\r\n"
					+ "  TRACK 02 AUDIO\r\n    TITLE \"Two\"\r\n    INDEX 01 00:30:00\r\n").getBytes());
		}
		wav("1/2/3/4/5/deep.wav");
		// The folder five levels down is listed as "5", while the one six levels down never
		// appears as its own row.
		wav("1/2/3/4/5/6/deeper.wav");
		wav(".hidden/c.wav");
		wav("Skip/d.wav");
		amr("Voice/f.amr");
		// The `.nomedia` marker keeps Skip out of the list, as the leading dot keeps `.hidden`
		// out.
		new File(card, "Skip/.nomedia").createNewFile();
		open();
		tap(1);
		scanned();
		assertEquals(Arrays.asList("5", "Music", "Voice"), shown());
		assertEquals("Audio Folder (3)", title());
		// Music's summary counts 4 files, while its opened list below has five rows: two cue
		// tracks and three files.
		assertTrue(text(service.listAdapter.getView(1, null, service.listView), R.id.textView2).startsWith("Files: 4\n"));
		tap(1);
		assertEquals(10, service.listCategory);
		assertEquals(Arrays.asList("(01) Pat - One", "(02) Pat - Two", "a", "album", "b"), shown());
		assertEquals("Music (5)", title());
		SongInfo two = (SongInfo) service.listAdapter.getItem(1);
		assertEquals(30000, two.startTime);
		assertEquals(30000, two.duration);
		click(service.btnHome);
		scanned();
		// Voice is removed from disk only after the scan has listed it, so its row stays and opens
		// to an empty list.
		new File(card, "Voice/f.amr").delete();
		new File(card, "Voice").delete();
		tap(2);
		assertEquals("a folder removed after the scan opens empty", "Voice (0)", title());
	}

	// Waits for the folder scan that the audio folder list starts.
	void scanned() throws InterruptedException {
		TextView empty = (TextView) service.listView.getEmptyView();
		// Up to 500 polls of 10 ms, about five seconds; the loop returns without failing on
		// timeout, leaving the assertions that follow to fail.
		for (int i = 0; i < 500 && !empty.getText().toString().equals("No Files"); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	@Test
	public void libraryAlbumAndArtistListsComeFromTheMediaStoreWithoutShortAndLongTracks() throws Exception {
		// With `hide_short` on, c (59000 ms) and d (601000 ms) are hidden, while b with an unknown
		// duration of 0 stays.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hide_short", true).commit();
		index(wav("Lib/a.wav"), "Song A", "Ann", "First", 120000);
		index(wav("Lib/b.wav"), "Song B", "Ann", "Second", 0);
		index(wav("Lib/c.wav"), "Song C", "Bob", "First", 59000);
		index(wav("Lib/d.wav"), "Song D", "Bob", "Second", 601000);
		File old = wav("Lib/e.wav");
		// Eight days old (8 × 24 × 3600 × 1000 ms); category 6 below leaves e out while the music
		// library keeps it.
		old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
		index(old, "Song E", "Bob", "Second", 90000);
		// Indexed but never written to disk, so every list drops it.
		index(new File(card, "Lib/gone.wav"), "Gone", "Bob", "Second", 90000);
		open();
		tap(2);
		assertEquals(Arrays.asList("a", "b", "e"), shown());
		assertEquals("Music Library (3)", title());
		click(service.btnHome);
		tap(6);
		assertEquals(Arrays.asList("a", "b"), shown());
		click(service.btnHome);
		tap(3);
		assertEquals(Arrays.asList("First", "Second"), shown());
		// Album Second's summary counts its four indexed rows (b, d, e, gone), though opening it
		// shows only b and e.
		assertTrue(text(service.listAdapter.getView(1, null, service.listView), R.id.textView2).startsWith("Files: 4\n"));
		tap(1);
		assertEquals(Arrays.asList("b", "e"), shown());
		assertEquals("Second (2)", title());
		click(service.btnHome);
		click(service.btnHome);
		tap(4);
		assertEquals(Arrays.asList("Ann", "Bob"), shown());
		// Bob's summary also counts rows the opened list hides: c, d, e and gone across the albums
		// First and Second.
		assertEquals("Files: 4\nAlbums: 2", text(service.listAdapter.getView(1, null, service.listView), R.id.textView2));
		tap(1);
		assertEquals(14, service.listCategory);
		// Only e survives for Bob: c is short, d is long and gone has no file.
		assertEquals(Arrays.asList("e"), shown());
		assertEquals("Bob (1)", title());
	}

	@Test
	public void searchFiltersTheLibraryUntilBackClearsIt() throws Exception {
		index(wav("Lib/a.wav"), "Rain Song", "Ann", "Wet", 0);
		index(wav("Lib/rainy.wav"), "Other", "Bob", "Dry", 0);
		index(wav("Lib/b.wav"), "Sun", "Bob", "Dry", 0);
		open();
		tap(2);
		assertEquals(View.VISIBLE, service.btnBack.getVisibility());
		// An empty search leaves all three rows.
		search("");
		assertEquals(Arrays.asList("a", "b", "rainy"), shown());
		search("rain");
		// "rain" matches one row by its title "Rain Song" and the other by its file name rainy,
		// ignoring case.
		assertEquals(Arrays.asList("a", "rainy"), shown());
		assertEquals("Music Library ? (2)", title());
		click(service.btnBack);
		assertEquals(Arrays.asList("a", "b", "rainy"), shown());
		assertEquals("Music Library (3)", title());
		click(service.btnHome);
		tap(3);
		search("ann");
		// Albums match on their artist too: "ann" finds Wet through its artist Ann.
		assertEquals(Arrays.asList("Wet"), shown());
	}

	@Test
	public void deleteRemovesTheCheckedRecordings() throws Exception {
		File one = wav("AudioMaster_Record/Record0001.wav");
		File two = wav("AudioMaster_Record/Record0002.wav");
		wav("AudioMaster_Record/Record0003.wav");
		open();
		tap(0);
		click(service.btnEdit);
		assertTrue(service.listAdapter.selectFilesMode);
		// In select mode a tap checks a row instead of playing it; one checked row switches the
		// edit icon to `btn_delete_full`.
		tap(1);
		assertEquals(R.drawable.btn_delete_full, shadowOf(service.btnEdit.getDrawable()).getCreatedFromResId());
		service.btnEdit.performLongClick();
		idle();
		tap(2);
		View row = service.listAdapter.getView(0, null, service.listView);
		assertEquals(R.drawable.btn_check_on, shadowOf(((ImageView) row.findViewById(R.id.ImageView02)).getDrawable()).getCreatedFromResId());
		// After the long click and the tap on row 2, the confirmation lists only the first two
		// recordings, so row 2 ends up unchecked.
		click(service.btnEdit);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete these files?\n\n" + one.getPath() + "\n" + two.getPath(), shadowOf(confirm).getMessage().toString());
		assertTrue(one.exists());
		click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(one.exists() || two.exists());
		assertEquals(Arrays.asList("Record0003"), shown());
		assertEquals("Voice Record (1)", title());
	}

	// Written as MainService.saveFavorites / savePlayedList / savePlayCounts write them (read back through SmartDialTW.fRead).
	void saved(String name, String content) throws Exception {
		try (FileOutputStream out = new FileOutputStream(MyApplication.dataDir + "/" + name)) { out.write(content.getBytes()); }
	}

	@Test
	public void favoritesPlayedAndMostPlayedShowTheSavedLists() throws Exception {
		List<String> f = new ArrayList<>();
		// One album entry, one artist entry and a path whose file never exists come before the six
		// real files; the missing path is left out of the list.
		String favor = "ALBUM_WetALBUM_1ALBUM_Ann\nARTIST_BobARTIST_3ARTIST_1\n" + card + "/gone.wav\n";
		for (int i = 0; i < 6; i++) {
			f.add(wav("Fav/f" + i + ".wav").getPath());
			favor += f.get(i) + "\n";
		}
		index(new File(f.get(0)), "F", "Ann", "Wet", 0);
		saved("favor", favor);
		saved("my_played_list", f.get(2) + "\n" + f.get(0) + "\n" + f.get(1) + "\n");
		// Each line holds a path, a carriage return and a play count.
		saved("my_played_list2", f.get(0) + "\r2\n" + f.get(2) + "\r9\n" + f.get(1) + "\r5\n");
		open();
		tap(5);
		// The mixed entries appear in one order ignoring case: Bob, the files, then Wet.
		assertEquals(Arrays.asList("Bob", "f0", "f1", "f2", "f3", "f4", "f5", "Wet"), shown());
		// No indexed track has artist Bob, so these numbers come from the saved artist line
		// itself.
		assertEquals("Files: 3\nAlbums: 1", text(service.listAdapter.getView(0, null, service.listView), R.id.textView2));
		service.listView.setSelection(0);
		idle();
		// Row 7 is album Wet, whose tracks open under category 13.
		tap(7);
		assertEquals(13, service.listCategory);
		assertEquals(Arrays.asList("f0"), shown());
		click(service.btnHome);
		assertEquals(5, service.listCategory);
		assertEquals(0, service.listView.getFirstVisiblePosition());
		click(service.btnHome);
		tap(7);
		// The played list shows in reverse of the saved line order f2, f0, f1.
		assertEquals(Arrays.asList("f1", "f0", "f2"), shown());
		click(service.btnHome);
		tap(8);
		// Ordered by count, highest first: f2 with 9, f1 with 5, f0 with 2.
		assertEquals(Arrays.asList("f2", "f1", "f0"), shown());
		assertTrue(text(service.listAdapter.getView(0, null, service.listView), R.id.textView2).contains("Played: 9"));
	}
}
