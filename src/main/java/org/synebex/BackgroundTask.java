/*
 * AsyncTask whose doInBackground passes its parameters, cast to Integer[], to runInBackground,
 * which returns null.
 */
package org.synebex;

import android.os.AsyncTask;

class BackgroundTask extends AsyncTask {

	final StyleEngine owner;

	BackgroundTask(StyleEngine owner) {

		this.owner = owner;
	}

	protected String runInBackground(Integer... params) {
		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return runInBackground((Integer[]) params);
	}
}
