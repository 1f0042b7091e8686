/*
 * Lists the catalogue's main categories under a custom title and opens a subcategory browser for
 * the one tapped. onCreate fills the categories list from the shared dataset and then installs an
 * adapter that reads that list, so setupCategories must run before setListAdapter.
 */
package uk.co.cydenex.pocket.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.pocket.android.catalog.CatalogueDatasetManager;
import uk.co.cydenex.pocket.android.view.CategoryListView;

public class CategoryBrowser extends ListActivity {
  protected ArrayList<Category> categories;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.custom_list_view);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);
    ((TextView) findViewById(R.id.right_title)).setText("Categories");
    setupCategories();
    setListAdapter(new CategoryListAdapter(this));

  }

  /**
   * Copies the main categories into a new list owned by this screen; a subclass can override this
   * to list other categories.
   */
  protected void setupCategories() {
	  categories=new ArrayList<Category>(CatalogueDatasetManager.dataset.getMainCategories());
  }

  protected class CategoryListAdapter extends BaseAdapter {

    private Context mContext;

    public CategoryListAdapter(Context c) {
      mContext = c;
    }

    public int getCount() {
      return categories.size();
    }

    public Object getItem(int position) {
      return categories.get(position);
    }

    public long getItemId(int position) {
      // The category id returned here is the id that onListItemClick receives.
      return categories.get(position).getId();
    }

    public View getView(int position,View convertView,ViewGroup parent) {
      CategoryListView clv;
      // A recycled row is re-bound to the new category instead of a fresh view being built.
      if (convertView == null) {
        // not recycled, so create a new view for the category
        clv = new CategoryListView(mContext,categories.get(position));
      } else {
        clv = (CategoryListView) convertView;
        clv.setCategory(categories.get(position));
      }
      return clv;
    }
  }

  @Override
  protected void onListItemClick(ListView l,View v,int position,long id) {
    Intent i = new Intent();
    // The long id is cast to int and sent as the "subCategory" extra.
    i.putExtra("subCategory",(int) id);
    i.setClass(this,SubCategoryBrowser.class);
    startActivity(i);
  }

  protected void setRightTitle(String title) {
    ((TextView) findViewById(R.id.right_title)).setText(title.substring(0,title.length() > 11 ? 11 : title
        .length()));
  }
  @Override
  public boolean onCreateOptionsMenu( Menu menu){
	  // Uses the same menu as BrowseSuper screens, since this ListActivity does not extend
	  // BrowseSuper.
	  BrowseSuper.createOptionsMenuHelper(this,menu);
	  return true;
  }
}
