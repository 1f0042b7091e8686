/*
 * Stand-in for the droid-fu library's BetterAsyncTask, which no package registry serves.
 * Written from this app's calls alone: doCheckedInBackground runs off the UI thread; before,
 * after and handleError run on the UI thread with the calling context; while the task runs the
 * calling activity shows its progress dialog, or the one named by useCustomDialog, unless
 * disableDialog was called.
 */
package com.github.droidfu.concurrent;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.github.droidfu.activities.BetterDefaultActivity;

public abstract class BetterAsyncTask<ParameterT, ProgressT, ReturnT> extends
		AsyncTask<ParameterT, ProgressT, ReturnT> {

	private final Context context;
	private Exception error;
	private boolean dialogEnabled = true;
	private int dialogId = BetterDefaultActivity.PROGRESS_DIALOG;

	public BetterAsyncTask(Context context) {
		this.context = context;
	}

	public Context getCallingContext() {
		return context;
	}

	public void disableDialog() {
		dialogEnabled = false;
	}

	public void useCustomDialog(int dialogId) {
		this.dialogId = dialogId;
	}

	private boolean showsDialog() {
		return dialogEnabled && context instanceof BetterDefaultActivity;
	}

	@Override
	protected final void onPreExecute() {
		if (showsDialog()) {
			((Activity) context).showDialog(dialogId);
		}
		before(context);
	}

	protected void before(Context context) {
	}

	@Override
	protected final ReturnT doInBackground(ParameterT... params) {
		try {
			return doCheckedInBackground(context, params);
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	protected ReturnT doCheckedInBackground(Context context, ParameterT... params)
			throws Exception {
		return null;
	}

	@Override
	protected final void onPostExecute(ReturnT result) {
		closeDialog();
		if (error != null) {
			handleError(context, error);
		} else {
			after(context, result);
		}
	}

	@Override
	protected void onCancelled() {
		closeDialog();
	}

	private void closeDialog() {
		if (showsDialog()) {
			try {
				((Activity) context).dismissDialog(dialogId);
			} catch (IllegalArgumentException notShown) {
				// a custom dialog id that the activity never created
			}
			((Activity) context).removeDialog(dialogId);
		}
	}

	protected abstract void after(Context context, ReturnT result);

	protected abstract void handleError(Context context, Exception error);
}
