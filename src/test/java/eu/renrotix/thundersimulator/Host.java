package eu.renrotix.thundersimulator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The host's side of the tests: starts the app as Android does and waits for its players. */
final class Host {

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("internal", Context.MODE_PRIVATE);
	}

	/** A later start (the help is skipped), with the camera permission granted. */
	static MainActivity start() {
		prefs().edit().putInt("numberOfStarts", 1).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		return launch();
	}

	static MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(0);
		return activity;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the app's clock and the players' threads run until the condition holds. */
	static void until(BooleanSupplier condition) {
		for (int i = 0; i < 600; i++) {
			if (condition.getAsBoolean())
				return;
			idle(10);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("condition not reached");
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		throw new AssertionError("no field " + name);
	}

	static SimpleExoPlayer player(ExoMediaHelper.SpecialExoPlayer sound) {
		return field(sound, "player");
	}

	static boolean playing(ExoMediaHelper.SpecialExoPlayer sound) {
		return player(sound).isPlaying();
	}

	/** Moves a seekbar as a user's drag does: progress, then the end of the touch. */
	static void drag(SeekBar bar, int progress) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onStopTrackingTouch(bar);
	}

	static <V extends View> V view(MainActivity activity, int id) {
		return activity.findViewById(id);
	}

	/** The drawable resource a view's background was made from, such as a highlighted button's. */
	static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** The main layout's button with this text: the timer and extras buttons have no id. */
	static View button(MainActivity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}
}
