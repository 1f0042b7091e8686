package uk.co.cydenex.pocket.android.data.titledata;

import java.util.ArrayList;

import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.model.Magazine;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;

/**
 * Issue date logic.
 */
public class IssueListManager {

	public static final int UPDATE_NOTHING = 0x0;
	public static final int UPDATE_PRICES = 0x1;
	public static final int UPDATE_CURR_ISS_IMG = 0x2;
	public static final int UPDATE_ISSUE_DATA = 0x4;
	private static final int UPDATE_ALL = 0xFF;
	
	/**
	 * Fixed when the instance is created, so every call on this instance compares against that
	 * same moment.
	 */
	private final long time = System.currentTimeMillis();
	/**
	 * A 365-day year: 31,536,000,000 ms.
	 */
	private static final long msInYr = 60L * 60 * 24 * 365 * 1000;

	/**
	 * works out the current and next issue of a magazine from a list of
	 * issues, and returns the UPDATE_ flags for what still needs refreshing
	 * 
	 * @param magazine
	 * @param list
	 * @return
	 */
	public int ratifyIssues2(Magazine magazine, ArrayList<Issue> list) {
		// Issues must be ordered by on-sale date, oldest first. Each past issue replaces the
		// current one, the first future one becomes next, and any later ones are ignored.
		int return_code = UPDATE_NOTHING;

		int ls = list.size();
		// An empty list returns UPDATE_ALL, every flag set.
		if (ls < 1) {
			// update everything if an empty set of data is returned
			return UPDATE_ALL;
		} else {
			Issue current_issue;
			for (int i = 0; i < ls; i++) {
				current_issue = list.get(i);
				if (magazine.currentIssue == null) {
					magazine.currentIssue = current_issue;
				} else {
					// set the current issue
					if (current_issue.on_sale < time) {
						// new current issue
						CatalogueDatasetManager.dataset.database.deleteIssue(magazine.currentIssue);
						// The current issue being replaced is deleted from the database first.
						magazine.currentIssue = current_issue;
						return_code |= (UPDATE_CURR_ISS_IMG | UPDATE_PRICES);
						magazine.currentIssue.just_promoted = true;
					} else {
						if (magazine.nextIssue != null) {
							// next issue already known, ignore any later issues
							return return_code;
						}

						magazine.nextIssue = current_issue;
					}
				}

			}
		}

		// do issues need checking
		if (magazine.nextIssue == null) {
			// next issue date as yet unknown
			// has current issue gone out of its sell by date??

			// calculate when current issue should no longer be on sale
			long offsaledate = OffSaleDate(magazine.currentIssue.on_sale , magazine.frequency);
			// currentIssue is non-null here, since a non-empty list always sets it. For example,
			// frequency 12 puts off-sale 2,628,000,000 ms (about 30.4 days) after on-sale.
			if (offsaledate < time) {
				// current issue is now no longer on sale. force whole update
				// to make sure there is no next issue
				magazine.currentIssue.could_be_stale = true;
				return UPDATE_ALL;
			} else if (magazine.frequency < 5) {
				// On sale for less than 7,879,680,000 ms (91.2 days).
				if ((time - magazine.currentIssue.on_sale) < 7879680000L) {
					// current issue is recent (roughly three months), just
					// update everything
					return UPDATE_ALL;
				}
			}

		}

		return return_code;
	}


	/**
	 * offsale date is on_sale date + 1 frequency. if == 0, offsale range is
	 * infinite ie magazine has no offsale date
	 * 
	 * onsaledate is in milliseconds, freq is issues per year
	 * 
	 * @param onsaledate
	 * @param freq
	 * @return
	 */
	private static long OffSaleDate(final long onsaledate, final int freq) {
		// Frequency 0 means the issue never goes off sale.
		if (freq == 0) {
			return Long.MAX_VALUE;
		} else {
			// Integer division. Frequency 52 gives 606,461,538 ms, about 7 days.
			return onsaledate + msInYr / freq;
		} 
	}

}
