/*
 * Drives a running MainService, built by ServiceRig with a microphone and speaker that keep time,
 * through what reaches it from outside its window. That covers the notification's actions and tap,
 * media-button broadcasts, screen, call-state and noisy-output events, the boot broadcast, and
 * intents that open a file. Each test starts the service through the rig and then waits on the
 * service's fields with until or step while the audio work advances on its own. The @After hook
 * destroys the service so none outlives its test.
 */
package gpc.myweb.hinet.net.AudioMaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import fm.audioboo.jni.FLACStreamEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
	final ServiceRig rig = new ServiceRig();

	@After
	public void stopService() {
		rig.stop();
	}

	/**
	 * Reads the service's notification back by its id from the shadowed NotificationManager. Tests
	 * call this again after each action, since the action titles change with the state.
	 */
	Notification notification() {
		return shadowOf((NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8465);
	}

	/**
	 * Renders the expanded lines as one string such as [line1, line2, line3] for the regex checks;
	 * a missing array gives the string null.
	 */
	static String lines(Notification n) {
		return Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}

	/**
	 * Fires the action's PendingIntent, then idles the main looper so the service has handled it
	 * before the caller asserts.
	 */
	static void send(Notification.Action action) throws Exception {
		action.actionIntent.send();
		ServiceRig.idle();
	}

	/** Opens the voice records, as the list's first entry does. */
	MainService startOnRecords() throws Exception {
		// Two 20 s mono 44.1 kHz tones, of 1000 Hz and 500 Hz. Once the folder is open the tests
		// find a first and b after Next.
		rig.wav("AudioMaster_Record/a.wav", 44100, 20, 1000);
		rig.wav("AudioMaster_Record/b.wav", 44100, 20, 500);
		MainService s = rig.start(new Intent(rig.app, MainService.class));
		shadowOf(s.listView).performItemClick(0);
		return s;
	}

	/**
	 * Waits until the given title is the current track, playing is set and the position has moved
	 * past 0, so a track that is chosen but not yet sounding does not count.
	 */
	static void playing(MainService s, String title) {
		ServiceRig.until(title + " playing", () -> s.playing && s.position > 0 && s.currentTrack.title.equals(title));
	}

	@Test
	public void notificationShowsPlaybackAndItsActionsAndTapDriveTheService() throws Exception {
		MainService s = startOnRecords();
		// A second tap on entry 0, now inside the records folder, starts a.wav.
		shadowOf(s.listView).performItemClick(0);
		playing(s, "a");
		Notification n = notification();
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("  a.wav"));
		// 705KBps is 44100 Hz × 16 bits = 705,600 bit/s, shown in thousands. 00:00:20 is the
		// length of the 20 s tone, and the elapsed time must still be under 10 s.
		assertTrue(lines(n), lines(n).matches("(?s)\\[00:00:0\\d / 00:00:20 \\[\\d+%], \\[WAV] 44KHz 705KBps 1CH, a.*, .*/AudioMaster_Record/a.wav]"));
		assertEquals("[Previous, Pause, Next]", Arrays.toString(Arrays.stream(n.actions).map(a -> a.title).toArray()));

		// Action 1 toggles pause: its title turns to Play while paused, and sending it again
		// resumes. Actions 2 and 0 are checked by waiting for the other track to sound.
		send(n.actions[1]);
		assertTrue(s.paused);
		n = notification();
		assertEquals("Play", n.actions[1].title);
		send(n.actions[1]);
		assertFalse(s.paused);
		send(n.actions[2]);
		playing(s, "b");
		send(notification().actions[0]);
		playing(s, "a");

		// btnAction hides the overlay window. The notification's content intent brings it back in
		// player mode rather than list mode.
		s.btnAction.performClick();
		assertEquals(View.GONE, s.overlayLayout.getVisibility());
		notification().contentIntent.send();
		ServiceRig.idle();
		assertEquals(View.VISIBLE, s.overlayLayout.getVisibility());
		assertFalse("playback shows the player, not the list", s.listMode);
	}

	@Test
	public void notificationShowsTheTakeWithPauseAndResume() throws Exception {
		// Record format 1 is WAV, the same value SettingsTest gets by choosing entry 1, and the
		// microphone hears a 440 Hz tone.
		rig.prefs.edit().putString("rec_file_type", "1").commit();
		rig.mic(440);
		MainService s = rig.start(new Intent(rig.app, MainService.class));
		// btnEjectRevert leaves the list for the player before btnRecord starts the first take,
		// Record0001.wav in the records folder.
		s.btnEjectRevert.performClick();
		s.btnRecord.performClick();
		ServiceRig.until("a second taken", () -> s.position > 1000);
		Notification n = notification();
		assertTrue(lines(n), lines(n).matches("\\[00:00:0\\d WAV 44KHz, Record0001.wav, .*/AudioMaster_Record/Record0001.wav]"));
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("  Record0001.wav"));
		// While recording, the notification carries a single pause toggle. After it is sent, armed
		// is set and the worker stops, so the file size taken then is the baseline that the
		// resumed take must pass.
		assertEquals(1, n.actions.length);
		send(n.actions[0]);
		assertTrue(s.armed);
		ServiceRig.until("take paused", () -> !s.playbackRunning);
		long paused = new File(s.outputPath).length();
		n = notification();
		assertEquals("Record", n.actions[0].title);
		send(n.actions[0]);
		ServiceRig.until("take grows again", () -> new File(s.outputPath).length() > paused);
		assertTrue(s.active);
	}

	@Test
	public void notificationShowsConversionProgressAndTapOffersTheAbort() throws Exception {
		File big = new File(rig.card, "AudioMaster_Record/big.wav");
		big.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
			// Only the 44-byte header of a zero-length WAV is kept. setLength then pads the file
			// with zero bytes to 1 GiB (1 << 30), giving the conversion far more work than the
			// test lets it finish.
			raf.write(Arrays.copyOf(Files.readAllBytes(rig.wav("head.wav", 44100, 0, 0).toPath()), 44));
			raf.setLength(1L << 30);
		}
		MainService s = rig.start(new Intent(rig.app, MainService.class));
		s.premium = true;
		// Entry 0 and btnConvert are each tapped twice, the first tap on entry 0 opening the
		// records folder as startOnRecords does. Item 2 of the chooser then starts the conversion
		// that the final notification names as WAV to MP3.
		shadowOf(s.listView).performItemClick(0);
		s.btnConvert.performClick();
		shadowOf(s.listView).performItemClick(0);
		s.btnConvert.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(s.converting);

		// The bitrate dialog is kept so step can tell when a newer dialog, the abort question, has
		// replaced it.
		AlertDialog bitrates = ShadowAlertDialog.getLatestAlertDialog();
		notification().contentIntent.send();
		// Each converted block asks for a notification refresh (message 65); they are dropped so the tap gets through.
		ServiceRig.step("the abort dialog", () -> {
			s.handler.removeMessages(65);
			return ShadowAlertDialog.getLatestAlertDialog() != bitrates;
		});
		AlertDialog abort = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rig.app.getString(R.string.are_you_sure_to_abort), shadowOf(abort).getMessage());
		// Confirming the abort clears active on the main looper, but converting is cleared off it.
		// Hence the extra wait of up to 10 s (2000 × 5 ms) without idling.
		abort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServiceRig.step("the abort", () -> {
			s.handler.removeMessages(65);
			return !s.active;
		});
		for (int i = 0; i < 2000 && s.converting; i++) ServiceRig.sleep(5);
		assertFalse(s.converting);
		String lines = lines(notification());
		// The notification keeps the progress it had reached: file 1 of 1, a count against the
		// total, and a one- or two-digit percentage, so the abort landed before 100%.
		assertTrue(lines, lines.matches("\\[WAV Convert to MP3 \\(44KHz 128kbps 1CH\\), big \\[1/1], \\d+ / 12173 \\(\\d\\d?%\\)]"));
	}

	/**
	 * Media keys arrive as an ordered ACTION_MEDIA_BUTTON broadcast carrying only a key-down
	 * event. The looper is then idled so the service has reacted.
	 */
	void key(int code) {
		rig.app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)), null);
		ServiceRig.idle();
	}

	@Test
	public void mediaButtonsStartPlaybackWhenIdleThenPauseSeekAndSkip() throws Exception {
		MainService s = startOnRecords();
		// With nothing playing, KEYCODE_MEDIA_PLAY starts the first entry of the open folder.
		key(KeyEvent.KEYCODE_MEDIA_PLAY);
		playing(s, "a");
		// The player's next block waits in the speaker, so the position stands still while paused.
		rig.hold = true;
		ServiceRig.until("a block held", () -> rig.held);
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(s.paused);
		// The position is a sum of block lengths (e.g. 55 x 1024/88 ms = 639.9999999999997): 5 s on is whole ms, 5640.
		long at = (long) (s.position + 5000) - 5000;
		key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		assertEquals(at + 5000, (long) s.position);
		key(KeyEvent.KEYCODE_MEDIA_REWIND);
		assertEquals(at, (long) s.position);
		assertTrue("seeking keeps the pause", s.paused);
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(s.paused);
		// Releasing hold lets the speaker return at its normal pace before Next and Previous are
		// each checked by waiting for the other track to sound.
		rig.hold = false;
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		playing(s, "b");
		key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		playing(s, "a");
	}

	@Test
	public void callsAndNoisyOutputPauseAndTheScreenStopsDrawing() throws Exception {
		// With this display setting the player runs a visualizer once btnEjectRevert shows the
		// player. The screen-off and screen-on broadcasts stop and restart its drawing.
		rig.prefs.edit().putString("sa_view_value", "2").commit();
		// The path extra opens a.wav directly and plays it.
		MainService s = rig.start(new Intent(rig.app, MainService.class).putExtra("path", rig.wav("a.wav", 44100, 20, 1000).getPath()));
		playing(s, "a");
		s.btnEjectRevert.performClick();
		assertTrue(s.visualizer.running);

		rig.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ServiceRig.idle();
		assertFalse(s.visualizer.running);
		rig.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ServiceRig.idle();
		assertTrue(s.visualizer.running);

		TelephonyManager phone = (TelephonyManager) rig.app.getSystemService(Context.TELEPHONY_SERVICE);
		// Call states are set on the shadowed TelephonyManager with no looper idle, so the service
		// reacts at once. Ringing and off-hook keep playback paused, and idle resumes it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(s.paused);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(s.paused);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(s.paused);

		// After the noisy-output pause, a call that rings and ends must leave playback paused,
		// unlike the call-only pause above.
		rig.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		ServiceRig.idle();
		assertTrue(s.paused);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue("a call does not resume what the user paused", s.paused);
	}

	@Test
	public void bootStartsTheServiceHiddenOnlyWhenBothRestartFlagsAreSet() {
		// need_restart alone starts nothing. Only with auto_restart also set does the boot
		// broadcast queue MainService, which then starts with its overlay hidden and nothing
		// active.
		rig.prefs.edit().putBoolean("need_restart", true).commit();
		rig.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ServiceRig.idle();
		assertNull(shadowOf(rig.app).getNextStartedService());

		rig.prefs.edit().putBoolean("auto_restart", true).commit();
		rig.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ServiceRig.idle();
		Intent started = shadowOf(rig.app).getNextStartedService();
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
		MainService s = rig.start(started);
		assertEquals(View.GONE, s.overlayLayout.getVisibility());
		assertFalse(s.active);
	}

	@Test
	public void openingAFilePlaysItAloneAndRefusesOtherTypes() throws Exception {
		File flac = new File(rig.card, "tone.flac");
		// The FLAC file is made with the app's own JNI encoder from 2 s of 1000 Hz mono PCM. The
		// four-argument wav call takes 2 as the seconds, giving 88,200 samples, or 176,400 bytes
		// after the 44-byte header.
		FLACStreamEncoder encoder = new FLACStreamEncoder(flac.getPath(), 44100, 1, 16);
		byte[] pcm = Files.readAllBytes(rig.wav("tone.wav", 44100, 2, 1000).toPath());
		encoder.write(ByteBuffer.allocateDirect(pcm.length - 44).put(pcm, 44, pcm.length - 44), pcm.length - 44);
		encoder.release();

		MainService s = rig.start(new Intent(rig.app, MainService.class).putExtra("path", flac.getPath()));
		playing(s, "tone");
		assertEquals("FLAC", s.formatText.getText().toString());
		// An opened file plays alone: the queue stays empty, and once the file ends its path
		// appears in the saved play counts.
		assertTrue(s.playQueue.isEmpty());
		ServiceRig.until("end of the file, counted as played", () -> MainService.loadPlayCounts().containsKey(flac.getPath()));
		// 2 s of tone ends just under 2000 ms, hence the bound of 1900. Idling 20 ms more of
		// looper time shows that no next track starts.
		assertTrue("about 2 s played: " + s.position, s.position > 1900);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertFalse("nothing follows", s.playing);

		// A file that has only an OggS start and an .ogg name is refused with the not_support
		// toast followed by its path, and playback stays stopped.
		File ogg = new File(rig.card, "song.ogg");
		try (FileOutputStream out = new FileOutputStream(ogg)) {
			out.write("OggS".getBytes());
		}
		// Sending the start command again to the running service delivers the new path as start 2.
		rig.controller.withIntent(new Intent(rig.app, MainService.class).putExtra("path", ogg.getPath())).startCommand(0, 2);
		assertEquals(rig.app.getString(R.string.not_support) + "\n" + ogg.getPath(), ShadowToast.getTextOfLatestToast());
		assertFalse(s.playing);
	}
}
