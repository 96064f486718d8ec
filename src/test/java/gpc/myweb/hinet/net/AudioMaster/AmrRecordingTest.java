/*
 * Robolectric tests of AMR output: a recorded take's header and its size against its length,
 * release of the microphone when the take's file cannot be created, and AmrWriter splitting one
 * write larger than its buffer. take() drives a whole take through the window's buttons and
 * reports the saved file's size.
 */
package gpc.myweb.hinet.net.AudioMaster;

import static org.junit.Assert.*;

import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmrRecordingTest {
	final ServiceRig rig = new ServiceRig();

	@After
	public void stopService() {
		rig.stop();
	}

	/**
	 * Opens the recorder, starts recording, waits until position reaches ms, ejects, then waits
	 * for playback to stop and the list to return before measuring outputPath.
	 */
	long take(MainService s, double ms) {
		s.btnEjectRevert.performClick();
		s.btnRecord.performClick();
		ServiceRig.until("the take running", () -> s.position >= ms);
		s.btnEject.performClick();
		ServiceRig.until("the take saved", () -> !s.playbackRunning && s.listMode);
		return new File(s.outputPath).length();
	}

	@Test
	public void amrTakeStartsWithTheMagicAndGrowsWithItsLength() throws Exception {
		AmrEncoderStandIn.register();
		// "3" selects AMR, which the format and rate labels then show as "AMR 8KHz".
		rig.prefs.edit().putString("rec_file_type", "3").commit();
		rig.mic(440);
		MainService s = rig.start(new Intent(rig.app, MainService.class));
		assertEquals("AMR 8KHz", s.formatText.getText() + " " + s.bitrateText.getText());
		long shorter = take(s, 1000);
		File first = new File(s.outputPath);
		assertTrue(first.getName(), first.getName().endsWith(".amr"));
		byte[] amr = Files.readAllBytes(first.toPath());
		assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
		assertEquals(0x3C, amr[6]);
		// 20 ms of sound make one 32-byte frame.
		assertEquals(6 + (long) (s.position / 20) * 32, shorter);

		long longer = take(s, 3000);
		// Size is the 6-byte header plus 32 bytes per whole 20 ms of position; a position of 3000
		// gives 6 + 150 * 32 = 4806.
		assertEquals(6 + (long) (s.position / 20) * 32, longer);
		assertTrue(longer > shorter);
		s.bitrateText.performClick();
		assertEquals("AMR has no rate to choose: the tap moves on to MP3", AudioFormat.MP3, s.recordFormat);
	}

	@Test
	public void aTakeWhoseFileCannotBeOpenedLetsGoOfTheMicrophone() throws Exception {
		rig.prefs.edit().putString("rec_file_type", "3").commit();
		rig.mic(440);
		MainService s = rig.start(new Intent(rig.app, MainService.class));
		File records = new File(rig.card, "AudioMaster_Record");
		// A file stands where the record folder was.
		assertTrue(new File(records, ".nomedia").delete() && records.delete() && records.createNewFile());
		s.btnEjectRevert.performClick();
		s.btnRecord.performClick();
		ServiceRig.until("the take ended", () -> !s.playbackRunning && s.listMode);
		// The failed take still ends in list mode with the recorder nulled.
		assertNull("the recorder is released", s.audioRecord);
	}

	@Test
	public void aChunkLongerThanTwiceTheBufferIsEncodedWhole() throws Exception {
		AmrEncoderStandIn.register();
		File amr = new File(rig.app.getFilesDir(), "chunk.amr");
		try (FileOutputStream out = new FileOutputStream(amr)) {
			// A 320-byte buffer: write copies 320 bytes, encodes, then recurses on the 680 left,
			// then on 360, leaving 40 buffered for flush.
			android.media.AmrWriter encoder = new android.media.AmrWriter(1);
			encoder.write(new byte[1000], out);
			encoder.flush(out);
		}
		// Three whole 320-byte blocks and the 40 bytes left: four frames.
		assertEquals(4 * 32, amr.length());
	}
}
