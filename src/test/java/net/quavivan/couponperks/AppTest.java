/*
 * Base of the Robolectric tests: each class starts one CouponHost on a free local port, and the
 * http.proxyHost and http.proxyPort properties send the app's HTTP requests to it. launch waits
 * out the first load, and rows and text read back what the screen shows.
 */
package net.quavivan.couponperks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import couponhost.CouponHost;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.quavivan.countrymart.R;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the app in Robolectric against the coupon host stand-in, which the JVM's proxy setting points it at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static CouponHost host;

	@BeforeClass
	public static void startHost() throws Exception {
		host = CouponHost.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(host.port()));
	}

	@AfterClass
	public static void stopHost() {
		host.stop();
	}

	/** Each test is a new start of the app's process, with the host's cards unclipped. */
	@Before
	public void newProcess() {
		CouponManager.sharedInstance = null;
		// Without this, coupons clipped in an earlier test would reach this one through the host.
		host.clipped.clear();
	}

	static MainActivity launch() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Returns once MainActivity has dropped the progress dialog that the first coupon load put
		// up.
		settle(() -> main._progressDialog == null);
		return main;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void settle(BooleanSupplier condition) throws Exception {
		// 400 rounds of 25 ms give the ten seconds; each round idles the main looper, so results
		// posted from background work reach the screen.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The rows' texts as shown; a row whose checkbox shows starts with "[ ] ". */
	static List<String> rows(MainActivity main) {
		// Idling first lets pending list changes be laid out; only the children that the ListView
		// has laid out are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = main.couponTableLayout;
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			boolean box = row.findViewById(R.id.selectCheckBox).getVisibility() == View.VISIBLE;
			rows.add((box ? "[ ] " : "") + ((TextView) row.findViewById(R.id.rowTextView)).getText());
		}
		return rows;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
