/*
 * Runs a thunderstorm simulation screen. It keeps settings in a private SharedPreferences file
 * named internal, and schedules random thunder sounds and lightning flashes on a Handler.
 * loadPreset copies a built-in or user preset into the live keys (spm, amb, thundervol, strikedur,
 * led, color, drawrain, ambvol, bg_effect_*), then the tab fragments reload from those keys and
 * start reads them again. start and stop take a preview flag: a preview plays only the ambience
 * and background effects, while a full run also shows the visualization and posts the thunder,
 * strike and optional Halloween runnables. Lightning toggles the camera torch when LED capability
 * was found and led is on; otherwise it brightens the screen and shows a strike drawable.
 */
package eu.renrotix.thundersimulator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.rmtheis.shared.AdmobAdsActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class MainActivity extends AdmobAdsActivity
{
    /**
     * View that turns lightningColor on each screen flash and draws raindrops while its showDots
     * flag is set.
     */
    private ColorView color_square;

    /**
     * Replaced by a new Handler on every start and null until the first one, which is why stop and
     * hideVisualization check it before removing callbacks.
     */
    private Handler handler;

	/**
	 * Shared by the flash runnables and hideVisualization; each reads the current window
	 * attributes into it before changing screenBrightness.
	 */
	private WindowManager.LayoutParams window_params;
	private SharedPreferences internalPref;
	/**
	 * One editor reused for every write; commit is used where a later read must see the value,
	 * apply only for the last-used position.
	 */
	private SharedPreferences.Editor internalPrefEditor;

    /**
     * Created fresh by start or showVisualization for each full run, so stop can remove the exact
     * instances it posted.
     */
    private RunnableChangeColor runnable_changeColor;
    private RunnablePlayEffect runnable_playEffect;
    private RunnableDrawRaindrops runnable_drawRaindrops;
	private RunnablePlayHWEffect runnable_playHWEffect;

    /**
     * Order is fixed: the two built-in presets, then user presets by index, then "Create new"
     * last, so spinner position p of 2 or more maps to user preset p-2.
     */
    private List<String> preset_list;

    private List<ExoMediaHelper.SpecialExoPlayer> effects;
    /**
     * The index in this list is the effect number stored under the bg_effect_N keys.
     */
    private List<ExoMediaHelper.SpecialExoPlayer> bg_effects;
    private List<ExoMediaHelper.SpecialExoPlayer> effectsHalloween;
    private ExoMediaHelper.SpecialExoPlayer mediaPlayer_bg;

	/**
	 * Cleared by stop; RunnablePlayEffect checks it after each sound to decide whether to schedule
	 * the next strike.
	 */
	private boolean isPlaying = false;
    /**
     * Set only by start(true) and cleared only by stop(true); the start button and the quit
     * runnable use it to pick the right stop mode.
     */
    public boolean isPlayingPreview = false;
	private boolean isTimerSet = false;
	private int timer_minutes = 10;
	/**
	 * Index of the thunder sound played last, -1 before any, so the first pick is unconstrained
	 * and later picks never repeat it twice in a row.
	 */
	private int last_played = -1;
	/**
	 * Gap base in ms, 60000 / (spm + 1); spm 2 gives 20000 and spm 9 gives 6000.
	 */
	private int MsBetweenEffects;
	private final Random rnd = new Random();

    private Dialog timer_dlg;

    private ViewPager viewPager;
	private TabLayout tabLayout;

	private Tab1Fragment tab1;
	private Tab2Fragment tab2;

    /**
     * Captured once in onCreate; every flash-off step and hideVisualization write this value back.
     */
    private float previous_brightness;
	/**
	 * Opened by showVisualization for a torch run and released by hideVisualization; checkFlash
	 * also opens and releases it while probing.
	 */
	private Camera camera = null;
	private Camera.Parameters cameraParameters = null;
    /**
     * Starts false; set by the permission callback in checkFlash, so it may still be false right
     * after onCreate.
     */
    public boolean LEDcapability;
	/**
	 * Strike duration in ms used by every flash timing; start sets it to strikedur + 10.
	 */
	private int lightningLength = 50;
	private int lightningColor = Color.WHITE;

	/**
	 * Created on the first timer set and reused; it holds only the pending quit runnable.
	 */
	private Handler appExitTimerHandler;
	/**
	 * Wall-clock ms when the timer was set, used to show the minutes left.
	 */
	private long timerStart;
	private static final String IAP_DONATE = "donate";
	public static final String IAP_HALLOWEEN = "halloween";

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

        // Setting internal storage
        internalPref = getSharedPreferences("internal", MODE_PRIVATE);
        // A count of zero marks the first launch: user presets are reset to none, and the flash
        // check and count increment wait until the how-to dialog is closed.
        internalPrefEditor = internalPref.edit();

		Spinner preset_spinner = findViewById(R.id.sp_preset);
		preset_list = new ArrayList<>();
		preset_list.add("Drift to sleep");
		preset_list.add("Severe thunderstorm");

		int numberOfStarts = internalPref.getInt("numberOfStarts", 0);
		if (numberOfStarts == 0)
		{
			internalPrefEditor.putInt("userPresets", 0).commit();

			final Dialog firstTime_dlg = new Dialog(this);
			firstTime_dlg.setTitle("How to use");
			firstTime_dlg.setCancelable(false);
			firstTime_dlg.setContentView(R.layout.firsttime_dialog);
			Button btn_close_firsttime = firstTime_dlg.findViewById(R.id.button_close_firsttime_dialog);
			btn_close_firsttime.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					firstTime_dlg.dismiss();

                    // Runs only after the dialog is dismissed, so the camera permission request
                    // follows the how-to text.
                    checkFlash();

					internalPrefEditor.putInt("numberOfStarts",numberOfStarts + 1).commit();
				}
			});
			firstTime_dlg.show();
		}
		else
		{
            checkFlash();

            internalPrefEditor.putInt("numberOfStarts",numberOfStarts + 1).commit();

			//Import user created presets that are stored in the internal storage
			int userPresets = internalPref.getInt("userPresets",0);
			for(int i=0;i<userPresets;i++)
				preset_list.add(internalPref.getString("userPreset"+i+"_name","User preset "+(i+1)));
		}
		// Added last on both paths; the spinner listener treats the final position as this entry.
		preset_list.add("Create new");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,preset_list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        preset_spinner.setAdapter(dataAdapter);

		// Set up color layout
		color_square = findViewById(R.id.color_square);

		// Kept so flashes can return the window to the brightness it had before any flash.
		previous_brightness = getWindow().getAttributes().screenBrightness;

		// Uses whatever spm is stored at this point; loadPreset(0) below does not recompute it for
		// built-ins, and start recomputes it before a full run.
		MsBetweenEffects = 60000 / (internalPref.getInt("spm", 2) + 1); // 60s in 1 minute

		// Writes the first built-in preset into the live keys and creates mediaPlayer_bg; the tab
		// fragments do not exist yet, so the reload calls are skipped.
		loadPreset(0);

		// Prepare all effects
		// Thunder effects
		effects = new ArrayList<>();
		// Thunder players are created non-looping; RunnablePlayEffect picks among them by index,
		// so the list size sets the random range.
		effects.add(new ExoMediaHelper().create(this, R.raw.thunder_1, false));
		effects.add(new ExoMediaHelper().create(this, R.raw.thunder_2, false));
		effects.add(new ExoMediaHelper().create(this, R.raw.thunder_3, false));
		effects.add(new ExoMediaHelper().create(this, R.raw.thunder_4, false));
		effects.add(new ExoMediaHelper().create(this, R.raw.thunder_5, false));
		effects.add(new ExoMediaHelper().create(this, R.raw.thunder_6, false));
		effects.add(new ExoMediaHelper().create(this, R.raw.thunder_7, false));
		effects.add(new ExoMediaHelper().create(this, R.raw.thunder_8, false));

		// Halloween effects
		effectsHalloween = new ArrayList<>();
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween1, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween2, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween3, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween4, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween5, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween6, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween7, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween8, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween9, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween10, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween11, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween12, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween13, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween14, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween15, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween16, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween17, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween18, false));
		effectsHalloween.add(new ExoMediaHelper().create(this, R.raw.halloween19, false));

		// Background effects
		bg_effects = new ArrayList<>();
		// These players loop and are not started here; their order defines the effect numbers
		// saved in presets, so reordering changes what stored presets play.
		bg_effects.add(new ExoMediaHelper().create(this, R.raw.fire, true, 1.0f, false));
		bg_effects.add(new ExoMediaHelper().create(this, R.raw.wind, true, 1.0f, false));
		bg_effects.add(new ExoMediaHelper().create(this, R.raw.birds, true, 1.0f, false));
		bg_effects.add(new ExoMediaHelper().create(this, R.raw.owl, true, 1.0f, false));
		bg_effects.add(new ExoMediaHelper().create(this, R.raw.frogs, true, 1.0f, false));
		bg_effects.add(new ExoMediaHelper().create(this, R.raw.crickets, true, 1.0f, false));
		bg_effects.add(new ExoMediaHelper().create(this, R.raw.purr, true, 1.0f, false));
		bg_effects.add(new ExoMediaHelper().create(this, R.raw.chimes, true, 1.0f, false));

		// Button functions
		Button startBtn = findViewById(R.id.btn_start);
		startBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // A running preview is stopped first; the full run then waits 200 ms and polls
                // every 100 ms until the background player reports prepared before calling
                // start(false).
                if (isPlayingPreview)
                {
                    stop(true);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("DEBUG", "Checking if bg MP prepared..");
                            if(mediaPlayer_bg.isPrepared()) {
                                start(false);
                            } else {
                                handler.postDelayed(this, 100);
                            }
                        }
                    }, 200);
                }
                else
                    start(false);
			}
		});

		preset_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The last entry is "Create new": it asks for a name and stores a snapshot of the
				// live keys as the next user preset.
				if(position == preset_list.size()-1) // Save custom preset
				{
					final EditText input = new EditText(MainActivity.this);

					AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
							.setTitle("New preset")
							.setMessage("Preset name:")
							.setView(input)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String presetName = input.getText().toString();
									// The new preset index equals the current count, so with 2
									// user presets the new one uses keys userPreset2_* and the
									// count becomes 3.
									int userPresetIndex = internalPref.getInt("userPresets",0);

									internalPrefEditor.putInt("userPresets",userPresetIndex+1);
									internalPrefEditor.putString("userPreset"+userPresetIndex+"_name",presetName);
									internalPrefEditor.putInt("userPreset"+userPresetIndex+"_spm",internalPref.getInt("spm", 2));
									internalPrefEditor.putInt("userPreset"+userPresetIndex+"_amb",internalPref.getInt("amb", 1));
									internalPrefEditor.putInt("userPreset"+userPresetIndex+"_thundervol",internalPref.getInt("thundervol", 10));
                                    internalPrefEditor.putInt("userPreset"+userPresetIndex+"_strikedur",internalPref.getInt("strikedur", 50));

                                    internalPrefEditor.putBoolean("userPreset"+userPresetIndex+"_led",internalPref.getBoolean("led", false));
                                    internalPrefEditor.putInt("userPreset"+userPresetIndex+"_color",internalPref.getInt("color", Color.WHITE));
                                    internalPrefEditor.putBoolean("userPreset"+userPresetIndex+"_drawrain",internalPref.getBoolean("drawrain", true));

                                    internalPrefEditor.putInt("userPreset"+userPresetIndex+"_ambvol",internalPref.getInt("ambvol", 8));
									// Only slots 0 to count-1 are copied; slots beyond the count
									// are ignored by loadPreset and start.
									int bgEffectCount = internalPref.getInt("bg_effect_count",0);
									internalPrefEditor.putInt("userPreset"+userPresetIndex+"_bg_effect_count", bgEffectCount);
									for(int bg_effect_index=0;bg_effect_index<bgEffectCount;bg_effect_index++)
									{
										int bg_effect = internalPref.getInt("bg_effect_" + bg_effect_index, 0);
										internalPrefEditor.putInt("userPreset"+userPresetIndex+"_bg_effect_" + bg_effect_index, bg_effect);
										// Volume keys are indexed by effect number, not slot: if
										// slot 0 holds effect 3, this writes
										// userPresetK_bg_effect_3_vol from bg_effect_3_vol.
										internalPrefEditor.putInt("userPreset"+userPresetIndex+"_bg_effect_" + bg_effect + "_vol", internalPref.getInt("bg_effect_" + bg_effect + "_vol", 6));
									}

									internalPrefEditor.commit();

									// The name goes in before "Create new", so the new preset
									// takes the picked position, which is saved as the last used.
									preset_list.add(preset_list.size()-1, presetName);
									dataAdapter.notifyDataSetChanged();
									savePositionForLastUsedPreset(position);

                                    // A user preset is now selected, so the save button that is
                                    // hidden for built-ins is shown.
                                    ImageButton savePresetBtn = findViewById(R.id.btn_savePreset);
                                    savePresetBtn.setVisibility(View.VISIBLE);
                                    savePresetBtn.setEnabled(true);
                                    savePresetBtn.setClickable(true);
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							})
							.create();
					// Makes the keyboard appear with the dialog so the name can be typed at once.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					dialog.show();
                }
                else
                {
                    ImageButton savePresetBtn = findViewById(R.id.btn_savePreset);
                    // Positions 0 and 1 are the built-in presets, which cannot be overwritten, so
                    // the save button is hidden for them.
                    if(position < 2){
                        savePresetBtn.setEnabled(false);
                        savePresetBtn.setClickable(false);
                        savePresetBtn.setVisibility(View.GONE);
                    } else {
                        savePresetBtn.setEnabled(true);
                        savePresetBtn.setClickable(true);
                        savePresetBtn.setVisibility(View.VISIBLE);
                    }

                    loadPreset(position);
                }

                // This stores the raw spinner position, which is restored on the next start only
                // if it is still in range. "Create new" is saved only once a name is given.
                if(position != preset_list.size()-1)
                    savePositionForLastUsedPreset(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg) {
			}
		});

		// Position 0 is already selected by default; any other saved position is applied only if
		// it still fits the list, and the listener above then loads it.
		int lastUsedPresetPosition = getPositionForLastUsedPreset();
		if(lastUsedPresetPosition != 0 && lastUsedPresetPosition < preset_spinner.getAdapter().getCount())
			preset_spinner.setSelection(lastUsedPresetPosition);

		// Each tab fragment reloads its controls from the live preference keys, so the tabs show
		// whatever preset is loaded.
		final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
		// Tab1Fragment will override UI changes to the settings of tab2 fragment
		tab1 = new Tab1Fragment();
		tab2 = new Tab2Fragment();
		adapter.addFragment(tab1, "Lightning & Thunder");
		adapter.addFragment(tab2, "Background ambient");

		viewPager = findViewById(R.id.viewpager);
		viewPager.setAdapter(adapter);
		// With two pages, a limit of 2 keeps both fragments alive, so reloadUI can reach either
		// tab.
		viewPager.setOffscreenPageLimit(2);

		tabLayout = findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
	}

	/**
	 * Saved with apply, which writes in the background; the value is read back only on the next
	 * launch.
	 */
	private void savePositionForLastUsedPreset(int position)
	{
		internalPrefEditor.putInt("lastUsedPresetPosition", position).apply();
	}

	private int getPositionForLastUsedPreset()
	{
		return internalPref.getInt("lastUsedPresetPosition", 0);
	}

	/**
	 * Takes a View so it can act as a click handler; it overwrites the selected user preset with
	 * the live keys, e.g. spinner position 3 saves to userPreset1_*.
	 */
	public void savePreset(View v)
	{
		Spinner preset_spinner = findViewById(R.id.sp_preset);
		int selected_preset = preset_spinner.getSelectedItemPosition()-2; // the first two entries are built-in presets

		// Positions 0 and 1 give a negative index, so built-in presets are left unchanged.
		if(selected_preset < 0) // Built-in presets
			return;

		//Save user preset to internal storage
		internalPrefEditor.putInt("userPreset" + selected_preset + "_spm", internalPref.getInt("spm", 2));
		internalPrefEditor.putInt("userPreset" + selected_preset + "_amb", internalPref.getInt("amb", 1));
		internalPrefEditor.putInt("userPreset" + selected_preset + "_thundervol", internalPref.getInt("thundervol", 10));
        internalPrefEditor.putInt("userPreset" + selected_preset + "_strikedur", internalPref.getInt("strikedur", 50));
        internalPrefEditor.putBoolean("userPreset" + selected_preset + "_led", internalPref.getBoolean("led", false));
        internalPrefEditor.putInt("userPreset" + selected_preset + "_color", internalPref.getInt("color", Color.WHITE));
        internalPrefEditor.putBoolean("userPreset" + selected_preset + "_drawrain", internalPref.getBoolean("drawrain", true));
        internalPrefEditor.putInt("userPreset" + selected_preset + "_ambvol", internalPref.getInt("ambvol", 8));
		int bgEffectCount = internalPref.getInt("bg_effect_count",0);
		internalPrefEditor.putInt("userPreset" + selected_preset + "_bg_effect_count", bgEffectCount);
		for(int bg_effect_index=0;bg_effect_index<bgEffectCount;bg_effect_index++)
		{
			int bg_effect = internalPref.getInt("bg_effect_" + bg_effect_index, 0);
			internalPrefEditor.putInt("userPreset" + selected_preset + "_bg_effect_" + bg_effect_index, bg_effect);
			internalPrefEditor.putInt("userPreset" + selected_preset + "_bg_effect_" + bg_effect + "_vol", internalPref.getInt("bg_effect_" + bg_effect + "_vol", 6));
		}
		// The Halloween flag is stored under the live key halloweenOn but saved and loaded as
		// userPresetN_halloween.
		internalPrefEditor.putBoolean("userPreset" + selected_preset + "_halloween", internalPref.getBoolean("halloweenOn", false));
		internalPrefEditor.commit();

		Toast.makeText(this, "Preset saved!", Toast.LENGTH_SHORT).show();

        // An interstitial is shown after a save, only when ads are enabled and one has loaded.
        displayInterstitial();
	}

	/**
	 * Writes the chosen preset into the live keys, then reloads the ambience player and the tab
	 * controls so playback and UI match the new values.
	 */
	private void loadPreset(int selected)
	{
		switch (selected)
		{
			case 0: // 'Drift to sleep'
				internalPrefEditor.putInt("spm", 3);
				internalPrefEditor.putInt("amb", 0);
				internalPrefEditor.putInt("thundervol", 6);
                internalPrefEditor.putInt("strikedur", 30);
                internalPrefEditor.putBoolean("led", true);
                internalPrefEditor.putInt("color", Color.WHITE);
                internalPrefEditor.putBoolean("drawrain", true);
                internalPrefEditor.putInt("ambvol", 8);
				internalPrefEditor.putInt("bg_effect_count", 1);
				// The one background effect is number 3, the fourth player in bg_effects, at
				// volume 6 (0.6 once scaled).
				internalPrefEditor.putInt("bg_effect_0", 3);
				internalPrefEditor.putInt("bg_effect_3_vol", 6);
				internalPrefEditor.putBoolean("halloweenOn", false);
				internalPrefEditor.commit();
				break;
			case 1: // 'Severe thunderstorm'
				internalPrefEditor.putInt("spm", 9);
				internalPrefEditor.putInt("amb", 1);
				internalPrefEditor.putInt("thundervol", 10);
                internalPrefEditor.putInt("strikedur", 50);
                internalPrefEditor.putBoolean("led", true);
                internalPrefEditor.putInt("color", Color.WHITE);
                internalPrefEditor.putBoolean("drawrain", true);
                internalPrefEditor.putInt("ambvol", 8);
				internalPrefEditor.putInt("bg_effect_count", 0);
				internalPrefEditor.putBoolean("halloweenOn", false);
				internalPrefEditor.commit();
				break;
			default: // User presets
				// The user preset index comes from the spinner's current selection, not from the
				// argument, so it matches only when called with the spinner's position.
				int userPreset_index = ((Spinner) findViewById(R.id.sp_preset)).getSelectedItemPosition()-2;
				int spm = internalPref.getInt("userPreset" + userPreset_index + "_spm", 2);
				int amb = internalPref.getInt("userPreset" + userPreset_index + "_amb", 1);
				int thundervol = internalPref.getInt("userPreset" + userPreset_index + "_thundervol", 10);
                int strikedur = internalPref.getInt("userPreset" + userPreset_index + "_strikedur", 50);

                boolean led = internalPref.getBoolean("userPreset" + userPreset_index + "_led", true);
                int color = internalPref.getInt("userPreset" + userPreset_index + "_color", Color.WHITE);
                boolean drawrain = internalPref.getBoolean("userPreset" + userPreset_index + "_drawrain", true);

                int ambvol = internalPref.getInt("userPreset" + userPreset_index + "_ambvol", 8);
				boolean halloween = internalPref.getBoolean("userPreset" + userPreset_index + "_halloween", false);

				internalPrefEditor.putInt("spm", spm);
				internalPrefEditor.putInt("amb", amb > 3 ? 3 : amb); // clamp to the available ambiences
				internalPrefEditor.putInt("thundervol", thundervol);
                internalPrefEditor.putInt("strikedur", strikedur);

                internalPrefEditor.putBoolean("led", led);
                internalPrefEditor.putInt("color", color);
                internalPrefEditor.putBoolean("drawrain", drawrain);

                internalPrefEditor.putInt("ambvol", ambvol);
				internalPrefEditor.putBoolean("halloweenOn",halloween);

				// Live keys for slots beyond the new count are left as they were; only slots below
				// the count are read later.
				int bgEffectCount = internalPref.getInt("userPreset" + userPreset_index + "_bg_effect_count", 0);
				internalPrefEditor.putInt("bg_effect_count", bgEffectCount);
				for(int bg_effect_index=0;bg_effect_index<bgEffectCount;bg_effect_index++)
				{
					int bg_effect = internalPref.getInt("userPreset" + userPreset_index + "_bg_effect_" + bg_effect_index, 0);
					internalPrefEditor.putInt("bg_effect_" + bg_effect_index, bg_effect);
					internalPrefEditor.putInt("bg_effect_" + bg_effect + "_vol", internalPref.getInt("userPreset" + userPreset_index + "_bg_effect_" + bg_effect + "_vol", 6));
				}

				internalPrefEditor.commit();
				// Only this branch refreshes the gap; built-in presets rely on start recomputing
				// it from spm.
				MsBetweenEffects = 60000 / (spm + 1); // 60s in 1 minute
		}

		// Selects one of the four ambience loops by amb; if that loop is already loaded, the
		// player is kept as it is.
		loadBackgroundSound(internalPref.getInt("amb", 1), false);
        ReloadTabContent();
        RefreshLedCheckbox();
	}

	/**
	 * Null checks cover loadPreset running from onCreate before the fragments are created.
	 */
	private void ReloadTabContent()
	{
		if(tab1 != null)
			tab1.reloadUI();
		if(tab2 != null)
			tab2.reloadUI();
	}

	private void UncheckLivePreview()
	{
		if(tab2 != null)
			tab2.uncheckLiveCB();
	}

    private void RefreshLedCheckbox()
    {
        if(tab1 != null)
            tab1.refreshCheckboxLED();
    }

	/**
	 * Holds two parallel lists, so fragment i and title i describe the same page; all pages must
	 * be added before setAdapter.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter
	{
		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mTitles = new ArrayList<>();

		private ViewPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override public Fragment getItem(int position)
		{
			return mFragmentList.get(position);
		}

		@Override public int getCount()
		{
			return mFragmentList.size();
		}

		private void addFragment(Fragment fragment, String title)
		{
			mFragmentList.add(fragment);
			mTitles.add(title);
		}

		@Override public CharSequence getPageTitle(int position)
		{
			return mTitles.get(position);
		}
	}

    /**
     * Maps amb 0 to 3 onto an ambience resource; any other value returns early and leaves the
     * current player untouched.
     */
    public void loadBackgroundSound(int selected_bg, boolean playAfterLoad)
    {
        //Load selected background
        int resID;
        switch (selected_bg) {
            case 0:
                resID = R.raw.bg_light;
                break;
            case 1:
                resID = R.raw.bg_heavy;
                break;
            case 2:
                resID = R.raw.bg_window;
                break;
            case 3:
                resID = R.raw.bg_car;
                break;
            default:
                return;
        }

        if (mediaPlayer_bg != null)
        {
            // The same resource keeps playing without a restart; a different one stops, resets and
            // releases the old player before a new one is made.
            if (mediaPlayer_bg.getCurrentResId() == resID) return;

            mediaPlayer_bg.stop();
            mediaPlayer_bg.reset();
            mediaPlayer_bg.release();
        }

		// Volume is the stored step divided by 10, so ambvol 8 gives 0.8.
		float amb_vol = (float)internalPref.getInt("ambvol",8)/10;
        // playAfterLoad is passed through to the helper. From onCreate it is false, so the player is
        // prepared but start() is still only called from start().
        mediaPlayer_bg = new ExoMediaHelper().create(this, resID, true, amb_vol, playAfterLoad);
    }

	/**
	 * Starts one background effect by its effect number and applies its saved volume step,
	 * defaulting to 6 (0.6).
	 */
	public void playBackgroundEffect(int selected_bg_effect_index)
	{
		Log.e("MainActivity", "playBackgroundEffect(" + selected_bg_effect_index + "): calling start()");
		bg_effects.get(selected_bg_effect_index).start();
		// The volume is set after start, so the player runs at its creation volume until this
		// call.
		bg_effects.get(selected_bg_effect_index).setVolume((float)internalPref.getInt("bg_effect_" + selected_bg_effect_index + "_vol",6)/10);
	}

	/**
	 * Stops one background effect by effect number; start plays the stored list again.
	 */
	public void stopBackgroundEffect(int selected_bg_effect_index)
	{
		bg_effects.get(selected_bg_effect_index).stop();
	}

    /**
     * Shows an interstitial only when ads are enabled and one is already loaded; otherwise nothing
     * happens.
     */
    public void displayInterstitial()
    {
        if(shouldShowAds())
            if (isInterstitialAdLoaded())
                showInterstitialAd();
    }

	@Override
	protected void onDestroy()
	{
		// The activity is left by back or by the sleep timer, and its players go with it.
		for (ExoMediaHelper.SpecialExoPlayer player : effects)
			player.release();
		for (ExoMediaHelper.SpecialExoPlayer player : effectsHalloween)
			player.release();
		for (ExoMediaHelper.SpecialExoPlayer player : bg_effects)
			player.release();
		// Not null-checked: loadPreset(0) in onCreate always creates this player, since amb is set
		// to a valid value first.
		mediaPlayer_bg.release();
		super.onDestroy();
	}

	/**
	 * The first back press arms this flag for 2000 ms; a second press within that time stops the
	 * storm and leaves.
	 */
	private boolean doubleBackToExitPressedOnce = false;
	@Override public void onBackPressed()
	{
		if (doubleBackToExitPressedOnce)
		{
			// A full stop clears the storm runnables and hides the visualization before the
			// activity finishes.
			stop(false);
			super.onBackPressed();
			finish();
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();

		new Handler().postDelayed(new Runnable()
		{
			@Override public void run()
			{
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	/**
	 * Shows the remaining time with a cancel button if a timer is running; otherwise it shows a
	 * seek bar to pick and start a new timer.
	 */
	public void setTimer(View v)
	{
		timer_dlg = new Dialog(this);
		timer_dlg.setContentView(R.layout.timer_dialog);
		timer_dlg.setTitle(getResources().getString(R.string.timer_dlg_title));
		timer_dlg.setCancelable(true);

		final SeekBar seekbar = timer_dlg.findViewById(R.id.seekbar_minutes);
		final TextView text_timer = timer_dlg.findViewById(R.id.text_timer);
		final Button btn_set = timer_dlg.findViewById(R.id.button_set);
		Button btn_close = timer_dlg.findViewById(R.id.button_close);

		btn_close.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				timer_dlg.dismiss();
			}
		});

		if (isTimerSet)
		{
			seekbar.setVisibility(View.GONE);

			Date now = new Date();
			// Whole minutes passed, rounded down: a 30-minute timer set 12.5 minutes ago gives
			// passed 12 and shows 18 remaining.
			long passed = (now.getTime() - timerStart) / 1000 / 60;
			long remaining = timer_minutes - passed;
			text_timer.setText(getResources().getString(R.string.timer_dlg_timer) + " "+remaining+" " + getResources().getString(R.string.timer_dlg_minutes) + ".");

			btn_set.setText(R.string.timer_dlg_cancel);
			btn_set.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					// Removing the pending quit runnable is enough to cancel, since it is the only
					// thing posted on this handler.
					appExitTimerHandler.removeCallbacks(quit);
					isTimerSet = false;
					timer_dlg.dismiss();
					Toast.makeText(getBaseContext(), R.string.timer_dlg_canceled, Toast.LENGTH_SHORT).show();
				}
			});
		}
		else
		{
			seekbar.setVisibility(View.VISIBLE);
			// Progress 1 is preselected to match the 15 minutes set just below, since the listener
			// may not fire for it.
			seekbar.setProgress(1);

			timer_minutes = 15;
			text_timer.setText("15 " + getResources().getString(R.string.timer_dlg_minutes));
			// Steps 0 to 5 map to 5, 15, 30, 60, 120 and 360 minutes; the chosen value stays in
			// timer_minutes until Set is pressed.
			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    switch (progress)
                    {
                        case 0:
                            timer_minutes = 5;
                            text_timer.setText(timer_minutes+" "+getResources().getString(R.string.timer_dlg_minutes));
                            break;
                        case 1:
                            timer_minutes = 15;
                            text_timer.setText(timer_minutes+" " + getResources().getString(R.string.timer_dlg_minutes));
                            break;
                        case 2:
                            timer_minutes = 30;
                            text_timer.setText(timer_minutes+" "+getResources().getString(R.string.timer_dlg_minutes));
                            break;
                        case 3:
                            timer_minutes = 60;
                            text_timer.setText("1 "+getResources().getString(R.string.timer_dlg_hour));
                            break;
                        case 4:
                            timer_minutes = 120;
                            text_timer.setText("2 "+getResources().getString(R.string.timer_dlg_hours));
                            break;
                        case 5:
                            timer_minutes = 360;
                            text_timer.setText("6 "+getResources().getString(R.string.timer_dlg_hours));
                            break;
                    }
				}

				@Override public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			btn_set.setText(R.string.timer_dlg_set);
			btn_set.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					isTimerSet = true;
					timer_dlg.dismiss();

                    Toast.makeText(getBaseContext(), getResources().getString(R.string.timer_dlg_timer) + " "+timer_minutes+" " + getResources().getString(R.string.timer_dlg_minutes) + ".", Toast.LENGTH_SHORT).show();

                    Date now = new Date();
                    timerStart = now.getTime();
                    // Any earlier quit still pending is dropped, so only one timer runs at a time.
                    if (appExitTimerHandler == null)
                        appExitTimerHandler = new Handler();
                    else
                        appExitTimerHandler.removeCallbacksAndMessages(null);

                    // Minutes become ms, e.g. 360 gives 21,600,000, well within int range.
                    appExitTimerHandler.postDelayed(quit, timer_minutes*60*1000);
				}
			});
		}

		timer_dlg.show();
	}

	/**
	 * Fires when the sleep timer ends: it stops whichever mode is playing and finishes the
	 * activity, and onDestroy then releases the players.
	 */
	private Runnable quit = new Runnable()
	{
		public void run()
		{
			// Passing isPlayingPreview makes a preview stop skip the storm runnables, while a full
			// run gets the complete stop.
			if (isPlaying)
				stop(isPlayingPreview);

            Toast.makeText(MainActivity.this, "Goodbye!", Toast.LENGTH_SHORT).show();

            finish();
		}
	};

	/**
	 * Builds the about dialog with donate, rate, ad-removal and close buttons, each wired to its
	 * own action.
	 */
	public void showExtras(View v)
	{
		final Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.extras_popup);
		dlg.setTitle("About");

		Button btn_donate = dlg.findViewById(R.id.button_donate);
		Button btn_rate = dlg.findViewById(R.id.button_rate);
		Button btn_removeads = dlg.findViewById(R.id.button_removeads);
		Button btn_close = dlg.findViewById(R.id.button_closeextras);

		btn_donate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getMBillingHelper().startBuy(MainActivity.this, IAP_DONATE);
			}
		});

		btn_removeads.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getMBillingHelper().startAdRemovalIap(MainActivity.this);
			}
		});

		btn_rate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The rated flag is committed before the store page opens, so it is set even if
				// the page cannot be shown.
				internalPrefEditor.putBoolean("rated",true).commit();
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=eu.renrotix.thundersimulator"));
				startActivity(goToMarket);
			}
		});

		btn_close.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				dlg.dismiss();
			}
		});

        // The ad-removal button is hidden once ads are no longer shown.
        if (!shouldShowAds())
            btn_removeads.setVisibility(View.GONE);

		dlg.show();
	}

	/**
	 * vol is a step value divided by 10, e.g. 8 becomes 0.8; nothing happens before the ambience
	 * player exists.
	 */
	public void setBgVolume(int vol)
	{
		if (mediaPlayer_bg != null)
			mediaPlayer_bg.setVolume((float) vol / 10);
	}

	/**
	 * Same scaling as setBgVolume for one background effect, chosen by effect number.
	 */
	public void setBgEffectVolume(int selectedEffectIndex, int vol)
	{
		if(bg_effects.get(selectedEffectIndex) != null)
			bg_effects.get(selectedEffectIndex).setVolume((float) vol / 10);
	}

	/**
	 * Plays the ambience and stored background effects; unless preview is set, it also refreshes
	 * thunder settings and schedules strikes, thunder and optional Halloween sounds.
	 */
	public void start(boolean preview)
	{
		// Each start replaces the handler, so runnables posted by an earlier run can only be
		// removed by stopping before starting again.
		handler = new Handler();

		if(!preview)
		{
			// The thunder step is scaled by 10, e.g. 6 gives 0.6, and is applied to every thunder
			// player and, if enabled, to every Halloween player.
			float thundervol = (float) internalPref.getInt("thundervol", 10) / 10;
			for (int i = 0; i < effects.size(); i++)
				effects.get(i).setVolume(thundervol);

			if (internalPref.getBoolean("halloweenOn", false))
				for (int i = 0; i < effectsHalloween.size(); i++)
					effectsHalloween.get(i).setVolume(thundervol);

			// The stored strike duration gets 10 ms added, so strikedur 30 gives flashes built on
			// 40 ms.
			lightningLength = internalPref.getInt("strikedur", 50) + 10;

			MsBetweenEffects = 60000 / (internalPref.getInt("spm", 2) + 1); // 60s in 1 minute
		}

		if(preview)
			isPlayingPreview = true;
		isPlaying = true;

		// Start background ambience
		mediaPlayer_bg.start();
		// Volume is set right after start, so the ambience uses the stored step each run.
		mediaPlayer_bg.setVolume((float) internalPref.getInt("ambvol",8)/10); //Sets background noise at the selected volume

		// Start all background effects
		int bgEffectCount = internalPref.getInt("bg_effect_count", 0);
		// Each slot names an effect number to start, so a preset with bg_effect_0 = 3 starts
		// bg_effects[3].
		for(int i=0;i<bgEffectCount;i++)
		{
			int bg_effect = internalPref.getInt("bg_effect_" + i, 0);
			bg_effects.get(bg_effect).start();
			bg_effects.get(bg_effect).setVolume((float)internalPref.getInt("bg_effect_" + bg_effect + "_vol",6)/10);
		}

		// Start thunder and halloween effects
		if(!preview)
		{
			// The visualization is set up first because the strike runnable uses the camera and
			// raindrop state it prepares.
			showVisualization();

			runnable_changeColor = new RunnableChangeColor();
			// The first strike and first thunder are both due 2000 ms after start;
			// RunnablePlayEffect then schedules both again with one shared delay.
			handler.postDelayed(runnable_changeColor, 2000);

			runnable_playEffect = new RunnablePlayEffect();
			handler.postDelayed(runnable_playEffect, 2000);

			if (internalPref.getBoolean("halloweenOn", false))
			{
				runnable_playHWEffect = new RunnablePlayHWEffect();
				// The first Halloween sound is due after 1000 ms; later ones follow the delay
				// chosen by its mode.
				handler.postDelayed(runnable_playHWEffect, 1000);
			}

			// The hint appears only for torch runs, since the flash there comes from the back of
			// the phone.
			if (LEDcapability && internalPref.getBoolean("led", false))
            {
                Toast.makeText(this, "Flip your phone!", Toast.LENGTH_LONG).show();
            }
		}
	}

	/**
	 * Mirrors start: a preview stop halts only the ambience and background effects, while a full
	 * stop also cancels strikes and thunder and hides the visualization.
	 */
	public void stop(boolean preview)
	{
		isPlaying = false;
		if(preview)
			isPlayingPreview = false;

		if(!preview)
		{
			// Halloween callbacks are removed only while halloweenOn is set; the
			// removeCallbacksAndMessages call below clears the handler in full stops anyway.
			if (internalPref.getBoolean("halloweenOn", false))
				if(handler != null)
					handler.removeCallbacks(runnable_playHWEffect);

			if(handler != null)
			{
				handler.removeCallbacks(runnable_playEffect);
				handler.removeCallbacks(runnable_changeColor);
			}
		}

		// Stop background ambience
		if (mediaPlayer_bg != null)
			mediaPlayer_bg.stop();

		// Stop all background effects
		for(int i=0;i<bg_effects.size();i++)
			if(bg_effects.get(i) != null)
				bg_effects.get(i).stop();

		// Stop all thunder effects
		if(!preview)
		{
			// Thunder players are stopped and then prepareAsync is called on each before the next
			// run.
			for (int i = 0; i < effects.size(); i++)
			{
				effects.get(i).stop();
				effects.get(i).prepareAsync();
			}

			if (internalPref.getBoolean("halloweenOn", false))
				for (int i = 0; i < effectsHalloween.size(); i++)
				{
					effectsHalloween.get(i).stop();
					effectsHalloween.get(i).prepareAsync();
				}

			hideVisualization();

			// Clears every pending message on this handler, including flash on and off steps
			// already posted for the current strike.
			if(handler != null)
				handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Chooses the lightning output for a full run: a torch run opens the camera without raindrops,
	 * while a screen run may start the raindrop loop and keeps the screen on.
	 */
	private void showVisualization()
	{
		if (LEDcapability && internalPref.getBoolean("led", false))
		{
			try
			{
				camera = Camera.open();
				cameraParameters = camera.getParameters();
				camera.startPreview();
				// The preview size is only stored in cameraParameters here; it reaches the camera
				// when toggleLED calls setParameters.
				Camera.Size previewSize = cameraParameters.getSupportedPreviewSizes().get(0);
				cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
				try
				{
					// A throwaway texture is given as the preview target so the preview runs
					// without a visible surface.
					camera.setPreviewTexture(new SurfaceTexture(0));
				}
				catch (IOException e)
				{
				}
			}
			catch (RuntimeException ex)
			{
				// If opening fails, camera stays null and each strike falls back to screen
				// flashes, though raindrops and keep-screen-on stay off for this run.
				Log.e("Exc", ex.getMessage());
			}
			color_square.showDots = false;
		}
		else
		{
			if(internalPref.getBoolean("drawrain",true)) // draw raindrops
			{
				color_square.showDots=true;

				runnable_drawRaindrops = new RunnableDrawRaindrops();
				runnable_drawRaindrops.init();
				handler.post(runnable_drawRaindrops);
			}

			// Keeps the display awake during a screen-flash run; hideVisualization clears this
			// flag again.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// The strike colour is read once per run, so a colour changed during a run takes effect at
		// the next start.
		lightningColor = internalPref.getInt("color", Color.WHITE);
		// The idle background that every flash-off step restores.
		color_square.setBackgroundColor(Color.parseColor("#00001F"));
		color_square.setVisibility(View.VISIBLE);

		ImageButton bckbtn = findViewById(R.id.btn_back);
		bckbtn.setVisibility(View.VISIBLE);
		// The back button ends the run: it also unchecks live preview on the ambience tab and may
		// show an interstitial.
		bckbtn.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				UncheckLivePreview(); //Reset live preview checkbox on background ambience tab
				stop(false);

                // Show Interstitial ad on stopping thunder
                if(shouldShowAds())
                    if (isInterstitialAdLoaded())
                        showInterstitialAd();
			}
		});

        // The banner is hidden for the run and reloaded by hideVisualization.
        findViewById(getAdViewResourceId()).setVisibility(View.GONE);
	}

	/**
	 * Undoes showVisualization: it restores brightness, hides the strike views, releases the
	 * camera or stops the raindrop loop, and shows the banner again.
	 */
	private void hideVisualization()
	{
		if(handler != null)
			handler.removeCallbacks(runnable_changeColor);

		// The brightness is restored and the strike hidden here too, in case stop lands between a
		// flash on step and its off step.
		window_params = getWindow().getAttributes();
		window_params.screenBrightness = previous_brightness;
		getWindow().setAttributes(window_params);
		color_square.setVisibility(View.GONE);
		findViewById(R.id.lightning).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setVisibility(View.GONE);

        // The branch is chosen by the current led key, so changing it during a run decides which
        // cleanup happens.
        if (LEDcapability && internalPref.getBoolean("led", false))
        {
            if (camera != null)
            {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
        else
        {
            if (internalPref.getBoolean("drawrain", true))
            {
                color_square.showDots = false;

                // kill only stops the loop from posting itself again; removing the callback drops
                // a run already queued.
                if(runnable_drawRaindrops != null)
                    runnable_drawRaindrops.kill();
                if (handler != null)
                    handler.removeCallbacks(runnable_drawRaindrops);
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
        }

        // Display the banner again
        if (shouldShowAds())
        {
            // The banner is reloaded, not just shown, after it was hidden in showVisualization.
            View adContainer = findViewById(getAdViewResourceId());
            loadBannerAd(adContainer);
        }
	}

	/**
	 * Plays one random thunder sound, then schedules both the next strike and itself with the same
	 * delay, so each later thunder comes with a flash.
	 */
	private class RunnablePlayEffect implements Runnable
	{
        private int dt;
		@Override public void run()
		{
			int i;
			// Redraws until the index differs from the last one: with 8 sounds and last_played 3,
			// any draw of 3 is repeated.
			do
				i = rnd.nextInt(effects.size());
			while (i == last_played);
			last_played = i;
			effects.get(i).start();

			// Once stop clears isPlaying, this sound still plays but nothing more is scheduled.
			if(isPlaying)
			{
                // The delay ranges over [Ms/2, 3*Ms/2): with MsBetweenEffects 20000 it falls
                // between 10000 and 29999 ms, averaging about spm + 1 strikes a minute.
                dt = MsBetweenEffects / 2 + rnd.nextInt(MsBetweenEffects);
				handler.postDelayed(runnable_changeColor, dt);
				handler.postDelayed(this, dt);
                Log.e("TEST", "Playing RunnablePlayEffect: "+i+", and re-enqueued for "+dt+" ms");
			}
		}
	}

	/**
	 * Plays a random Halloween sound and reschedules itself while halloweenOn stays set; the mode
	 * key sets the pause.
	 */
	private class RunnablePlayHWEffect implements Runnable
	{
		private int dt;
		@Override public void run()
		{
			if (internalPref.getBoolean("halloweenOn", false))
			{
				int next = rnd.nextInt(effectsHalloween.size());
				effectsHalloween.get(next).start();
				int hwmode = internalPref.getInt("halloween_effects", 1);
				// Mode 0 waits 17500 to 22499 ms, mode 1 10000 to 13999, mode 2 3500 to 6499, and
				// any other value a fixed 10000.
				switch (hwmode)
				{
					case 0:
						dt = rnd.nextInt(5000) + 17500;
						break;
					case 1:
						dt = rnd.nextInt(4000) + 10000;
						break;
					case 2:
						dt = rnd.nextInt(3000) + 3500;
						break;
					default:
						dt = 10000;
				}
				handler.postDelayed(this, dt);
			}
		}
	}

	/**
	 * One strike is one to three flashes, each an on step and an off step posted at growing
	 * offsets from the moment run is called.
	 */
	private class RunnableChangeColor implements Runnable
	{
		/**
		 * Uses the shared cameraParameters from showVisualization. A failed setParameters is logged
		 * and skipped, so one bad flash does not stop the storm.
		 */
		private void toggleLED(boolean on)
		{
			if (cameraParameters != null)
			{
				if(on)
					cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                else
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            if (camera != null)
                try
                {
                    camera.setParameters(cameraParameters);
                }
                catch (RuntimeException e)
                {
                    Log.e("Main", "### Caught RuntimeException for Camera.setParameters(cameraParameters)");
				}
		}

		@Override public void run()
		{
			// Read once per strike and shared by the nested steps, which change only its
			// brightness.
			window_params = getWindow().getAttributes();
			// Decided per strike, so changing the LED setting during a run affects the next strike
			// only.
			boolean useFlash = LEDcapability && internalPref.getBoolean("led", false);
			final ImageView lightning = findViewById(R.id.lightning);

			// First flash
			int dt;
			// With a null camera the screen is flashed even when useFlash is set, while the
			// timings below still follow useFlash.
			if(useFlash && camera != null)
				toggleLED(true);
			else
			{
				//Randomly display different lightning style of png
				String picID = "strike" + (rnd.nextInt(6) + 1);
				// Chooses one of the drawables strike1 to strike6 by name; the lookup gives 0 if
				// the name is absent.
				int id = (MainActivity.this.getResources().getIdentifier(picID, "drawable", "eu.renrotix.thundersimulator"));
				lightning.setImageResource(id);
				lightning.setVisibility(View.VISIBLE);

                color_square.setBackgroundColor(lightningColor);
				window_params.screenBrightness = 1f;
				getWindow().setAttributes(window_params);
			}

			// Screen example with lightningLength 60: the first flash goes off 210 to 409 ms after
			// the strike begins.
			if(!useFlash)
				dt = 150 + lightningLength + rnd.nextInt(200);
			else
				dt = 20 + rnd.nextInt(20) + lightningLength; // shorter times for the LED

			// Each off step mirrors the on step and restores the idle background, the saved
			// brightness and the hidden strike image.
			handler.postDelayed(new Runnable()
			{
				@Override public void run()
				{
					if(useFlash && camera != null)
                        toggleLED(false);
					else
					{
                        color_square.setBackgroundColor(Color.parseColor("#00001F"));
						window_params.screenBrightness = previous_brightness;
						getWindow().setAttributes(window_params);
						lightning.setVisibility(View.GONE);
					}
				}
			}, dt);

			// nextInt(10) gives 0 to 9, so values 0 to 7 give the second flash its 80% chance.
			int chance = rnd.nextInt(10);
			if (chance < 8) //80% chance for a second flash
			{
				// Offsets add up from the first flash-off time, so the second flash comes after
				// the first one ends.
				if(!useFlash)
					dt += 50 + lightningLength + rnd.nextInt(100);
				else
					dt += 100 + rnd.nextInt(100 + lightningLength); // Longer downtime between flashes

				// Kept so the third flash offset can add the second flash's start time again.
				final int secondFlashDt = dt;
				handler.postDelayed(new Runnable()
				{
					@Override public void run()
					{
						if(useFlash && camera != null)
							toggleLED(true);
						else
						{
							//Randomly display different lightning style of png
							String picID = "strike" + (rnd.nextInt(6) + 1);
							int id = (MainActivity.this.getResources().getIdentifier(picID, "drawable", "eu.renrotix.thundersimulator"));
							lightning.setImageResource(id);
							lightning.setVisibility(View.VISIBLE);

                            color_square.setBackgroundColor(lightningColor);
							window_params.screenBrightness = 1f;
							getWindow().setAttributes(window_params);
						}
					}
				}, dt);

				if(!useFlash)
					dt += 100 + lightningLength + rnd.nextInt(100);
				else
					dt += 15 + rnd.nextInt(20) + lightningLength;

				handler.postDelayed(new Runnable()
				{
					@Override public void run()
					{
						if(useFlash && camera != null)
							toggleLED(false);
						else
						{
                            color_square.setBackgroundColor(Color.parseColor("#00001F"));
							window_params.screenBrightness = previous_brightness;
							getWindow().setAttributes(window_params);
							lightning.setVisibility(View.GONE);
						}
					}
				}, dt);

				// Reached only after a second flash, so a third flash occurs in 0.8 × 0.5 = 40% of
				// strikes.
				chance = rnd.nextInt(10);
				if (chance < 5) //50% chance for a third flash
				{
					// the third flash is delayed by the second flash's start time on top
					if(!useFlash)
						dt += secondFlashDt + 150 + lightningLength + rnd.nextInt(100);
					else
						dt += secondFlashDt + 200 + rnd.nextInt(100 + lightningLength);

					// Screen example with lightningLength 60 and zero random parts: off at 210,
					// second on at 320, off at 480, third on at 480 + 320 + 210 = 1010 ms.
					handler.postDelayed(new Runnable()
					{
						@Override public void run()
						{
							if(useFlash && camera != null)
								toggleLED(true);
							else
							{
								//Randomly display different lightning style of png
								String picID = "strike" + (rnd.nextInt(6) + 1);
								int id = (MainActivity.this.getResources().getIdentifier(picID, "drawable", "eu.renrotix.thundersimulator"));
								lightning.setImageResource(id);
								lightning.setVisibility(View.VISIBLE);

                                color_square.setBackgroundColor(lightningColor);
								window_params.screenBrightness = 1f;
								getWindow().setAttributes(window_params);
							}
						}
					}, dt);

					// The screen off time varies most here, adding 0 to 449 ms beyond the strike
					// length.
					if(!useFlash)
						dt += lightningLength + rnd.nextInt(450);
					else
						dt += 5 + rnd.nextInt(40) + lightningLength;

					handler.postDelayed(new Runnable()
					{
						@Override public void run()
						{
							if(useFlash && camera != null)
								toggleLED(false);
							else
							{
                                color_square.setBackgroundColor(Color.parseColor("#00001F"));
								window_params.screenBrightness = previous_brightness;
								getWindow().setAttributes(window_params);
								lightning.setVisibility(View.GONE);
							}
						}
					}, dt);
				}
			}
		}
	}

	/**
	 * Redraws the colour view every 20 ms, about 50 times a second, while raindrops are shown.
	 */
	private class RunnableDrawRaindrops implements Runnable
    {
        /**
         * Checked after each redraw; once set, the loop stops posting itself.
         */
        public boolean killMe;

        public void init()
        {
            killMe = false;
        }
        @Override
        public void run()
        {
            // Redrawing here lets the view animate its raindrops while showDots is set.
            color_square.invalidate();
            if(!killMe)
                handler.postDelayed(this, 20);
        }

        /**
         * Takes effect at the next run, which still redraws once before stopping.
         */
        public void kill()
        {
            killMe = true;
        }
    }

    /**
     * Asks for camera permission, then decides if a torch can be used; the result is stored in the
     * led key, overwriting whatever the loaded preset set.
     */
    public void checkFlash()
    {
        // Reset first so a denied permission leaves torch flashes disabled.
        LEDcapability = false;
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener()
                {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response)
                    {
                        /* ...or retrieve system's FEATURE_CAMERA_FLASH (LED) */
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                            LEDcapability = true;
                        else
                        {
                            /* FEATURE_CAMERA_FLASH is not reported, so check the camera hardware instead */
                            try {
                                // Opened only to read its flash modes when the system does not
                                // report a flash feature; a failure leaves camera null and the
                                // probe is skipped.
                                camera = Camera.open();
                            } catch (RuntimeException e) {
                                Log.d("Exc",e.getMessage());
                            }

                            if (camera != null)
                            {
                                Camera.Parameters camParams = camera.getParameters();
                                if (camParams.getFlashMode() != null)
                                {
                                    /* Phone supports flash and provides modes. Now check available flash modes.
                                     * If there's more than just mode "off" - has it then.
                                     */
                                    List<String> supportedModes = camParams.getSupportedFlashModes();
                                    // Accepts the flash only if the mode list is present,
                                    // non-empty and holds more than a single "off" mode.
                                    if ((null != supportedModes) && (!supportedModes.isEmpty()) && !((supportedModes.size() == 1) && (supportedModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))))
                                        LEDcapability = true;
                                }
                                // Released at once so showVisualization can open the camera later.
                                camera.release();
                                camera = null;
                            }
                        }

                        // Committed before the LED checkbox refreshes, so the tab reads the new
                        // value.
                        internalPrefEditor.putBoolean("led",LEDcapability).commit();
                        RefreshLedCheckbox();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response)
                    {
                        // On denial the led key is not changed; LEDcapability stays false, so runs
                        // use screen flashes.
                        Toast.makeText(MainActivity.this, R.string.permission_camera_denied, Toast.LENGTH_SHORT).show();
                        RefreshLedCheckbox();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token)
                    {
                        new AlertDialog.Builder(MainActivity.this).setTitle("Permission request")
                                .setMessage(R.string.permission_camera_rationale)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The permission request resumes only after the user
                                        // confirms the explanation.
                                        token.continuePermissionRequest();
                                    }
                                })
                                .show();
                    }
                }).onSameThread().check();
    }

    /**
     * Asks whether to remove ads; only the positive button starts the ad-removal purchase.
     */
    @Override
    public void offerRemovalOfAds() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        getMBillingHelper().startAdRemovalIap(MainActivity.this);
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Remove ads?")
                .setMessage("We hate ads too, but we need to support ourselves. Do you want to remove them and support further development?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener);
        builder.show();
    }

    /**
     * Starts the purchase flow for the Halloween product id.
     */
    public void purchaseHalloweenEffects() {
        getMBillingHelper().startBuy(MainActivity.this, IAP_HALLOWEEN);
    }

    /**
     * Product ids offered for purchase: ad removal from a string resource, donate and Halloween.
     */
    @Override
    public List<String> getProductIdList() {
        return Arrays.asList(getString(R.string.disable_ads_sku_id), IAP_DONATE, IAP_HALLOWEEN);
    }

    /**
     * The banner view that showVisualization hides and hideVisualization reloads.
     */
    @Override
    public int getAdViewResourceId() {
        return R.id.adView;
    }
}
