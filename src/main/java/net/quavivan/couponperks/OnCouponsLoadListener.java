/*
 * Callbacks fired before a coupon load starts and then with the loaded coupons.
 */
package net.quavivan.couponperks;

import java.util.Collection;

public interface OnCouponsLoadListener
{
	void onCouponsWillLoad();
	void onCouponsLoad(Collection<Coupon> coupons);
}
