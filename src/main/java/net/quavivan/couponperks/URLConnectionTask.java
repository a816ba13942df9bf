/*
 * Opens a connection to the first URL given to execute on a background thread and passes the
 * response stream to each registered listener before closing it. Listeners must therefore read the
 * stream inside their callback.
 */
package net.quavivan.couponperks;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class URLConnectionTask extends AsyncTask<URL, Void, InputStream> {
	public Object userInfo;
	protected Collection<OnURLConnectionTaskFinishListener> listeners = new ArrayList<OnURLConnectionTaskFinishListener>();
	protected InputStream input;

	@Override
	protected InputStream doInBackground(URL... params) {
		try {
			URLConnection conn = params[0].openConnection();
			conn.connect();
			input = conn.getInputStream();

			// Listeners run on the background thread. An IOException before this point skips them
			// and makes the task return null.
			for (OnURLConnectionTaskFinishListener l : listeners)
				l.onURLConnectionTaskFinish(this);

			try {
				input.close();
			} catch (IOException e) {
			}
			return input;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(InputStream result) {
		// do nothing
	}
	
	public InputStream getResult() {
		return input;
	}
	
	public void addOnURLConnectionTaskFinishListener(OnURLConnectionTaskFinishListener listener) {
		listeners.add(listener);
	}
}
