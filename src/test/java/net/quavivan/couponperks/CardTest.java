/*
 * Tests the card flow: Settings opened from the menu, its checks on the number, clipped coupons
 * shown under Selected, clipping by ticking a row, forgetting the card, and reading it all back in
 * a new CouponManager. Cards go into and come out of the preferences directly, and alerts come
 * from Robolectric's record of shown dialogs.
 */
package net.quavivan.couponperks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.quavivan.countrymart.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class CardTest extends AppTest {
	static final String CARD = "1234567890", OTHER_CARD = "555000111222";

	/** The preferences where CouponManager keeps the card number. */
	static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
	}

	static void storeCard(String card) {
		// commit writes at once, so a screen launched next finds the card.
		preferences().edit().putString("card_number", card).commit();
	}

	static String storedCard() {
		return preferences().getString("card_number", null);
	}

	static SettingsActivity openSettings(MainActivity main) {
		// Item 0 is Settings, the only item BaseActivity adds; Robolectric only records the
		// started Intent, so the screen is built from that Intent here.
		shadowOf(main).clickMenuItem(0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	static void save(SettingsActivity settings, String card) {
		((EditText) settings.findViewById(R.id.cardNumberField)).setText(card);
		settings.findViewById(R.id.saveAccountButton).performClick();
	}

	/** The alerts shown so far, oldest first. */
	static List<AlertDialog> alerts() {
		List<AlertDialog> alerts = new ArrayList<>();
		// ProgressDialog is itself an AlertDialog, so it is left out to keep only the message
		// alerts.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog))
				alerts.add((AlertDialog) dialog);
		return alerts;
	}

	static List<String> messages() {
		return alerts().stream().map(alert -> shadowOf(alert).getMessage().toString()).collect(Collectors.toList());
	}

	@Test
	public void settingsFromTheMenuAskForTheCardWithTheAppsName() throws Exception {
		storeCard(CARD);
		SettingsActivity settings = openSettings(launch());
		assertTrue(text(settings, R.id.pleaseEnterTextView).startsWith("Please enter your Country Mart card number."));
		assertEquals(CARD, text(settings, R.id.cardNumberField));
	}

	@Test
	public void saveChecksTheNumberAndStoresAKnownOne() throws Exception {
		SettingsActivity settings = openSettings(launch());
		// Four numbers fail in turn: 9 digits is too short, 13 is too long, one with a hyphen is
		// not numeric, and a ten-digit one is rejected by the host. OTHER_CARD's 12 digits are
		// then accepted.
		for (String card : List.of("123456789", "1234567890123", "12345-7890", "1111111111", OTHER_CARD))
			save(settings, card);
		String confirmed = "Account confirmed and stored. You may now begin selecting offers.";
		settle(() -> messages().contains(confirmed));
		assertEquals(List.of("The card number is too short.", "The card number is too long.", "The card number is not numeric.",
				"Please check your number and try again.", confirmed), messages());
		// Alert 4 is the confirmation; its OK button is what finishes Settings, and the number
		// must be stored by then.
		alerts().get(4).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(settings::isFinishing);
		assertEquals(OTHER_CARD, storedCard());
	}

	@Test
	public void aRecreatedScreenLeavesNoListenerBehind() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		settle(() -> main.get()._progressDialog == null);
		// Recreating the screen must take the old screen's load listener off the manager, so
		// exactly one stays registered.
		main.recreate();
		settle(() -> main.get()._progressDialog == null);
		assertEquals(1, CouponManager.getInstance().onCouponsLoadListeners.size());
		save(Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get(), OTHER_CARD);
		settle(() -> !messages().isEmpty());
		assertEquals(1, messages().size());
	}

	@Test
	public void aConfirmedCardShowsItsCouponsClippedOnesUnderSelected() throws Exception {
		// Coupon 102 (OATS) is clipped beforehand, so once the card is confirmed it shows under
		// Selected, and the other three show as rows with checkboxes.
		host.clipped.put(CARD, Set.of(102));
		MainActivity main = launch();
		save(openSettings(main), CARD);
		settle(() -> rows(main).size() == 3);
		assertEquals(List.of("[ ] " + CatalogTest.MILK, "[ ] " + CatalogTest.CHIPS, "[ ] " + CatalogTest.SOAP), rows(main));
		main.selectedButton.performClick();
		assertEquals(List.of(CatalogTest.OATS), rows(main));
	}

	@Test
	public void tickingARowClipsItToTheCard() throws Exception {
		storeCard(CARD);
		MainActivity main = launch();
		// Row 2 is CHIPS, coupon 101; it moves to Selected at once, while the host request that
		// clips it may still be running.
		main.couponTableLayout.getChildAt(2).findViewById(R.id.selectCheckBox).performClick();
		assertEquals(List.of("[ ] " + CatalogTest.MILK, "[ ] " + CatalogTest.OATS, "[ ] " + CatalogTest.SOAP), rows(main));
		main.selectedButton.performClick();
		assertEquals(List.of(CatalogTest.CHIPS), rows(main));
		settle(() -> host.clipped.getOrDefault(CARD, Set.of()).contains(101));
		// A refresh after the host has recorded the clip must keep CHIPS under Selected.
		main.findViewById(R.id.refreshButton).performClick();
		settle(() -> main._progressDialog == null);
		assertEquals(List.of(CatalogTest.CHIPS), rows(main));
	}

	@Test
	public void savingAnEmptyNumberForgetsTheCard() throws Exception {
		storeCard(CARD);
		host.clipped.put(CARD, Set.of(102));
		MainActivity main = launch();
		// user_coupons holds the card's coupons loaded at launch; an empty number must delete it
		// and the stored card, and finish Settings at once.
		assertTrue(main.getFileStreamPath("user_coupons").exists());
		SettingsActivity settings = openSettings(main);
		save(settings, "");
		assertTrue(settings.isFinishing());
		assertNull(storedCard());
		assertFalse(main.getFileStreamPath("user_coupons").exists());
		settle(() -> rows(main).size() == 4);
		// With no card, all four coupons come back without a checkbox.
		assertTrue(rows(main).stream().noneMatch(row -> row.startsWith("[ ] ")));
	}

	@Test
	public void aNewLaunchReadsTheCardItsCouponsAndTheCatalogBack() throws Exception {
		storeCard(CARD);
		host.clipped.put(CARD, Set.of(103));
		MainActivity main = launch();
		main.selectedButton.performClick();
		assertEquals(List.of(CatalogTest.MILK), rows(main));

		// A manager built directly must read the card, the catalog and the card's coupons back
		// from what the launch stored, with 103 (MILK) still selected.
		CouponManager restarted = new CouponManager();
		assertEquals(CARD, restarted.getCardNumber());
		assertEquals(8, restarted.coupons.size());
		assertEquals(8, restarted.userCoupons.size());
		assertTrue(restarted.userCoupons.stream().anyMatch(coupon -> coupon.ID == 103 && coupon.selected));
	}
}
