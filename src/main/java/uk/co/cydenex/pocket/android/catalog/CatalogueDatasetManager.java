/*
 * Keeps one process-wide dataset, created by boot, that holds the catalogue database and a map of
 * top-level categories read from it. buildCategoryMap reads every category row. Rows with no
 * parent become map entries, and rows with a parent are attached as children of that parent if it
 * is already mapped. getMainCategories sorts the map's values by order once and caches the list.
 */
package uk.co.cydenex.pocket.android.catalog;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.pocket.android.db.CatalogueDatabaseManager;

public class CatalogueDatasetManager {
	
	/** Creates a manager having a database connection */
	private CatalogueDatasetManager(Context ctx, CatalogueDatabaseManager db) {
		database = db;
		buildCategoryMap();
	}
	
	public static CatalogueDatasetManager dataset;
	
	public CatalogueDatabaseManager database;
	
	public HashMap<Integer, Category> categories;

	private ArrayList<Category> mainCats;
	
	public void buildCategoryMap() {
		Category cat;
		Cursor c = database.allCategories();
		// A new map replaces the old one, so callers holding the old map keep the old categories.
		categories = new HashMap<Integer, Category>();
		if(c.moveToFirst()) {
			do {
				cat = new Category(c.getInt(0), c.getString(1));
				if(c.isNull(2)) {
					final int o = c.getInt(3);
					// An order below 0 leaves the Category's own default order in place.
					if(o > -1) {
						cat.order = o;
					}
					categories.put(cat.getId(), cat);
				} else {
					// The child is dropped if its parent came later in the cursor or is absent.
					// Children are never map entries, so getCategory finds only top-level
					// categories.
					Category parent = categories.get(c.getInt(2));
					if(parent != null) { // return value is null if it hasn't been made yet (or doesn't exist i guess)
						cat.setParentCategory(parent);
						parent.getChildrenNotEmpty().add(cat);
					}
				}
			} while(c.moveToNext());
		}
		c.close();
	}

	
	public Collection<Category> getMainCategories() {
		// Built only once, so a later buildCategoryMap does not change the list returned here.
		if(mainCats == null) {
			mainCats = new ArrayList<Category>(categories.values());
			Collections.sort(mainCats, new BizarreArbitrarilyOrderableCategoryComparator());
		}
		return mainCats;
	}
	
	
	/** Creates the shared dataset on the first call; later calls keep the existing one. */
	public static final void boot(Context ctx, CatalogueDatabaseManager catalog) {
		if(dataset == null) {
			dataset = new CatalogueDatasetManager(ctx, catalog);
		}
	}

	public Category getCategory(int parentCat) {
		return categories.get(parentCat);
	}
	
	private static class BizarreArbitrarilyOrderableCategoryComparator implements Comparator<Category> {

		@Override
		public int compare(Category c1, Category c2) {
			// Sorts in ascending order of the order field.
			return (c1.order - c2.order);
		}

	}
}
