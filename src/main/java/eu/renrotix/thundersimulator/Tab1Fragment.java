/*
 * Settings tab for the thunder itself: strikes per minute, thunder volume, strike duration, LED or
 * screen output, lightning colour, rain drawing and paid Halloween effects. Every control writes
 * straight into the private "internal" preferences, committing on each change. onAttach opens
 * those preferences before onViewCreated reads them. reloadUI and refreshCheckboxLED let the
 * activity push stored values back into existing views. LED capability, purchase checks, flash
 * checks and the purchase flow come from MainActivity.
 */
package eu.renrotix.thundersimulator;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.rmtheis.shared.AdmobAdsActivity;
import com.rmtheis.shared.BillingHelper;

import yuku.ambilwarna.AmbilWarnaDialog;

public class Tab1Fragment extends Fragment {

	private SeekBar mSbHaloween;
	private CheckBox mCbHalloween;
	/**
	 * Kept so a new seekbar toast cancels the one still showing rather than queueing behind it.
	 */
	private Toast toastObj = null;

	/**
	 * Holds the colour and rain options, shown only while screen output is selected.
	 */
	private LinearLayout layout_screenoptions;

	private RadioGroup mRadioGroup;
	private View mViewColor;
	private CheckBox mCbVisualizeRain;

	/**
	 * Shared by every listener in this fragment, and each write through the editor is committed at
	 * once.
	 */
	private SharedPreferences internalPref;
	private SharedPreferences.Editor internalPrefEditor;

	/**
	 * Pushes stored values into views that already exist, using the same defaults as
	 * onViewCreated; it does nothing before the view is created or after it is destroyed.
	 */
	public void reloadUI() {
		if (getView() == null) {
			return;
		}
		((SeekBar) getView().findViewById(R.id.sb_tpm)).setProgress(internalPref.getInt("spm", 2));
		((SeekBar) getView().findViewById(R.id.sb_thundervolume))
				.setProgress(internalPref.getInt("thundervol", 10));
		((SeekBar) getView().findViewById(R.id.sb_duration))
				.setProgress(internalPref.getInt("strikedur", 50));
		refreshCheckboxLED();

		// check if Halloween purchased
		final BillingHelper billingHelper = AdmobAdsActivity.Companion.getMBillingHelper();
		final boolean[] isHalloweenPurchased = {false};
		if (billingHelper != null && getActivity() != null) {
			// The Halloween box is ticked only when the async answer says the item is bought and
			// the user had switched the effects on.
			billingHelper.isItemPurchasedAsync(getActivity(), "halloween", new BillingHelper.ItemPurchaseListener() {
				@Override public void onPurchaseResponseReceived(boolean isPurchased) {
					isHalloweenPurchased[0] = isPurchased;
					mCbHalloween.setChecked(isPurchased && internalPref.getBoolean("halloweenOn", false));
				}
			});
		}
	}

	/**
	 * LED is selected only when the stored "led" flag is true and the activity reports LED
	 * capability; otherwise screen is selected and its options are shown.
	 */
	public void refreshCheckboxLED() {
		// check led
		if (getActivity() != null) {
			initializeSharedPreferences();
			if ((internalPref.getBoolean("led", false) == true)
					&& ((MainActivity) getActivity()).LEDcapability) {
				mRadioGroup.check(R.id.rb_led);
				showScreenSettings(false);
			} else {
				mRadioGroup.check(R.id.rb_screen);
				showScreenSettings(true);
			}
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		initializeSharedPreferences();
	}

	/**
	 * Opens the preferences once; later calls keep the same instance and editor.
	 */
	private void initializeSharedPreferences() {
		if (internalPref == null) {
			internalPref = getActivity().getSharedPreferences(
					"internal", Context.MODE_PRIVATE);
			internalPrefEditor = internalPref.edit();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab1, container, false);
	};


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// ===============================TPM SEOOKBAR==========================================
		SeekBar sbtpm = view.findViewById(R.id.sb_tpm);
		// Progress is stored zero-based, and the toast adds 1, so a progress of 2 reads "Strikes
		// per minute: 3".
		sbtpm.setProgress(internalPref.getInt("spm", 2));
		sbtpm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(final SeekBar seekBar) {
				if (toastObj != null)
					toastObj.cancel();
				toastObj = Toast.makeText(Tab1Fragment.this.getActivity(), "Strikes per minute: "
						+ (seekBar.getProgress() + 1), Toast.LENGTH_SHORT);
				toastObj.show();
				internalPrefEditor.putInt("spm", seekBar.getProgress()).commit();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});

		// ===============================VOLUME SEOOKBAR==========================================
		SeekBar sbvolume = view.findViewById(R.id.sb_thundervolume);
		sbvolume.setProgress(internalPref.getInt("thundervol", 10));
		sbvolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(final SeekBar seekBar) {
				if (toastObj != null)
					toastObj.cancel();
				// The stored value is the raw progress, and the toast scales it, so progress 10
				// shows "Volume: 100%".
				toastObj = Toast.makeText(Tab1Fragment.this.getActivity(), "Volume: " + (seekBar.getProgress()*10) + "%",
						Toast.LENGTH_SHORT);
				toastObj.show();
				internalPrefEditor.putInt("thundervol", seekBar.getProgress()).commit();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});

		// ===============================DURATION SEEKBAR==========================================
		SeekBar sbstrikedur = view.findViewById(R.id.sb_duration);
		sbstrikedur.setProgress(internalPref.getInt("strikedur", 50));
		sbstrikedur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(final SeekBar seekBar) {
				final int value = seekBar.getProgress();
				if (toastObj != null)
					toastObj.cancel();
				toastObj = Toast.makeText(Tab1Fragment.this.getActivity(),
						"Strike duration: " + (value + 10) + "ms", Toast.LENGTH_SHORT);
				toastObj.show();
				internalPrefEditor.putInt("strikedur", value).commit();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});

		// ===============================OUTPUT SETTINGS==========================================
		layout_screenoptions = view.findViewById(R.id.screenoptions_container);
		mViewColor = view.findViewById(R.id.vw_lightningColor);
		mCbVisualizeRain = view.findViewById(R.id.cb_drawrain);
		mRadioGroup = view.findViewById(R.id.set_radiogroup);
		// check led
		if ((internalPref.getBoolean("led", false) == true)
				&& ((MainActivity) getActivity()).LEDcapability) {
			mRadioGroup.check(R.id.rb_led);
			showScreenSettings(false);
			
		} else {
			mRadioGroup.check(R.id.rb_screen);
			showScreenSettings(true);
		}

		// 2. Radiobutton listening
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Without LED capability the choice is forced back to screen. If camera permission
				// is already granted, the user is told no light was found. Otherwise the
				// activity's checkFlash is called.
				if (((MainActivity) getActivity()).LEDcapability) {
					if (checkedId == R.id.rb_led) {
						internalPrefEditor.putBoolean("led", true).commit();
						showScreenSettings(false);
					} else {
						internalPrefEditor.putBoolean("led", false).commit();
						showScreenSettings(true);
					}
				} else {
					group.check(R.id.rb_screen);
					if (getActivity().checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
						Toast.makeText(getActivity(), "Can't use this feature, no LED light detected", Toast.LENGTH_SHORT).show();
					} else {
						((MainActivity) getActivity()).checkFlash();
					}
				}
			}
		});

		// 3. Draw rain listening
		mCbVisualizeRain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				internalPrefEditor.putBoolean("drawrain", isChecked).commit();
			}
		});

		// 4. Lightning colour listening
		final View color = view.findViewById(R.id.vw_lightningColor);
		color.setBackgroundColor(internalPref.getInt("color", Color.WHITE));

		// ===============================HALLOWEEN SEEKBAR==========================================
		mSbHaloween = view.findViewById(R.id.seekBar_haloween);
		// Unlike the other seekbars, this value is saved on every progress change, not only when
		// the drag ends.
		mSbHaloween.setProgress(internalPref.getInt("halloween_effects", 1));
		mSbHaloween.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(final SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				internalPrefEditor.putInt("halloween_effects", progress).commit();
			}
		});

		// ===============================CHECKBOX halloween==========================================
		mCbHalloween = view.findViewById(R.id.cb_halloween);
		// The box starts unticked and is updated when the purchase answer arrives.
		if (getActivity() != null) {
			((MainActivity) getActivity()).isItemPurchased("halloween", itemPurchased -> {
				mCbHalloween.setChecked(itemPurchased &&
						internalPref.getBoolean("halloweenOn", false));
			});
		}
		mCbHalloween.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (getActivity() == null) {
					return;
				}
				((MainActivity) getActivity()).isItemPurchased("halloween", itemPurchased -> {
					if (itemPurchased) {
						internalPrefEditor.putBoolean("halloweenOn", isChecked).commit();
					} else {
						mCbHalloween.setChecked(false);
						((MainActivity) getActivity()).purchaseHalloweenEffects();
					}
				});
			}
		});

		// ===============================LIGHTNING COLOUR ON CLICK
		// LISTENER==========================================
		final View colorButtonView = view.findViewById(R.id.vw_lightningColor);
		colorButtonView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				pickColor();
			}
		});

	}

	/**
	 * Opens a colour picker seeded with the stored colour, white by default. OK saves the new
	 * colour and repaints the swatch; cancel changes nothing.
	 */
	public void pickColor() {
		if (getView() == null) {
			return;
		}
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), internalPref.getInt(
				"color", Color.WHITE),
				new AmbilWarnaDialog.OnAmbilWarnaListener() {
					public void onOk(AmbilWarnaDialog dialog, int color) {
						internalPrefEditor.putInt("color", color).commit();
						getView().findViewById(R.id.vw_lightningColor)
								.setBackgroundColor(color);

					}

					public void onCancel(AmbilWarnaDialog dialog) {
					}
				});
		dialog.show();

	}
	
	/**
	 * Reloads the colour and rain values only when the options become visible, so hidden controls
	 * are not refreshed.
	 */
	private void showScreenSettings(boolean condition) {
		layout_screenoptions.setVisibility(condition ? View.VISIBLE
				: View.GONE);
		// init other preferences only when they are being unhidden
		if (condition) {
			mViewColor.setBackgroundColor(internalPref.getInt("color", Color.WHITE));
			mCbVisualizeRain.setChecked(internalPref.getBoolean("drawrain", true));
		}
	}
	


}
