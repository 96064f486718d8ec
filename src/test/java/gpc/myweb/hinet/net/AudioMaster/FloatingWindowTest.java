/*
 * Robolectric tests of the floating window: dragging it by its handle, the clamping that keeps
 * part of it on screen and the spot restored after a restart, naming the next take by a long press
 * on the title, the close button during and after a take, the cycling format and rate labels, and
 * the visualizer's wave, spectrum and peak during playback and recording. Each test starts the
 * service through a ServiceRig and stops it after; native graphics mode lets the visualizer
 * picture be drawn to a PNG.
 */
package gpc.myweb.hinet.net.AudioMaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatingWindowTest {
	final ServiceRig rig = new ServiceRig();

	@After
	public void stopService() {
		rig.stop();
	}

	MainService start() {
		return rig.start(new Intent(rig.app, MainService.class));
	}

	/**
	 * Down at the start point, one move straight to the end point and up there, 10 ms apart.
	 */
	static void drag(View view, float fromX, float fromY, float toX, float toY) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void draggingMovesTheWindowKeepsItOnScreenAndTheSpotOutlivesARestart() {
		MainService s = start();
		WindowManager.LayoutParams p = s.windowParams;
		// The window starts at x 20; a drag of (30, 60) moves it to (50, 80), so y also began at
		// 20.
		assertEquals(20, p.x);
		drag(s.btnDragHandle, 100, 100, 130, 160);
		assertEquals(50, p.x);
		assertEquals(80, p.y);

		// A drag far off screen is clamped so at most 70 % of the width leaves the left edge and
		// 20 % of the height stays above the bottom margin of 25 * density.
		drag(s.btnDragHandle, 130, 160, -5000, 5000);
		Display display = rig.app.getSystemService(WindowManager.class).getDefaultDisplay();
		assertEquals((int) (p.width * -0.7), p.x);
		assertEquals(display.getHeight() - (int) (25 * s.density) - (int) (p.height * 0.2), p.y);
		int x = p.x, y = p.y;

		// Restarting the service restores the clamped spot.
		rig.stop();
		p = start().windowParams;
		assertEquals(x, p.x);
		assertEquals(y, p.y);
	}

	@Test
	public void longPressOnTheTitleNamesTheNextTakeAndDelClearsTheName() {
		// Saved by a window last closed inside an album, whose name is not saved.
		rig.prefs.edit().putString("rec_file_type", "1").putInt("ListModeCategory", 12).commit();
		rig.mic(440);
		MainService s = start();
		s.btnEjectRevert.performClick();
		s.titleText.performLongClick();
		assertEquals(View.VISIBLE, s.fileNameEdit.getVisibility());
		// FLAG_NOT_FOCUSABLE is cleared so the edit can take keys.
		assertEquals(0, s.windowParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		s.fileNameEdit.setText("Take");
		// DEL sent through the window clears the whole name, not one character.
		s.overlayLayout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("", s.fileNameEdit.getText().toString());
		s.btnRecord.performClick();
		// With the name cleared the take gets the numbered default name.
		assertTrue(s.outputPath, s.outputPath.endsWith("/AudioMaster_Record/Record0001.wav"));
		ServiceRig.until("the take running", () -> s.position > 0);
		s.formatText.performClick();
		assertEquals("the format is locked during a take", AudioFormat.WAV, s.recordFormat);
		s.btnEject.performClick();
		ServiceRig.until("the take saved", () -> !s.playbackRunning && s.listMode);

		s.btnEjectRevert.performClick();
		s.titleText.performLongClick();
		s.fileNameEdit.setText("Interview");
		s.btnRecord.performClick();
		assertEquals("Interview", s.titleText.getText().toString());
		// The file grows past its 44-byte WAV header once samples are written.
		ServiceRig.until("the take written", () -> new File(s.outputPath).length() > 44);
		assertTrue(s.outputPath, s.outputPath.endsWith("/AudioMaster_Record/Interview.wav"));
	}

	@Test
	public void closeButtonHidesTheWindowDuringATakeAndStopsTheIdleService() {
		// close_action "1": during a take the close button only hides the window; when idle it
		// stops the service.
		rig.prefs.edit().putString("close_action", "1").putString("rec_file_type", "1").commit();
		rig.mic(440);
		MainService s = start();
		s.btnEjectRevert.performClick();
		s.btnRecord.performClick();
		s.btnAction.performClick();
		assertEquals(View.GONE, s.overlayLayout.getVisibility());
		assertFalse(shadowOf(s).isStoppedBySelf());
		ServiceRig.until("the take running", () -> s.position > 0);
		s.btnEject.performClick();
		ServiceRig.until("the take saved", () -> !s.playbackRunning);
		s.btnAction.performClick();
		assertTrue(shadowOf(s).isStoppedBySelf());
	}

	static String labels(MainService s) {
		return s.formatText.getText() + " " + s.bitrateText.getText();
	}

	@Test
	public void formatAndRateLabelsCycle() {
		rig.prefs.edit().putBoolean("show_encoding_label", true).putString("wave_hz", "48000").commit();
		MainService s = start();
		s.btnEjectRevert.performClick();
		assertEquals(View.VISIBLE, s.bitrateText.getVisibility());
		StringBuilder seen = new StringBuilder(labels(s));
		// Rate taps cycle MP3 from 128 to VBR, then 96 and back; format taps go MP3, WAV, FLAC,
		// MP3. WAV starts at the wave_hz of 48 kHz, FLAC at 44 kHz, and neither offers 96 or VBR.
		for (View tap : new View[] {s.bitrateText, s.bitrateText, s.bitrateText, s.bitrateText, s.bitrateText, s.bitrateText,
				s.formatText, s.bitrateText, s.bitrateText, s.bitrateText, s.bitrateText, s.bitrateText, s.bitrateText,
				s.formatText, s.bitrateText, s.bitrateText, s.bitrateText, s.bitrateText, s.bitrateText, s.formatText, s.formatText}) {
			tap.performClick();
			seen.append(", ").append(labels(s));
		}
		assertEquals("MP3 128kbps, MP3 192kbps, MP3 256kbps, MP3 320kbps, MP3 VBR, MP3 96kbps, MP3 128kbps,"
				+ " WAV 48KHz, WAV 8KHz, WAV 16KHz, WAV 22KHz, WAV 32KHz, WAV 44KHz, WAV 48KHz,"
				+ " FLAC 44KHz, FLAC 8KHz, FLAC 16KHz, FLAC 22KHz, FLAC 32KHz, FLAC 44KHz, MP3 128kbps, WAV 48KHz", seen.toString());
	}

	/** The window with the last frame the visualizer posted on its surface, as a picture in target/. */
	static void picture(MainService s, String name) throws Exception {
		View window = s.overlayLayout;
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xff202020);
		// view.draw leaves the visualizer's surface empty, so the last bitmap the surface shadow
		// posted is drawn over it at the visualizer's place in the window.
		window.draw(canvas);
		int[] at = new int[2];
		s.visualizer.getLocationInWindow(at);
		canvas.drawBitmap(((ShadowSurfaceViewSurface) Shadow.extract(s.visualizer)).posted, at[0], at[1], null);
		try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void visualizerShowsTheWaveSpectrumAndPeakOfPlaybackAndOfATake() throws Exception {
		rig.prefs.edit().putString("sa_view_value", "0").putString("rec_file_type", "1").commit();
		MainService s = rig.start(new Intent(rig.app, MainService.class).putExtra("path", rig.wav("a.wav", 44100, 20, 1000).getPath()));
		s.btnEjectRevert.performClick();
		// Polls the visualizer's private label until a frame shows the tone's peak.
		ServiceRig.until("a frame with the peak", () -> hzLabelOf(s).equals("1033 HZ"));
		int[] wave = s.levelMeter.drain();
		// One wave value per pixel across 255 * density.
		assertEquals((int) (255 * s.density), wave.length);
		assertTrue(java.util.Arrays.stream(wave).max().getAsInt() > 11000);
		assertEquals(256, s.spectrumData.length);
		assertEquals(12, peakBin(s.spectrumData));
		picture(s, "visualizer.png");
		ShadowSurfaceViewSurface surface = Shadow.extract(s.visualizer);
		// Marking the surface lost: the visualizer must lock it again, which clears the mark, and
		// go on posting frames.
		surface.lost = true;
		ServiceRig.until("a lock on a lost surface", () -> !surface.lost);
		Bitmap last = surface.posted;
		ServiceRig.until("a frame drawn after it", () -> surface.posted != last);

		s.btnEject.performClick();
		ServiceRig.until("playback stopped, back to the list", () -> !s.playbackRunning && s.listMode);
		rig.mic(440);
		s.btnEjectRevert.performClick();
		s.btnRecord.performClick();
		// The 440 Hz microphone of the take shows as 430 HZ, peaking in bin 10.
		ServiceRig.until("a frame with the pitch of the take", () -> hzLabelOf(s).equals("430 HZ"));
		assertEquals(10, peakBin(s.spectrumData));
	}

	static String hzLabelOf(MainService s) {
		try {
			// hzLabel is private, so it is read by reflection.
			Field label = VisualizerView.class.getDeclaredField("hzLabel");
			label.setAccessible(true);
			return (String) label.get(s.visualizer);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Index of the first largest value; ties keep the lower index, and bin 0 wins only if nothing
	 * beats it.
	 */
	static int peakBin(double[] spectrum) {
		int peak = 0;
		for (int i = 1; i < spectrum.length; i++)
			if (spectrum[i] > spectrum[peak]) peak = i;
		return peak;
	}
}
