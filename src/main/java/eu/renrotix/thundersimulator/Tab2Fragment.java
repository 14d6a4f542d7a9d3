/*
 * Ambient sound tab: four ambient sounds, one chosen at a time, with a shared volume, and eight
 * layered effects, at most three active, each with its own volume seekbar. Choices are stored in
 * the private "internal" preferences and reapplied on creation and in reloadUI. While the live
 * preview box is ticked, each change also drives playback in MainActivity: start, stop, volume and
 * effect changes. m_active_effects is the state that the effect buttons, the stored bg_effect
 * entries and playback all follow.
 */
package eu.renrotix.thundersimulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Tab2Fragment extends Fragment {

	/**
	 * Filled from the layout ids btn_bg1 to btn_bg4, so an array index is one less than the number
	 * in the id.
	 */
	private final Button[] btns_bg = new Button[4];
	private final Button[] btns_bg_effects = new Button[8];
	private final SeekBar[] sb_eff_volumes = new SeekBar[8];
	private CheckBox m_cbLive;
	/**
	 * Indices of the selected effects, oldest first, never more than three; entry 0 is dropped
	 * when a fourth is picked.
	 */
	private List<Integer> m_active_effects = new ArrayList<Integer>();

	private Toast toastObj = null;

	private SharedPreferences internalPref;
	private SharedPreferences.Editor internalPrefEditor;

	/**
	 * Stops live playback, resets every effect button and seekbar, rebuilds the selection from
	 * preferences, then restarts playback if live preview is on.
	 */
	public void reloadUI() {
		if (getView() == null) {
			return;
		}
		if (m_cbLive.isChecked()) {
			((MainActivity) getActivity()).stop(true);
		}
		selectAmbButton(internalPref.getInt("amb", 1));
		((SeekBar) getView().findViewById(R.id.sb_ambientvolume))
				.setProgress(internalPref.getInt("ambvol", 8));

		for (int i = 0; i < 8; i++) {
			btns_bg_effects[i].setBackgroundResource(R.drawable.button_border);
			btns_bg_effects[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
			sb_eff_volumes[i].setVisibility(View.GONE);
			sb_eff_volumes[i].setProgress(internalPref.getInt("bg_effect_" + i
					+ "_vol", 6));
		}
		// Must be cleared before reloading, because selectAmbEffectButton toggles and would remove
		// an index already in the list instead of adding it.
		m_active_effects.clear();
		loadBGEffectsFromSharedPreferences();

		if (m_cbLive.isChecked()) {
			((MainActivity) getActivity()).start(true);
		}
	}

	public void uncheckLiveCB() {
		if (m_cbLive != null)
			m_cbLive.setChecked(false);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		initializeSharedPreferences();
	}

	private void initializeSharedPreferences() {
		if (internalPref == null) {
			internalPref = getActivity().getSharedPreferences(
					"internal", Context.MODE_PRIVATE);
			internalPrefEditor = internalPref.edit();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab2, container, false);
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// ===============================LIVEPREVIEW CHECKBOX==========================================
		m_cbLive = view.findViewById(R.id.cb_livepreview);
		// A click listener rather than a checked-change one, so setChecked from uncheckLiveCB
		// updates the box without starting or stopping playback.
		m_cbLive.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (m_cbLive.isChecked()) {
					((MainActivity) getActivity()).start(true);
				} else {
					((MainActivity) getActivity()).stop(true);
				}
			}
		});

		// ===============================AMBIENT BUTTONS==========================================
		btns_bg[0] = view.findViewById(R.id.btn_bg1);
		btns_bg[1] = view.findViewById(R.id.btn_bg2);
		btns_bg[2] = view.findViewById(R.id.btn_bg3);
		btns_bg[3] = view.findViewById(R.id.btn_bg4);

		// bring up previous used ambient sound, default is 1.
		selectAmbButton(internalPref.getInt("amb", 1));

		SeekBar sbambVolume = view.findViewById(R.id.sb_ambientvolume);
		sbambVolume.setProgress(internalPref.getInt("ambvol", 8));
		sbambVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// While live, volume follows the drag; the value is saved only when the drag ends.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (m_cbLive.isChecked())
					((MainActivity) getActivity()).setBgVolume(progress);
			}

			public void onStopTrackingTouch(final SeekBar seekBar) {
				internalPrefEditor.putInt("ambvol", seekBar.getProgress()).commit();
				if (toastObj != null)
					toastObj.cancel();
				toastObj = Toast.makeText(getActivity(), "Volume: " + (seekBar.getProgress() * 10)
						+ "%", Toast.LENGTH_SHORT);
				toastObj.show();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		});

		for (int i = 0; i < 4; i++) {
			final int finalI = i;
			btns_bg[i].setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// update ambient buttons only if newly chosen ambient
					if (internalPref.getInt("amb", 1) != finalI) {
						selectAmbButton(finalI);
						// load the corresponding sound
						((MainActivity) getActivity()).loadBackgroundSound(finalI, m_cbLive.isChecked());
						// save as last used sound
						internalPrefEditor.putInt("amb", finalI).commit();
					}
				}
			});
		}

		// ===============================AMBIENT EFFECTS==========================================
		for (int i = 0; i < 8; i++) {

			// Ids are looked up by field name on R.id, e.g. "btn_bg_eff3"; a missing name throws a
			// RuntimeException from getResourceId.
			btns_bg_effects[i] = view.findViewById(getResourceId("btn_bg_eff" + i, R.id.class));
			final int finalI = i;
			btns_bg_effects[i].setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					selectAmbEffectButton(finalI);
					// update preferences concerning bg effects
					for (int k = 0; k < m_active_effects.size(); k++) {
						internalPrefEditor.putInt("bg_effect_" + k,
								m_active_effects.get(k));
					}
					internalPrefEditor.putInt("bg_effect_count",
							m_active_effects.size());
					internalPrefEditor.commit();
				}
			});

			// attach seekbars to array and to button
			sb_eff_volumes[i] = view.findViewById(getResourceId("sb_eff" + i
					+ "_vol", R.id.class));
			sb_eff_volumes[i].setProgress(internalPref.getInt("bg_effect_" + i + "_vol", 6));
			sb_eff_volumes[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (m_cbLive.isChecked())
						((MainActivity) getActivity()).setBgEffectVolume(finalI, progress);

				}

				public void onStopTrackingTouch(SeekBar seekBar) {
					internalPrefEditor
							.putInt("bg_effect_" + finalI + "_vol", seekBar.getProgress())
							.commit();
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}
			});
		}
		loadBGEffectsFromSharedPreferences();


	}

	/**
	 * Replays the stored indices in order, rebuilding the list, the highlights and the visible
	 * seekbars; a count of 0 selects nothing.
	 */
	private void loadBGEffectsFromSharedPreferences() {
		// select all ambient effect buttons that are enabled in preferences
		int effect_count = internalPref.getInt("bg_effect_count", 0);
		for (int i = 0; i < effect_count; i++) {
			selectAmbEffectButton(internalPref.getInt("bg_effect_" + i, 0));
		}
	}

	/**
	 * pos indexes btns_bg directly, so it must be 0 to 3.
	 */
	private void selectAmbButton(int pos) {
		for (int i = 0; i < 4; i++) {
			btns_bg[i].setBackgroundResource(R.drawable.button_border);
		}
		btns_bg[pos].setBackgroundResource(R.drawable.button_highlight_border);
	}

	/**
	 * Toggles one effect. With [2, 5, 7] active, picking 1 drops 2 and gives [5, 7, 1]; picking 5
	 * again then gives [7, 1].
	 */
	private void selectAmbEffectButton(int pos) {
		for (int i = 0; i < m_active_effects.size(); i++) {
			if (m_active_effects.get(i) == pos) {
				// remove(int) removes by position here, not by value.
				m_active_effects.remove(i);
				// change appearance of deselected button
				btns_bg_effects[pos].setBackgroundResource(R.drawable.button_border);
				btns_bg_effects[pos].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
				// hide the corresponding volume seekbar
				sb_eff_volumes[pos].setVisibility(View.GONE);
				// stop the ambient effect
				if (m_cbLive.isChecked())
					((MainActivity) getActivity()).stopBackgroundEffect(pos);
				return;
			}
		}
		if (m_active_effects.size() == 3) {
			// deselect first button and change it's appearance
			btns_bg_effects[m_active_effects.get(0)].setBackgroundResource(R.drawable.button_border);
			sb_eff_volumes[m_active_effects.get(0)].setVisibility(View.GONE);
			btns_bg_effects[m_active_effects.get(0)].setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 12.0F);
			// stop the ambient effect
			if (m_cbLive.isChecked())
				((MainActivity) getActivity()).stopBackgroundEffect(m_active_effects.get(0));
			// remove the button from list
			m_active_effects.remove(0);

		}
		// add current button to end of list and change it's appearance
		m_active_effects.add(pos);
		btns_bg_effects[pos].setBackgroundResource(R.drawable.button_highlight_border);
		// Text size 0 hides a selected button's label, and deselection restores 12sp.
		btns_bg_effects[pos].setTextSize(TypedValue.COMPLEX_UNIT_SP, 0);
		// show the corresponding volume seekbar
		sb_eff_volumes[pos].setVisibility(View.VISIBLE);
		// start the ambient effect
		if (m_cbLive.isChecked())
			((MainActivity) getActivity()).playBackgroundEffect(pos);
	}

	/**
	 * Reads a static int field by name; getInt ignores its argument for static fields.
	 */
	private static int getResourceId(String pVariableName, Class<?> pClass) {
		try {
			Field idField = pClass.getDeclaredField(pVariableName);
			return idField.getInt(idField);
		} catch (Exception e) {
			throw new RuntimeException("No resource ID found for: " + pVariableName + " / "
					+ pClass, e);
		}
	}


}
