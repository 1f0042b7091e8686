package uk.co.cydenex.pocket.android.data;

import android.database.Cursor;

import uk.co.cydenex.mobile.util.DatabaseCommon;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;

/**
 * PagedQueryBundle allows for the easy generisation of paged queries, where
 * paging is done via limit and offset query parameters, so that you do not
 * have to keep all the data from a large SQL query to hand, allowing paging of
 * the relevant data only when requested
 */
public abstract class PagedQueryBundle {
	/**
	 * Each subclass fixes which params slots hold the page size and the offset for its SQL, so SQL
	 * and params must change together.
	 */
	public String SQL;
	public int limit;
	public String[] params;

	/**
	 * Sets page size and offset together; setOffset alone keeps the current page size.
	 */
	public abstract void setPage(int pageSize, int offset);

	public abstract void setOffset(int offset);

	public final Cursor doQuery() {
		// Runs against the shared catalogue dataset. Call setPage or setOffset first to get
		// another page.
		return CatalogueDatasetManager.dataset.database.searchTitles(SQL, params);
	}

	public static final class PagedQueryBundleCat extends PagedQueryBundle {

		public PagedQueryBundleCat(int category, int pageSize) {
			// search by category
			SQL = DatabaseCommon.MAGAZINE_WITH_DATA_SEARCH_BY_CATEGORY_PAGED;
			// Slot 0 is the category id, 1 the page size, and 2 the offset, which starts at the
			// first row.
			params = new String[3];
			params[0] = String.valueOf(category);
			params[1] = String.valueOf(pageSize);
			params[2] = String.valueOf(0);
			limit = pageSize;
		}

		@Override
		public void setPage(int pageSize, int offset) {
			limit = pageSize;
			params[1] = String.valueOf(pageSize);
			// For example, pages of 20 rows: setPage(20, 40) asks for the third page.
			setOffset(offset);
		}

		@Override
		public void setOffset(int offset) {
			params[2] = String.valueOf(offset);
		}

	}

	public static final class PagedQueryBundleKeyword extends
			PagedQueryBundle {
		public PagedQueryBundleKeyword(String searchPhrase, int pageSize) {
			// search by keyword
			SQL = DatabaseCommon.MAGAZINE_WITH_DATA_SEARCH_BY_KEYWORD_PAGED;
			// The phrase fills two slots, so the keyword SQL matches it twice. Slot 2 holds the
			// page size and slot 3 the offset.
			params = new String[4];
			params[0] = searchPhrase;
			params[1] = searchPhrase;
			params[2] = String.valueOf(pageSize);
			params[3] = String.valueOf(0); // offset
			limit = pageSize;
		}

		@Override
		public void setPage(int pageSize, int offset) {
			limit = pageSize;
			params[2] = String.valueOf(pageSize);
			setOffset(offset);
		}

		@Override
		public void setOffset(int offset) {
			params[3] = String.valueOf(offset);
		}

	}

}
