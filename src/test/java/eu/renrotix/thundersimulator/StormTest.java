/*
 * Runs storms on a started MainActivity and follows them through the looper with Host.idle and
 * Host.until. It watches the screen output's rain view, sky colour, lightning image, window
 * brightness and keep-screen-on flag, as well as the LED output's torch, the paid Halloween sounds
 * and the random gaps between sounds. The helpers read state straight off the window and views:
 * sky is the colour of color_square's ColorDrawable background, and a negative screenBrightness
 * means the system setting applies. Gaps are random and are read from each runnable's dt field by
 * reflection, so the tests check ranges rather than exact values.
 */
package eu.renrotix.thundersimulator;

import static eu.renrotix.thundersimulator.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.rmtheis.shared.AdmobAdsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StormTest {

	private static int sky(MainActivity activity) {
		return ((ColorDrawable) view(activity, R.id.color_square).getBackground()).getColor();
	}

	private static boolean anyPlaying(List<ExoMediaHelper.SpecialExoPlayer> sounds) {
		return sounds.stream().anyMatch(Host::playing);
	}

	private static float brightness(MainActivity activity) {
		return activity.getWindow().getAttributes().screenBrightness;
	}

	private static boolean screenKeptOn(MainActivity activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void screenStormFlashesThundersAndRainsUntilBack() {
		MainActivity activity = start();
		((RadioGroup) view(activity, R.id.set_radiogroup)).check(R.id.rb_screen);
		// The lightning colour is set to red, so a flash can be detected as the sky turning red.
		prefs().edit().putInt("color", Color.RED).commit();
		view(activity, R.id.btn_start).performClick();
		ColorView rain = view(activity, R.id.color_square);
		assertEquals(View.VISIBLE, rain.getVisibility());
		assertTrue(screenKeptOn(activity));
		assertEquals(View.GONE, view(activity, R.id.adView).getVisibility());
		// After 100 ms of looper time the rain view is drawn once onto a bitmap, and drawing is
		// what makes it place its raindrops.
		idle(100);
		rain.draw(new Canvas(Bitmap.createBitmap(rain.getWidth(), rain.getHeight(), Bitmap.Config.ARGB_8888)));
		assertFalse("raindrops are placed", ((List<?>) field(rain, "colorPoints")).isEmpty());
		// During a flash the sky is red, the lightning image is shown and brightness is 1. A
		// thunder player starts after that. The flash ends when the sky is back to #00001F,
		// brightness is negative again and the image is hidden.
		until(() -> sky(activity) == Color.RED);
		assertEquals(View.VISIBLE, view(activity, R.id.lightning).getVisibility());
		assertEquals(1f, brightness(activity), 0f);
		until(() -> anyPlaying(field(activity, "effects")));
		until(() -> sky(activity) == Color.parseColor("#00001F") && brightness(activity) < 0
				&& view(activity, R.id.lightning).getVisibility() == View.GONE);

		// Back hides the rain, turns the dots off, clears keep-screen-on, shows the ad banner and
		// opens the Remove ads? interstitial. A minute of looper time later, nothing has come back
		// and no player is playing.
		view(activity, R.id.btn_back).performClick();
		assertEquals(View.GONE, rain.getVisibility());
		assertFalse(rain.showDots);
		assertFalse(screenKeptOn(activity));
		assertEquals(View.VISIBLE, view(activity, R.id.adView).getVisibility());
		assertEquals("Remove ads?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		idle(60000);
		assertEquals(View.GONE, rain.getVisibility());
		assertFalse(anyPlaying(field(activity, "effects")));
		assertFalse(playing(field(activity, "mediaPlayer_bg")));

		// A second storm is stopped in the middle of a flash, so stop has to undo the flash
		// itself: the image is hidden and brightness is negative again.
		view(activity, R.id.btn_start).performClick();
		until(() -> sky(activity) == Color.RED);
		view(activity, R.id.btn_back).performClick();
		assertEquals("a stop during a flash hides the strike", View.GONE, view(activity, R.id.lightning).getVisibility());
		assertTrue(brightness(activity) < 0);
	}

	@Test
	public void ledStormFlashesTheTorchInsteadAndReleasesTheCamera() {
		// With a flash feature and the camera granted, start uses the LED output and toasts. The
		// camera's flash mode then goes to torch and back to off, while the sky stays #00001F and
		// the lightning image stays hidden. Back releases the camera.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		MainActivity activity = start();
		view(activity, R.id.btn_start).performClick();
		assertEquals("Flip your phone!", ShadowToast.getTextOfLatestToast());
		Camera camera = field(activity, "camera");
		until(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode()));
		assertEquals(Color.parseColor("#00001F"), sky(activity));
		assertEquals(View.GONE, view(activity, R.id.lightning).getVisibility());
		until(() -> Camera.Parameters.FLASH_MODE_OFF.equals(camera.getParameters().getFlashMode()));
		view(activity, R.id.btn_back).performClick();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void halloweenIsBoughtFirstThenPlaysDuringTheStorm() {
		MainActivity activity = start();
		CheckBox halloween = view(activity, R.id.cb_halloween);
		// Without the purchase the box refuses to tick, and the billing helper answers with a
		// toast naming the halloween product.
		halloween.performClick();
		assertFalse(halloween.isChecked());
		assertEquals("Purchases are not available here: halloween", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("halloweenOn", false));

		// Adding the product to the billing helper's purchased list unlocks the box. The drag sets
		// mode 2, and a started storm then plays one of effectsHalloween.
		AdmobAdsActivity.getMBillingHelper().getPurchasedProducts().add(MainActivity.IAP_HALLOWEEN);
		halloween.performClick();
		assertTrue(halloween.isChecked());
		assertTrue(prefs().getBoolean("halloweenOn", false));
		drag(view(activity, R.id.seekBar_haloween), 2);
		assertEquals(2, prefs().getInt("halloween_effects", 1));
		view(activity, R.id.btn_start).performClick();
		until(() -> anyPlaying(field(activity, "effectsHalloween")));
	}

	@Test
	public void halloweenModesSetTheGapToTheNextSound() {
		MainActivity activity = start();
		// For each mode, the lower bound and the exclusive upper bound of the gap in ms. Mode 3's
		// bounds of 10000 and 10001 allow only exactly 10000.
		int[][] gaps = {{17500, 22500}, {10000, 14000}, {3500, 6500}, {10000, 10001}};
		prefs().edit().putBoolean("halloweenOn", true).commit();
		for (int mode = 0; mode < gaps.length; mode++) {
			prefs().edit().putInt("halloween_effects", mode).commit();
			// Each mode gets its own start and stop, and the runnable's dt is read after 1000 ms
			// of looper time.
			activity.start(false);
			idle(1000);
			int gap = field(field(activity, "runnable_playHWEffect"), "dt");
			assertTrue("mode " + mode + ": " + gap, gap >= gaps[mode][0] && gap < gaps[mode][1]);
			activity.stop(false);
		}
	}

	@Test
	public void strikesPerMinuteSetTheSpacing() {
		MainActivity activity = start();
		// 9 strikes per minute gives MsBetweenEffects 60000 / (9 + 1) = 6000. The actual spacing
		// is drawn from 3000 up to, but not including, 9000, which is half to one and a half times
		// that.
		prefs().edit().putInt("spm", 9).commit();
		activity.start(false);
		assertEquals(6000, (int) field(activity, "MsBetweenEffects"));
		idle(2000);
		int spacing = field(field(activity, "runnable_playEffect"), "dt");
		assertTrue(spacing >= 3000 && spacing < 9000);
		activity.stop(false);
		// spm 0 still means one strike a minute: 60000 / (0 + 1) = 60000.
		prefs().edit().putInt("spm", 0).commit();
		activity.start(false);
		assertEquals(60000, (int) field(activity, "MsBetweenEffects"));
	}
}
