/*
 * Runs a request's makeSOAPRequest on a background thread and stores the outcome on the request.
 * It then calls each finish listener on the UI thread through onPostExecute.
 */
package net.quavivan.couponperks;

import android.os.AsyncTask;

public class SOAPRequestTask<Result> extends AsyncTask<SOAPRequest<Result>, Void, Void>
{
	protected SOAPRequest<Result> request;
	
	@Override
	protected Void doInBackground(SOAPRequest<Result>... params)
	{		
        if (params.length != 0)
        {
        	request = params[0];
    		request.result = request.makeSOAPRequest();
        }
        
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
        // Listeners read the outcome from request.result; null means the call failed or parsed
        // nothing.
        for (OnSOAPRequestFinishListener<Object> listener : request.getListeners())
        	listener.onSOAPRequestFinish((SOAPRequest<Object>)request);
	}
}
