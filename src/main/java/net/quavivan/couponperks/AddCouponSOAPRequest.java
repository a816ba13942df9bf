/*
 * Defines the SOAP call that adds e-coupons to a card, and reports success only when the parsed
 * response code equals 100.
 */
package net.quavivan.couponperks;

import org.xml.sax.ContentHandler;

public class AddCouponSOAPRequest extends CouponPerksSOAPRequest<Boolean> {
	@Override
	public String getMethodName() {
		return "addECouponsToCard";
	}
	@Override
	protected ContentHandler getContentHandler() {
		return new ValidResponseContentHandler();
	}
	@Override
	protected Boolean getResult(ContentHandler contentHandler) {
		return new Boolean(((ValidResponseContentHandler)contentHandler).getCode() == 100);
	}
}
