/*
 * Checks how MainActivity starts: the first-start help dialog, the start counter, the camera
 * permission through Dexter and the LED decision, the user presets in the spinner, and leaving
 * with two presses of back. The tests seed the preferences before building the activity through
 * Host.launch or Host.start, because numberOfStarts decides whether the help shows and whether the
 * camera check runs at once or only after the help is closed. The permission tests build Dexter's
 * activity from the intent MainActivity started, then feed it a result or press the rationale
 * dialog.
 */
package eu.renrotix.thundersimulator;

import static eu.renrotix.thundersimulator.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsHelpUntilClosedThenChecksCameraAndCounts() {
		// The camera is granted and a flash feature is declared, yet the first start still waits.
		// Until the help's close button is pressed, the counter stays 0 and LEDcapability stays
		// false.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		MainActivity activity = launch();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		// Back is ignored by the help dialog.
		help.onBackPressed();
		assertTrue("only the close button shuts it", help.isShowing());
		assertEquals(0, prefs().getInt("numberOfStarts", 0));
		assertFalse(activity.LEDcapability);

		// Closing the help counts the start and runs the camera check, which finds the flash and
		// turns the led preference on.
		help.findViewById(R.id.button_close_firsttime_dialog).performClick();
		assertFalse(help.isShowing());
		assertEquals(1, prefs().getInt("numberOfStarts", 0));
		assertTrue(activity.LEDcapability);
		assertTrue(prefs().getBoolean("led", false));
	}

	@Test
	public void laterStartSkipsHelpAndListsUserPresets() {
		// Two user presets are stored but only the first has a name. The second is listed under
		// the label User preset 2, which is its index 1 plus one.
		prefs().edit().putInt("userPresets", 2).putString("userPreset0_name", "Calm").commit();
		// start stores numberOfStarts 1, so this launch skips the help and raises the count to 2.
		MainActivity activity = start();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(2, prefs().getInt("numberOfStarts", 0));
		Spinner presets = view(activity, R.id.sp_preset);
		// Five entries in all: the two built-ins, the two user presets and Create new.
		assertEquals(5, presets.getCount());
		assertEquals("Calm", presets.getItemAtPosition(2));
		assertEquals("User preset 2", presets.getItemAtPosition(3));
		assertEquals("Create new", presets.getItemAtPosition(4));
	}

	@Test
	public void grantedCameraWithFlashModesIsLedCapable() {
		// The granted camera's flash modes, left as the test environment supplies them, are enough
		// for LEDcapability, the led preference and a checked rb_led.
		MainActivity activity = start();
		assertTrue("the camera's flash modes tell", activity.LEDcapability);
		assertTrue(prefs().getBoolean("led", false));
		RadioGroup output = view(activity, R.id.set_radiogroup);
		assertEquals(R.id.rb_led, output.getCheckedRadioButtonId());
	}

	@Test
	public void deniedCameraToastsAndKeepsScreen() {
		// No permission is granted, so the launch starts Dexter's activity. Answering it with
		// DENIED makes MainActivity toast and keep the screen output.
		prefs().edit().putInt("numberOfStarts", 1).commit();
		MainActivity activity = launch();
		DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		dexter.onRequestPermissionsResult(42, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.permission_camera_denied), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.LEDcapability);
		RadioGroup output = view(activity, R.id.set_radiogroup);
		assertEquals(R.id.rb_screen, output.getCheckedRadioButtonId());
	}

	@Test
	public void rationaleDialogGoesOnWithTheRequest() {
		prefs().edit().putInt("numberOfStarts", 1).commit();
		// When a rationale is wanted, MainActivity shows its own dialog first and Dexter requests
		// nothing. Only the dialog's positive button, followed by a looper run, lets the camera
		// request go through.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		MainActivity activity = launch();
		Intent request = shadowOf(activity).getNextStartedActivity();
		ActivityController<DexterActivity> dexter = Robolectric.buildActivity(DexterActivity.class, request).setup();
		assertNull(shadowOf(dexter.get()).getLastRequestedPermission());
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Manifest.permission.CAMERA, shadowOf(dexter.get()).getLastRequestedPermission().requestedPermissions[0]);
		dexter.destroy();
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesAndReleasesThePlayers() {
		prefs().edit().putInt("numberOfStarts", 1).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// The controller is kept so that the activity can be taken through pause, stop and destroy
		// at the end.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// After 2000 ms the first press has expired, so the next press only opens a new window.
		// The press 1000 ms later falls inside that window and finishes the activity.
		idle(2000);
		activity.onBackPressed();
		assertFalse("a press after 2 s counts as a first one", activity.isFinishing());
		idle(1000);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals("leaving asks for no further press", 2, ShadowToast.shownToastCount());

		// The effects list is read before destroy. Release is then checked on effect player 7 and
		// on the ambience player through SimpleExoPlayer's playerReleased field.
		List<ExoMediaHelper.SpecialExoPlayer> thunder = field(activity, "effects");
		controller.pause().stop().destroy();
		assertTrue("the players go with the activity", field(player(thunder.get(7)), "playerReleased"));
		assertTrue(field(player(field(activity, "mediaPlayer_bg")), "playerReleased"));
	}
}
