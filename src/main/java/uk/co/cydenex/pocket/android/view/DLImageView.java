/*
 * An ImageView that carries an integer objectID, which stays -1 until setObjectID or a direct
 * write changes it.
 */
package uk.co.cydenex.pocket.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DLImageView extends ImageView {

	/**
	 * Public, so callers can read or assign it without going through the setter.
	 */
	public int objectID = -1;
	
	public DLImageView(Context context) {
		super(context);
	}

	public DLImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public DLImageView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setObjectID(int objectID) {
		this.objectID = objectID;
	}
}
