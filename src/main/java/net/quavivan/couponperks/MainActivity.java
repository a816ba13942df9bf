/*
 * Shows the coupon list, split into available and selected sets, with search, refresh, opening a
 * coupon and selecting one. onCreate registers a load listener with CouponManager and starts a
 * fetch. Before a load the listener clears the lists and shows a spinner; after the load it splits
 * the coupons, sorts them by expiration and redraws. reloadTable takes the set chosen by the
 * toggle, filters available coupons to those active now, and builds a new adapter whose rows
 * download thumbnails asynchronously. The listener is removed in onDestroy.
 */
package net.quavivan.couponperks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;

import net.quavivan.countrymart.R;

public class MainActivity extends BaseActivity
{	
	/**
	 * Lets anonymous listeners use the activity as a Context.
	 */
	protected Context me = this;
	protected ToggleButton selectedButton;
	protected ListView couponTableLayout;
	protected ImageButton refreshButton;
	protected TextView searchField;
	/**
	 * The lists are created once in onCreate and only their contents change afterwards, so every
	 * handler sees the same lists.
	 */
	protected Collection<Coupon> availableCoupons, selectedCoupons;
	protected ProgressDialog _progressDialog;
	protected OnCouponsLoadListener onCouponsLoadListener;
	
	@Override
	protected int getLayoutID()
	{
		return R.layout.main;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		selectedButton = (ToggleButton)findViewById(R.id.selectedButton);
		
		selectedButton.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View view)
			{
				reloadTable();
			}
		});
		
		couponTableLayout = (ListView)findViewById(R.id.couponTableLayout);
		refreshButton = (ImageButton)findViewById(R.id.refreshButton);
		
		refreshButton.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View view)
			{
				fetchCoupons();
			}
		});
		
		searchField = (TextView)findViewById(R.id.searchField);
		searchField.clearFocus();
		
		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View view)
			{
				// Case-insensitive substring match on shortDescription over the whole set chosen
				// by the toggle. Unlike reloadTable, inactive available coupons are included, and
				// empty search text matches every coupon.
				Collection<Coupon> filteredCoupons = new ArrayList<Coupon>();
				Collection<Coupon> originalCoupons;
				
				if (selectedButton.isChecked())
					originalCoupons = selectedCoupons;
				
				else originalCoupons = availableCoupons;
				
				for (Coupon coupon : originalCoupons)
				{
					if (coupon.shortDescription.toLowerCase().contains(searchField.getText().toString().toLowerCase()))
						filteredCoupons.add(coupon);
				}
				
				populateTable(filteredCoupons);
			}
		});
		
		availableCoupons = new ArrayList<Coupon>();
		selectedCoupons = new ArrayList<Coupon>();
		
		// Keeping the listener in a field lets onDestroy remove the same object.
		CouponManager.getInstance().addOnCouponsLoadListener(onCouponsLoadListener = new OnCouponsLoadListener()
		{			
			@Override
			public void onCouponsWillLoad()
			{
				// The null check keeps a single spinner if loads overlap; onCouponsLoad dismisses
				// it and clears the field.
				if (_progressDialog == null)
				{
					_progressDialog = new ProgressDialog(me);
					_progressDialog.setTitle("Loading...");
					_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					_progressDialog.show();
				}

				// Empties both lists so the coming load does not add to the old coupons.
				clear();
			}
			
			@Override
			public void onCouponsLoad(Collection<Coupon> coupons)
			{
				// Coupons with the selected flag go to the selected set, all others to the
				// available set.
				for (Coupon coupon : coupons)
				{
					if (coupon.selected)
						selectedCoupons.add(coupon);
					
					else availableCoupons.add(coupon);
				}
				
				// Coupons with no expiration date sort first, then by ascending date: null,
				// earlier, later.
				Comparator<Coupon> comparator = new Comparator<Coupon>()
				{			
					@Override
					public int compare(Coupon object1, Coupon object2)
					{
						if (object1.expirationDate == null)
						{
							if (object2.expirationDate == null)
								return 0;
							
							else return -1;
						}
						
						else
						{
							if (object2.expirationDate == null)
								return 1;
							
							else return object1.expirationDate.compareTo(object2.expirationDate);
						}
					}
				};
				
				// The array has the exact size, so toArray fills and returns this same array, and
				// sorting it sorts selectedCouponArray; the list is then refilled in that order.
				Coupon[] selectedCouponArray = new Coupon[selectedCoupons.size()];
				Arrays.sort(selectedCoupons.toArray(selectedCouponArray), comparator);
				selectedCoupons.clear();
				selectedCoupons.addAll(Arrays.asList(selectedCouponArray));

				Coupon[] availableCouponArray = new Coupon[availableCoupons.size()];
				Arrays.sort(availableCoupons.toArray(availableCouponArray), comparator);
				availableCoupons.clear();
				availableCoupons.addAll(Arrays.asList(availableCouponArray));
				reloadTable();
				
				if (_progressDialog != null)
				{
					_progressDialog.dismiss();
					_progressDialog = null;
				}
			}
		});
		
		fetchCoupons();
	}
	
	@Override
	protected void onDestroy()
	{
		CouponManager.getInstance().removeOnCouponsLoadListener(onCouponsLoadListener);
		super.onDestroy();
	}
	
	/**
	 * Builds a new adapter over a snapshot array, so later list changes show only after the next
	 * call. Both listeners are set before setAdapter so that every row the adapter creates gets
	 * them.
	 */
	protected void populateTable(Collection<Coupon> coupons)
	{
		Coupon[] couponArray = new Coupon[coupons.size()];
		couponArray = coupons.toArray(couponArray);
		CouponAdapter adapter = new CouponAdapter(this, R.layout.coupon_item, couponArray);
		
		adapter.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View view)
			{
        		Intent intent = new Intent(me, CouponActivity.class);
        		intent.putExtra(CouponActivity.EXTRA_COUPON, (Parcelable)view.getTag());
        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intent);				
			}
		});
		
		adapter.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		{			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The checkbox tag is the coupon its row shows, set in getView. The coupon moves
				// to the selected set here and the table is redrawn before CouponManager is told
				// its ID.
				Coupon coupon = (Coupon)buttonView.getTag();
				coupon.selected = true;
				availableCoupons.remove(coupon);
				selectedCoupons.add(coupon);
				reloadTable();
				CouponManager.getInstance().addCoupon(coupon.ID);
			}
		});
		
		couponTableLayout.setAdapter(adapter);
	}
	
	/**
	 * The selected view shows every selected coupon. The available view shows only those whose
	 * isActive holds for the current time, after which the total and the timestamp are updated.
	 */
	protected void reloadTable()
	{
		Collection<Coupon> currentCoupons;
        
        if (selectedButton.isChecked())
        	currentCoupons = selectedCoupons;
        
        else currentCoupons = availableCoupons;
		
        Collection<Coupon> activeCoupons;
		Date now = new Date();
		
        if (selectedButton.isChecked())
        	activeCoupons = selectedCoupons;
        
        else
        {
        	activeCoupons = new ArrayList<Coupon>();
        
	        for (Coupon coupon : currentCoupons)
	        {
	        	if (coupon.isActive(now)) activeCoupons.add(coupon);
	        }	
        }

		populateTable(activeCoupons);
		updateTotal();
		TextView timestampView = (TextView)findViewById(R.id.lastUpdatedView);
		// The timestamp records when the table was redrawn, which may be later than the fetch.
		timestampView.setText(String.format("Last Refresh: %1$s at %2$s", DateFormat.getDateInstance(DateFormat.SHORT).format(now), DateFormat.getTimeInstance(DateFormat.SHORT).format(now)));
	}
	
	protected void clear()
	{
		availableCoupons.clear();
		selectedCoupons.clear();
		// An empty adapter blanks the list while a load runs.
		couponTableLayout.setAdapter(new ArrayAdapter<View>(this, R.layout.coupon_item, new ArrayList<View>()));
	}
	
	/**
	 * Rows are recycled, and the listeners are attached only when a row is first inflated, so they
	 * must be set on the adapter before any row is created.
	 */
	protected class CouponAdapter extends ArrayAdapter<Coupon>
	{
		View.OnClickListener onClickListener;
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
		
		public CouponAdapter(Context context, int textViewResourceId, Coupon[] objects)
		{
			super(context, textViewResourceId, objects);
		}
		
		public void setOnClickListener(View.OnClickListener listener)
		{
			onClickListener = listener;
		}
		
		public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
		{
			onCheckedChangeListener = listener;
		}
		
		@Override
		public View getView(int position, View row, ViewGroup parent)
		{
			final Coupon coupon = getItem(position);
			CheckBox checkBox;

			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.coupon_item, null);
				row.setOnClickListener(onClickListener);
				checkBox = (CheckBox)row.findViewById(R.id.selectCheckBox);
				checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
			} 
			
			else
				checkBox = (CheckBox)row.findViewById(R.id.selectCheckBox);
			
			// The row tag lets the click handler pass this coupon to CouponActivity as a
			// Parcelable.
			row.setTag(coupon);
			
			// No checkbox is shown when there is no card number or the coupon is already selected.
			if ((CouponManager.getInstance().getCardNumber() == null) || coupon.selected)
				checkBox.setVisibility(View.GONE);
			
			else
			{
				// The tag is set only when the checkbox is visible; a hidden checkbox in a
				// recycled row keeps its earlier tag.
				checkBox.setTag(coupon);
				checkBox.setVisibility(View.VISIBLE);
			}
			
			final ImageView imageView = (ImageView)row.findViewById(R.id.rowThumbnailView);
			// Resets a recycled row to the placeholder until this coupon's thumbnail arrives.
			imageView.setBackgroundResource(R.drawable.thumbnail);
			imageView.setImageDrawable(null);
			// Marks which coupon the view now shows; the download callback checks this before
			// setting the image.
			imageView.setTag(coupon);

			try
			{
				URL baseURL = new URL(MainActivity.this.getString(R.string.web_service_url));
				// The image is always fetched over plain http from the service host, with imageURL
				// appended as the path, so imageURL must begin with a slash.
				URL url = new URL("http://" + baseURL.getHost() + coupon.imageURL);
				URLConnectionTask task = new URLConnectionTask();
				task.userInfo = imageView;
				task.addOnURLConnectionTaskFinishListener(new OnURLConnectionTaskFinishListener()
				{							
					@Override
					public void onURLConnectionTaskFinish(URLConnectionTask task)
					{
						InputStream stream = task.getResult();
						final Bitmap bitmap = MainActivity.getImageBitmap(stream);
						
						if (bitmap != null)
						{
							final ImageView imageView = (ImageView)task.userInfo;
			
							// runOnUiThread runs the update at once if already on the UI thread,
							// otherwise posts it there.
							MainActivity.this.runOnUiThread(new Runnable()
							{								
								@Override
								public void run()
								{
									// A recycled row now shows another coupon, whose own download sets its picture.
									if (imageView.getTag() != coupon) return;
									imageView.setBackgroundResource(0);
									imageView.setImageBitmap(bitmap);
								}
							});
						}
					}
				});
				
				task.execute(url);
			}
			
			catch (MalformedURLException e) {}
			
			TextView text = (TextView)row.findViewById(R.id.rowTextView);
			text.setText(coupon.shortDescription);
			return row;
		}
	}	
	
	/**
	 * Without a stored card number, the general coupon list is loaded; with one, the list for that
	 * card is loaded. Results arrive through the load listener.
	 */
	public void fetchCoupons()
	{
		if (CouponManager.getInstance().getCardNumber() == null)
			CouponManager.getInstance().loadCoupons();
		
		else CouponManager.getInstance().loadCouponsForCardNumber();
	}
	
	/**
	 * Returns null for a null stream or data that cannot be decoded; closing the buffered stream
	 * also closes the given one.
	 */
	public static Bitmap getImageBitmap(InputStream in)
	{
		Bitmap bm = null;

		if (in == null) return null;
		
		try
		{
			BufferedInputStream bis = new BufferedInputStream(in);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
		}
		
		catch (IOException e)
		{
			bm = null;
		}

		return bm;
	}
	
	protected void updateTotal()
	{
		TextView total = (TextView)findViewById(R.id.totalView);
		// Counts the rows in the current adapter, so after a search it shows the filtered count.
		total.setText(String.format("Total: %1$s", couponTableLayout.getAdapter().getCount()));
	}
}
