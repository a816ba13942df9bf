/*
 * Keeps the app's coupon state in one shared instance: the full catalogue keyed by coupon ID, the
 * coupons attached to the user's card, and the card number. Each public action builds a parameter
 * map and sends a SOAP request through a SOAPRequestTask. The result arrives in
 * onSOAPRequestFinish, which chains further steps: a validated card starts the card's coupon load,
 * and that load in turn reloads the catalogue. The catalogue and card coupons are cached in
 * private files with Java serialization, and the card number in shared preferences, so the
 * constructor can restore all three before any network call. Listeners hear when a load starts or
 * ends, and when a card check passes or fails.
 */
package net.quavivan.couponperks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.quavivan.countrymart.R;

public class CouponManager implements OnSOAPRequestFinishListener<Object> {
	protected static CouponManager sharedInstance;

	public static CouponManager getInstance() {
		if (sharedInstance == null)
			sharedInstance = new CouponManager();
		return sharedInstance;
	}

	protected String retailerFamilyID;

	protected String siteID;

	protected HashSet<OnCardNumberValidatedListener> onCardNumberValidatedListeners;

	protected HashSet<OnCouponsLoadListener> onCouponsLoadListeners;

	protected Map<Integer, Coupon> coupons;

	/**
	 * The card's coupons. After a catalogue load this is replaced by the matching catalogue
	 * objects. Null means no card coupons are known, and then listeners get the whole catalogue.
	 */
	protected Collection<Coupon> userCoupons;

	protected String cardNumber;

	protected String retailerName;

	/**
	 * Reads the retailer and site values from string resources and restores the cached state. The
	 * shared instances of MainActivity and BaseActivity must therefore already exist when the
	 * first instance is made. Either cache can come back null.
	 */
	public CouponManager() {
		retailerFamilyID = MainActivity.getSharedInstance().getApplicationContext().getResources().getString(R.string.retailer_family_id);
		siteID = MainActivity.getSharedInstance().getApplicationContext()
				.getResources().getString(R.string.site_id);
		retailerName = MainActivity.getSharedInstance().getApplicationContext().getResources().getString(R.string.retailer_name);
		onCouponsLoadListeners = new HashSet<OnCouponsLoadListener>();
		cardNumber = BaseActivity.getSharedInstance()
				.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
				.getString("card_number", null);
		coupons = getCachedCoupons();
		userCoupons = getSavedUserCoupons();
		onCardNumberValidatedListeners = new HashSet<OnCardNumberValidatedListener>();
	}

	/**
	 * Fetches the whole catalogue for this retailer family and site. The reply is cached and
	 * announced in onSOAPRequestFinish.
	 */
	public void loadCoupons() {
		notifyOnCouponsWillLoadListeners();

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("pRetailerFamilyId", retailerFamilyID);
		parameters.put("pSiteId", siteID);

		SOAPRequest<Map<Integer, Coupon>> request = new CouponsSOAPRequest();
		request.parameters = parameters;
		request.addOnSOAPRequestFinishListener(this);

		new SOAPRequestTask<Map<Integer, Coupon>>().execute(request);
	}

	/**
	 * Returns null when the file is absent or cannot be read or deserialized; such errors are only
	 * logged. Closing the object stream also closes the file under it, so only the outer stream is
	 * closed.
	 */
	@SuppressWarnings("unchecked")
	protected Map<Integer, Coupon> getCachedCoupons() {
		Map<Integer, Coupon> result = null;

		FileInputStream fis;

		try {
			fis = MainActivity.getSharedInstance().getApplicationContext().openFileInput("coupons");
		} catch (FileNotFoundException e) {
			return result;
		}

		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(fis);
			result = (Map<Integer, Coupon>) ois.readObject();
		} catch (IOException e0) {
			Log.e("CouponManager", e0.toString());
		} catch (ClassNotFoundException e1) {
			Log.e("CouponManager", e1.toString());
		} finally {
			try {
				(ois != null ? ois : fis).close();
			} catch (IOException e2) {
				Log.e("CouponManager", e2.toString());
			}
		}

		return result;
	}

	/**
	 * Updates the in-memory catalogue before writing, so later merges use the new data even when
	 * the file write fails. Returns true only if both the write and the close succeed.
	 */
	protected boolean cacheCoupons(Map<Integer, Coupon> coupons) {
		boolean result = false;

		this.coupons = coupons;

		FileOutputStream fos;

		try {
			fos = MainActivity.getSharedInstance().getApplicationContext().openFileOutput("coupons", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			return result;
		}

		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(fos);
			oos.writeObject(coupons);
			result = true;
		} catch (IOException e0) {
			Log.e("CouponManager", e0.toString());
		} finally {
			try {
				(oos != null ? oos : fos).close();
			} catch (IOException e2) {
				// A failed close is a failed write, because close flushes the buffered object data.
				result = false;
				Log.e("CouponManager", e2.toString());
			}
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSOAPRequestFinish(SOAPRequest<Object> request) {
		// Dispatches on the request's class. The cast to Object lets instanceof compile against
		// subclasses that have other result types.
		if ((Object) request instanceof CouponsForCardNumberSOAPRequest) {
			// A null result keeps the saved card coupons. The catalogue is still reloaded, so the
			// merge in notifyOnCouponsLoadListeners runs either way.
			if (request.result != null)
				saveUserCoupons(new ArrayList<Coupon>(
						((Map<Integer, Coupon>) request.result).values()));
			loadCoupons();
		} else if ((Object) request instanceof CouponsSOAPRequest) {
			// A null result keeps the previous catalogue and skips notification.
			if (request.result != null) {
				cacheCoupons((Map<Integer, Coupon>) request.result);
				notifyOnCouponsLoadListeners();
			}
		} else if ((Object) request instanceof ValidateCardNumberSOAPRequest) {
			// A non-null result is the accepted card number. It is stored and then used to load
			// that card's coupons.
			if (request.result != null) {
				notifyOnCardNumberValidatedListeners();
				setCardNumber((String) request.result);
				loadCouponsForCardNumber();
			} else
				notifyOnCardNumberNotValidatedListeners();
		}
	}

	protected void notifyOnCardNumberValidatedListeners() {
		for (OnCardNumberValidatedListener listener : onCardNumberValidatedListeners)
			listener.onCardNumberValidated();
	}

	protected void notifyOnCardNumberNotValidatedListeners() {
		for (OnCardNumberValidatedListener listener : onCardNumberValidatedListeners)
			listener.onCardNumberNotValidated();
	}

	/**
	 * Null deletes the file, which clears the card's coupons. Otherwise it writes the collection
	 * and returns true only if both the write and the close succeed.
	 */
	protected boolean saveUserCoupons(Collection<Coupon> userCoupons) {
		boolean result = false;

		this.userCoupons = userCoupons;

		if (this.userCoupons == null) {
			result = MainActivity.getSharedInstance().getApplicationContext().deleteFile("user_coupons");
		} else {
			FileOutputStream fos;

			try {
				fos = MainActivity.getSharedInstance().getApplicationContext().openFileOutput("user_coupons", Context.MODE_PRIVATE);
			} catch (FileNotFoundException e) {
				return result;
			}

			ObjectOutputStream oos = null;
			try {
				oos = new ObjectOutputStream(fos);
				oos.writeObject(userCoupons);
				result = true;
			} catch (IOException e0) {
				Log.e("CouponManager", e0.toString());
			} finally {
				try {
					(oos != null ? oos : fos).close();
				} catch (IOException e2) {
					result = false;
					Log.e("CouponManager", e2.toString());
				}
			}
		}

		return result;
	}

	/**
	 * Reads the card's coupon file the same way getCachedCoupons reads the catalogue, returning
	 * null when the file is absent or unreadable.
	 */
	@SuppressWarnings("unchecked")
	protected Collection<Coupon> getSavedUserCoupons() {
		Collection<Coupon> result = null;

		FileInputStream fis;

		try {
			fis = MainActivity.getSharedInstance().getApplicationContext().openFileInput("user_coupons");
		} catch (FileNotFoundException e) {
			return result;
		}

		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(fis);
			result = (Collection<Coupon>) ois.readObject();
		} catch (IOException e0) {
			Log.e("CouponManager", e0.toString());
		} catch (ClassNotFoundException e1) {
			Log.e("CouponManager", e1.toString());
		} finally {
			try {
				(ois != null ? ois : fis).close();
			} catch (IOException e2) {
				Log.e("CouponManager", e2.toString());
			}
		}

		return result;
	}

	protected void notifyOnCouponsWillLoadListeners() {
		for (OnCouponsLoadListener listener : onCouponsLoadListeners)
			listener.onCouponsWillLoad();
	}

	/**
	 * Replaces each saved card coupon with the catalogue entry that has the same ID, carries over
	 * a true selected flag, and drops IDs the catalogue lacks. Example: saved IDs 3 and 9 with a
	 * catalogue holding only 3 give a one-item list. With no card coupons, every listener gets the
	 * whole catalogue instead.
	 */
	protected void notifyOnCouponsLoadListeners() {
		ArrayList<Coupon> couponList = null;

		if (userCoupons != null) {
			couponList = new ArrayList<Coupon>();
			for (Coupon coupon : userCoupons) {
				Coupon fullCoupon = coupons.get(new Integer(coupon.ID));
				if (fullCoupon != null) {
					if (coupon.selected)
						fullCoupon.selected = true;
					couponList.add(fullCoupon);
				}
			}

			// Storing the merged list means later merges start from the catalogue objects
			// themselves.
			userCoupons = couponList;
		}

		for (OnCouponsLoadListener listener : onCouponsLoadListeners)
			listener.onCouponsLoad(couponList == null ? new ArrayList<Coupon>(
					coupons.values()) : couponList);
	}

	public void addOnCouponsLoadListener(OnCouponsLoadListener listener) {
		onCouponsLoadListeners.add(listener);
	}

	public void removeOnCouponsLoadListener(OnCouponsLoadListener listener) {
		onCouponsLoadListeners.remove(listener);
	}

	/**
	 * Sends the stored card number. The reply saves the card's coupons and then calls loadCoupons.
	 */
	public void loadCouponsForCardNumber() {
		notifyOnCouponsWillLoadListeners();

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("pRetailerName", retailerName);
		parameters.put("pSiteId", siteID);
		parameters.put("pCardNumber", cardNumber);

		SOAPRequest<Map<Integer, Coupon>> request = new CouponsForCardNumberSOAPRequest();
		request.parameters = parameters;
		request.addOnSOAPRequestFinishListener(this);

		new SOAPRequestTask<Map<Integer, Coupon>>().execute(request);
	}

	public String getCardNumber() {
		return cardNumber;
	}

	/**
	 * Null removes the preference. commit writes synchronously, so the change is on disk before
	 * this method returns.
	 */
	protected void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
		SharedPreferences.Editor editor = MainActivity.getSharedInstance().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
		if (this.cardNumber == null)
			editor.remove("card_number");
		else
			editor.putString("card_number", cardNumber);
		editor.commit();
	}

	/**
	 * Uses the number passed in, not the stored one; the stored number changes only after the
	 * service accepts it.
	 */
	public void validateCardNumber(String cardNumber) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("pCardNumber", cardNumber);
		parameters.put("pRetailerFamilyId", retailerFamilyID);
		parameters.put("pSiteId", siteID);

		ValidateCardNumberSOAPRequest request = new ValidateCardNumberSOAPRequest();
		request.parameters = parameters;
		request.addOnSOAPRequestFinishListener(this);

		new SOAPRequestTask<String>().execute(request);
	}

	public void addOnCardNumberValidatedListener(
			OnCardNumberValidatedListener listener) {
		onCardNumberValidatedListeners.add(listener);
	}

	public void removeOnCardNumberValidatedListener(
			OnCardNumberValidatedListener listener) {
		onCardNumberValidatedListeners.remove(listener);
	}

	/**
	 * Forgets the card and its coupons, then reloads the catalogue so listeners receive the full
	 * list.
	 */
	public void clearCardNumber() {
		setCardNumber(null);
		saveUserCoupons(null);
		loadCoupons();
	}

	/**
	 * Sends the card number and one coupon ID to the add service; this class attaches no listener
	 * to read the Boolean outcome.
	 */
	public void addCoupon(int couponID) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("pCardNumber", cardNumber);
		parameters.put("pCouponIdList", new Integer(couponID));
		parameters.put("pRetailerName", retailerName);
		parameters.put("pSiteId", siteID);

		SOAPRequest<Boolean> request = new AddCouponSOAPRequest();
		request.parameters = parameters;

		new SOAPRequestTask<Boolean>().execute(request);
	}

}
