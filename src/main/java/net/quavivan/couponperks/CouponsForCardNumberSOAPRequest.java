/*
 * Fetches coupons like the base request, but calls the getECouponsForCard method.
 */
package net.quavivan.couponperks;

public class CouponsForCardNumberSOAPRequest extends CouponsSOAPRequest
{		
	@Override
	public String getMethodName()
	{
		return "getECouponsForCard";
	}
}
