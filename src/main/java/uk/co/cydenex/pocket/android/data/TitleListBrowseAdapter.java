/*
 * Turns a cursor with one row per issue into one Magazine per title and binds each title to a
 * browse row. The constructor walks the cursor once and groups consecutive rows by id. It hands
 * each title's issues to IssueListManager.ratifyIssues2, which picks the current and next issues
 * and sets update_issues. getView fills the row and, when data is missing, queues a
 * TitleDataRequest on the shared JSONIssueDataLoader thread, whose replies go to
 * dataUpdateHandler. JSONIssueDataLoader.boot() must have run before such a row is shown.
 */
package uk.co.cydenex.pocket.android.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.model.Magazine;
import uk.co.cydenex.mobile.util.Util;
import uk.co.cydenex.pocket.android.R;
import uk.co.cydenex.pocket.android.data.titledata.IssueListManager;
import uk.co.cydenex.pocket.android.data.titledata.JSONIssueDataLoader;
import uk.co.cydenex.pocket.android.data.titledata.TitleDataRequest;
import uk.co.cydenex.pocket.android.img.ImageManager;
import uk.co.cydenex.pocket.android.util.CommonUtil;

public class TitleListBrowseAdapter extends BaseAdapter {

	/**
	 * One ratifier serves the whole adapter, so every title is compared against the time this
	 * adapter was created.
	 */
	IssueListManager issueRatifier = new IssueListManager();

	public NumberFormat currency = NumberFormat.getCurrencyInstance(Locale.UK);

	Magazine[] magazines;

	Handler dataUpdateHandler;

	final LayoutInflater inflater;

	int newviewcnt;

	public TitleListBrowseAdapter(Context context, Cursor dataCursor,
			Handler dataUpdateHandler) {
		// Sized to the row count as an upper bound, since titles never outnumber rows; trimmed
		// once the walk ends.
		magazines = new Magazine[dataCursor.getCount()];
		this.dataUpdateHandler = dataUpdateHandler;
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		newviewcnt = 0;

		ArrayList<Issue> ls = null;
		int magcount = -1;

		int thisid;

		if (dataCursor.moveToFirst()) { // ensure at least one row
			do {

				// Column 3 is the title id; columns 0-2 and 4 hold title, description, image path
				// and frequency, and columns 5-8 hold the issue.
				thisid = dataCursor.getInt(3);

				// Rows must arrive grouped by id: ids 7,7,9 fill indexes 0,0,1, but 7,9,7 would
				// give three separate titles.
				if (magcount != -1 && magazines[magcount].id == thisid) {
					// data already in the magazine BUT store the latest issue in
					// the ls ArrayList
					if (dataCursor.getInt(5) != 0) {
						// A zero in column 5 means the row has no issue, so a title can end with
						// an empty list, which ratifyIssues2 answers with every update flag.
						ls.add(new Issue(dataCursor.getInt(5), dataCursor
								.getString(6), dataCursor.getLong(7),
								dataCursor.getLong(8), magazines[magcount].id));
					}
				} else {
					// on to a new record
					// update current magazine issue info if dealing with new
					// title
					if (magcount != -1 && ls != null)
						magazines[magcount].update_issues = issueRatifier
								.ratifyIssues2(magazines[magcount], ls);

					// update with the new title for next
					magcount++;
					Magazine newmag = new Magazine();
					ls = new ArrayList<Issue>();
					newmag.id = thisid;
					newmag.title = dataCursor.getString(0);
					newmag.description = dataCursor.getString(1);
					newmag.frequency = dataCursor.getInt(4);
					newmag.imageWebPath = dataCursor.getString(2);
					magazines[magcount] = newmag;
					if (dataCursor.getInt(5) != 0)
						ls.add(new Issue(dataCursor.getInt(5), dataCursor.getString(6),
								dataCursor.getLong(7), dataCursor.getLong(8), thisid));
				}
			} while (dataCursor.moveToNext());

			// do final test
			if (magazines[magcount] != null && ls != null)
				magazines[magcount].update_issues = issueRatifier.ratifyIssues2(
						magazines[magcount], ls);

			// One slot per magazine, not per row.
			magazines = Arrays.copyOf(magazines, magcount + 1);

			// Closed only when the cursor had rows; an empty cursor is left open and the adapter
			// reports zero items.
			dataCursor.close();
		}
	}

	public int getCount() {
		return magazines.length;
	}

	public Object getItem(int position) {
		return magazines[position];
	}

	public long getItemId(int position) {
		return magazines[position].id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view that isn't a RelativeLayout is replaced by a fresh inflation, which is
		// counted in newviewcnt.
		if ((convertView == null) || (!(convertView instanceof RelativeLayout))) {
			convertView = inflater.inflate(R.layout.title_browse_item_detail, null);
			newviewcnt++;
		}

		Magazine ism = magazines[position];

		TextView tv = (TextView) convertView.findViewById(R.id.tit_br_title_name);
		tv.setText(ism.title);

		tv = (TextView) convertView.findViewById(R.id.tit_br_desc);
		tv.setText(ism.description);

		tv = (TextView) convertView.findViewById(R.id.tit_br_det_tab_freq_txt);
		tv.setText(CommonUtil.frequencyInWords(ism.frequency));

		ImageView im = (ImageView) convertView.findViewById(R.id.tit_br_thumb);

		ImageManager.instance.loadGeneralMagCover(dataUpdateHandler, im, ism.id,
				ism.imageWebPath);

		im.setImageResource(R.drawable.wait_th);

		tv = (TextView) convertView.findViewById(R.id.tit_br_det_tab_curr_iss_date);
		// The current issue shows its issue_text and the next issue shows its on-sale date; either
		// shows Requesting... until known.
		setIssueDate(tv, ism.currentIssue , true);

		tv = (TextView) convertView.findViewById(R.id.tit_br_det_tab_next_iss_date);
		setIssueDate(tv, ism.nextIssue , false);

		tv = (TextView) convertView.findViewById(R.id.tit_br_det_tab_price_txt);
		tv.setText(currency.format(ism.issueprice));

		// A zero price is taken as not yet fetched. Only the UPDATE_ISSUE_DATA bit asks for
		// issues, so update_issues 0x3 with a known price queues a request with mode 0 that
		// fetches nothing.
		if (ism.update_issues > 0 || ism.issueprice == 0) {
			// issues need updating
			TitleDataRequest tdr = new TitleDataRequest(dataUpdateHandler, convertView, ism);

			// UPDATE_ALL (0xFF) includes UPDATE_ISSUE_DATA.
			if ((ism.update_issues & IssueListManager.UPDATE_ISSUE_DATA) == IssueListManager.UPDATE_ISSUE_DATA)
				tdr.mode |= TitleDataRequest.REQ_ISSUES;

			if (ism.issueprice == 0)
				tdr.mode |= TitleDataRequest.REQ_SINGLE_ISS_PRICE;

			// The loader clears its queue when it holds more than five requests, so rows scrolled
			// past quickly may never be refreshed.
			JSONIssueDataLoader.issuesandprices.queueRequest(tdr);
		}

		return convertView;
	}
	
	public static void setIssueDate(TextView date_view, Issue issue_to_render , boolean text_or_date) {
		if(issue_to_render!=null)
			date_view.setText(text_or_date? issue_to_render.issue_text:Util.serviceFormatDateFromMillis(issue_to_render.on_sale));
else
	date_view.setText("Requesting...");
	}

}
