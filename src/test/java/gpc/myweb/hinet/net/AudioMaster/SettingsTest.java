/*
 * Checks MainActivity, the settings screen, by clicking its preferences directly and idling the
 * main looper. It covers the record-format choice and the rate entries it enables, the entries
 * that clear the played list and the play counts, the entries that open other activities, the
 * licence restore with its purchase dialog, and how closing the screen makes a running MainService
 * reload its preferences. The rig field is declared before the activity, so the EULA flag and
 * working path are already in the preferences when MainActivity is set up. The @After hook
 * destroys any service the rig started.
 */
package gpc.myweb.hinet.net.AudioMaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	final ServiceRig rig = new ServiceRig();
	final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	final MainActivity settings = controller.get();

	@After
	public void stopService() {
		rig.stop();
	}

	/**
	 * Clicks the preference as its screen would, then idles the looper so dialogs, toasts and
	 * started activities are in place before the caller asserts.
	 */
	void tap(Preference preference) {
		preference.performClick(settings.getPreferenceScreen());
		ServiceRig.idle();
	}

	/**
	 * Opens the record-format list and clicks the entry at index: 1 gives WAV and 2 FLAC, as the
	 * later tests show, while 3 leaves all three rate entries disabled.
	 */
	void chooseRecordFormat(int index) {
		tap(settings.recFileTypePref);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		ServiceRig.idle();
	}

	/**
	 * Pops the oldest activity intent the application has started, so successive calls return them
	 * in the order they were started.
	 */
	Intent nextActivity() {
		return shadowOf(rig.app).getNextStartedActivity();
	}

	@Test
	public void recordFormatChoiceRetitlesItAndEnablesOnlyItsRate() {
		// The title becomes the pref5_2 string followed by the chosen format's name in brackets,
		// taken from the same index of rec_file_type_name.
		chooseRecordFormat(1);
		assertEquals("1", settings.recFileTypePref.getValue());
		assertEquals(rig.app.getString(R.string.pref5_2) + " (" + rig.app.getResources().getStringArray(R.array.rec_file_type_name)[1] + ")",
				settings.recFileTypePref.getTitle());
		assertTrue(settings.wavHzPref.isEnabled());
		assertFalse(settings.mp3BitratePref.isEnabled() || settings.flacHzPref.isEnabled());
		chooseRecordFormat(3);
		assertFalse(settings.mp3BitratePref.isEnabled() || settings.wavHzPref.isEnabled() || settings.flacHzPref.isEnabled());
	}

	@Test
	public void clearEntriesDeleteThePlayedListAndThePlayCounts() throws Exception {
		// The three list files live in the app's data directory. Clearing the played list removes
		// only my_played_list, while clearing play counts removes both my_played_list2 and
		// my_played_list3.
		File played = new File(MyApplication.dataDir, "my_played_list");
		File counts = new File(MyApplication.dataDir, "my_played_list2");
		File skips = new File(MyApplication.dataDir, "my_played_list3");
		for (File f : new File[] {played, counts, skips}) assertTrue(f.createNewFile());
		tap(settings.clearPlayedPref);
		assertFalse(played.exists());
		assertTrue(counts.exists() && skips.exists());
		assertEquals(rig.app.getString(R.string.clear_ok), ShadowToast.getTextOfLatestToast());
		tap(settings.clearPlayCountsPref);
		assertFalse(counts.exists() || skips.exists());
	}

	@Test
	public void entriesOpenTheStorageChoiceTheAboutPageWithoutAgreeingAndTheMarket() {
		// The working-path entry starts StorageSelect. The about entry starts EULA as a read-only
		// page, with the agree box and decline button hidden and accept enabled at once. The last
		// entry opens a market search by ACTION_VIEW.
		tap(settings.workingPathPref);
		assertEquals(StorageSelect.class.getName(), nextActivity().getComponent().getClassName());
		tap(settings.aboutPref);
		EULA about = Robolectric.buildActivity(EULA.class, nextActivity()).setup().get();
		assertEquals(View.GONE, about.agreeCheckBox.getVisibility());
		assertEquals(View.GONE, about.declineButton.getVisibility());
		assertTrue(about.acceptButton.isEnabled());
		tap(settings.moreAppsPref);
		Intent market = nextActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pub:ExampleDev", market.getDataString());
	}

	/**
	 * Clicks restore and checks that a progress dialog is up. It then waits up to 10 s for that
	 * dialog to close when the licence answer arrives, and returns the purchase dialog, after
	 * checking its positive button's label.
	 */
	AlertDialog restoreUntilTheBuyDialog() {
		settings.restorePref.performClick(settings.getPreferenceScreen());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		ServiceRig.until("the licence answer", () -> !progress.isShowing());
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Google Play", buy.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		return buy;
	}

	@Test
	public void restoreIsRefusedAndOffersGooglePlayThroughBillingOrPayPal() {
		// The test waits for billingService before restoring. Through billing, the positive button
		// ends in the logged RESULT_USER_CANCELED response, which leaves the app locked, the
		// restore entry enabled and the screen open.
		ServiceRig.until("billing started", () -> settings.billingService != null);
		restoreUntilTheBuyDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServiceRig.idle();
		assertTrue(ShadowLog.getLogsForTag("app").stream().anyMatch(l -> l.msg.equals("responseCode=RESULT_USER_CANCELED")));
		assertFalse(MainActivity.appUnlocked);
		assertTrue("still not paid", settings.restorePref.isEnabled());
		assertFalse(settings.isFinishing());

		// The neutral button instead opens a web page by an intent and finishes the settings
		// screen.
		restoreUntilTheBuyDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ServiceRig.idle();
		assertEquals("http://homepage.example", nextActivity().getDataString());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void leavingSettingsMakesTheServiceReloadItsPreferences() {
		// The service starts with MP3 as its record format. Choosing entry 1 changes only the
		// preference until the screen closes.
		MainService s = rig.start(new Intent(rig.app, MainService.class));
		assertEquals(AudioFormat.MP3, s.recordFormat);
		chooseRecordFormat(1);
		controller.pause().stop().destroy();
		// Closing the screen starts MainService with from_settings set. Delivering that intent to
		// the running service as start command 2 makes it re-read the preferences, so the format
		// becomes WAV.
		Intent back = shadowOf(rig.app).getNextStartedService();
		assertTrue(back.getBooleanExtra("from_settings", false));
		rig.controller.withIntent(back).startCommand(0, 2);
		assertEquals(AudioFormat.WAV, s.recordFormat);
	}

	@Test
	public void flacChosenInSettingsShowsTheFlacRate() {
		// The FLAC and WAV rates are set to different values, 16000 and 22050, so the player shows
		// which one it used. After choosing FLAC and reloading, btnEjectRevert's player view must
		// read 16KHz, the FLAC rate.
		rig.prefs.edit().putString("flac_hz", "16000").putString("wave_hz", "22050").commit();
		MainService s = rig.start(new Intent(rig.app, MainService.class));
		chooseRecordFormat(2);
		controller.pause().stop().destroy();
		rig.controller.withIntent(shadowOf(rig.app).getNextStartedService()).startCommand(0, 2);
		s.btnEjectRevert.performClick();
		assertEquals("FLAC 16KHz", s.formatText.getText() + " " + s.bitrateText.getText());
	}
}
