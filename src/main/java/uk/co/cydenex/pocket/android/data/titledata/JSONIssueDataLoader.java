package uk.co.cydenex.pocket.android.data.titledata;

import android.util.Log;

import java.util.ArrayList;

import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.model.Magazine;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataException;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONRequestException;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;
import uk.co.cydenex.pocket.android.data.AsyncDataLoader;
import uk.co.cydenex.pocket.android.db.CatalogueDatabaseManager;

/**
 * Background loader which fetches issue lists and single issue prices from the
 * web service, stores them in the catalogue database and notifies the
 * requesting view.
 */
public class JSONIssueDataLoader extends AsyncDataLoader<TitleDataRequest> {

	/**
	 * Shared instance, null until boot() runs. boot() must run before any adapter queues a
	 * request.
	 */
	public static JSONIssueDataLoader issuesandprices;

	JSONDataConnector jsonDataConn;
	IssueListManager ratifier;

	private JSONIssueDataLoader(String name) {
		super(name);

		jsonDataConn = new JSONDataConnector();

		ratifier = new IssueListManager();
	}

	/**
	 * Fetch data from server and update both the database and local data
	 * storage. Notify calling views by passing data back in a message to the
	 * handler specified in request.handler
	 */
	public void performRequest(TitleDataRequest requ) {
		CatalogueDatabaseManager db = CatalogueDatasetManager.dataset.database;

		ArrayList<Issue> fresh_issues;
		// Ratifying runs on a scratch copy holding only id and frequency, so it starts with no
		// current or next issue. The shared magazine is changed only field by field below.
		Magazine dummymag = new Magazine();

		// *** get the issues
		if ((requ.mode & TitleDataRequest.REQ_ISSUES) == TitleDataRequest.REQ_ISSUES) {
			try {

				fresh_issues = jsonDataConn.getIssues(requ.magazine.id);
				if (fresh_issues != null && fresh_issues.size() > 0) {

					magClone(requ.magazine, dummymag);
					// A new ratifier for each request, so it compares against the time now.
					ratifier = new IssueListManager();
					dummymag.update_issues = ratifier.ratifyIssues2(dummymag, fresh_issues);

					if ((dummymag.update_issues & IssueListManager.UPDATE_ISSUE_DATA) == IssueListManager.UPDATE_ISSUE_DATA) {
						Log.e("JSONIssueDataLoader.performRequest", "magazine " + requ.magazine.id + " wanted updating straight away");
					}

					requ.magazine.update_issues &= ~IssueListManager.UPDATE_ISSUE_DATA;

					// A changed current issue also turns on the single-issue price fetch below.
					if (dummymag.currentIssue != null && !dummymag.currentIssue.equals(requ.magazine.currentIssue)) {
						requ.magazine.currentIssue = dummymag.currentIssue;
						requ.result |= TitleDataRequest.REQ_ISSUES;
						requ.mode |= TitleDataRequest.REQ_SINGLE_ISS_PRICE;
					}

					if (dummymag.nextIssue != null && !dummymag.nextIssue.equals(requ.magazine.nextIssue)) {
						requ.magazine.nextIssue = dummymag.nextIssue;
						requ.result |= TitleDataRequest.REQ_ISSUES;
					}

					// store the issues in the local db
					if ((requ.result & TitleDataRequest.REQ_ISSUES) == TitleDataRequest.REQ_ISSUES) {
						db.replaceIssues(requ.magazine, fresh_issues);
					}
				}

			} catch (JSONRequestException e) {
			} catch (JSONDataException e) {
			}
		}

		// *** get the single issue price
		if ((requ.mode & TitleDataRequest.REQ_SINGLE_ISS_PRICE) == TitleDataRequest.REQ_SINGLE_ISS_PRICE) {
			// On a request or data error the price and the result bit stay unchanged, so the view
			// is not told about it.
			try {
				requ.magazine.issueprice = jsonDataConn.getSingleIssuePrice(requ.magazine);
				db.insertOrUpdateMagazineSIPrice(requ.magazine);
				requ.result |= TitleDataRequest.REQ_SINGLE_ISS_PRICE;
			} catch (JSONDataException e) {
			} catch (JSONRequestException e) {
			}
		}

		// don't waste time repainting the screen if we haven't got anything
		// to show
		requ.updateView();

	}

	public static void boot() {
		// Starts the loader thread; requests queued earlier wait in the queue.
		issuesandprices = new JSONIssueDataLoader("JSONDataLoader[issuesandprices]");
		issuesandprices.start();
	}

	/**
	 * Copies only id and frequency; current and next issue stay unset on the copy.
	 */
	private void magClone(Magazine src, Magazine dest) {
		dest.id = src.id;
		dest.frequency = src.frequency;
	}

}
