/*
 * Exercises the settings tabs of a started MainActivity: the lightning and thunder seekbars, the
 * choice between screen and LED output, rain and the colour picker, the ambience buttons, the
 * background effects and the live preview that plays them. Seekbars are moved through Host.drag so
 * the change listener sees a whole touch. Each check reads back a stored preference, a toast, a
 * button's background resource or the ExoPlayer behind a sound. Playback starts on the players'
 * threads, so waits for playing go through Host.until.
 */
package eu.renrotix.thundersimulator;

import static eu.renrotix.thundersimulator.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

	@Test
	public void lightningAndThunderSeekbarsSaveWithTheirToasts() {
		MainActivity activity = start();
		SeekBar duration = view(activity, R.id.sb_duration);
		assertEquals("shows the stored duration", prefs().getInt("strikedur", 0), duration.getProgress());
		// The stored value is the raw progress and the toast shows a derived value: spm 4 is
		// toasted as 5 strikes per minute, and thunder volume 7 as 70%.
		drag(view(activity, R.id.sb_tpm), 4);
		assertEquals(4, prefs().getInt("spm", 0));
		assertEquals("Strikes per minute: 5", ShadowToast.getTextOfLatestToast());
		drag(view(activity, R.id.sb_thundervolume), 7);
		assertEquals(7, prefs().getInt("thundervol", 0));
		assertEquals("Volume: 70%", ShadowToast.getTextOfLatestToast());
		// Duration progress 90 is stored as 90 but toasted as 100ms.
		drag(duration, 90);
		assertEquals(90, prefs().getInt("strikedur", 0));
		assertEquals("Strike duration: 100ms", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void outputSettingsLedRainAndColour() throws Exception {
		MainActivity activity = start();
		RadioGroup output = view(activity, R.id.set_radiogroup);
		// The screen output clears led and shows the screen options, and the LED output sets led
		// and hides them.
		output.check(R.id.rb_screen);
		assertFalse(prefs().getBoolean("led", true));
		assertEquals(View.VISIBLE, view(activity, R.id.screenoptions_container).getVisibility());
		output.check(R.id.rb_led);
		assertTrue(prefs().getBoolean("led", false));
		assertEquals(View.GONE, view(activity, R.id.screenoptions_container).getVisibility());
		output.check(R.id.rb_screen);
		CheckBox rain = view(activity, R.id.cb_drawrain);
		// The rain box stores its new checked state under drawrain. The default passed to
		// getBoolean is the opposite state, so a missing key fails the check.
		rain.performClick();
		assertEquals(rain.isChecked(), prefs().getBoolean("drawrain", !rain.isChecked()));

		View swatch = view(activity, R.id.vw_lightningColor);
		// The swatch opens the ambilwarna picker. A touch at x = width, y = 0 on its
		// saturation-brightness square, followed by OK, stores red and repaints the swatch.
		swatch.performClick();
		idle(0);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		View saturationAndValue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
		saturationAndValue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, saturationAndValue.getWidth(), 0, 0));
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Color.RED, prefs().getInt("color", 0));
		assertEquals(Color.RED, ((ColorDrawable) swatch.getBackground()).getColor());
	}

	@Test
	public void ledWithoutAFlashGoesBackToScreen() {
		// Before the activity exists, the camera is opened once to leave FLASH_MODE_OFF as the
		// only supported mode, then released so MainActivity can open it. With no usable flash
		// mode, LEDcapability stays false.
		Camera probe = Camera.open();
		Camera.Parameters parameters = probe.getParameters();
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
		probe.setParameters(parameters);
		probe.release();
		MainActivity activity = start();
		assertFalse(activity.LEDcapability);
		RadioGroup output = view(activity, R.id.set_radiogroup);
		assertEquals(R.id.rb_screen, output.getCheckedRadioButtonId());
		// Choosing LED afterwards is reverted to screen, with a toast.
		output.check(R.id.rb_led);
		assertEquals(R.id.rb_screen, output.getCheckedRadioButtonId());
		assertEquals("Can't use this feature, no LED light detected", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ambienceButtonsLoadAndSaveAndVolumeAppliesLive() {
		MainActivity activity = start();
		// btn_bg3 stores ambience index 2 and loads R.raw.bg_window into mediaPlayer_bg.
		view(activity, R.id.btn_bg3).performClick();
		assertEquals(2, prefs().getInt("amb", 0));
		assertEquals(R.drawable.button_highlight_border, background(view(activity, R.id.btn_bg3)));
		assertEquals(R.drawable.button_border, background(view(activity, R.id.btn_bg1)));
		ExoMediaHelper.SpecialExoPlayer ambience = field(activity, "mediaPlayer_bg");
		assertEquals(R.raw.bg_window, ambience.getCurrentResId());

		// With live preview on, the ambient volume drag reaches the player at once: progress 3
		// becomes a 30% toast and a player volume of 0.3.
		view(activity, R.id.cb_livepreview).performClick();
		drag(view(activity, R.id.sb_ambientvolume), 3);
		assertEquals(3, prefs().getInt("ambvol", 0));
		assertEquals("Volume: 30%", ShadowToast.getTextOfLatestToast());
		assertEquals(0.3f, player(ambience).getVolume(), 0.001f);
		view(activity, R.id.btn_bg4).performClick();
		// mediaPlayer_bg is read again after the switch; it now holds bg_car, which starts playing
		// under preview.
		ExoMediaHelper.SpecialExoPlayer car = field(activity, "mediaPlayer_bg");
		assertEquals(R.raw.bg_car, car.getCurrentResId());
		until(() -> playing(car));
	}

	@Test
	public void backgroundEffectsToggleUpToThreeDroppingTheOldest() {
		MainActivity activity = start();
		// The default preset at position 0 already holds background effect 3, so the list starts
		// out as [3].
		view(activity, R.id.cb_livepreview).performClick();
		List<ExoMediaHelper.SpecialExoPlayer> effects = field(activity, "bg_effects");
		// Adding 0, 1 and 5 to [3] would make four, so the oldest, 3, is dropped. The slots become
		// 0, 1, 5; effect 3's bar and highlight go, its player stops and effect 5's player starts.
		view(activity, R.id.btn_bg_eff0).performClick();
		view(activity, R.id.btn_bg_eff1).performClick();
		view(activity, R.id.btn_bg_eff5).performClick();
		assertEquals(3, prefs().getInt("bg_effect_count", 0));
		assertEquals(0, prefs().getInt("bg_effect_0", -1));
		assertEquals(1, prefs().getInt("bg_effect_1", -1));
		assertEquals(5, prefs().getInt("bg_effect_2", -1));
		assertEquals("the preset's effect 3 was the oldest", View.GONE, view(activity, R.id.sb_eff3_vol).getVisibility());
		assertEquals(R.drawable.button_border, background(view(activity, R.id.btn_bg_eff3)));
		assertEquals(View.VISIBLE, view(activity, R.id.sb_eff5_vol).getVisibility());
		until(() -> playing(effects.get(5)) && !playing(effects.get(3)));

		// Clicking a listed effect removes it and shifts later slots down: effect 1 leaves, effect
		// 5 moves from slot 2 to slot 1, and the count drops to 2.
		view(activity, R.id.btn_bg_eff1).performClick();
		assertEquals(2, prefs().getInt("bg_effect_count", 0));
		assertEquals(5, prefs().getInt("bg_effect_1", -1));
		assertEquals(View.GONE, view(activity, R.id.sb_eff1_vol).getVisibility());
		until(() -> !playing(effects.get(1)));
		// Volumes are keyed by effect id: the bar for effect 5 at 2 stores bg_effect_5_vol and
		// sets that player's volume to 0.2.
		drag(view(activity, R.id.sb_eff5_vol), 2);
		assertEquals(2, prefs().getInt("bg_effect_5_vol", 0));
		assertEquals(0.2f, player(effects.get(5)).getVolume(), 0.001f);
	}

	@Test
	public void livePreviewPlaysAmbienceAndEffectsAndStartGoesOnToTheStorm() {
		MainActivity activity = start();
		CheckBox preview = view(activity, R.id.cb_livepreview);
		// Turning preview on plays the ambience and the preset's effect 3, and turning it off
		// stops both.
		preview.performClick();
		ExoMediaHelper.SpecialExoPlayer ambience = field(activity, "mediaPlayer_bg");
		List<ExoMediaHelper.SpecialExoPlayer> effects = field(activity, "bg_effects");
		until(() -> playing(ambience) && playing(effects.get(3)));
		preview.performClick();
		until(() -> !playing(ambience) && !playing(effects.get(3)));

		// Preview is turned on again, then Start is pressed. The preview flag drops, the rain view
		// is visible after 200 ms, and the ambience plays as part of the storm.
		preview.performClick();
		view(activity, R.id.btn_start).performClick();
		assertFalse(activity.isPlayingPreview);
		idle(200);
		assertEquals(View.VISIBLE, view(activity, R.id.color_square).getVisibility());
		until(() -> playing(ambience));
	}
}
