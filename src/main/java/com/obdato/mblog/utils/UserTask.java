package com.obdato.mblog.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Like AsyncTask, but runs on ThreadPoolUtil's pool instead of AsyncTask's single serial thread, so
 * image loads do not queue behind the app's other tasks. onPreExecute runs on the calling thread,
 * doInBackground on a pool thread, onPostExecute on the main thread.
 */
public abstract class UserTask<Params, Progress, Result> {
	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final UserTask<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		ThreadPoolUtil.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}
}
