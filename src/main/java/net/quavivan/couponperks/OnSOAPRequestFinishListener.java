/*
 * Callback that receives a finished request, with its outcome in request.result.
 */
package net.quavivan.couponperks;

public interface OnSOAPRequestFinishListener<Result>
{
	void onSOAPRequestFinish(SOAPRequest<Result> request);
}
