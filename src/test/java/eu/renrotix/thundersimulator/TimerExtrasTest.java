/*
 * Covers the two dialogs opened by the main layout's Timer and Extras buttons, which Host.button
 * finds by their text, and the ad flow. The timer dialog maps six seekbar steps to minutes held in
 * MainActivity's timer_minutes. Setting it arms an exit that stops a running storm and finishes
 * the activity, and reopening the dialog shows the running timer with a cancel button. Purchases
 * go through AdmobAdsActivity's billing helper, and the tests add products to its purchased list
 * directly; while a product is missing, a purchase attempt answers with a toast naming its id.
 */
package eu.renrotix.thundersimulator;

import static eu.renrotix.thundersimulator.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rmtheis.shared.AdmobAdsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimerExtrasTest {

	@Test
	public void timerStepsSetReopenAndExitAfterStoppingTheStorm() {
		MainActivity activity = start();
		button(activity, "Timer").performClick();
		Dialog timer = ShadowDialog.getLatestDialog();
		SeekBar steps = timer.findViewById(R.id.seekbar_minutes);
		TextView text = timer.findViewById(R.id.text_timer);
		// The dialog opens on 15 minutes.
		assertEquals("15 minutes", text.getText().toString());
		String[] shown = {"5 minutes", "15 minutes", "30 minutes", "1 hour", "2 hours", "6 hours"};
		int[] minutes = {5, 15, 30, 60, 120, 360};
		// The steps are walked from 5 down to 0, so the last one set, 5 minutes, is what the Set
		// button arms.
		for (int step = 5; step >= 0; step--) {
			steps.setProgress(step);
			assertEquals(shown[step], text.getText().toString());
			assertEquals(minutes[step], (int) field(activity, "timer_minutes"));
		}
		timer.findViewById(R.id.button_set).performClick();
		assertFalse(timer.isShowing());
		assertEquals("The app closes in 5 minutes.", ShadowToast.getTextOfLatestToast());

		// With a timer set, reopening shows the remaining time, hides the seekbar and relabels Set
		// as Cancel timer.
		button(activity, "Timer").performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals("The app closes in 5 minutes.", ((TextView) again.findViewById(R.id.text_timer)).getText().toString());
		assertEquals("Cancel timer", ((Button) again.findViewById(R.id.button_set)).getText().toString());
		assertEquals(View.GONE, again.findViewById(R.id.seekbar_minutes).getVisibility());
		again.findViewById(R.id.button_close).performClick();

		// A storm is started and the looper then runs the full 5 minutes. At expiry the storm is
		// stopped, so color_square is hidden, Goodbye! is toasted and the activity finishes.
		view(activity, R.id.btn_start).performClick();
		idle(5 * 60 * 1000);
		assertTrue(activity.isFinishing());
		assertEquals("Goodbye!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view(activity, R.id.color_square).getVisibility());
	}

	@Test
	public void cancelledTimerDoesNotExit() {
		MainActivity activity = start();
		// Set arms the default 15 minutes, and Set in the reopened dialog cancels it. 20 minutes
		// of looper time then pass without an exit.
		button(activity, "Timer").performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_set).performClick();
		button(activity, "Timer").performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_set).performClick();
		assertEquals("Timer canceled", ShadowToast.getTextOfLatestToast());
		idle(20 * 60 * 1000);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void extrasDonateRateAndRemoveAds() {
		MainActivity activity = start();
		button(activity, "Extras").performClick();
		Dialog extras = ShadowDialog.getLatestDialog();
		extras.findViewById(R.id.button_donate).performClick();
		assertEquals("Purchases are not available here: donate", ShadowToast.getTextOfLatestToast());
		extras.findViewById(R.id.button_removeads).performClick();
		assertEquals("Purchases are not available here: disable_ads", ShadowToast.getTextOfLatestToast());
		// Rate stores rated and starts an ACTION_VIEW intent for the app's store page.
		extras.findViewById(R.id.button_rate).performClick();
		assertTrue(prefs().getBoolean("rated", false));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=eu.renrotix.thundersimulator", store.getDataString());
		extras.findViewById(R.id.button_closeextras).performClick();
		assertFalse(extras.isShowing());

		// Once disable_ads is in the purchased list, the extras dialog hides its remove-ads
		// button.
		AdmobAdsActivity.getMBillingHelper().getPurchasedProducts().add(activity.getString(R.string.disable_ads_sku_id));
		button(activity, "Extras").performClick();
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.button_removeads).getVisibility());
	}

	@Test
	public void adsShowTheBannerAndOfferTheirRemovalAfterAnInterstitial() {
		MainActivity activity = start();
		assertEquals(View.VISIBLE, view(activity, R.id.adView).getVisibility());
		// displayInterstitial is called directly. With ads on, it shows the Remove ads? offer,
		// whose positive button leads to the disable_ads purchase.
		activity.displayInterstitial();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove ads?", shadowOf(offer).getTitle());
		offer.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("Purchases are not available here: disable_ads", ShadowToast.getTextOfLatestToast());

		AdmobAdsActivity.getMBillingHelper().getPurchasedProducts().add(activity.getString(R.string.disable_ads_sku_id));
		activity.displayInterstitial();
		// The latest alert dialog is still the earlier offer, so no new dialog was created once
		// ads were off.
		assertSame("no interstitial once ads are off", offer, ShadowAlertDialog.getLatestAlertDialog());
	}
}
