/*
 * Checks how IssueListManager.ratifyIssues2 picks a magazine's current and next issue from a list
 * of dated issues, and which bits of the returned flag mask it sets for what must still be
 * fetched. Every case builds a fresh monthly magazine, because the call writes currentIssue and
 * nextIssue into the one it is given.
 */
package uk.co.cydenex.pocket.android;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.model.Magazine;
import uk.co.cydenex.pocket.android.data.titledata.IssueListManager;

/** Which issue is current and next, and what a title browser must still fetch. */
public class IssueListManagerTest extends AppTestSupport {
	/**
	 * One day in milliseconds, so issue dates can be given as whole days from now.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private static Issue issue(int id, long daysFromNow) {
		// The date is taken when the issue is built, so a negative daysFromNow gives an issue
		// already on sale.
		return new Issue(id, "Issue " + id, System.currentTimeMillis() + daysFromNow * DAY, 0L, 1);
	}

	private static Magazine monthly() {
		Magazine m = new Magazine();
		m.id = 1;
		m.frequency = 12;
		return m;
	}

	@Test
	public void currentAndNextIssues() {
		IssueListManager rules = new IssueListManager();
		Magazine m = monthly();
		// An empty list leaves nothing to choose from, and every flag bit comes back set.
		assertEquals(0xFF, rules.ratifyIssues2(m, new ArrayList<Issue>()));

		m = monthly();
		Issue older = issue(1, -40), current = issue(2, -10), next = issue(3, 20);
		// Issue 4, fifty days out, is later than the issue expected next, so the next slot goes to
		// issue 3.
		int flags = rules.ratifyIssues2(m, new ArrayList<Issue>(Arrays.asList(older, current, next, issue(4, 50))));
		assertSame(current, m.currentIssue);
		assertTrue(current.just_promoted);
		assertSame(next, m.nextIssue);
		assertEquals(IssueListManager.UPDATE_CURR_ISS_IMG | IssueListManager.UPDATE_PRICES, flags);

		m = monthly();
		// A lone issue ten days old on a monthly title needs no update, and with no later issue
		// nextIssue stays null.
		assertEquals(0, rules.ratifyIssues2(m, new ArrayList<Issue>(Arrays.asList(issue(5, -10)))));
		assertNull(m.nextIssue);

		m = monthly();
		// The same lone issue, forty days old, is past its month, so it is marked as possibly
		// stale and everything is asked for again.
		assertEquals(0xFF, rules.ratifyIssues2(m, new ArrayList<Issue>(Arrays.asList(issue(6, -40)))));
		assertTrue(m.currentIssue.could_be_stale);

		m = monthly();
		m.frequency = 4;
		// With frequency 4, the ten-day-old issue that gave 0 at frequency 12 now gives the full
		// mask.
		assertEquals(0xFF, rules.ratifyIssues2(m, new ArrayList<Issue>(Arrays.asList(issue(7, -10)))));
	}
}
