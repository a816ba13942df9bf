/*
 * Tests what the main screen shows from the host's catalog: rows in expiration order with their
 * total, refresh time and pictures, a recycled row's picture, refresh, search, the Selected toggle
 * and the coupon detail screen.
 */
package net.quavivan.couponperks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.quavivan.countrymart.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class CatalogTest extends AppTest {
	static final String MILK = "Free Dairy Farms Milk, 1 gallon", OATS = "50\u00a2 off Morning Oats",
			CHIPS = "Save $1.00 on Salt & Pepper Chips", SOAP = "Save $2.00 on Sparkle Dish Soap";

	@Test
	public void launchShowsActiveCouponsByExpirationWithPictures() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Checked before settling, while the first load is still running.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		settle(() -> main._progressDialog == null);
		assertEquals(List.of(MILK, OATS, CHIPS, SOAP), rows(main));
		assertEquals("Total: 4", text(main, R.id.totalView));
		assertTrue(text(main, R.id.lastUpdatedView).matches("Last Refresh: .+ at .+"));
		// coupons is the file where the loaded catalog is kept for later launches.
		assertTrue(main.getFileStreamPath("coupons").exists());
		ImageView picture = main.couponTableLayout.getChildAt(1).findViewById(R.id.rowThumbnailView);
		settle(() -> picture.getDrawable() instanceof BitmapDrawable);
		// The host fills each picture with one colour per coupon, so the first pixel tells which
		// coupon's picture the row shows.
		assertEquals(0xFFE0B020, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void aRecycledRowShowsItsNewCouponsPictureWhateverDownloadEndsLast() throws Exception {
		ListView list = launch().couponTableLayout;
		List<Runnable> downloads = new ArrayList<>();
		// Picture downloads now queue in this list instead of running, so the test picks the order
		// in which they finish.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		View row = list.getAdapter().getView(1, null, list);
		// The row view bound to position 1 is rebound to position 2; running the second download
		// first and the first one last checks that the row keeps position 2's picture.
		list.getAdapter().getView(2, row, list);
		downloads.get(1).run();
		downloads.get(0).run();
		ImageView picture = row.findViewById(R.id.rowThumbnailView);
		assertEquals(0xFFD04030, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void refreshShowsWhatTheHostNowServes() throws Exception {
		MainActivity main = launch();
		// Coupon 104 (SOAP) leaves the host's map for this test only; finally puts it back, since
		// the host serves every test in the class.
		Map<String, String> soap = host.coupons.remove(104);
		try {
			main.findViewById(R.id.refreshButton).performClick();
			settle(() -> main._progressDialog == null);
			assertEquals(List.of(MILK, OATS, CHIPS), rows(main));
		} finally {
			host.coupons.put(104, soap);
		}
	}

	@Test
	public void searchKeepsRowsContainingTheTextInAnyCase() throws Exception {
		MainActivity main = launch();
		main.searchField.setText("sALT");
		main.findViewById(R.id.searchButton).performClick();
		assertEquals(List.of(CHIPS), rows(main));
		main.searchField.setText("caviar");
		main.findViewById(R.id.searchButton).performClick();
		assertEquals(List.of(), rows(main));
	}

	@Test
	public void selectedToggleSwitchesBetweenAvailableAndSelected() throws Exception {
		MainActivity main = launch();
		// With no card nothing is selected, so the toggle shows no rows, and the total counts only
		// what is shown.
		main.selectedButton.performClick();
		assertEquals(List.of(), rows(main));
		assertEquals("Total: 0", text(main, R.id.totalView));
		main.selectedButton.performClick();
		assertEquals(4, rows(main).size());
	}

	@Test
	public void tappingARowShowsTheCouponWithItsPictureScaledToTheWidth() throws Exception {
		MainActivity main = launch();
		main.couponTableLayout.getChildAt(2).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		CouponActivity details = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
		assertEquals(CHIPS, text(details, R.id.titleView));
		assertEquals("Buy one 8 oz bag of Crispy chips.", text(details, R.id.descriptionView));
		assertTrue(text(details, R.id.expirationView).matches("Expires: \\w+ \\d+, \\d{4}"));
		settle(() -> details.imageView.getDrawable() instanceof BitmapDrawable);
		Bitmap picture = ((BitmapDrawable) details.imageView.getDrawable()).getBitmap();
		// The host's 120 by 80 picture is scaled to the view's measured width, keeping its shape:
		// a width of 360 gives 360 * 80 / 120 = 240 high.
		assertEquals(details.imageView.getMeasuredWidth(), picture.getWidth());
		assertEquals(picture.getWidth() * 80 / 120, picture.getHeight());

		main.couponTableLayout.getChildAt(0).performClick();
		CouponActivity undated = Robolectric.buildActivity(CouponActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Row 0, MILK, comes with no expiration date, so the fallback text shows; its picture must
		// still load.
		assertEquals("No expiration date", text(undated, R.id.expirationView));
		settle(() -> undated.imageView.getDrawable() instanceof BitmapDrawable);
	}
}
