/*
 * Shows the magazines found by a keyword or category search one at a time, with swipe and button
 * navigation, cover zoom and a purchase path. onCreate runs the query and hands the cursor to
 * CoupledAsyncTitleCursorProc, which groups rows into a Magazine array in the background and
 * passes it to initialLoad. initialLoad starts MagListDataPrefetcher, which fills in missing
 * issues, prices and thumbnails in the order its sequencer chooses and pushes each finished
 * magazine to the flipper. Navigation moves both the flipper and that sequencer. Leaving for zoom
 * or purchase stops the prefetcher and keeps its progress in restartBundle, which restartMLDF
 * resumes from.
 */
package uk.co.cydenex.pocket.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.model.Price;
import uk.co.cydenex.mobile.util.DatabaseCommon;
import uk.co.cydenex.mobile.util.NonLinearListSequencer;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataException;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONRequestException;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;
import uk.co.cydenex.pocket.android.catalog.Magazine;
import uk.co.cydenex.pocket.android.data.MagazineProvider;
import uk.co.cydenex.pocket.android.data.titledata.IssueListManager;
import uk.co.cydenex.pocket.android.img.ImageLoader;
import uk.co.cydenex.pocket.android.util.CommonUtil;
import uk.co.cydenex.pocket.android.view.AnimatedTitleViewFlipper;
import uk.co.cydenex.pocket.android.view.TinyProgressIndicator;

public class SingleTitleBrowser extends BrowseSuper implements MagazineProvider {
	
	private static final String STB_STATE_BUNDLE = "SingleTitleBrowser-StateBundle";
	private CoupledAsyncTitleCursorProc cursorProc;
	/**
	 * Filled once by initialLoad from the cursor task and stays null until then, or for good when
	 * the query returned no rows.
	 */
	Magazine[] magazines;
	/**
	 * True until the first magazine arrives from the prefetcher, so the "n of m" text is written
	 * once, when the first result is drawn.
	 */
	boolean doFirst = true;
	private AnimatedTitleViewFlipper titleView;
	/**
	 * Index into magazines of the title on screen; it starts from the intent's
	 * BROWSE_INITIAL_POSITION and is -1 when that extra is absent.
	 */
	private int selected_position;
	/**
	 * Last valid index, magazines.length - 1, set in initialLoad; doNext stops there.
	 */
	private int max_position;
	private TextView browseText;
	TinyProgressIndicator progress;
	private MagListDataPrefetcher mldf;
	/**
	 * Set by the prefetcher's after callback; once true, restartMLDF starts no further prefetcher.
	 */
	private boolean dataFetchFinished = false;
	/**
	 * Progress taken from a stopped prefetcher, kept for restartMLDF to resume from and cleared
	 * once used.
	 */
	NonLinearListSequencer.ProgressBundle restartBundle;
	
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// A keyword search or a category search; any other mode finishes with no results.
		int mode = i.getIntExtra(CommonUtil.MODE_KEY, CommonUtil.MODE_DEFAULT);
		
		final boolean custom_title = true;
        if(custom_title){
        	// requestWindowFeature has to come before setContentView and setFeatureInt after it,
        	// so the custom title setup is split around the layout call.
        	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }
        
		setContentView(R.layout.title_browse_sgl_pt);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        if(custom_title){
        	this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        }
        
		this.setProgressDialogTitleId(R.string.search_progress_title);
		this.setProgressDialogMsgId(R.string.search_progress_msg);
		this.titleView = (AnimatedTitleViewFlipper)findViewById(R.id.sgl_tit_br_flipper);
		LayoutInflater inflator =this.getLayoutInflater();
		
		// Three item views for the flipper, filling the previous, current and next slots.
		View pview = inflator.inflate(R.layout.title_browse_item_detail, null);
		View cview = inflator.inflate(R.layout.title_browse_item_detail, null);
		View nview = inflator.inflate(R.layout.title_browse_item_detail, null);
		
		registerClickyHandler(pview);
		registerClickyHandler(cview);
		registerClickyHandler(nview);
		
		this.titleView.setChildViews(pview, cview, nview);
		this.titleView.setMagazineProvider(this);
		
		this.selected_position = i.getIntExtra(CommonUtil.BROWSE_INITIAL_POSITION, -1);
		
		Cursor list = null;
		if(mode == CommonUtil.TITLE_MODE_SEARCH){
    		String searchKeyword = i.getStringExtra(CommonUtil.SEARCH_KEYWORD_KEY);
    		// Percent signs on both sides give a substring match, so "car" becomes "%car%"; the
    		// query takes the same pattern for both of its parameters.
    		String keyword = "%"+searchKeyword+"%";
    		list = CatalogueDatasetManager.dataset.database.searchTitles(DatabaseCommon.MAGAZINE_WITH_DATA_SEARCH_BY_KEYWORD_UNPAGED, new String[]{keyword, keyword});

    		TextView tv = (TextView)findViewById(R.id.right_title);
    		if(tv != null){
    			CommonUtil.setRightTitle(tv, "\""+searchKeyword+"\"");
    		}
    	}
		else if(mode == CommonUtil.TITLE_MODE_BY_CAT){
			int cat_id = i.getIntExtra(CommonUtil.SEARCH_BY_CAT_ID_KEY, -1);
			list = CatalogueDatasetManager.dataset.database.searchTitles(DatabaseCommon.MAGAZINE_WITH_DATA_SEARCH_BY_CATEGORY_UNPAGED, new String[]{String.valueOf(cat_id)});
			
			if(cat_id > -1){
				CommonUtil.setRightTitle((TextView)findViewById(R.id.right_title), i.getStringExtra(CommonUtil.SEARCH_BY_CAT_ID_NAME_KEY));
			}else{
				// no valid category id was passed
				finishNoResults();
			}
		}else{
			// unknown mode: there is no list to show
			finishNoResults();
			return;
		}
		// list is set here, because the unknown-mode branch returns before reaching this line.
		int num_titles = list.getCount();
        
		if (num_titles < 1){
			finishNoResults();
		}
       
        
        browseText = ((TextView)findViewById(R.id.sgl_title_browse_info));
        this.progress = (TinyProgressIndicator)findViewById(R.id.sgl_tit_browse_tinyprogress);
        
        // Touch events reach this detector through onTouchEvent; gestureListener turns flings into
        // doPrev or doNext.
        gestureDetector = new GestureDetector(gestureListener);
        
        ImageButton prev = (ImageButton)findViewById(R.id.sgl_title_browse_action_prev);
        prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doPrev();
			}
		});
        
        ImageButton next = (ImageButton)findViewById(R.id.sgl_title_browse_action_next);
        next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doNext();
			}
		});
        
        ImageButton zoom = (ImageButton)findViewById(R.id.sgl_title_browse_action_flip);
        zoom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zoom();
			}
		});
        
        ImageButton buy = (ImageButton)findViewById(R.id.sgl_title_browse_action_buy);
        buy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickToBuy();
			}
		});
        
		// The task's after callback calls initialLoad, so magazines and mldf stay null until the
		// cursor has been read.
		cursorProc = new CoupledAsyncTitleCursorProc(this);
		cursorProc.execute(list);
	}
	
	/**
	 * Checks that network use is allowed, then starts a background lookup of issues and prices
	 * whose result comes back through clickToBuyProceed.
	 */
	private void clickToBuy(){
		// purchasing is only possible while online
		if(!CydenexApplication.canGetJSONIssueDAta(CydenexApplication.networkActivityTrafficControl()))
			Toast.makeText(this, "Sorry,\nYou must be online\nto make a purchase.", Toast.LENGTH_SHORT).show();
		else{
			Magazine m = magazines[selected_position];
			
			if(mldf != null && !dataFetchFinished){
				// stop prefetching while the purchase lookup runs, keeping its progress for a restart
				restartBundle = killAsyncThreads();
			}

			PurchaseDataLookup pdl = new PurchaseDataLookup(this);
			pdl.execute(m);
		}
	}
	
	/**
	 * Receives PurchaseDataLookup's result, where false also stands for a lookup error. On success
	 * the purchase screen opens and onResume later restarts the prefetcher; on failure the
	 * prefetcher is restarted here.
	 */
	protected void clickToBuyProceed(boolean proceed){
		if(proceed){
			((CydenexApplication)getApplication()).purchasingGetChosenMagazine();
			Intent i = new Intent(this, TitlePurchaseView.class);
			startActivity(i);
		}else{
			Toast.makeText(this, "Sorry, This magazine is\nunavailable for purchase.", Toast.LENGTH_SHORT).show();
			restartMLDF();
		}
	}
	
	public void logg(){
		
	}
	/**
	 * Moves one title right and moves the prefetcher's sequencer the same way, so fetching follows
	 * the user; from position 3 it goes to 4 and sets result code 1004.
	 */
	private void doNext(){
		if(this.selected_position < this.max_position){
			this.selected_position++;
			this.titleView.goRight(this.selected_position);
			this.mldf.goUp();
			this.setResult(1000 + this.selected_position); // result code is the position offset by 1000
			this.updateBrowseText(this.browseText, this.selected_position, this.magazines.length);
		}
	}
	
	/**
	 * Mirror of doNext that stops at index 0.
	 */
	private void doPrev(){
		if(this.selected_position > 0){
			this.selected_position--;
			this.titleView.goLeft(this.selected_position);
			this.mldf.goDown();
			this.setResult(1000 + this.selected_position); // result code is the position offset by 1000
			this.updateBrowseText(this.browseText, this.selected_position, this.magazines.length);
		}
	}
	
	/**
	 * pos+1 is summed as numbers before the strings are joined, so pos 0 with max 12 shows "1 of
	 * 12 results".
	 */
	private void updateBrowseText(TextView browseText, int pos, int max){
		browseText.setText(pos+1 + " of " + max + " results");
	}
	
	
	/**
	 * Makes the cover thumbnail of an item view open the zoom view, the same as the zoom button.
	 */
	private void registerClickyHandler(View view){
		ImageView img = (ImageView)view.findViewById(R.id.tit_br_thumb);
		img.setClickable(true);
		
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zoom();
			}
		});
	}
	
	/**
	 * Shows the message near the top of the screen and finishes the activity.
	 */
	private void finishNoResults(){
		Toast toast = Toast.makeText(SingleTitleBrowser.this, "No results for this search.", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 50);
		toast.show();
		finish();
	}
	
	/**
	 * Sets the navigation bound, starts the prefetcher from selected_position and sizes the
	 * progress indicator to the number of magazines.
	 */
	private void initialLoad(Magazine[] baseMags){
		// an empty search yields no magazines; the activity is already finishing
		if(baseMags == null){
			return;
		}
		this.magazines = baseMags;
		this.max_position = magazines.length -1;
		this.mldf = new MagListDataPrefetcher(this, this.selected_position);
		this.mldf.execute(magazines);
		this.titleView.doFirst(this.selected_position);
		this.progress.init(magazines.length);
	}

	/**
	 * Called from the prefetcher's onProgressUpdate for each completed magazine; it redraws that
	 * magazine in the flipper and advances the progress indicator by one.
	 */
	public void updateTitleViewFromBackground(Magazine magazine) {
		this.titleView.magazineUpdated(magazine);
		this.progress.incr();
		if(doFirst){
			this.updateBrowseText(this.browseText, this.selected_position, this.magazines.length);
			doFirst = false;
		}
	}
	
	/**
	 * Passes only the id, title and current issue to the cover view. The prefetcher is stopped
	 * first and its progress saved, so onResume can restart it from there.
	 */
	public void zoom(){
		Magazine m = magazines[selected_position];
		
		Magazine thin = new Magazine();
		thin.id = m.id;
		thin.title = m.title;
		thin.currentIssue = m.currentIssue;
		
		if(thin.currentIssue == null){
			Toast.makeText(this, "Sorry,\nNo issue cover\nimages available.", Toast.LENGTH_SHORT).show();
		}else{
			restartBundle = killAsyncThreads();
			Intent i = new Intent(this, BetterHiResCoverView.class);
			i.putExtra(CommonUtil.HIRES_BROWSE_INTENT_MAG, thin);
			startActivity(i);
		}
	}

	/**
	 * MagazineProvider lookup used by the flipper; position must be a valid index into magazines.
	 */
	@Override
	public Magazine getMagazine(int position) {
		return this.magazines[position];
	}
	
	/**
	 * Fetches missing data for the magazines off the UI thread and publishes each magazine as it
	 * is finished; goUp and goDown steer the order while the task runs.
	 */
	private class MagListDataPrefetcher extends BetterAsyncTask<Magazine, Magazine, Void> {


		/**
		 * Built on the background thread; null until then, and for a single magazine.
		 */
		volatile NonLinearListSequencer<Magazine> magazines;
		JSONDataConnector jsonConn;
		/**
		 * Progress from an earlier prefetcher; when set, the sequencer resumes from it instead of
		 * from initial_selection.
		 */
		NonLinearListSequencer.ProgressBundle restartBundle;
		/**
		 * Network permission read once at construction and used for every fetch in this run.
		 */
		int networkActivityPerm = CydenexApplication.networkActivityTrafficControl();
		int initial_selection = -1;
		/**
		 * Guarded by this object's monitor and checked after each magazine, so a terminate takes
		 * effect at the next magazine boundary.
		 */
		boolean terminated = false;
		boolean paused = false;
		
		public MagListDataPrefetcher(Context context, int initial_selection) {
			super(context);
			jsonConn = new JSONDataConnector(System.currentTimeMillis() + CommonUtil.DEFAULT_IMG_THUMB_WAIT_TRY); // 1 hour from now
			this.initial_selection = initial_selection;
			this.disableDialog();
		}
		
		/**
		 * The volatile field is read once, so the null check and the call use the same sequencer;
		 * before the background thread builds it, the call does nothing.
		 */
		public void goUp() {
			NonLinearListSequencer<Magazine> sequencer = magazines;
			if(sequencer != null) synchronized(sequencer){
				sequencer.goUp();
			}
		}

		public void goDown() {
			NonLinearListSequencer<Magazine> sequencer = magazines;
			if(sequencer != null) synchronized(sequencer){
				sequencer.goDown();
			}
		}

		public void setBundleToRestartWith(NonLinearListSequencer.ProgressBundle bundle){
			this.restartBundle = bundle;
		}
		
		/**
		 * Does not interrupt the magazine in progress; the loop throws StoppedEarlyException once
		 * that magazine is published.
		 */
		public synchronized void terminate(){
			this.terminated = true;
		}

		public synchronized void pause(){
			this.paused = true;
		}
		public synchronized boolean isPaused(){
			return this.paused;
		}
		public synchronized void resume(){
			this.paused = false;
			this.notify();
		}
		/**
		 * Marks the fetch as complete so that restartMLDF starts no new prefetcher.
		 */
		@Override
    	protected void after(Context context, Void result) {
			SingleTitleBrowser.this.dataFetchFinished = true;
        }
    	
    	/**
    	 * StoppedEarlyException is how a terminated run ends and is only printed; other errors are
    	 * dropped.
    	 */
    	@Override
		protected void handleError(Context context, Exception error) {
			if(error instanceof StoppedEarlyException){
				StoppedEarlyException e = (StoppedEarlyException)error;
				e.printStackTrace();
				
			}
		}
		
    	@Override
    	protected void onProgressUpdate(Magazine... values) {
    		super.onProgressUpdate(values);
    		
    		// A null entry is skipped so the flipper and progress count only real magazines.
    		if(values[0] != null){
                SingleTitleBrowser.this.updateTitleViewFromBackground(values[0]);
    		}
    	}

		/**
		 * A single magazine is fetched directly. More than one go through a sequencer that starts
		 * from the restart bundle or from the initial selection. An empty array does nothing.
		 */
		@Override
		protected Void doCheckedInBackground(Context context, Magazine... mags)
				throws Exception {
			Magazine m = null;
			if(mags.length == 1){
				m = mags[0];
				fetchMissingData(m);
				this.publishProgress(m);
				
			}else if(mags.length > 1){
				// if valid bundle do the restart, else start from scratch
				if(restartBundle != null)
					magazines = new NonLinearListSequencer<Magazine>(Arrays.asList(mags), restartBundle);
				else
					magazines = new NonLinearListSequencer<Magazine>(Arrays.asList(mags), initial_selection);
				
				// getNext returning null ends the loop once the sequencer has served every
				// magazine.
				for(m = magazines.getFirst(); m != null; m = magazines.getNext()){
					fetchMissingData(m);
		        	publishProgress(m);
		        	
		        	synchronized(this){
		        		if(terminated) throw new StoppedEarlyException();	
		        	}
				}
			}
			return null;
		}
		
		/**
		 * Updates the magazine in place and in the database, in the order issues, price,
		 * thumbnail. A JSON error is printed and ends the update early, and the caller still
		 * publishes the magazine.
		 */
		private void fetchMissingData(Magazine currentMagazine) {
			boolean haveUpdatedIssues = false;
			ArrayList<Issue> freshIssues = null;
			try{
				// fetch only if marked as missing or issues have expired
                if( ((currentMagazine.update_issues & IssueListManager.UPDATE_ISSUE_DATA) 
                		== IssueListManager.UPDATE_ISSUE_DATA) 
                		&& CydenexApplication.canGetJSONIssueDAta(this.networkActivityPerm)){
                    
					Issue topRemoteIssue = null;
					Issue secondRemoteIssue = null;
					// Only the first two issues returned are used, as the remote current and next
					// issue.
					freshIssues = jsonConn.getIssues(currentMagazine.id,3);
					if(freshIssues != null){
						int num_fresh_issues = freshIssues.size();
						if(num_fresh_issues > 0)
							topRemoteIssue = freshIssues.get(0);
						if(num_fresh_issues > 1)
							secondRemoteIssue = freshIssues.get(1);
	                
		                // Replaces currentIssue when there was none and the remote has one, or
		                // when the stored one differs from the remote top; a stored issue A with
		                // remote top B makes B current and marks it just_promoted.
		                if( ((currentMagazine.currentIssue == null) && (topRemoteIssue != null))
		                		|| ((currentMagazine.currentIssue != null) && ! (currentMagazine.currentIssue.equals (topRemoteIssue)))){ 
		                    currentMagazine.currentIssue = topRemoteIssue;
		                    currentMagazine.currentIssue.just_promoted = true;
		                    haveUpdatedIssues = true;
		                }
	
		                if( ((currentMagazine.nextIssue == null) && (secondRemoteIssue != null))
		                		|| ((currentMagazine.nextIssue != null) && ! (currentMagazine.nextIssue.equals (secondRemoteIssue)))){ 
		                    currentMagazine.nextIssue = secondRemoteIssue;
		                    haveUpdatedIssues = true;
		                }
					}
                }
                
                // When either issue changed, the whole fetched list replaces the stored issues,
                // not only the two kept.
                if(haveUpdatedIssues)
                	CatalogueDatasetManager.dataset.database.replaceIssues(currentMagazine, freshIssues);
                
				// fetch price if marked as missing, if issues have changed, or if there is no single issue price yet
                if( (((currentMagazine.update_issues & IssueListManager.UPDATE_PRICES) == IssueListManager.UPDATE_PRICES) 
                		|| haveUpdatedIssues 
                		|| currentMagazine.issueprice == 0.0)
                		&& CydenexApplication.canGetJSONIssueDAta(this.networkActivityPerm)){
                    // The fetched price is set on the magazine and also written to the database.
                    currentMagazine.issueprice = jsonConn.getSingleIssuePrice(currentMagazine);
                    CatalogueDatasetManager.dataset.database.insertOrUpdateMagazineSIPrice(currentMagazine);
                }
                
                // Loads the thumbnail synchronously on this background thread; the thumbnail
                // permission picks the loader.
                ImageLoader.getImageLoader(CydenexApplication.canGetThumbs(networkActivityPerm)).synchronouslyLoadCurrentIssueThumb(currentMagazine);
			}catch (JSONRequestException e) {
				e.printStackTrace();
			} catch (JSONDataException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds Magazine objects from the joined title and issue cursor in the background and gives
	 * the array to initialLoad.
	 */
	private class CoupledAsyncTitleCursorProc extends BetterAsyncTask<Cursor, Void, Magazine[]> {
		Cursor cursor;
		/**
		 * Produces the update_issues flags that the prefetcher later tests for each magazine.
		 */
		IssueListManager issueRatifier = new IssueListManager();
		
		public CoupledAsyncTitleCursorProc(Context context) {
			super(context);
		}
		
		@Override
    	protected void after(Context context, Magazine[] array) {
			SingleTitleBrowser.this.initialLoad(array);
        }
		
		@Override
		protected void handleError(Context context, Exception error) {
			for (Throwable cause = error; cause != null; cause = cause.getCause()) {
				logStackTrace("AsyncDataLoader.handleError()", cause);
			}
		}
		
		private void logStackTrace(String tag, Throwable ex) {
			for (StackTraceElement elem : ex.getStackTrace()) {
				
			}
		}
		
		@Override
		protected Magazine[] doCheckedInBackground(Context context,
				Cursor... params) throws Exception {

			cursor = params[0];

			ArrayList<Magazine> magazines = new ArrayList<Magazine>();
			ArrayList<Issue> issues = null;
			Magazine currentMagazine = null;
			int next_id;
			boolean new_next_magazine = false;
			
			boolean first_loop = true;
			
			// one row per issue, rows of the same magazine are adjacent
			if (cursor.moveToFirst()) {
				do {
					// a new magazine id starts a new magazine
					next_id = cursor.getInt(3);
					new_next_magazine = ((currentMagazine != null) && (currentMagazine.id != next_id));
					
					// On the first row or a new id, the previous magazine is closed off by storing
					// ratifyIssues2's flags as its update_issues, then a new magazine is built
					// from columns 0, 1, 2, 4 and 9.
					if(first_loop || new_next_magazine){
						if(!first_loop)
							currentMagazine.update_issues = issueRatifier.ratifyIssues2(currentMagazine,issues);
						first_loop = false;
						currentMagazine = new Magazine();
						issues = new ArrayList<Issue>();
						currentMagazine.id = next_id;
						currentMagazine.title = cursor.getString(0);
						currentMagazine.description = cursor.getString(1);
						currentMagazine.frequency = cursor.getInt(4);
						currentMagazine.imageWebPath = cursor.getString(2);
						currentMagazine.issueprice = cursor.getDouble(9);
						magazines.add(currentMagazine);
					}

					// An issue id of 0 means the row carries no issue, so the magazine is kept
					// without adding one.
					int issueId = cursor.getInt(5);
					if(issueId != 0)
						issues.add(new Issue(issueId, cursor.getString(6), cursor.getLong(7), cursor.getLong(8), currentMagazine.id));

				} while (cursor.moveToNext());
				// The last magazine gets its flags here, because no later id closes it.
				if(currentMagazine != null && issues != null)
					currentMagazine.update_issues = issueRatifier.ratifyIssues2(currentMagazine,issues);
			}else{
				cursor.close();
				// An empty cursor returns null, which initialLoad ignores.
				return null;
			}
			cursor.close();
			
			return magazines.toArray(new Magazine[magazines.size()]);
		}
		/**
		 * Closes the cursor if it is still open and cancels the task.
		 */
		public void finish() {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			this.cancel(true);
		}
	
	}
	
	/**
	 * Returns the sequencer's progress only when a prefetcher is still running and has built its
	 * sequencer; otherwise it returns null, which restartMLDF reads as nothing to resume.
	 */
	private NonLinearListSequencer.ProgressBundle killAsyncThreads(){
		NonLinearListSequencer.ProgressBundle bundle = null;
		if(mldf != null){
			if(mldf.getStatus() != AsyncTask.Status.FINISHED){
				mldf.terminate();
				// A single magazine, or one not yet started, has no sequencer and no progress.
				if(mldf.magazines != null) bundle = mldf.magazines.getBundle();
			}
		}
		return bundle;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onDestroy() {
		// Stops the prefetcher on the way out; the returned progress is not kept.
		killAsyncThreads();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Also runs on the first start, when restartBundle is null and nothing is restarted.
		restartMLDF();
		super.onResume();
	}
	
	private void restartMLDF(){
		// Without saved progress the running task is left to carry on.
		if(mldf != null && restartBundle != null){
			mldf.terminate();
			mldf.cancel(true);
		}
		// Restarts only when progress was saved and the fetch had not completed; the saved
		// progress is used once.
		if(restartBundle != null && !dataFetchFinished){
			mldf = new MagListDataPrefetcher(this, this.selected_position);
			mldf.setBundleToRestartWith(restartBundle);
			restartBundle = null;
			mldf.execute(magazines);
		}
	}
	
	@Override
	protected void onRestart(){ 
		super.onRestart();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.gestureDetector.onTouchEvent(event);
	}
	
	GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		
		private int x_scroll= 0;
		
		@Override 
        public boolean onFling(MotionEvent e1, MotionEvent e2, float Vx, float Vy) {
			
			boolean status = false;
			
			// Only horizontal flings faster than 500 pixels per second count. Vx 800 (rightward)
			// goes back, -800 goes forward, and 300 is ignored and returns false.
			if(Math.abs(Vx) > 500.0f){
				if (Vx > 1.0f)
					SingleTitleBrowser.this.doPrev();
				else
					SingleTitleBrowser.this.doNext();
				status = true;
			}
			return status;
         }
		
	};
	
    /**
     * Thrown by the prefetch loop to end a terminated run.
     */
    private static class StoppedEarlyException extends Exception{
		
	}
    

	
	/**
	 * Fetches current issues and the full price list for the chosen magazine; its true or false
	 * result decides in clickToBuyProceed whether the purchase screen opens.
	 */
	private class PurchaseDataLookup extends BetterAsyncTask<Magazine, Void, Boolean> {

		public PurchaseDataLookup(Context context) {
			super(context);
		}
	
		@Override
		protected void after(Context screen, Boolean result) {
			((SingleTitleBrowser)screen).clickToBuyProceed(result);
		}
		
		@Override
		protected void handleError(Context screen, Exception e) {
			((SingleTitleBrowser)screen).clickToBuyProceed(false);
		}

		@Override
		protected Boolean doCheckedInBackground(Context context, Magazine... magazine) throws Exception {
			Boolean success = false;
			JSONDataConnector conn = new JSONDataConnector();
			
			Magazine chosenMag = magazine[0];
			// get this magazines 2 next issues
			ArrayList<Issue> issues = conn.getIssuesNowNext(chosenMag.id); 
			// get this magazines full price list
			Price[] prices = conn.getFullPriceList(chosenMag, "GBP");
			
			// put these collections in the singleton
			CydenexApplication app = ((CydenexApplication)getApplication());
			// The magazine is stored in the application before the outcome is known, for the
			// purchase screen to read.
			app.purchasingSetChosenMagazine(chosenMag);
			
			// note the current issue
			Issue previousCurrentIssue = chosenMag.currentIssue;
			
			// if the price list was fetched OK
			if(prices == null || prices.length == 0){
				success = false;
				// no prices, stay on this view
			}else{
				// set the prices
				app.purchasingSetChosenPriceList(prices);
				
				// proceed even without issue data
				if(issues == null || issues.size() == 0){
					success = true;
				}else{
					// overwrite the stored issues only if the current issue has changed, which also refreshes the cover
					chosenMag.currentIssue = issues.get(0);
					if(issues.size() > 1){
						chosenMag.nextIssue = issues.get(1);
					}
					// Issues are compared by _id; when the current one changed, the stored issues,
					// the single-issue price and the thumbnail are all refreshed.
					if(previousCurrentIssue._id != chosenMag.currentIssue._id){
						CatalogueDatasetManager.dataset.database.replaceIssues(chosenMag, Arrays.asList(chosenMag.currentIssue, chosenMag.nextIssue));
						
						// The first entry of the price list becomes the single-issue price.
						chosenMag.issueprice = prices[0].price;
						CatalogueDatasetManager.dataset.database.insertOrUpdateMagazineSIPrice(chosenMag);
						chosenMag.currentIssue.just_promoted = true;
						ImageLoader.getImageLoader(true).synchronouslyLoadCurrentIssueThumb(chosenMag);
					}else{
						// current issue is the same, only load the cover if it is missing
						if(chosenMag.coverBitmap == null){
							chosenMag.currentIssue.just_promoted = true;
							ImageLoader.getImageLoader(true).synchronouslyLoadCurrentIssueThumb(chosenMag);
						}
					}
					success = true;
				}
			}
			
			return success;
		}

	}

}
