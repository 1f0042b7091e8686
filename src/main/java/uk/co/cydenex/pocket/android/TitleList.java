/*
 * Shows a list of magazine titles found either by keyword search or by category, chosen by the
 * mode extra of the launching intent. The cursor is queried in onResume, handed to the
 * SimpleCursorAdapter built once in onCreate, then closed and dropped in onPause, so each return
 * to the screen queries afresh. Rows are bound by TitleListViewBinder, which shortens descriptions
 * and queues thumbnail requests whose results come back through imageUpdateHandler. Tapping a row
 * opens SingleTitleBrowser at that position, and the position it reports back becomes the list
 * selection.
 */
package uk.co.cydenex.pocket.android;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.droidfu.activities.BetterListActivity;

import uk.co.cydenex.mobile.util.DatabaseCommon;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;
import uk.co.cydenex.pocket.android.img.FileImageLoader;
import uk.co.cydenex.pocket.android.img.ImageRequest;
import uk.co.cydenex.pocket.android.util.CommonUtil;
import uk.co.cydenex.pocket.android.view.DLImageView;

public class TitleList extends BetterListActivity {
	/**
	 * Cursor owned by this activity: opened in onResume, then closed and set to null in onPause,
	 * so it is null whenever the screen is not resumed.
	 */
	Cursor list;
	/**
	 * Launch intent, kept for its mode, keyword and category extras; it is also reused as the
	 * intent that opens SingleTitleBrowser.
	 */
	Intent i;

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.custom_list_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		String[] cols={"title","desc","imgwebpath","_id"};
		int[] to={R.id.mag_title,R.id.mag_desc,R.id.wait_img};


		i = getIntent();

		// list is still null here, so the adapter starts empty until onResume passes the queried
		// cursor to changeCursor. The four column names pair with the three view ids in order, so
		// _id gets no view and is read directly by the binder.
		SimpleCursorAdapter sca=new SimpleCursorAdapter(this,R.layout.mag_list_item,list,cols,to);

		sca.setViewBinder(new TitleListViewBinder(imageUpdateHandler));
		setListAdapter(sca);
	}


	@Override
	protected void onResume() {
		super.onResume();

		int mode = i.getIntExtra(CommonUtil.MODE_KEY,CommonUtil.MODE_DEFAULT);

		if(mode == CommonUtil.TITLE_MODE_SEARCH){
			String keyword = i.getStringExtra(CommonUtil.SEARCH_KEYWORD_KEY);
			if(keyword.length()<CydenexApplication.MIN_SEARCH_KEYWORD_LEN){
				finishKeywordTooSmall();
				return;
			}
			// The same pattern fills both placeholders of the search query; for example, the
			// keyword "car" gives "%car%" twice.
			String search_phrase = "%"+keyword+"%";

			String[] searchsql_params=new String[]{search_phrase,search_phrase};
			list=CatalogueDatasetManager.dataset.database.searchTitles(DatabaseCommon.MAGAZINE_SEARCH_BY_KEYWORD,searchsql_params);
			

			CommonUtil.setRightTitle((TextView) findViewById(R.id.right_title), "\"" + keyword + "\"");

		} else if(mode == CommonUtil.TITLE_MODE_BY_CAT) {

			int cat_id = i.getIntExtra(CommonUtil.SEARCH_BY_CAT_ID_KEY,-1);
			String cat_name = i.getStringExtra(CommonUtil.SEARCH_BY_CAT_ID_NAME_KEY);
			CommonUtil.setRightTitle((TextView) findViewById(R.id.right_title),cat_name );

			// A missing category id reads as -1, so no query runs and the cursor stays null, which
			// closes the screen as having no results below.
			if(cat_id > -1){
				list=CatalogueDatasetManager.dataset.database.titlesByCategory(cat_id);
				CommonUtil.setRightTitle((TextView) findViewById(R.id.right_title), i.getStringExtra(CommonUtil.SEARCH_BY_CAT_ID_NAME_KEY));
			}
		}

		// An empty result and more than 100 rows both close the screen with a toast, so only 1 to
		// 100 rows are shown. Any other mode leaves the cursor null, because onPause
		// cleared it.
		if(list==null || ! (list.getCount() >= 1)){
			finishNoResults();

		} else if(list.getCount() > CydenexApplication.MAX_SEARCH_RESULTS) {
			
			finishTooManyResults();
			
		} else {
			
			((SimpleCursorAdapter)getListAdapter()).changeCursor(list);
		}
	}



	@Override
	protected void onPause() {
		if(list!=null){
			list.close();
		}
		list=null;
		super.onPause();
	}

	private void finishNoResults() {
		Toast toast = Toast.makeText(this, "No results for this search.", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 50);
		toast.show();
		finish();
	}

	private void finishTooManyResults() {
		Toast toast = Toast.makeText(this, "Too many results\nPlease refine your search.", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 50);
		toast.show();
		finish();
	}

	private void finishKeywordTooSmall(){
		Toast toast = Toast.makeText(this, "Please use 3 or more letters\nfor your search word.", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 50);
		toast.show();
		finish();
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Reusing the launch intent carries its mode, keyword and category extras to the browser
		// alongside the tapped position; the result comes back to onActivityResult.
		i.setClass(this,SingleTitleBrowser.class);
		i.putExtra(CommonUtil.BROWSE_INITIAL_POSITION, position);
		startActivityForResult(i,0);


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// the browser returns the last viewed position offset by 1000
		if(resultCode != RESULT_CANCELED){
			// Example: 1007 selects row 7. A cancelled result leaves the selection
			// unchanged.
			setSelection(resultCode-1000);
		}
	}

	/**
	 * Receives messages whose obj is an ImageRequest created by the binder with this handler, and
	 * puts the loaded bitmap into the request's view, or the noimage drawable for any other
	 * message code.
	 */
	Handler imageUpdateHandler= new Handler(){
		public void handleMessage(Message msg){

			ImageRequest ir = (ImageRequest)msg.obj;

			// ignore results for views that have since been recycled for another item
			if(ir.destinationView instanceof DLImageView){
				// The result is applied only when objectID equals either the request's issue_id or
				// its mag_id; any other value means the view now shows a different row.
				int id_of_item_view_currently_showing = ( (DLImageView)ir.destinationView).objectID;
				if(id_of_item_view_currently_showing != ir.issue_id &&
						id_of_item_view_currently_showing != ir.mag_id)
					return;
			}

			switch(msg.what){
			case ImageRequest.HAVE_IMAGE:
				ir.destinationView.setImageBitmap(ir.loadedBitmap) ;
				break;
			default:
				ir.destinationView.setImageResource(R.drawable.noimage);
				break;
			}
		}
	};



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		BrowseSuper.createOptionsMenuHelper(this, menu);
		return true;
	}


	private static class TitleListViewBinder implements SimpleCursorAdapter.ViewBinder {
		/**
		 * Read once, when onCreate builds the binder, so every thumbnail request on this screen
		 * uses the same fetch choice until the activity is created again.
		 */
		int online_status = CydenexApplication.networkActivityTrafficControl();
		Handler h;

		public TitleListViewBinder(Handler imageUpdateHandler) {
			super();
			h=imageUpdateHandler;
		}

		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean handled=false;

			// Cursor column 1 is shown as description text; a text of 100 characters or fewer is
			// shown whole.
			if (columnIndex==1 && view instanceof TextView){
				String text = cursor.getString(1);

				TextView tv = (TextView)view;  

				int text_len = text.length();

				// Example: in a 150-character text whose first space at or after index 100 is at
				// index 104, the first 104 characters are kept, followed by "...\nread more". With
				// no space in indices 100 to 109, the text is cut at exactly 100.
				if(text_len >= 101){

					int last = Math.min(text_len, 110);

					// cut the description at the first space after 100 characters
					for(int i=100; i<last;i++){
						if(text.charAt(i)==' '){
							tv.setText(text.substring(0, i)+"...\nread more");
							return true;
						}
					}

					tv.setText(text.substring(0, 100)+"...\n read more");
					return true;
				}
				
				tv.setText(text);

				handled=true;

			} else if (columnIndex==2 && view instanceof DLImageView){
				// Cursor column 2 is the image path, and column 3 is the id that tags the request
				// for the check in imageUpdateHandler. The wait image shows until the handler
				// replaces it.
				ImageRequest ir = new ImageRequest(cursor.getInt(3), cursor.getString(2), (DLImageView)view, h, CydenexApplication.canGetThumbs(online_status)?ImageRequest.ANY_THUMB_FETCH:ImageRequest.ANY_THUMB);				
				FileImageLoader.imageFileQueue.queueRequest(ir);
				((ImageView)view).setImageResource(R.drawable.wait_th);
				handled=true;
			}

			// True stops the adapter's own binding for that column; false leaves title and any
			// other columns to the adapter.
			return handled;
		}

	}

}
