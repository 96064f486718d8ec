package gpc.myweb.hinet.net.AudioMaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	final ServiceRig rig = new ServiceRig();

	/**
	 * Lists the folders, then the folder goes before it is tapped: listFiles gives null and the list dies in the app's
	 * code on the main thread, whose uncaught exception Android's runtime hands to the default handler, as done here.
	 */
	void crash() throws Exception {
		MyApplication.sdCardPaths[14] = rig.card.getPath();
		File gone = rig.wav("Gone/a.wav", 8000, 1, 1000).getParentFile();
		MainService s = rig.start(new Intent(rig.app, MainService.class));
		shadowOf(s.listView).performItemClick(1);
		ServiceRig.until("the folder listed", () -> s.listView.getCount() == 1);
		new File(gone, "a.wav").delete();
		gone.delete();
		try {
			shadowOf(s.listView).performItemClick(0);
			fail("the tap on a removed folder did not crash");
		} catch (NullPointerException e) {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
		}
		ServiceRig.until("ACRA done with the report", () -> rig.app.getFilesDir().list((dir, name) -> name.endsWith(".stacktrace")).length == 0);
		rig.stop();
	}

	/** The host's process: it refuses System.exit and notes the status asked for. */
	@DoNotInstrument
	static final class Host extends SecurityManager {
		final List<Integer> exits = new CopyOnWriteArrayList<>();

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			exits.add(status);
			throw new SecurityException("the host keeps running");
		}
	}

	@Test
	public void aCrashIsPostedAsRawOnlyWhenFcEnableIsSet() throws Exception {
		// ACRA keeps its reporter in statics for the class loader's life and refuses a second init:
		// let this test's application start it afresh, as a new process would.
		Field started = ACRA.class.getDeclaredField("mApplication");
		started.setAccessible(true);
		started.set(null, null);
		Thread.setDefaultUncaughtExceptionHandler(null);
		rig.app.onCreate();

		try (CrashCollector server = new CrashCollector()) {
			crash();
			assertNull("fc_enable is off", server.next(1));

			rig.prefs.edit().putBoolean("fc_enable", true).commit();
			crash();
			String raw = server.next(10);
			assertNotNull(raw);
			assertTrue(raw, raw.startsWith("Package: gpc.myweb.hinet.net.AudioMaster\n"));
			assertTrue(raw, raw.contains("java.lang.NullPointerException"));
			assertTrue(raw, raw.contains("at gpc.myweb.hinet.net.AudioMaster.AudioListAdapter.loadItems"));
			assertTrue(raw, raw.contains("at gpc.myweb.hinet.net.AudioMaster.FileItemClickListener.onItemClick"));
			assertNull(server.next(1));
		}

		// After its toast ACRA ends the process; here the host refuses, once for each crash.
		Host host = new Host();
		System.setSecurityManager(host);
		try {
			ErrorReporter.getInstance().setEnabled(false);
			ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
			for (int i = 0; i < 200 && host.exits.size() < 2; i++) ServiceRig.sleep(50);
			assertEquals(List.of(10, 10), host.exits);
		} finally {
			System.setSecurityManager(null);
		}
	}
}
