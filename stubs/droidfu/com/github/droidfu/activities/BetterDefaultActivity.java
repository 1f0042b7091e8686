/*
 * Stand-in for the droid-fu library's BetterDefaultActivity, which no package registry serves.
 * Written from this app's calls alone: the progress dialog that BetterAsyncTask shows, with its
 * title and message, and whether the activity is launching afresh.
 */
package com.github.droidfu.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

public class BetterDefaultActivity extends Activity {

	/** The id under which BetterAsyncTask shows the progress dialog. */
	public static final int PROGRESS_DIALOG = 0x0d1f0001;

	private int progressDialogTitleId;
	private int progressDialogMsgId;
	private boolean launching;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launching = savedInstanceState == null;
	}

	@Override
	protected void onPause() {
		launching = false;
		super.onPause();
	}

	/** True from a fresh onCreate until the activity is first paused. */
	public boolean isLaunching() {
		return launching;
	}

	public void setProgressDialogTitleId(int progressDialogTitleId) {
		this.progressDialogTitleId = progressDialogTitleId;
	}

	public void setProgressDialogMsgId(int progressDialogMsgId) {
		this.progressDialogMsgId = progressDialogMsgId;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != PROGRESS_DIALOG) {
			return super.onCreateDialog(id);
		}
		ProgressDialog dialog = new ProgressDialog(this);
		if (progressDialogTitleId != 0) {
			dialog.setTitle(progressDialogTitleId);
		}
		if (progressDialogMsgId != 0) {
			dialog.setMessage(getString(progressDialogMsgId));
		}
		dialog.setIndeterminate(true);
		return dialog;
	}
}
