package uk.co.cydenex.pocket.android.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.cydenex.mobile.model.Category;

/**	A trivial view class which specifically holds a Category. It's generally
 * used within lists.
 * <p>
 * The positioning of the internal TextView is fixed.
 *
 */
public class CategoryListView extends LinearLayout {

    // Viewed
	private TextView text;

	// Internal state
	private Category category;
	
	/**	Constructed with the context in which it will run plus
	 * the object it holds and updates.
	 * @param context
	 * @param c
	 */
	public CategoryListView(Context context,Category c) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		category = c;
		text = new TextView(context);
		// setTextSize(float) takes scaled pixels, so the size follows the user's font scale.
		text.setTextSize(25.0f);
		text.setPadding(10,10,2,2);
		// c must be non-null here and in setCategory, since getName is called immediately.
		text.setText(category.getName());
		addView(text,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); // Fill parent, wrap height
	}

	/**	Replaces the held Category; the internal TextView is trivially updated.
	 * 
	 * @param c
	 */
	public void setCategory(Category c) {
		category = c;
		text.setText(c.getName());
	}

	/** Getter for the name of the Category held inside the CategoryListView.
	 * @return <code>String</code> the name of the internal Category.
	 *  */
	public String getCategoryName() {
		return category.getName();
	}
}
