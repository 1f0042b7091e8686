/*
 * Lists the child categories of the category whose id arrives in the "subCategory" extra, and
 * opens a title list as a category search for the tapped child.
 */
package uk.co.cydenex.pocket.android;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;
import uk.co.cydenex.pocket.android.util.CommonUtil;
import uk.co.cydenex.pocket.android.view.CategoryListView;

public class SubCategoryBrowser extends CategoryBrowser {

	@Override
	protected void setupCategories() {
		// With no id, or an id the dataset does not know, categories keeps whatever the superclass
		// set.
		int parentCat = getIntent().getIntExtra("subCategory", -1);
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
		// TITLE_MODE_BY_CAT with the category id and name is the category search that
		// SingleTitleBrowser reads.
		i.putExtra(CommonUtil.MODE_KEY, CommonUtil.TITLE_MODE_BY_CAT);
		i.putExtra(CommonUtil.SEARCH_BY_CAT_ID_KEY, (int)id);
		String categoryName = ((CategoryListView)v).getCategoryName();
		i.putExtra(CommonUtil.SEARCH_BY_CAT_ID_NAME_KEY, categoryName);
		i.setClass(this, TitleList.class);
		startActivity(i);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
