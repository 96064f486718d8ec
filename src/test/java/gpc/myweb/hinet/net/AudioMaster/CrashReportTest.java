package gpc.myweb.hinet.net.AudioMaster;

import static org.junit.Assert.*;

import android.content.Intent;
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
	 * A fault in a task of the window's main thread, whose uncaught exception Android's runtime hands to the default
	 * handler, as done here.
	 */
	void crash() throws Exception {
		MainService s = rig.start(new Intent(rig.app, MainService.class));
		s.listView.post(() -> {
			throw new IllegalStateException("a fault in the window");
		});
		try {
			ServiceRig.idle();
			fail("the fault did not reach the main thread");
		} catch (IllegalStateException e) {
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
			assertTrue(raw, raw.contains("java.lang.IllegalStateException: a fault in the window"));
			assertTrue(raw, raw.contains("at gpc.myweb.hinet.net.AudioMaster.CrashReportTest.lambda$crash"));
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
