/*
 * Validates a retailer card number through a SOAP call, giving back the number itself when the
 * response code is 100 and null otherwise.
 */
package net.quavivan.couponperks;

import org.xml.sax.ContentHandler;

public class ValidateCardNumberSOAPRequest extends CouponPerksSOAPRequest<String> {

	String cardNumber;

	@Override
	public String makeSOAPRequest() {
		// Stored before the request so getResult can return it on success.
		this.cardNumber = (String) this.parameters.get("pCardNumber");
		return super.makeSOAPRequest();
	}

	@Override
	public String getMethodName() {
		return "validateRetailerCard";
	}

	@Override
	protected ContentHandler getContentHandler() {
		return new ValidResponseContentHandler();
	}

	@Override
	protected String getResult(ContentHandler handler) {
		return ((ValidResponseContentHandler) handler).getCode() == 100 ? cardNumber : null;
	}
}
