package uk.co.cydenex.pocket.android;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;
import uk.co.cydenex.pocket.android.view.CategoryListView;

/**
 * Lists the child categories of the category id passed as "subCategory".
 */
public class SubCategoryBrowser extends CategoryBrowser {

	@Override
	protected void setupCategories() {
		int parentCat = getIntent().getIntExtra("subCategory", -1);
		// With no id, or an unknown one, the categories are left unchanged.
		if(parentCat != -1){
			Category parent = CatalogueDatasetManager.dataset.getCategory(parentCat);
			if(parent != null){
				setRightTitle(parent.getName());
				this.categories = parent.getChildren();
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent();
		// Mode 200 with SEARCH_CAT_ID and SEARCH_CAT_NAME is the category search that
		// SingleTitleBrowser reads.
		i.putExtra("ACTIVITY_MODE", 200);
		i.putExtra("SEARCH_CAT_ID", (int)id);
		String newfunstring = ((CategoryListView)v).getCategoryName();
		i.putExtra("SEARCH_CAT_NAME", newfunstring);
		i.setClass(this, TitleList.class);
		startActivity(i);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
