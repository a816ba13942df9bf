/*
 * Holds one coupon's offer text, value, brand and category, image path, display and expiry dates,
 * download counts and flags. It can travel between Android components as a Parcel or be written
 * with Java serialization. isActive decides whether the coupon is current at a given moment from
 * the enabled flag, the date window and the download limit. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, so the two must change together; null dates are
 * written as 0.
 */
package net.quavivan.couponperks;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class Coupon implements Parcelable, Serializable {

	private static final long serialVersionUID = 2555863835589301508L;

	public int ID;

	public String shortDescription;

	public String requirementDescription;

	public String longDescription;

	public float value;

	public String brandName;

	public String category;

	public String subCategory;

	public String imageURL;

	public Date expirationDate;

	public Date displayStartDate;

	public Date displayEndDate;

	public int totalDownloads;

	public int totalDownloadsAllowed;

	public boolean featured;

	public boolean enabled;

	/**
	 * Returns false at the first failing check, and a null date sets no bound. Example: with
	 * totalDownloadsAllowed 50 and totalDownloads 50 the coupon is inactive, while
	 * totalDownloadsAllowed 0 means no limit.
	 */
	public boolean isActive(Date date) {
		if (!enabled)
			return false;

		if (displayEndDate != null && displayEndDate.before(date))
			return false;

		if (displayStartDate != null && displayStartDate.after(date))
			return false;

		if (expirationDate != null && expirationDate.before(date))
			return false;

		if (totalDownloadsAllowed > 0 && totalDownloads >= totalDownloadsAllowed)
			return false;

		return true;
	}

	/**
	 * Marks the coupon as chosen by the user; it is carried in the Parcel and copied onto
	 * catalogue entries by CouponManager's merge.
	 */
	public boolean selected;

	public Coupon() {
	}

	public Coupon(Parcel data) {
		ID = data.readInt();
		totalDownloads = data.readInt();
		totalDownloadsAllowed = data.readInt();
		brandName = data.readString();
		category = data.readString();
		shortDescription = data.readString();
		longDescription = data.readString();
		requirementDescription = data.readString();
		subCategory = data.readString();
		imageURL = data.readString();

		// A stored time of 0 means the date was not set
		long datetime = data.readLong();
		if (datetime > 0)
			expirationDate = new Date(datetime);

		datetime = data.readLong();
		if (datetime > 0)
			displayStartDate = new Date(datetime);

		datetime = data.readLong();
		if (datetime > 0)
			displayEndDate = new Date(datetime);

		value = data.readFloat();
		// Booleans travel as ints, 1 for true and 0 for false, matching writeToParcel.
		featured = data.readInt() == 1;
		enabled = data.readInt() == 1;
		selected = data.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ID);
		dest.writeInt(totalDownloads);
		dest.writeInt(totalDownloadsAllowed);
		dest.writeString(brandName);
		dest.writeString(category);
		dest.writeString(shortDescription);
		dest.writeString(longDescription);
		dest.writeString(requirementDescription);
		dest.writeString(subCategory);
		dest.writeString(imageURL);
		dest.writeLong(expirationDate == null ? 0 : expirationDate.getTime());
		dest.writeLong(displayStartDate == null ? 0 : displayStartDate.getTime());
		dest.writeLong(displayEndDate == null ? 0 : displayEndDate.getTime());
		dest.writeFloat(value);
		dest.writeInt(featured ? 1 : 0);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(selected ? 1 : 0);
	}

	protected static class CouponCreator implements Parcelable.Creator<Coupon> {
		@Override
		public Coupon createFromParcel(Parcel source) {
			return new Coupon(source);
		}
		@Override
		public Coupon[] newArray(int size) {
			return new Coupon[size];
		}
	}

	public static final Parcelable.Creator<Coupon> CREATOR = new CouponCreator();

}
