package gpc.myweb.hinet.net.AudioMaster;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainService with its window, as after the first run, and gives it a microphone and a speaker that keep time. */
final class ServiceRig {
	final Application app = RuntimeEnvironment.getApplication();
	final File card = new File(app.getFilesDir(), "card");
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ServiceController<MainService> controller;
	/** While hold is set the speaker keeps the block it is given (held tells it has one), as a paused device's does. */
	volatile boolean hold, held;

	ServiceRig() {
		card.mkdirs();
		prefs.edit().putInt("eula_value", 1).putString("working_path", card.getPath()).commit();
		// The speaker takes as long as the sound lasts, sped up 4 times.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			for (int i = 0; hold && i < 2000; i++) {
				held = true;
				sleep(5);
			}
			held = false;
			sleep(data.length * 250L / (track.getSampleRate() * 2 * track.getChannelCount()));
		});
	}

	MainService start(Intent intent) {
		controller = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
		idle();
		return controller.get();
	}

	void stop() {
		if (controller != null) controller.destroy();
	}

	/** The microphone hears a sine of the given pitch, in time sped up 4 times. */
	void mic(double hz) {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			long n;

			@Override
			public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
				int rate = record.getSampleRate();
				for (int i = 0; i + 1 < size; i += 2, n++) {
					short s = (short) (12000 * Math.sin(2 * Math.PI * hz * n / rate));
					b[offset + i] = (byte) s;
					b[offset + i + 1] = (byte) (s >> 8);
				}
				sleep(size * 250L / (rate * 2));
				return size;
			}
		});
	}

	/** A 16-bit WAV file on the card holding a sine, mono unless channels says otherwise. */
	File wav(String name, int rate, double seconds, double hz) throws IOException {
		return wav(name, rate, 1, seconds, hz);
	}

	File wav(String name, int rate, int channels, double seconds, double hz) throws IOException {
		short[] samples = new short[(int) (rate * seconds) * channels];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (short) (12000 * Math.sin(2 * Math.PI * hz * (i / channels) / rate));
		File file = new File(card, name);
		file.getParentFile().mkdirs();
		return wav(file, rate, channels, samples);
	}

	/** Writes interleaved 16-bit samples as a WAV file with the canonical 44-byte header. */
	static File wav(File file, int rate, int channels, short[] samples) throws IOException {
		int bytes = samples.length * 2;
		ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) channels).putInt(rate).putInt(rate * 2 * channels).putShort((short) (2 * channels))
				.putShort((short) 16).put("data".getBytes()).putInt(bytes);
		for (short v : samples) b.putShort(v);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b.array());
		}
		return file;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	static void until(String what, BooleanSupplier condition) {
		for (int i = 0; i < 2000; i++, sleep(5)) {
			idle();
			if (condition.getAsBoolean()) return;
		}
		fail("timed out waiting for " + what);
	}

	/** Runs the main looper's tasks one by one until the condition holds (10 s at most), for while a worker floods it. */
	static void step(String what, BooleanSupplier condition) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 100_000 && !condition.getAsBoolean(); i++)
			if (looper.isIdle()) sleep(1);
			else looper.runOneTask();
		if (!condition.getAsBoolean()) fail("timed out waiting for " + what);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
