/*
 * Calls getECoupons and returns the coupon map that a fresh CouponsContentHandler builds, which
 * getResult reads back after the parse.
 */
package net.quavivan.couponperks;

import java.util.Map;

import org.xml.sax.ContentHandler;

public class CouponsSOAPRequest extends CouponPerksSOAPRequest<Map<Integer, Coupon>>
{	
	@Override
	public String getMethodName()
	{
		return "getECoupons";
	}
	
	@Override
	protected ContentHandler getContentHandler()
	{
		return new CouponsContentHandler();
	}
	
	@Override
	protected Map<Integer, Coupon> getResult(ContentHandler contentHandler)
	{
		// The cast holds because getContentHandler always supplies this type; the map is null if
		// parsing never started.
		return ((CouponsContentHandler)contentHandler).coupons;
	}	
}
