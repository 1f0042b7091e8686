/*
 * Runs a catalogue update in a background task, shows its progress in a bar and a text line, then
 * finishes with a result code for the caller. onCreate reads the title count from the launching
 * intent. With fewer than one title it finishes at once with RESULT_NON_UPDATE. Otherwise it
 * starts a task that fetches magazines in pages, then updates categories, deletes old magazines
 * and writes the update, all through the shared dataset's database. The task posts progress to a
 * Handler, and its success, cancel and error callbacks all end in onUpdateComplete.
 */
package uk.co.cydenex.pocket.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.droidfu.activities.BetterDefaultActivity;
import com.github.droidfu.concurrent.BetterAsyncTask;

import uk.co.cydenex.mobile.util.CategoryResolver;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;
import uk.co.cydenex.pocket.android.catalog.UpdateBundle;
import uk.co.cydenex.pocket.android.util.CancelledException;
import uk.co.cydenex.pocket.android.util.CommonUtil;

public class UpdateScreen extends BetterDefaultActivity {

	BetterAsyncTask<Integer, Progress, Integer> updateThread;
	ProgressBar bar;
	TextView progressText;
	int num_titles = 0;
	/**
	 * Created with the activity on the UI thread, so the views are changed on that thread;
	 * messages whose obj is not a Progress are ignored.
	 */
	Handler h = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj instanceof Progress) {
				Progress p = (Progress) msg.obj;
				bar.setProgress(p.i);
				progressText.setText(p.s);
			}
		}
	};
	/**
	 * Result codes for the two outcomes the platform's RESULT_OK and RESULT_CANCELED do not cover:
	 * nothing to update, and a failed update.
	 */
	public static final int RESULT_NON_UPDATE = 404;
	public static final int RESULT_ERROR = 500;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.update_screen);
		bar = (ProgressBar) findViewById(R.id.update_progress_bar);
		progressText = (TextView) findViewById(R.id.update_progress_text);
		// A missing extra gives -1, so it is handled the same as a count of zero.
		num_titles = getIntent().getIntExtra(CommonUtil.UPDATE_NUM_TITLES_KEY, -1);
		if (num_titles < 1) {
			setResult(RESULT_NON_UPDATE);
			finish();
		} else {
			bar.setIndeterminate(false);
			bar.setMax(num_titles);
			updateThread = new BetterAsyncTask<Integer, Progress, Integer>(this) {

				@Override
				protected void after(Context context, Integer arg) {
					onUpdateComplete(RESULT_OK);
				}

				@Override
				protected void handleError(Context context, Exception e) {
					// The background work throws CancelledException when it sees the task
					// cancelled between steps, so a cancel ends as RESULT_CANCELED rather than as
					// an error.
					if(e instanceof CancelledException) {
						onUpdateComplete(RESULT_CANCELED);
					} else {
						onUpdateComplete(RESULT_ERROR);
					}
				}

				@Override
				protected void onProgressUpdate(Progress... values) {
					// Only the first value is forwarded. The same Progress instance is reused for
					// every step, so the views show its fields as they are when the message is
					// handled.
					h.sendMessage(h.obtainMessage(0, values[0]));
				}

				@Override
				protected Integer doCheckedInBackground(Context context, Integer... params) throws Exception {
					int num_titles = params[0];
					Progress p = new Progress();
					// With 250 titles and pages of 100, the loop below fetches offset 0 count 100,
					// offset 100 count 100, then offset 200 count 50.
					Pager pager = new Pager(num_titles, 100);
					JSONDataConnector connector = new JSONDataConnector();
					// Read once before the update starts, so both the magazine fetch and the
					// deleted-magazine fetch ask for changes since the same time.
					String lastUpdate = String.valueOf(CatalogueDatasetManager.dataset.database
							.getLastCatalogUpdateTime());
					int count = 0;
					try {
						CatalogueDatasetManager.dataset.database.startUpdate();
						CategoryResolver.RidiculousMappedSetCategoryResolver resolver = new CategoryResolver.RidiculousMappedSetCategoryResolver(
								CatalogueDatasetManager.dataset.categories.values(), connector);
						UpdateBundle updateBundle = new UpdateBundle();
						updateBundle.server_update_time = connector.getServerTime();
						updateBundle.device_update_time = System.currentTimeMillis();
						while (pager.nextPage()) {
							if(isCancelled()) { throw new CancelledException(); }
							// Adds the page size, so after the last page count equals num_titles.
							count += pager.getCount();
							CatalogueDatasetManager.dataset.database.updateMagazines(connector.getMagazines(
									resolver, lastUpdate, pager.getOffset(), pager.getCount()));
							p.i = count;
							p.s = "Updating Magazines: " + count + "/" + num_titles;
							publishProgress(p);
						}if(isCancelled()) { throw new CancelledException(); }
						// The bar is rescaled so that the three steps after the magazine pages run
						// from 0 to 3.
						bar.setMax(3);
						p.s = "Updating Categories...";
						p.i = 0;
						publishProgress(p);
						// Categories are written only when the resolver reports that they changed.
						if(resolver.wasUpdated())
							CatalogueDatasetManager.dataset.database.updateCategories(resolver.getCategories());
						if(isCancelled()) { throw new CancelledException(); }
						p.i = 1;
						p.s = "Deleting old magazines...";
						publishProgress(p);
						CatalogueDatasetManager.dataset.database.deleteMagazines(connector
								.getDeletedMagazines(lastUpdate));
						if(isCancelled()) { throw new CancelledException(); }
						p.i = 2;
						p.s = "Writing to database...";
						publishProgress(p);
						CatalogueDatasetManager.dataset.database.finalizeUpdate(updateBundle);
						if(isCancelled()) { throw new CancelledException(); }
						CatalogueDatasetManager.dataset.database.endUpdate();
						if (resolver.wasUpdated()) // Only update the catmap if we've actually changed them.
							CatalogueDatasetManager.dataset.buildCategoryMap();
					} finally {
						// Runs on success, on error and on cancel alike, so the update is always
						// committed and "Completed!" is always published.
						CatalogueDatasetManager.dataset.database.commitUpdate();
						p.i = 3;
						p.s = "Completed!";
						publishProgress(p);
					}
					return count;
				}
			};
			updateThread.disableDialog();
			updateThread.execute(num_titles);
		}
	}

	
	private void cancelBackgroundTask() {
		try {
		// Cancels only a task that has not finished. When onCreate finished early, updateThread is
		// null, and the exception that follows is caught here.
		if(updateThread.getStatus() != AsyncTask.Status.FINISHED) {
			updateThread.cancel(true);
		}
		} catch(Exception e) {}
	}
	
	/**
	 * Leaving the screen, by finishing or destroying it, cancels the update. A pause alone, such as
	 * the screen turning off, lets it run on.
	 */
	@Override
	protected void onPause() {
		if (isFinishing())
			cancelBackgroundTask();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		cancelBackgroundTask();
		super.onDestroy();
	}

	/**
	 * Reached from the task's after and handleError callbacks; sets the result and closes the
	 * screen.
	 */
	protected void onUpdateComplete(int resultCode) {
		setResult(resultCode);
		finish();
	}

	/**
	 * Splits total items into pages of at most defaultPageSize, giving an offset and count for
	 * each page.
	 */
	public static class Pager {
		int defaultPageSize;
		int total;
		int index = 0;
		boolean firstRun = true;
		int currentPageSize = 0;

		public Pager(int total, int defaultPageSize) {
			this.total = total;
			this.defaultPageSize = defaultPageSize;
			currentPageSize = defaultPageSize;
		}

		/**
		 * The first call starts at offset 0, and later calls advance by the last page's size. It
		 * returns false once nothing is left, so a total of 0 yields no pages.
		 */
		public boolean nextPage() {
			if (firstRun) {
				index = 0;
				firstRun = false;
			} else
				index += currentPageSize;
			currentPageSize = Math.min((total - index), defaultPageSize);
			return currentPageSize > 0;
		}

		public int getCount() {
			return currentPageSize;
		}

		public int getOffset() {
			return index;
		}
	}

	/**
	 * Holds a bar position in i and a status text in s.
	 */
	private static class Progress {
		public int i;
		public String s;
	}
}
