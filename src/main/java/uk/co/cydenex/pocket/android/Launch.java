/*
 * Launch screen with a search box and a browse button, which also runs the periodic catalogue
 * update check and image purge each time it resumes. onResume asks CydenexApplication whether its
 * static retry times have passed, then either starts tryUpdate's background task or asks the
 * application to purge images. The task's count leads to UpdateScreen, to updateOK, or to
 * updateError; a back press in the progress dialog leads to updateCancel. UpdateScreen's result
 * returns through onActivityResult. Each outcome method pushes the next update attempt back by a
 * different number of minutes.
 */
package uk.co.cydenex.pocket.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.github.droidfu.concurrent.BetterAsyncTask;

import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;
import uk.co.cydenex.pocket.android.util.CancelledException;
import uk.co.cydenex.pocket.android.util.CommonUtil;

/**
 * Main launch activity providing the user starting points for the application.
 * 
 * Also performs update check and image purging.
 */
public class Launch extends BrowseSuper {

	/**
	 * The task that is currently checking for updates; updateCheckCancel looks at its status to
	 * decide whether there is anything to cancel.
	 */
	private BetterAsyncTask<Void, Void, Integer> updateCheck;
	private boolean justCancelledUpdate = false;
	/**
	 * Cancel flag shared between the UI thread and the background task; it is reset in tryUpdate
	 * and read both after the network call and in after().
	 */
	private boolean updateCheckCancelled = false;
	/**
	 * Placeholder text, including its leading space; the focus listener swaps it in and out, and
	 * the search button refuses to search for it.
	 */
	private static final String defaultSearchBoxText = " Search...";

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// finish() only schedules closing; the setup below still runs for this instance. A null
		// dataset means the catalogue failed to start in CydenexApplication.
		if (CatalogueDatasetManager.dataset == null) {
			finish(); // TODO this is a bit arbitrary, better behaviour?
		}

		// Custom title features must be requested before setContentView adds content to the
		// window.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // "Cydenex" title
		// bar

		setContentView(R.layout.launch_new);
		Window mainw = this.getWindow();
		mainw.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		// Setup searchbox for single line entry.
		final EditText searchbox = (EditText) findViewById(R.id.searchfield);
		searchbox.setSingleLine(true);
		searchbox.setOnFocusChangeListener(searchFocusChange);

		// Browse button: Opens CategoryBrowser class
		final ImageButton b = (ImageButton) findViewById(R.id.browse);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(Launch.this, CategoryBrowser.class);
				startActivity(i);
			}
		});

		ImageButton searchButton = (ImageButton) findViewById(R.id.searchbutton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String keyword = searchbox.getText().toString();
				
				// Only the exact placeholder text is rejected here, so a box that still shows the
				// placeholder does not start a search.
				if (keyword != null
				&& ! keyword.equals(defaultSearchBoxText)) {
					Intent i = new Intent();
					i.putExtra(CommonUtil.MODE_KEY, CommonUtil.TITLE_MODE_SEARCH);
					i.putExtra(CommonUtil.SEARCH_KEYWORD_KEY, keyword);
					i.setClass(Launch.this, TitleList.class);
					startActivity(i);
				}
			}
		});

		// These string ids set the title and message of the progress dialog that BetterAsyncTask
		// shows while the check runs.
		setProgressDialogTitleId(R.string.update_check_progress_title);
		setProgressDialogMsgId(R.string.update_check_progress_msg);
	}

	@Override
	protected void onResume() {
		// nextUpdateAttempt starts at -1, so the first resume always checks; after that, each
		// outcome sets the wait to 3 (error), 5 (cancel) or 10 (success) minutes.
		if (CydenexApplication.attemptUpdate()) {
			justCancelledUpdate = false;
			tryUpdate();
		}

		if (CydenexApplication.attemptImagePurge()) {
			((CydenexApplication) getApplication()).purgeImages();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// NO-OP (overidden with default behaviour here).
	}

	private void tryUpdate() {

		updateCheckCancelled = false;
		updateCheck = new BetterAsyncTask<Void, Void, Integer>(this) {
			@Override
			protected void before(Context context) {
				// NO-OP.
			}

			@Override
			protected void after(Context context, Integer numTitlesToUpdate) {
				// A count of 4 opens UpdateScreen, 0 waits 10 minutes without a toast, and -1 is
				// treated as an error with a 3 minute wait.
				if (updateCheckCancelled)
					updateCancel();
				else if (numTitlesToUpdate > 0) {
					((Launch) context).updateRequired(numTitlesToUpdate);
				} else if (numTitlesToUpdate == 0) {
					updateOK(false);
				} else {
					updateError();
				}
			}

			@Override
			protected void handleError(Context context, Exception e) {
				// A CancelledException thrown from the background step arrives here, so a user
				// cancel is reported as a cancel and not as an error.
				if (e instanceof CancelledException) {
					updateCheckCancelled = true;
					updateCancel();
				} else {
					updateError();
				}
			}

			@Override
			protected Integer doCheckedInBackground(Context context,
					Void... params) throws Exception {

				// The time of the last catalogue update is sent so the server counts only the
				// items changed since then.
				long lastUpdateTime = CatalogueDatasetManager.dataset.database
						.getLastCatalogUpdateTime();

				// Issues without a thumb are not asked for again within the hour.
				JSONDataConnector jsonConn = new JSONDataConnector(System
						.currentTimeMillis()
						+ CommonUtil.DEFAULT_IMG_THUMB_WAIT_TRY);

				int count = jsonConn.getUpdateCount(lastUpdateTime);

				// The flag is checked after the blocking server call returns, so a back press
				// during the request still ends as a cancel.
				if (updateCheckCancelled)
					throw new CancelledException("Cancelled by user");

				// Negative is treated as an error.
				// "0" is no update available.
				// "1+" is the number of updated items. (NOTE: Because titles
				// list is out of date these are not titles.)
				return count;
			}

		};
		// Starts the background check; its result reaches after() or handleError() on the UI
		// thread.
		updateCheck.execute((Void[]) null);
	}

	protected void updateRequired(Integer numTitlesToUpdate) {
		Intent i = new Intent();
		i.putExtra(CommonUtil.UPDATE_NUM_TITLES_KEY, numTitlesToUpdate);
		i.setClass(this, UpdateScreen.class);
		// UpdateScreen's result code comes back in onActivityResult, which sets the next retry
		// time.
		startActivityForResult(i, 100);
	}

	// Custom Dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = super.onCreateDialog(id);

		// Limit key config and add shortcut to back.
		d.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					updateCheckCancel();
				}
				// Returning false lets the dialog still handle the back key itself.
				return false; // false => default completion reach back button.
			}
		});

		return d;
	}

	void updateCheckCancel() {
		// Only a task that exists and has not finished is cancelled, so a back press after the
		// check has ended does not reset the retry timer.
		if (updateCheck != null
				&& updateCheck.getStatus() != AsyncTask.Status.FINISHED) {
			updateCheck.cancel(true);
			updateCheckCancelled = true;
			updateCancel();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Deal with the non update ok cases.
		if (resultCode == Activity.RESULT_CANCELED) {
			updateCancel();
		} else if (resultCode == UpdateScreen.RESULT_ERROR) {
			updateError();
		} else if (resultCode == Activity.RESULT_OK) {
			updateOK(true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateError() {
		// Every outcome path runs through one of these three methods, so each leaves a retry time
		// set.
		CydenexApplication.setNextUpdateAttempt(CydenexApplication.UPDATE_ERROR_WAIT);
		Toast
				.makeText(Launch.this,
						"Update error\nWill try again\nin " + CydenexApplication.UPDATE_ERROR_WAIT
								+ " mins", Toast.LENGTH_SHORT).show();
	}

	private void updateCancel() {
		CydenexApplication.setNextUpdateAttempt(CydenexApplication.UPDATE_CANCEL_WAIT);

		Toast.makeText(
				Launch.this,
				"Update cancelled\nWill try again\nin " + CydenexApplication.UPDATE_CANCEL_WAIT
						+ "mins", Toast.LENGTH_SHORT).show();
	}

	private void updateOK(boolean report) {
		CydenexApplication.setNextUpdateAttempt(CydenexApplication.UPDATE_SUCCESS_WAIT);
		if (report) {
			Toast.makeText(Launch.this, "Update Success!", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * old_color is saved only when the placeholder is cleared, and restored only when the box is
	 * left empty, so typed text keeps black.
	 */
	View.OnFocusChangeListener searchFocusChange = new View.OnFocusChangeListener() {
		private int old_color;

		public void onFocusChange(View v, boolean hasFocus) {
			EditText search = (EditText) v;
			if (hasFocus) {
				if (search.getText().toString().equals(
						defaultSearchBoxText)) {
					search.setText(null);
					old_color = search.getCurrentTextColor();
					search.setTextColor(Color.BLACK);
				}
			} else {
				if (search.getText() == null
						|| search.getText().toString().equals("")) {
					search.setText(defaultSearchBoxText);
					search.setTextColor(old_color);
				}
			}
		}

	};
}
