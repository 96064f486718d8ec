/*
 * Follows the first launch through its activities. Loader starts EULA on fresh preferences;
 * accepting stores eula_value 1 and starts StorageSelect; choosing the card stores working_path
 * and returns to Loader, which starts MainService and builds its window. Each step is built from
 * the intent the previous one queued on the shadow application, so the tests rely on that queue
 * order. Declining asks the system to uninstall the app, and the settings screen shows the device
 * id and enables only the chosen format's rate entry.
 */
package gpc.myweb.hinet.net.AudioMaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
	final Context app = RuntimeEnvironment.getApplication();
	final ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());

	/**
	 * Launches Loader on fresh preferences, takes the intent it queued, checks that it names EULA
	 * and builds that activity.
	 */
	EULA launchToEula() {
		Robolectric.buildActivity(Loader.class).setup();
		Intent next = host.getNextStartedActivity();
		assertEquals(EULA.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(EULA.class, next).setup().get();
	}

	@Test
	public void firstLaunchShowsEulaWithAcceptDisabledUntilTicked() {
		EULA eula = launchToEula();
		Button accept = eula.findViewById(R.id.Button01);
		assertFalse(accept.isEnabled());
		assertTrue(shadowOf((WebView) eula.findViewById(R.id.wv1)).getLastLoadDataWithBaseURL().data.contains("<"));
		((CheckBox) eula.findViewById(R.id.checkBox1)).setChecked(true);
		assertTrue(accept.isEnabled());
	}

	@Test
	public void acceptThenStorageChoiceStartsTheServiceWindow() {
		File card = new File(app.getFilesDir(), "card");
		card.mkdirs();
		// Slot 14 of sdCardPaths is pointed at a directory that exists, and the storage chooser
		// then lists exactly one entry, this card.
		MyApplication.sdCardPaths[14] = card.getPath();
		EULA eula = launchToEula();
		((CheckBox) eula.findViewById(R.id.checkBox1)).setChecked(true);
		eula.findViewById(R.id.Button01).performClick();
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("eula_value", 0));

		Intent next = host.getNextStartedActivity();
		assertEquals(StorageSelect.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(StorageSelect.class, next).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		assertEquals(1, choices.getCount());
		// Picking the single entry saves its path as working_path and queues Loader again.
		shadowOf(choices).performItemClick(0);
		assertEquals(card.getPath(), PreferenceManager.getDefaultSharedPreferences(app).getString("working_path", ""));

		next = host.getNextStartedActivity();
		assertEquals(Loader.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(Loader.class, next).setup();
		next = host.getNextStartedService();
		assertEquals(MainService.class.getName(), next.getComponent().getClassName());
		// The service is created and sent its start command, then the looper is idled so that
		// overlayLayout is built with the time, title and format showing.
		MainService service = Robolectric.buildService(MainService.class, next).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(service.overlayLayout);
		assertEquals(View.VISIBLE, service.timeText.getVisibility());
		assertEquals(View.VISIBLE, service.titleText.getVisibility());
		assertTrue(service.formatText.getText().length() > 0);
	}

	@Test
	public void declineAsksTheSystemToUninstall() {
		EULA eula = launchToEula();
		// Button02 is decline: it queues an ACTION_DELETE intent for this package's URI and
		// finishes the EULA.
		eula.findViewById(R.id.Button02).performClick();
		Intent delete = host.getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:" + app.getPackageName(), delete.getDataString());
		assertTrue(eula.isFinishing());
	}

	@Test
	public void settingsShowImeiAndEnableOnlyTheRecordFormatsRate() {
		// READ_PHONE_STATE is granted and the device id is set on the shadow TelephonyManager, so
		// the restore entry's summary can show it after "IMEI: ".
		host.grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("IMEI: 356938035643809", settings.restorePref.getSummary());
		// updateRecordFormat is called directly with the stored value 2, FLAC. It enables only
		// flacHzPref and puts FLAC in the format entry's title.
		settings.updateRecordFormat("2");
		assertFalse(settings.mp3BitratePref.isEnabled());
		assertFalse(settings.wavHzPref.isEnabled());
		assertTrue(settings.flacHzPref.isEnabled());
		assertTrue(settings.recFileTypePref.getTitle().toString().contains("FLAC"));
	}
}
