/*
 * Callbacks for the outcome of a card number check: accepted or rejected.
 */
package net.quavivan.couponperks;

public interface OnCardNumberValidatedListener
{
	void onCardNumberValidated();
	void onCardNumberNotValidated();
}
