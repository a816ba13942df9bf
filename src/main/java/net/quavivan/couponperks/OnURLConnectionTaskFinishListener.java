/*
 * Callback that receives a finished URL task, whose data is read through getResult.
 */
package net.quavivan.couponperks;

public interface OnURLConnectionTaskFinishListener
{
	void onURLConnectionTaskFinish(URLConnectionTask task);
}
