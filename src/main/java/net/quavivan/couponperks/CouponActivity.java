/*
 * Shows one coupon passed in the launching Intent: its title, requirement text, an optional expiry
 * line and an image fetched in the background. The image address is a fixed host followed by the
 * coupon's imageURL. A URLConnectionTask downloads it, and its finish listener decodes the stream,
 * then scales the bitmap to the view's measured width.
 */
package net.quavivan.couponperks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import net.quavivan.countrymart.R;

public class CouponActivity extends BaseActivity {
	@Override
	protected int getLayoutID() {
		return R.layout.coupon;
	}

	public static final String EXTRA_COUPON = "coupon";

	Coupon coupon;

	ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching Intent must carry a Coupon under EXTRA_COUPON, since every later step
		// reads its fields.
		coupon = (Coupon) extras.get(EXTRA_COUPON);
		imageView = (ImageView) findViewById(R.id.thumbnailView);

		try {
			URL url = new URL("http://www.couponhost.example" + coupon.imageURL);
			URLConnectionTask task = new URLConnectionTask();
			task.addOnURLConnectionTaskFinishListener(new OnURLConnectionTaskFinishListener() {
				@Override
				public void onURLConnectionTaskFinish(
						URLConnectionTask task) {
					InputStream inputStream = task.getResult();
					if (inputStream != null) {
						final Bitmap bitmap = MainActivity.getImageBitmap(inputStream);
						if (bitmap != null) {
							// Decoding happens in the callback; scaling is posted to the view, which
							// runs it once the view is laid out, as the picture may come sooner.
							imageView.post(new Runnable() {
								@Override
								public void run() {
									// Keeps the aspect ratio at the view's width: a 400x300 bitmap
									// in a 200-pixel-wide view becomes 200x150 (300*200/400).
									int width = imageView.getMeasuredWidth(), height = bitmap.getHeight() * width / bitmap.getWidth();
									final Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
									imageView.setBackgroundResource(0);
									imageView.setImageBitmap(thumbBitmap);
								}
							});
						}
					}
				}
			});
			task.execute(url);
		} catch (MalformedURLException e) {
		}

		TextView txtView = (TextView) findViewById(R.id.titleView);
		txtView.setText(coupon.shortDescription);
		txtView = (TextView) findViewById(R.id.descriptionView);
		txtView.setText(coupon.requirementDescription);
		// The expiry line is set only when a date exists; otherwise the view keeps its layout
		// text.
		if (coupon.expirationDate != null) {
			txtView = (TextView) findViewById(R.id.expirationView);
			txtView.setText(String.format(
					"Expires: %1$s",
					DateFormat.getMediumDateFormat(getApplicationContext())
							.format(coupon.expirationDate)));
		}
	}

}
