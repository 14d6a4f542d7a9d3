/*
 * Drives the preset spinner of a started MainActivity and checks the stored preferences and the
 * views in both tabs that each choice leaves behind. Each test gets its activity from Host.start,
 * which marks a later start and grants the camera. The first two spinner positions hold the
 * built-in presets, user presets follow them, and the last entry, Create new, opens a name dialog.
 * A user preset's settings live under keys prefixed userPresetN_, which the tests either seed in
 * the preferences before starting or read back after a save.
 */
package eu.renrotix.thundersimulator;

import static eu.renrotix.thundersimulator.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PresetTest {

	/**
	 * Selecting a position is not enough: idle(0) runs what the main looper has queued, so the
	 * selection's effects are in place before the caller asserts.
	 */
	private static void choose(MainActivity activity, int position) {
		Spinner presets = view(activity, R.id.sp_preset);
		presets.setSelection(position);
		idle(0);
	}

	@Test
	public void builtInPresetsWriteTheirSettingsAndShowThemInBothTabs() {
		MainActivity activity = start();
		// Position 1, the second built-in, is chosen first so that the later switch back to 0 is a
		// real change. Its values are 9 strikes per minute, ambience 1 and no background effects.
		choose(activity, 1);
		assertEquals(9, prefs().getInt("spm", 0));
		assertEquals(1, prefs().getInt("amb", 0));
		assertEquals(0, prefs().getInt("bg_effect_count", -1));
		assertEquals(9, ((SeekBar) view(activity, R.id.sb_tpm)).getProgress());
		assertEquals(50, ((SeekBar) view(activity, R.id.sb_duration)).getProgress());
		// Ambience index 1 highlights btn_bg2, so the buttons are numbered one above the stored
		// index.
		assertEquals(R.drawable.button_highlight_border, background(view(activity, R.id.btn_bg2)));
		assertEquals(R.drawable.button_border, background(view(activity, R.id.btn_bg1)));
		// The save button stays hidden while a built-in preset is selected.
		assertEquals(View.GONE, view(activity, R.id.btn_savePreset).getVisibility());

		// Back to position 0: 3 strikes per minute, duration 30, ambience button 1 and background
		// effect 3 with its volume bar shown.
		choose(activity, 0);
		assertEquals(3, prefs().getInt("spm", 0));
		assertEquals(3, ((SeekBar) view(activity, R.id.sb_tpm)).getProgress());
		assertEquals(30, ((SeekBar) view(activity, R.id.sb_duration)).getProgress());
		assertEquals(R.drawable.button_highlight_border, background(view(activity, R.id.btn_bg1)));
		assertEquals(R.drawable.button_highlight_border, background(view(activity, R.id.btn_bg_eff3)));
		assertEquals(View.VISIBLE, view(activity, R.id.sb_eff3_vol).getVisibility());
	}

	@Test
	public void createdPresetIsListedAndSelectedAgainOnTheNextStart() {
		MainActivity activity = start();
		// Position 1 is loaded first, so the new preset copies its spm of 9. With no user presets,
		// position 2 is Create new, and choosing it opens the name dialog.
		choose(activity, 1);
		choose(activity, 2);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Stormy");
		// Confirming inserts Stormy before Create new and selects it, so the save button shows.
		// The preset is stored as userPresets 1 plus userPreset0_ keys.
		name.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle(0);
		Spinner presets = view(activity, R.id.sp_preset);
		assertEquals("Stormy", presets.getItemAtPosition(2));
		assertEquals("Create new", presets.getItemAtPosition(3));
		assertEquals(View.VISIBLE, view(activity, R.id.btn_savePreset).getVisibility());
		assertEquals(1, prefs().getInt("userPresets", 0));
		assertEquals(9, prefs().getInt("userPreset0_spm", 0));

		// launch, unlike start, leaves the preferences alone, so the remembered selection comes
		// back. The spinner shows Stormy, and its spm of 9 is loaded into both the preferences and
		// the seekbar.
		activity.finish();
		MainActivity again = launch();
		presets = view(again, R.id.sp_preset);
		assertEquals("Stormy", presets.getSelectedItem());
		assertEquals("the preset's settings are loaded, not the first built-in's", 9, prefs().getInt("spm", 0));
		assertEquals(9, ((SeekBar) view(again, R.id.sb_tpm)).getProgress());
	}

	@Test
	public void cancelledCreateNewIsNotOpenedAgainOnTheNextStart() {
		MainActivity activity = start();
		choose(activity, 1);
		choose(activity, 2);
		// Cancelling the name dialog must not leave Create new as the remembered choice. On the
		// next launch no dialog is showing and Severe thunderstorm is selected.
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
		activity.finish();
		MainActivity again = launch();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Severe thunderstorm", ((Spinner) view(again, R.id.sp_preset)).getSelectedItem());
	}

	@Test
	public void userPresetLoadsItsKeysAndSaveWritesThemBack() {
		// Seeds one user preset named Mine, which lands at position 2. Its ambience 7 lies past
		// the last one, and its effects 6 and 1 carry volumes keyed by effect id rather than by
		// slot.
		prefs().edit().putInt("userPresets", 1).putString("userPreset0_name", "Mine")
				.putInt("userPreset0_spm", 5).putInt("userPreset0_amb", 7).putInt("userPreset0_strikedur", 80)
				.putBoolean("userPreset0_halloween", true).putInt("userPreset0_bg_effect_count", 2)
				.putInt("userPreset0_bg_effect_0", 6).putInt("userPreset0_bg_effect_1", 1)
				.putInt("userPreset0_bg_effect_6_vol", 2).putInt("userPreset0_bg_effect_1_vol", 9).commit();
		MainActivity activity = start();
		choose(activity, 2);
		assertEquals(5, prefs().getInt("spm", 0));
		assertEquals("ambiences past the last are clamped", 3, prefs().getInt("amb", 0));
		assertTrue(prefs().getBoolean("halloweenOn", false));
		assertEquals(6, prefs().getInt("bg_effect_0", -1));
		assertEquals("volumes are keyed by effect id", 2, prefs().getInt("bg_effect_6_vol", -1));
		assertEquals(9, prefs().getInt("bg_effect_1_vol", -1));
		assertEquals(80, ((SeekBar) view(activity, R.id.sb_duration)).getProgress());
		// The clamped ambience 3 highlights btn_bg4, which is the stored index plus one.
		assertEquals(R.drawable.button_highlight_border, background(view(activity, R.id.btn_bg4)));
		assertEquals(View.VISIBLE, view(activity, R.id.btn_savePreset).getVisibility());

		// Changes the live keys directly, as the tabs would, and then saves. The save copies spm,
		// the effect count, each effect slot and the volume of each listed effect id into the
		// userPreset0_ keys.
		prefs().edit().putInt("spm", 12).putInt("bg_effect_count", 1).putInt("bg_effect_0", 4).putInt("bg_effect_4_vol", 3).commit();
		view(activity, R.id.btn_savePreset).performClick();
		assertEquals("Preset saved!", ShadowToast.getTextOfLatestToast());
		assertEquals(12, prefs().getInt("userPreset0_spm", 0));
		assertEquals(1, prefs().getInt("userPreset0_bg_effect_count", 0));
		assertEquals(4, prefs().getInt("userPreset0_bg_effect_0", 0));
		assertEquals(3, prefs().getInt("userPreset0_bg_effect_4_vol", 0));
		assertEquals("then the interstitial, which offers to remove ads", "Remove ads?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void harmlessMistakesAreHandled() {
		// With no user presets the spinner has three entries, so a stored position of 7 falls back
		// to position 0 and loads that preset's spm of 3.
		prefs().edit().putInt("lastUsedPresetPosition", 7).commit();
		MainActivity activity = start();
		Spinner presets = view(activity, R.id.sp_preset);
		assertEquals("a stored position past the end is ignored", 0, presets.getSelectedItemPosition());
		assertEquals(3, prefs().getInt("spm", 0));

		prefs().edit().putInt("spm", 20).commit();
		// savePreset is called with a null view while built-in position 0 is selected. The user
		// preset index would be the position minus the two built-ins, 0 - 2 = -2, so the test
		// checks that no toast appears and no userPreset-2_ key is written.
		activity.savePreset(null);
		assertNull("saving a built-in preset does nothing", ShadowToast.getLatestToast());
		assertFalse(prefs().contains("userPreset-2_spm"));
	}
}
